/*
 * Starts a StubServer on port 8080, resolves the launcher activity from the manifest and builds
 * it. It then follows the chain of started activities, building and printing each screen in turn.
 * The loop stops when no further activity is started or after ten screens. The server is stopped
 * in finally even if a screen throws.
 */
package ee.almemex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Starts the app as a phone would (README): the stand-in server, the launcher activity from the
 * manifest, then each activity that the app itself starts, printing every screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        server.start(8080);
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Takes the first activity that matches MAIN and LAUNCHER for this package; get(0)
            // throws if the manifest declares none.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
            intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            // The limit of ten screens ends the walk even if activities keep starting one another
            // forever.
            for (int screens = 0; intent != null && screens < 10; screens++) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // Runs work the activity posted to the main looper during setup, so the printed
                // texts show the screen after that work.
                ShadowLooper.idleMainLooper();
                StringBuilder texts = new StringBuilder();
                collectTexts(activity.getWindow().getDecorView(), texts);
                System.out.println("SCREEN " + type.getName() + (activity.isFinishing() ? " (finished)" : "") + ":" + texts);
                // Starts made through the application context are checked first, then those made
                // by the activity. Only one intent is followed per screen, so any other activity
                // started at the same time is not visited.
                intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent == null) intent = Shadows.shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Hidden views (INVISIBLE or GONE) are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; buttons are TextViews too, so a button labelled Save adds "
        // [Save]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
