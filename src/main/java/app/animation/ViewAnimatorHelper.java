/*
 * Forwards chainable animation settings to a view's ViewPropertyAnimator and holds the view only
 * weakly. How the listener is set up depends on the API level. From Jelly Bean on, the caller's
 * listener is adapted straight onto the animator. Older versions store it in a view tag and bind a
 * nested ViewAnimatorListener, which reads it back on each callback. That nested listener also
 * reads and clears the helper's startAction, endAction and layerType fields, so the helper and the
 * listener it created share that state.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;

import java.lang.ref.WeakReference;

/**
 * Chainable wrapper around the view's animate() builder. The view is held weakly, so every call
 * becomes a no-op once the view is collected, and getDuration then returns 0.
 */
public final class ViewAnimatorHelper {

	private WeakReference<View> viewRef;

	ViewAnimatorHelper(View view) {
		this.viewRef = new WeakReference<>(view);
	}

	/**
	 * Adapts the framework's Animator callbacks to the support listener, passing the view instead
	 * of the Animator. Repeat events are not forwarded. A null listener clears whatever listener
	 * the view's animator held, so an earlier binding stops receiving events.
	 */
	private void bindListener(final View view, final ViewPropertyAnimatorListener listener) {
		if (listener != null) {
			view.animate().setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animator) {
					listener.onAnimationCancel(view);
				}
				@Override
				public void onAnimationEnd(Animator animator) {
					listener.onAnimationEnd(view);
				}
				@Override
				public void onAnimationStart(Animator animator) {
					listener.onAnimationStart(view);
				}
			});
		} else {
			view.animate().setListener(null);
		}
	}

	public ViewAnimatorHelper alpha(float value) {
		View view = viewRef.get();
		if (view != null)
			view.animate().alpha(value);
		return this;
	}

	public void cancel() {
		View view = viewRef.get();
		if (view != null)
			view.animate().cancel();
	}

	public long getDuration() {
		View view = viewRef.get();
		if (view != null)
			return view.animate().getDuration();
		return 0;
	}

	public ViewAnimatorHelper setDuration(long duration) {
		View view = viewRef.get();
		if (view != null)
			view.animate().setDuration(duration);
		return this;

	}

	public ViewAnimatorHelper setInterpolator(Interpolator interpolator) {
		View view = viewRef.get();
		if (view != null)
			view.animate().setInterpolator(interpolator);
		return this;
	}

	/**
	 * Older versions keep the caller's listener in a view tag, so a later call on the same view
	 * replaces it in place. A null listener on that path still binds the wrapper, which then runs
	 * the actions and layer changes but forwards nothing.
	 */
	public ViewAnimatorHelper setListener(final ViewPropertyAnimatorListener listener) {
		View view = viewRef.get();
		if (view != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				bindListener(view, listener);
			} else {
				// Tag key under which the caller's listener is kept for the wrapping listener
				view.setTag(2113929216, listener);
				bindListener(view, new ViewAnimatorListener(this));
			}
		}
		return this;
	}

	public ViewAnimatorHelper setStartDelay(long startDelay) {
		View view = viewRef.get();
		if (view != null)
			view.animate().setStartDelay(startDelay);
		return this;
	}

	public ViewAnimatorHelper setUpdateListener(final ViewPropertyAnimatorUpdateListener listener) {
		final View view = viewRef.get();
		// Below KitKat the call does nothing, so update callbacks are never delivered there. A
		// null listener removes any update listener set earlier.
		if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ValueAnimator.AnimatorUpdateListener valueUpdateListener = null;
			if (listener != null) {
				valueUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						listener.onAnimationUpdate(view);
					}
				};
			}
			view.animate().setUpdateListener(valueUpdateListener);
		}
		return this;
	}

	public void start() {
		View view = viewRef.get();
		if (view != null) {
			view.animate().start();
		}
	}

	public ViewAnimatorHelper translationY(float y) {
		View view = viewRef.get();
		if (view != null) {
			view.animate().translationY(y);
		}
		return this;
	}


	/**
	 * ViewAnimatorListener reads and clears these. Each action runs at most once, on the next
	 * start or end. A layerType of -1 means the view's layer is left unchanged.
	 */
	Runnable startAction = null;
	Runnable endAction = null;
	int layerType = -1;

	static class ViewAnimatorListener implements ViewPropertyAnimatorListener {

		ViewAnimatorHelper helper;
		boolean endCalled;

		ViewAnimatorListener(ViewAnimatorHelper helper) {
			this.helper = helper;
		}

		@Override
		public void onAnimationCancel(View view) {
			// A cancel only reaches the caller's listener. The framework follows a cancel with an
			// end callback, and that is where the end action and the layer restore happen.
			Object tag = view.getTag(2113929216);
			ViewPropertyAnimatorListener wrapper = null;
			if (tag instanceof ViewPropertyAnimatorListener) {
				wrapper = (ViewPropertyAnimatorListener) tag;
			}
			if (wrapper != null) {
				wrapper.onAnimationCancel(view);
			}
		}

		@Override
		@SuppressLint("WrongConstant")
		public void onAnimationEnd(View view) {
			// Restores the stored layer type and resets it to -1, so a later end does not apply it
			// again.
			if (helper.layerType > -1) {
				view.setLayerType(helper.layerType, null);
				helper.layerType = -1;
			}
			// Before Jelly Bean the end is handled only once per start
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && endCalled) return;

			if (helper.endAction != null) {
				Runnable endAction = helper.endAction;
				// The field is cleared before the action runs, so the action can set a new
				// endAction without it being wiped.
				helper.endAction = null;
				endAction.run();
			}
			Object tag = view.getTag(2113929216);
			ViewPropertyAnimatorListener wrapper = null;
			if (tag instanceof ViewPropertyAnimatorListener) {
				wrapper = (ViewPropertyAnimatorListener) tag;
			}
			if (wrapper != null) {
				wrapper.onAnimationEnd(view);
			}
			endCalled = true;
		}

		@Override
		public void onAnimationStart(View view) {
			// Re-arms end handling for this run. The hardware layer stays on until onAnimationEnd
			// puts back helper.layerType.
			endCalled = false;
			if (helper.layerType > -1) {
				view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			if (helper.startAction != null) {
				Runnable startAction = helper.startAction;
				helper.startAction = null;
				startAction.run();
			}
			Object tag = view.getTag(2113929216);
			ViewPropertyAnimatorListener wrapper = null;
			if (tag instanceof ViewPropertyAnimatorListener) {
				wrapper = (ViewPropertyAnimatorListener) tag;
			}
			if (wrapper != null) {
				wrapper.onAnimationStart(view);
			}
		}

	}
}
