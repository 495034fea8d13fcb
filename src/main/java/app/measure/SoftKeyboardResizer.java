/*
 * Keeps the activity's first content view sized to the visible window area, so the soft keyboard
 * does not cover it. On each global layout it measures the visible frame and, when the height has
 * changed, sets the view's layout height and requests a new layout.
 */
package app.measure;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

// Resizes the activity content so that it stays above the soft keyboard.
public class SoftKeyboardResizer {

	@SuppressWarnings("FieldCanBeLocal")
	private View contentView;
	/**
	 * Starts at 0, so the first layout pass always resizes.
	 */
	private int usableHeightPrevious;
	private FrameLayout.LayoutParams contentParams;

	private SoftKeyboardResizer(Activity activity) {
		FrameLayout content = activity.findViewById(android.R.id.content);
		contentView = content.getChildAt(0);

		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				possiblyResizeContent();
			}
		};
		ViewTreeObserver observer = contentView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(listener);
		contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
	}

	public static void assistActivity(Activity activity) {
		// The listener it registers is the only thing that keeps this instance alive, so no
		// reference needs to be kept.
		new SoftKeyboardResizer(activity);
	}

	private int computeUsableHeight() {
		Rect r = new Rect();
		contentView.getWindowVisibleDisplayFrame(r);
		return r.bottom - r.top;
	}

	private void possiblyResizeContent() {
		int usableHeightNow = computeUsableHeight();
		if (usableHeightNow != usableHeightPrevious) {
			int heightNoKeyboard = contentView.getRootView().getHeight();
			int keyboardHeight = heightNoKeyboard - usableHeightNow;
			// e.g. root 2000 px and visible 1200 px: the keyboard's 800 exceeds 500, so the height
			// becomes 2000 − 800 = 1200.
			if (keyboardHeight > heightNoKeyboard / 4) {
				contentParams.height = heightNoKeyboard - keyboardHeight;
			} else {
				contentParams.height = usableHeightNow;
			}
			contentView.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}

}
