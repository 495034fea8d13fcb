/*
 * Builds one full-size layer for a given root and fills it with text hints. configure or addHint
 * place each hint by gravity and margins. show attaches the layer to the root at most once, hide
 * detaches it, and isShowing tells from the layer's parent whether it is attached. Margins come
 * from the root's size at the moment a hint is added, so on a root that has not been laid out yet
 * they are zero.
 */
package helpers;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Help hints over a screen: a dimmed layer on its root with one text per hint. A hint stands at a
 * fraction of the root's width and height, counted from the right or bottom edge when negative.
 * A tap closes it.
 */
public class HelpOverlay {
    private final ViewGroup root;
    private final FrameLayout layer;

    public HelpOverlay(Context context, ViewGroup root) {
        this.root = root;
        layer = new FrameLayout(context);
        layer.setBackgroundColor(0xB0000000);
        // Setting a click listener also makes the layer clickable, so while it is shown, taps are
        // taken by the layer instead of the views below it.
        layer.setOnClickListener(v -> hide());
    }

    /** This one hint only. */
    public void configure(float x, float y, String text) {
        layer.removeAllViews();
        addHint(x, y, text, null);
    }

    /** anchor is the control the hint tells of; the hint is placed by x and y alone. */
    public void addHint(float x, float y, String text, View anchor) {
        TextView hint = new TextView(layer.getContext());
        hint.setText(text);
        hint.setTextColor(Color.WHITE);
        // The sign of each fraction picks the edge: negative x anchors to the right edge and
        // negative y to the bottom edge.
        int gravity = (x < 0 ? Gravity.RIGHT : Gravity.LEFT) | (y < 0 ? Gravity.BOTTOM : Gravity.TOP);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        // For example, x = -0.1 on a 1000-px-wide root gives dx 100, which sets the hint 100 px in
        // from the right edge.
        int dx = Math.round(Math.abs(x) * root.getWidth());
        int dy = Math.round(Math.abs(y) * root.getHeight());
        // All four margins are set equal, and the gravity decides which of them moves the hint.
        params.setMargins(dx, dy, dx, dy);
        layer.addView(hint, params);
    }

    public void show() {
        // The guard keeps a second show from adding the layer again while it already has a parent.
        if (!isShowing()) root.addView(layer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void hide() {
        root.removeView(layer);
    }

    public boolean isShowing() {
        return layer.getParent() != null;
    }
}
