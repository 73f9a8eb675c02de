/*
 * Launches the app before each test, drags the frame and content panels with touches sent to the
 * root view, steps any slide animation by hand, then checks visibility, left margin, panel state
 * and handles. A drag past a third of the panel's width slides it out, and a shorter one slides it
 * back. A drag to within a few pixels of the full width finishes at once with no animation. Panel
 * state reads 0 while the frame shows and 1 while the content shows.
 */
package app.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The frame and the content panel slide over each other under the finger.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidingPanelsTest {

    /**
     * These fields are set anew by launch before each test.
     */
    PanelController panel;
    View frame;
    View content;

    @Before
    public void launch() {
        panel = Screen.launch();
        frame = PanelController.getFrameView(panel);
        content = PanelController.getContentView(panel);
    }

    /** Drags the panel by its handle from x 100 to 100 + dx, touching the screen's root view there. */
    static void drag(View panelView, int dx) {
        int[] at = new int[2];
        // Window coordinates are used because the touches go to the root view.
        panelView.getLocationInWindow(at);
        View screen = panelView.getRootView();
        // The touch lands 100 px in and 20 px below the panel's top. A single move carries the
        // whole distance, so the drag is judged on one step.
        Screen.touch(screen, MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 20);
        Screen.touch(screen, MotionEvent.ACTION_MOVE, at[0] + 100 + dx, at[1] + 20);
        Screen.touch(screen, MotionEvent.ACTION_UP, at[0] + 100 + dx, at[1] + 20);
    }

    /**
     * Runs the panel's animation frame by frame, 33 ms apart (30 fps), until it cancels itself, then clears
     * it as the next draw pass does (a view keeps taking touches while it holds an animation).
     */
    static void finishAnimation(View panelView) {
        Animation animation = panelView.getAnimation();
        long start = SystemClock.uptimeMillis();
        // Starting the animation now ties its frames to the same uptime clock used below.
        animation.setStartTime(start);
        // At most 90 frames (about three seconds) are run; the assertion fails if the animation
        // has not ended by then.
        for (int frames = 0; frames < 90 && !animation.hasEnded(); frames++) {
            animation.getTransformation(start + frames * 33L, new Transformation());
        }
        assertTrue(animation.hasEnded());
        panelView.clearAnimation();
    }

    static int margin(View view) {
        // The panels move by their left margin, so 0 means the panel is back in place.
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin;
    }

    @Test
    public void frameDraggedPastAThirdSlidesOutAndShowsTheContent() {
        int width = frame.getWidth();
        assertTrue(width > 30);
        // The overlay is shown first so the test can check that sliding the frame out hides it.
        PanelController.getOverlay(panel).overlay.show("value");

        // A third of the width plus 10 px tips the drag into a slide-out.
        drag(frame, -(width / 3 + 10));
        assertTrue(frame.getAnimation() instanceof SlideOutAnimation);
        finishAnimation(frame);

        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(Integer.valueOf(1), PanelController.getPanelState(panel));
        assertTrue(PanelController.getSlideHandle(panel).isEnabled());
        assertFalse(PanelController.isPanelBusy(panel));
        assertEquals(View.GONE, PanelController.getDimView(panel).getVisibility());
        assertEquals(View.GONE, PanelController.getOverlay(panel).overlay.getVisibility());
    }

    @Test
    public void shortDragSlidesBackAndKeepsTheState() {
        // A third minus 10 px stays short of a slide-out.
        drag(frame, -(frame.getWidth() / 3 - 10));
        assertTrue(frame.getAnimation() instanceof SlideBackAnimation);
        finishAnimation(frame);

        assertEquals(0, margin(frame));
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(Integer.valueOf(0), PanelController.getPanelState(panel));
        View handle = PanelController.getSlideHandle(panel);
        assertTrue(handle.isEnabled() && handle.isClickable() && handle.isFocusable());

        // The content slides back the same way and gives its handle back too.
        drag(frame, -(frame.getWidth() - 5));
        // idle runs the work posted to the main thread, so the content is settled before it is
        // dragged.
        Screen.idle();
        drag(content, -(content.getWidth() / 3 - 10));
        assertTrue(content.getAnimation() instanceof PanelSlideBackAnimation);
        finishAnimation(content);
        assertEquals(Integer.valueOf(1), PanelController.getPanelState(panel));
        handle = PanelController.getSecondHandle(panel);
        assertTrue(handle.isEnabled() && handle.isClickable() && handle.isFocusable());
    }

    @Test
    @Config(qualifiers = "xxxhdpi")
    public void aWidePanelSlidesAllTheWayOut() {
        // Dragging nearly the full width ends the frame drag at once and shows the content for the
        // wide-screen drag.
        drag(frame, -(frame.getWidth() - 5));
        Screen.idle();
        // 640 px wide: the 417 px left take 42 frames, more than one second holds at 30 fps.
        drag(content, -(content.getWidth() / 3 + 10));
        finishAnimation(content);

        assertEquals(View.GONE, content.getVisibility());
        assertEquals(Integer.valueOf(0), PanelController.getPanelState(panel));
        assertTrue(PanelController.getSecondHandle(panel).isEnabled());
    }

    @Test
    public void dragOverNearlyTheWholeWidthFinishesWithoutAnimation() {
        drag(frame, -(frame.getWidth() - 5));

        assertNull(frame.getAnimation());
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(Integer.valueOf(1), PanelController.getPanelState(panel));
    }

    @Test
    public void contentDraggedOutBringsTheFrameBackAndTheFrameSlidesAgain() {
        drag(frame, -(frame.getWidth() - 5));
        Screen.idle();

        // Half the width passes a third, so the content slides out.
        drag(content, -(content.getWidth() / 2));
        assertTrue(content.getAnimation() instanceof PanelSlideOutAnimation);
        finishAnimation(content);

        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.VISIBLE, frame.getVisibility());
        // The frame comes back fully opaque.
        assertEquals(1f, frame.getAlpha(), 0.001f);
        assertEquals(Integer.valueOf(0), PanelController.getPanelState(panel));
        assertEquals(View.VISIBLE, PanelController.getDimView(panel).getVisibility());
        assertTrue(PanelController.getSecondHandle(panel).isEnabled());

        // The handle was left clickable by the first slide-out; it must not keep the gesture.
        Screen.idle();
        drag(frame, -(frame.getWidth() - 5));
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(Integer.valueOf(1), PanelController.getPanelState(panel));
    }

    @Test
    public void lockedPanelDoesNotMove() {
        panel.locked = true;

        drag(frame, -(frame.getWidth() / 2));

        // No animation starts and the margin stays 0, so the drag is ignored entirely.
        assertNull(frame.getAnimation());
        assertEquals(0, margin(frame));
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(Integer.valueOf(0), PanelController.getPanelState(panel));
    }
}
