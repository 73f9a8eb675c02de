/*
 * Touches the panel's dial and preset buttons under Robolectric. It checks the values the
 * controller stores per control id and the static buffers and flags that the GL effects read.
 * Helpers map an angle to a point on the dial, turn the dial in one down-move-up gesture, and tap
 * or double-tap a control while advancing the main looper's clock so tap timing resolves. Controls
 * never touched read as NEUTRAL. curve is also tested directly on a bare parameter array.
 */
package app.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import lv.mcprotector.mcpro24fps.yellow.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The dial and the preset buttons drive the controls' values and the GL effects' fields.
 */
@RunWith(RobolectricTestRunner.class)
public class DialAndPresetsTest {

    PanelController panel;

    void launch() {
        panel = Screen.launch();
    }

    /** A point on the dial, the given degrees round from straight below its centre. */
    float[] at(double degrees) {
        // Uses the width for both axes, so the dial is taken to be square; the point lies at 0.8
        // of the radius. With width 200, at(0) = (100, 180), straight below because y grows
        // downward, and at(90) = (180, 100).
        float centre = panel.rotaryView.getWidth() / 2f;
        double radians = Math.toRadians(degrees);
        return new float[]{(float) (centre + centre * 0.8 * Math.sin(radians)), (float) (centre + centre * 0.8 * Math.cos(radians))};
    }

    void turn(double fromDegrees, double toDegrees) {
        float[] from = at(fromDegrees);
        float[] to = at(toDegrees);
        // A single move carries the whole turn, followed by the up and an idle so posted updates
        // land.
        Screen.touch(panel.rotaryView, MotionEvent.ACTION_DOWN, from[0], from[1]);
        Screen.touch(panel.rotaryView, MotionEvent.ACTION_MOVE, to[0], to[1]);
        Screen.touch(panel.rotaryView, MotionEvent.ACTION_UP, to[0], to[1]);
        Screen.idle();
    }

    View control(int id) {
        return panel.getView().findViewById(id);
    }

