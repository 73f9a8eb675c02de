/*
 * Launches the app through Screen and checks that the panel fragment is resumed. Its root view
 * must hold the rotary view field, a visible frame, the content view, all preset and focus
 * controls, and the time label attached directly to the root and showing "00:00".
 */
package app.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lv.mcprotector.mcpro24fps.yellow.R;

/**
 * The start: the app launched as its users launch it, up to resumed.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsThePanelScreen() {
        PanelController panel = Screen.launch();

        assertTrue(panel.isResumed());
        View root = panel.getView();
        assertSame(panel.rotaryView, root.findViewById(R.id.rotary_view));
        assertEquals(View.VISIBLE, root.findViewById(R.id.frame_view).getVisibility());
        assertNotNull(root.findViewById(R.id.content_view));
        int controls = 0;
        // The three preset arrays and three extra ids must resolve to 41 views in all, so adding
        // or removing a preset changes this count.
        for (int[] group : new int[][]{PanelController.GPU_PRESETS, PanelController.PRESETS, PanelController.IMAGE_PRESETS,
                {R.id.focus_bottom_limit, R.id.focus_top_limit, R.id.button_dot_density}}) {
            for (int id : group) {
                assertNotNull(root.findViewById(id));
                controls++;
            }
        }
        assertEquals(41, controls);
        assertSame(root, PanelController.getTimeLabel(panel).getParent());
        assertEquals("00:00", PanelController.getTimeLabel(panel).text);
    }
}
