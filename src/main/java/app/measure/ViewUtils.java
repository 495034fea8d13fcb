/*
 * Static helpers for Android views and screens. They cover hiding the keyboard, deferring work
 * until a view is laid out, dp and dimension conversion, dialog sizing, and reading spinner ids
 * and edit-text values. Others sum view offsets up the parent chain, report the default display's
 * orientation and rotation, and enable views recursively. getMaxTextureSize probes the GPU texture
 * limit, first through a GLES10 query and then through EGL configurations, and keeps a non-zero
 * answer in a static field.
 */
package app.measure;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLES10;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class ViewUtils {


    /**
     * Hides the soft keyboard for the activity's content view; a NullPointerException is logged at
     * debug level and otherwise ignored.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            View view = activity.findViewById(android.R.id.content);
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch(NullPointerException e) {
            AppLog.logDebugWithException("Failed to close keyboard", e);
        }
    }
    /**
     * Runs the action at once if the view is already laid out. Otherwise it waits for the next
     * layout change, removes the listener so the action fires only once, and posts the action to
     * the view's queue instead of running it inside the layout callback.
     */
    public static void runWhenLaidOut(final View target, final Runnable action) {
        if(isViewLaidOut(target)) {
            action.run();
        } else {
            target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    target.removeOnLayoutChangeListener(this);
                    target.post(action);
                }
            });
        }
    }
    public static int dpToPx(Context context, float dp) {
        // Uses the current display density; the float result is truncated, so 1.5 dp at density 3
        // gives 4.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
    public static void setDialogWidthToContent(Dialog dialog, View view) {
        View rootView = view.getRootView();
        // Measuring the root with UNSPECIFIED specs yields the width its content wants with no
        // limit; the dialog then takes that width and wraps its height.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = rootView.getMeasuredWidth();
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    public static Integer getSelectedItemIdOrNull(final Spinner spinner) {
        // Only IdListAdapter spinners are accepted and any other adapter throws; a selected id of
        // -1 is reported as null.
        if (spinner.getAdapter() instanceof IdListAdapter) {
            int classifierId = (int)spinner.getSelectedItemId();
            if (classifierId == -1) {
                return null;
            } else {
                return classifierId;
            }
        } else {
            throw new IllegalArgumentException("The spinner adapter should be a ClassifierAdapter");
        }
    }
    public static int dimenToPx(Context context, int dimenId) {
        return (int)context.getResources().getDimension(dimenId);
    }

    private static int cachedMaxTextureSize = 0;
    /**
     * The first non-zero probe result is cached for later calls. A zero result keeps the cache at
     * 0, so both probes run again on the next call, and 2048 is returned when both report 0.
     */
    public static int getMaxTextureSize() {
        if (cachedMaxTextureSize != 0) return cachedMaxTextureSize;
        int maxTextureSize = getMaxTextureSizeGl10();
        cachedMaxTextureSize = maxTextureSize;
        if (maxTextureSize != 0) return maxTextureSize;
        maxTextureSize = getMaxTextureSizeEgl();
        cachedMaxTextureSize = maxTextureSize;
        if (maxTextureSize != 0) return maxTextureSize;
        AppLog.logWarning("Could not get maxTextureSize with any method. Using default");
        return 2048;
    }

    public static int getMaxTextureSizeGl10() {
        int[] maxSize = new int[1];
        // Reads GL_MAX_TEXTURE_SIZE into a one-element array; a 0 in it is logged and returned as
        // failure.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        if(maxSize[0] == 0) {
            AppLog.logWarning("getMaxTextureSize1: Could not get OpenGL max size");
        } else {
            AppLog.logDebug("getMaxTextureSize1: OpenGL max size: " + maxSize[0]);
        }
        return maxSize[0];
    }

    public static int getMaxTextureSizeEgl() {
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(display, version);

        int[] totalConfigurations = new int[1];
        // The first call, with a null array, only fetches the configuration count, which sizes the
        // array for the second call.
        egl.eglGetConfigs(display, null, 0, totalConfigurations);

        EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

        int[] textureSize = new int[1];
        int maximumTextureSize = 0;

        for (int i = 0; i < totalConfigurations[0]; i++) {
            // The result is the largest EGL_MAX_PBUFFER_WIDTH over all configurations.
            egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
            if (maximumTextureSize < textureSize[0]) maximumTextureSize = textureSize[0];
        }

        // The display is terminated before returning, balancing the eglInitialize above.
        egl.eglTerminate(display);
        AppLog.logDebug("getMaxTextureSize2: OpenGL max size: " + maximumTextureSize);
        return maximumTextureSize;
    }


public static int getLeftInRoot(View view) {
    View root = view.getRootView();
    return getLeftRelativeTo(view, root);
}

    /**
     * Sums left offsets from view up through each parent until reaching a direct child of parent,
     * giving view's x in parent's coordinates; parent must be an ancestor. For example, a view at
     * left 10 inside a child at left 30 yields 40.
     */
    public static int getLeftRelativeTo(View view, View parent) {
        if(view.getParent() == parent) return view.getLeft();
        else return view.getLeft() + getLeftRelativeTo((View) view.getParent(), parent);
    }

    public static int getRightRelativeTo(View view, View parent) {
        // The view's own right edge plus the summed left offsets of its ancestors below parent.
        if(view.getParent() == parent) return view.getRight();
        else return view.getRight() + getLeftRelativeTo((View) view.getParent(), parent);
    }


public static int getTopInRoot(View view) {
    View root = view.getRootView();
    return getTopRelativeTo(view, root);
}

    public static int getTopRelativeTo(View view, View parent) {
        if(view.getParent() == parent) return view.getTop();
        else return view.getTop() + getTopRelativeTo((View) view.getParent(), parent);
    }

    public static int getScreenOrientation(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Compares the default display's width and height; equal sides give ORIENTATION_SQUARE.
        if(display.getWidth()==display.getHeight()) return Configuration.ORIENTATION_SQUARE;
        else return display.getWidth()< display.getHeight()? Configuration.ORIENTATION_PORTRAIT:Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getDisplayRotation(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return display.getRotation();
    }





    public static String getTextOrNull(EditText editText, boolean nullIfBlank) {
        String text = editText.getText().toString();
        // Text is trimmed only when nullIfBlank is true; otherwise whitespace-only text is
        // returned as is, and only empty text gives null.
        if(nullIfBlank) text=text.trim();
        return text.isEmpty()? null :text;
    }


    public static boolean isViewLaidOut(View view) {
        // Before KitKat, any non-zero position or size counts as laid out, so a view at 0,0 with
        // zero size reads as not laid out.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            return view.getX() != 0 || view.getY() != 0 || view.getWidth() != 0 || view.getHeight() != 0;
        } else {
            return view.isLaidOut();
        }
    }

    public static void setEnabledRecursive(boolean enabled, ViewGroup viewGroup) {
        // Changes every descendant but not viewGroup itself.
        for(int i=0; i<viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);
            child.setEnabled(enabled);
            if(child instanceof ViewGroup) setEnabledRecursive(enabled, (ViewGroup) child);
        }
    }
}
