/*
 * Handles touches on the panel's preset and control buttons. It records which view was touched and
 * passes every event on to a GestureDetector, whose TouchGestureListener reads that id for double
 * taps and long presses. Each group of buttons calls its own panel action unless the panel is
 * locked.
 */
package app.buffer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import lv.mcprotector.mcpro24fps.yellow.R;

public class PresetTouchListener implements View.OnTouchListener {

    /**
     * Id of the view from the latest event; it is set before the detector runs so the gesture
     * callbacks see the right button.
     */
    public int pressedId;
    public final PanelController panel;
    public GestureDetector gestureDetector;
    public PresetTouchListener(PanelController panel) {
        super();
        this.panel = panel;
        gestureDetector = new GestureDetector(panel.getContext(), new TouchGestureListener(this));
    }

    public static int getPressedId(PresetTouchListener listener) {
        return listener.pressedId;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // onTouch runs for each motion event of a touch (down, moves and up), so the touch actions
        // below run once per event rather than once per tap.
        pressedId = v.getId();
        switch (pressedId) {
            case (R.id.gpu_preset_button_points):
            case (R.id.gpu_preset_button_red):
            case (R.id.gpu_preset_button_green):
            case (R.id.gpu_preset_button_blue):
            case (R.id.gpu_preset_button_height):
            case (R.id.gpu_preset_button_center):
            case (R.id.gpu_preset_button_contrast):
            case (R.id.gpu_preset_button_gamma):
            case (R.id.gpu_preset_button_middles):
            case (R.id.gpu_preset_button_shadows):
            case (R.id.gpu_preset_button_highlights):
            case (R.id.gpu_preset_button_brightness):
            case (R.id.gpu_preset_button_black): {
                if(!panel.locked){
                    PanelController.onGpuPresetTouch(panel, pressedId);
                }
                gestureDetector.onTouchEvent(event);
                return true;
            }
            case (R.id.preset_button_points):
            case (R.id.preset_button_red):
            case (R.id.preset_button_green):
            case (R.id.preset_button_blue):
            case (R.id.preset_button_height):
            case (R.id.preset_button_center):
            case (R.id.preset_button_contrast):
            case (R.id.preset_button_gamma):
            case (R.id.preset_button_middles):
            case (R.id.preset_button_shadows):
            case (R.id.preset_button_highlights):
            case (R.id.preset_button_brightness):
            case (R.id.preset_button_black): {
                // The plain preset buttons leave the switch and reach the control action after it;
                // the other groups return from inside.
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
            case (R.id.image_preset_button_nr): {
                if(!panel.locked){
                    PanelController.onImagePresetTouch(panel, pressedId);
                }
                gestureDetector.onTouchEvent(event);
                return true;
            }
            default:
                gestureDetector.onTouchEvent(event);
                // Views not listed here, such as the focus limit and dot density buttons, get only
                // gesture detection, which handles their double tap and long press.
                return true;
        }

        if(!panel.locked) {
            PanelController.onControlAction(panel, pressedId);
        }
        gestureDetector.onTouchEvent(event);
        // Returning true claims the whole touch, which the detector needs so it sees every event
        // of a double tap or long press.
        return true;
    }

}
