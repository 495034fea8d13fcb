/*
 * A Dialog whose title bar is removed in the constructor, before setContentView, as
 * requestWindowFeature requires.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/** The app's dialog; AlertDialogs.Builder fills it. */
public class Alert extends Dialog {
    public Alert(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
