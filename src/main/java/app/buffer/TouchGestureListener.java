/*
 * Turns double taps and long presses on the panel's buttons into preset and focus actions, using
 * the view id that PresetTouchListener stored for the latest touch. Preset actions are skipped
 * while the panel is locked, but the focus limit double taps run regardless of the lock. Each
 * handler returns the base class result.
 */
package app.buffer;

import android.view.GestureDetector;
import android.view.MotionEvent;

import lv.mcprotector.mcpro24fps.yellow.R;

public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final PresetTouchListener listener;

    public TouchGestureListener(PresetTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // pressedId holds the view of the second tap's down event, since onTouch stores it before
        // passing the event to the detector.
        switch (PresetTouchListener.getPressedId(listener)) {
            case (R.id.gpu_preset_button_points):
            case (R.id.gpu_preset_button_red):
            case (R.id.gpu_preset_button_green):
            case (R.id.gpu_preset_button_blue):
            case (R.id.gpu_preset_button_center):
            case (R.id.gpu_preset_button_height):
            case (R.id.gpu_preset_button_contrast):
            case (R.id.gpu_preset_button_gamma):
            case (R.id.gpu_preset_button_middles):
            case (R.id.gpu_preset_button_shadows):
            case (R.id.gpu_preset_button_highlights):
            case (R.id.gpu_preset_button_brightness):
            case (R.id.gpu_preset_button_black):
                // locked is read when the double tap fires, so a panel locked between the taps
                // drops the preset.
                if (!listener.panel.locked) {
                    // GPU, plain and image presets each have their own apply method, which is
                    // called with the button id.
                    PanelController.applyGpuPreset(listener.panel, PresetTouchListener.getPressedId(listener));
                }
                break;
            case (R.id.preset_button_points):
            case (R.id.preset_button_red):
            case (R.id.preset_button_green):
            case (R.id.preset_button_blue):
            case (R.id.preset_button_center):
            case (R.id.preset_button_height):
            case (R.id.preset_button_contrast):
            case (R.id.preset_button_gamma):
            case (R.id.preset_button_middles):
            case (R.id.preset_button_shadows):
            case (R.id.preset_button_highlights):
            case (R.id.preset_button_brightness):
            case (R.id.preset_button_black): {
                if (!listener.panel.locked) {
                    PanelController.applyPreset(listener.panel, PresetTouchListener.getPressedId(listener));
                }
                break;
            }
            case (R.id.image_preset_button_red):
            case (R.id.image_preset_button_green):
            case (R.id.image_preset_button_blue):
            case (R.id.image_preset_button_contrast):
            case (R.id.image_preset_button_highlights):
            case (R.id.image_preset_button_shadows):
            case (R.id.image_preset_button_saturation):
            case (R.id.image_preset_button_desature):
            case (R.id.image_preset_button_vibrance):
            case (R.id.image_preset_button_aces):
            case (R.id.image_preset_button_sharpen):
            case (R.id.image_preset_button_nr):

                if (!listener.panel.locked) {
                    PanelController.applyImagePreset(listener.panel, PresetTouchListener.getPressedId(listener));
                }
                break;
            // Each focus limit is first selected and then updated, both times with its own id.
            case (R.id.focus_bottom_limit): {
                PanelController.selectFocusLimit(listener.panel, R.id.focus_bottom_limit);
                PanelController.updateFocusLimit(listener.panel, R.id.focus_bottom_limit);
                break;
            }
            case (R.id.focus_top_limit): {
                PanelController.selectFocusLimit(listener.panel, R.id.focus_top_limit);
                PanelController.updateFocusLimit(listener.panel, R.id.focus_top_limit);
                break;
            }
            case (R.id.button_dot_density): {
                // Dot density applies a preset only when its button is already selected, so a
                // double tap on an unselected button does nothing.
                if (!listener.panel.locked && PanelController.getDotDensityButton(listener.panel).isSelected()) {
                    PanelController.applyPreset(listener.panel, PresetTouchListener.getPressedId(listener));
                }
                break;
            }
        }

        // The base class returns false here.
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Overrides only to call the base class, so single taps do nothing here.
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public void onLongPress(MotionEvent e){
        // Only the dot density button reacts to a long press, and it runs the same control action
        // as a plain preset touch.
        if( PresetTouchListener.getPressedId(listener) == R.id.button_dot_density) {
            if(!listener.panel.locked) {
                PanelController.onControlAction(listener.panel, PresetTouchListener.getPressedId(listener));//точки
            }
        }
        super.onLongPress(e);
    }
}
