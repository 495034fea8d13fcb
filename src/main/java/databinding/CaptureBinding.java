/*
 * Holds the views of the capture screen, each looked up once by id so callers reach them as typed
 * fields instead of repeated lookups. inflate builds the view tree, optionally adds it to a
 * parent, and hands the root to the private constructor, which fills every field; the binding and
 * its views then live as long as that root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import ee.almemex.counter.R;
import ee.almemex.ui.view.CaptureModeToggle;
import ee.almemex.ui.view.TorchToggleButton;
import ee.almemex.ui.view.ZoomView;

/** The views of R.layout.capture, as view binding would give them. */
public final class CaptureBinding {
    public final FrameLayout root;
    public final SubsamplingScaleImageView subsampleView;
    public final View captureButton;
    public final View cancelButton;
    public final ImageButton switchButton;
    public final View helpButton;
    public final View confirmButton;
    public final TextView measureButton;
    public final TorchToggleButton torchToggle;
    public final CaptureModeToggle modeToggle;
    public final View guideView;
    public final View greenBox;
    public final ZoomView zoomView;
    public final View alignmentTarget;
    public final Spinner angleSelector;
    public final TextView titleText;
    public final View stitchStatus;
    public final View layoutMenu;
    public final ViewGroup layoutGreenBoxContainer;

    /**
     * Each field is filled by findViewById on the root, which gives null for an id the layout
     * lacks, and the field's declared type must match the view class the layout uses for that id.
     */
    private CaptureBinding(FrameLayout root) {
        this.root = root;
        subsampleView = root.findViewById(R.id.subsample_view);
        captureButton = root.findViewById(R.id.capture_button);
        cancelButton = root.findViewById(R.id.cancel_button);
        switchButton = root.findViewById(R.id.switch_button);
        helpButton = root.findViewById(R.id.help_button);
        confirmButton = root.findViewById(R.id.confirm_button);
        measureButton = root.findViewById(R.id.measure_button);
        torchToggle = root.findViewById(R.id.torch_toggle);
        modeToggle = root.findViewById(R.id.mode_toggle);
        guideView = root.findViewById(R.id.guide_view);
        greenBox = root.findViewById(R.id.green_box);
        zoomView = root.findViewById(R.id.zoom_view);
        alignmentTarget = root.findViewById(R.id.alignment_target);
        angleSelector = root.findViewById(R.id.angle_selector);
        titleText = root.findViewById(R.id.title_text);
        stitchStatus = root.findViewById(R.id.stitch_status);
        layoutMenu = root.findViewById(R.id.layout_menu);
        layoutGreenBoxContainer = root.findViewById(R.id.layout_green_box_container);
    }

    public static CaptureBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false makes inflate return the layout's own root rather
        // than the parent, which the cast to FrameLayout needs; the root of R.layout.capture must
        // therefore be a FrameLayout.
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.capture, parent, false);
        // Attaching by hand afterwards gives the same tree as inflating with attach set to true.
        if (attachToParent) parent.addView(root);
        return new CaptureBinding(root);
    }
}