    void tap(int id) {
        // Touches at (5, 5) inside the control, then advances the clock 100 ms.
        Screen.touch(control(id), MotionEvent.ACTION_DOWN, 5, 5);
        Screen.touch(control(id), MotionEvent.ACTION_UP, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void doubleTap(int id) {
        tap(id);
        tap(id);
        // Two taps 100 ms apart form the double tap; the extra 400 ms lets any pending tap timeout
        // pass before the test checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    int stored(int id) {
        // Controls never touched are absent from values and read as NEUTRAL.
        return panel.values.getOrDefault(id, PanelController.NEUTRAL);
    }

    @Test
    public void dialDragMovesTheActiveControlAndClampsAtItsLimits() {
        launch();
        // A tap makes the control active and selected.
        tap(R.id.image_preset_button_saturation);
        assertEquals(R.id.image_preset_button_saturation, panel.getActiveControlId());
        assertTrue(control(R.id.image_preset_button_saturation).isSelected());

        // 90 degrees a step, a step the whole range: 9 degrees is a tenth of it.
        turn(0, 9);
        // 9 degrees moves the value by 100,000 to 600,000, and the dial label reads 20.
        assertEquals(600000, stored(R.id.image_preset_button_saturation), 100);
        assertEquals("20", panel.rotaryLabel.getText().toString());

        // 170 degrees overshoots, so the value clamps at 1,000,000; the same turn back clamps at
        // 0.
        turn(0, 170);
        assertEquals(1000000, stored(R.id.image_preset_button_saturation));
        turn(170, 0);
        assertEquals(0, stored(R.id.image_preset_button_saturation));
    }

    @Test
    public void flingSpinsTheDialOnAndThePausedPanelStopsIt() {
        launch();
        tap(R.id.image_preset_button_contrast);
        // Starts at 90 degrees, on the dial's right, and drags down 5 px per move.
        float[] from = at(90);
        Screen.touch(panel.rotaryView, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // The speed is measured from the previous move, so a fling takes two.
        Screen.touch(panel.rotaryView, MotionEvent.ACTION_MOVE, from[0], from[1] + 5);
        Screen.touch(panel.rotaryView, MotionEvent.ACTION_MOVE, from[0], from[1] + 10);
        Screen.touch(panel.rotaryView, MotionEvent.ACTION_UP, from[0], from[1] + 10);
        // Releasing while still moving starts a SpinAnimation on the dial.
        Animation spin = panel.rotaryView.getAnimation();
        assertTrue(spin instanceof SpinAnimation);
        int released = PanelController.getValue(panel);

        long start = SystemClock.uptimeMillis();
        // The animation is stepped by hand. At 1000 ms it has turned the value down, and the
        // stored value, getValue and the dial's rotation agree. The rotation is value × 90 /
        // 1,000,000 degrees, so 500,000 gives 45.
        spin.setStartTime(start);
        spin.getTransformation(start + 1000, new Transformation());
        Screen.idle();
        int spun = stored(R.id.image_preset_button_contrast);
        assertTrue(spun < released);
        assertEquals(PanelController.getValue(panel), spun);
        assertEquals(spun * 90f / 1000000, panel.rotaryView.getRotation(), 0.01f);

        // With the panel paused, the next step ends the spin and leaves the value where it was.
        panel.paused = true;
        spin.getTransformation(start + 1900, new Transformation());
        assertTrue(spin.hasEnded());
        assertEquals(spun, PanelController.getValue(panel));
    }

    @Test
    public void manualModeMovesTheManualValueWithItsPanelOpen() {
        // With dial_mode 2, the dial moves the manual value and leaves the active control's value
        // at NEUTRAL.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("dial_mode", 2).commit();
        launch();
        PanelController.setPanelState(panel, 1);
        float[] from = at(0);
        float[] to = at(9);

        Screen.touch(panel.rotaryView, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // Touching the dial shows overlayB's overlay, and lifting hides it again.
        assertEquals(View.VISIBLE, panel.overlayB.overlay.getVisibility());
        Screen.touch(panel.rotaryView, MotionEvent.ACTION_MOVE, to[0], to[1]);
        Screen.touch(panel.rotaryView, MotionEvent.ACTION_UP, to[0], to[1]);
        Screen.idle();

        // 9 degrees puts the manual value at 100,000, and the same value is copied to
        // focusPosition.
        assertEquals(100000, PanelController.getManualValue(panel), 100);
        assertEquals(PanelController.getManualValue(panel), panel.focusPosition);
        assertEquals(View.GONE, panel.overlayB.overlay.getVisibility());
        assertEquals(PanelController.NEUTRAL, PanelController.getValue(panel));
    }

    @Test
    public void imagePresetFillsTheExtrasAndDoubleTapMakesItNeutral() {
        launch();
        tap(R.id.image_preset_button_saturation);
        turn(0, 9);

        // Saturation at 600,000 enables the extras and marks them changed. Float slot 2 becomes
        // 1.2 and int slot 2 becomes 1, while slot 3 keeps float 1 and int 0.
        assertTrue(PanelController.imageExtrasEnabled);
        assertTrue(PanelController.imageExtrasChanged);
        assertEquals(1.2f, PanelController.extrasFloatBuffer.get(2), 0.001f);
        assertEquals(1f, PanelController.extrasFloatBuffer.get(3), 0f);
        assertEquals(1, PanelController.extrasIntBuffer.get(2));
        assertEquals(0, PanelController.extrasIntBuffer.get(3));

        // A double tap returns the control and the active value to NEUTRAL, disables the extras
        // and resets float slot 2 to 1.
        doubleTap(R.id.image_preset_button_saturation);
        assertEquals(PanelController.NEUTRAL, stored(R.id.image_preset_button_saturation));
        assertEquals(PanelController.NEUTRAL, PanelController.getValue(panel));
        assertFalse(PanelController.imageExtrasEnabled);
        assertEquals(1f, PanelController.extrasFloatBuffer.get(2), 0f);
    }

    @Test
    public void noiseReductionPresetSelectsTheDenoiseType() {
        launch();
        tap(R.id.image_preset_button_nr);
        turn(0, 80);
        // 80 degrees picks noise-reduction type 3 and sets int slot 0 to 1; a double tap sets the
        // type back to 0.
        assertEquals(3, PanelController.noiseReductionType);
        assertEquals(1, PanelController.extrasIntBuffer.get(0));
        doubleTap(R.id.image_preset_button_nr);
        assertEquals(0, PanelController.noiseReductionType);
    }

    @Test
    public void gpuPresetFillsTheLogPointsAndDoubleTapMakesItNeutral() {
        launch();
        tap(R.id.gpu_preset_button_red);
        // 45 degrees is half of the range.
        turn(0, 45);

        assertTrue(PanelController.logEnabled);
        assertTrue(PanelController.logPointsChanged);
        // Red up lifts the red channel of every bucket and leaves green and blue.
        assertEquals(0.2f, PanelController.logPointsBuffer.get(4 * 10), 0.001f);
        // The buffer holds four floats per bucket: index 40 is bucket 10's red and index 41 its
        // green.
        assertEquals(0f, PanelController.logPointsBuffer.get(4 * 10 + 1), 0.0001f);

        doubleTap(R.id.gpu_preset_button_red);
        assertFalse(PanelController.logEnabled);
        assertEquals(0f, PanelController.logPointsBuffer.get(4 * 10), 0.0001f);
    }

    @Test
    public void presetFillsTheLutPointsAndDoubleTapMakesItNeutral() {
        launch();
        tap(R.id.preset_button_brightness);
        // Turning from 45 back to 0 lowers brightness, so LUT slot 128 becomes -0.2; a double tap
        // sets it back to 0.
        turn(45, 0);

        assertTrue(PanelController.lutEnabled);
        assertTrue(PanelController.lutPointsChanged);
        assertEquals(-0.2f, PanelController.lutPointsBuffer.get(128), 0.001f);

        doubleTap(R.id.preset_button_brightness);
        assertFalse(PanelController.lutEnabled);
        assertEquals(0f, PanelController.lutPointsBuffer.get(128), 0.0001f);
    }

    @Test
    public void curveIsTheIdentityAtNeutralAndEachParameterMovesItsWay() {
        // Thirteen zero parameters are the neutral setting.
        float[] s = new float[13];
        // Steps of 0.25 are exact in binary floating point, so x takes the values 0, 0.25, 0.5,
        // 0.75 and 1.
        for (float x = 0f; x <= 1f; x += 0.25f) {
            assertEquals(x, PanelController.curve(s, x, 1), 0.0001f);
        }
        s[PanelController.P_CONTRAST] = 0.5f;
        // Contrast 0.5 lowers values below the middle and raises values above it.
        assertTrue(PanelController.curve(s, 0.25f, 0) < 0.25f);
        assertTrue(PanelController.curve(s, 0.75f, 0) > 0.75f);
        s = new float[13];
        s[PanelController.P_GAMMA] = 1f;
        // Gamma 1 maps 0.25 to 0.5.
        assertEquals(0.5f, PanelController.curve(s, 0.25f, 0), 0.0001f);
        s = new float[13];
        s[PanelController.P_SHADOWS] = 1f;
        // Shadows 1 lifts 0.1 by more than it lifts 0.9.
        assertTrue(PanelController.curve(s, 0.1f, 0) - 0.1f > PanelController.curve(s, 0.9f, 0) - 0.9f);
        s[PanelController.P_POINTS] = -1f;
        // Points -1 on top of shadows 1 brings 0.1 back to itself.
        assertEquals(0.1f, PanelController.curve(s, 0.1f, 0), 0.0001f);
    }

    @Test
    public void lockedPanelIgnoresPresetTouches() {
        launch();
        tap(R.id.gpu_preset_button_red);
        turn(0, 45);
        // Once the panel is locked, a tap does not change the active control and a double tap does
        // not reset the value, so the log effect stays on.
        panel.locked = true;

        tap(R.id.image_preset_button_red);
        assertEquals(R.id.gpu_preset_button_red, panel.getActiveControlId());
        doubleTap(R.id.gpu_preset_button_red);
        assertTrue(PanelController.logEnabled);
    }

    @Test
    public void focusLimitsTakeTheManualValue() {
        launch();
        PanelController.setManualValue(panel, 300000);
        // A double tap on a limit stores the current manual value in it; the limit set last ends
        // up selected.
        doubleTap(R.id.focus_top_limit);
        PanelController.setManualValue(panel, 100000);
        doubleTap(R.id.focus_bottom_limit);

        assertEquals(300000, panel.focusTopLimit);
        assertEquals(100000, panel.focusBottomLimit);
        assertTrue(control(R.id.focus_bottom_limit).isSelected());
        assertFalse(control(R.id.focus_top_limit).isSelected());
    }

    @Test
    public void dotDensityLongPressTogglesItAndDoubleTapAppliesItsPreset() {
        launch();
        View dots = control(R.id.button_dot_density);
        Screen.touch(dots, MotionEvent.ACTION_DOWN, 5, 5);
        // Holding for 1000 ms before release is a long press, which selects dot density and makes
        // the dial drive its value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Screen.touch(dots, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(dots.isSelected());
        turn(0, 9);
        assertEquals(600000, stored(R.id.button_dot_density), 100);

        doubleTap(R.id.button_dot_density);
        assertEquals(PanelController.NEUTRAL, stored(R.id.button_dot_density));
    }
}
