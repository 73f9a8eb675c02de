/*
 * Exercises the preview renderer by calling its surface and frame callbacks directly under native
 * graphics. Each frame must pick among sixteen shader programs from the controls' state, and must
 * upload and clear the changed flags of the log-point and image-extras buffers, and of the LUT
 * buffer while the LUT is on. Pause and resume must release the GL objects and mark every buffer
 * for upload again on the new surface. The histogram task runs on its own against synthetic RGBA
 * pixels, counting 64 bins per channel and drawing through a VisualizerView's render thread into a
 * BitmapHolder.
 */
package app.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import lv.mcprotector.mcpro24fps.yellow.R;

/**
 * The preview's renderer and the histogram it feeds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlPreviewTest {

    PanelController panel;
    PanelController.PreviewRenderer renderer;

    void launch() {
        panel = Screen.launch();
        renderer = panel.previewRenderer;
        // Called on the test thread with null GL arguments, for a 320 × 180 surface.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 180);
    }

    void setControl(int id, int value) {
        // Stores the raw value and then applies that control's group.
        panel.values.put(id, value);
        PanelController.applyGroup(panel, id);
    }

    @Test
    public void previewBuildsTheProgramsAndPicksTheVariantTheSwitchesAsk() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("zebra_mode", 1).commit();
        launch();
        ImageRenderer image = renderer.imageRenderer;
        Set<Integer> programs = new HashSet<>();
        for (int program : new int[]{image.renderAllProgram, image.plainRenderProgram, image.denoiseRenderProgram,
                image.logRenderProgram, image.imageRenderProgram, image.denoiseLogRenderProgram,
                image.denoiseImageRenderProgram, image.logImageRenderProgram, image.previewAllProgram,
                image.previewPlainProgram, image.previewLutProgram, image.previewFocusProgram, image.previewZebraProgram,
                image.previewLutFocusProgram, image.previewLutZebraProgram, image.previewFocusZebraProgram}) {
            // Each program id must be positive, and the set check below demands all sixteen be
            // distinct.
            assertTrue(program > 0);
            programs.add(program);
        }
        assertEquals(16, programs.size());
        // With the histogram off no capture follows the overlay pass and rebinds the preview program.
        panel.visualizerView.setVisibility(android.view.View.GONE);

        renderer.onDrawFrame(null);
        // With every control neutral and zebra_mode 1, the frame uses the plain render program and
        // the zebra-only preview.
        assertEquals(image.plainRenderProgram, image.renderProgram);
        assertEquals(image.previewZebraProgram, image.previewProgram);

        // Moving one LUT, one log and one image control switches to the LUT-plus-zebra preview and
        // the log-plus-image render program.
        setControl(R.id.preset_button_gamma, 700000);
        setControl(R.id.gpu_preset_button_contrast, 700000);
        setControl(R.id.image_preset_button_vibrance, 700000);
        renderer.onDrawFrame(null);
        assertEquals(image.previewLutZebraProgram, image.previewProgram);
        assertEquals(image.logImageRenderProgram, image.renderProgram);

        // Adding noise reduction brings in the render program with every stage.
        setControl(R.id.image_preset_button_nr, 900000);
        renderer.onDrawFrame(null);
        assertEquals(image.renderAllProgram, image.renderProgram);

        // release drops the image renderer and its thread and sets the program ids to -1; the
        // local reference still lets the test read them.
        renderer.release();
        assertNull(renderer.imageRenderer);
        assertNull(image.renderThread);
        assertEquals(-1, image.renderAllProgram);
    }

    @Test
    public void aFrameConsumesTheChangedFlags() {
        launch();
        setControl(R.id.gpu_preset_button_black, 600000);
        setControl(R.id.image_preset_button_red, 600000);
        setControl(R.id.preset_button_red, 500000);
        // All three changed flags are set after these moves, before any frame runs.
        assertTrue(PanelController.logPointsChanged && PanelController.imageExtrasChanged && PanelController.lutPointsChanged);

        renderer.onDrawFrame(null);

        assertFalse(PanelController.logPointsChanged);
        assertFalse(PanelController.imageExtrasChanged);
        // The LUT is uploaded only while it is on.
        assertTrue(PanelController.lutPointsChanged);
    }

    @Test
    public void aNewSurfaceAfterPauseAndResumeUploadsTheBuffersAgain() throws InterruptedException {
        launch();
        setControl(R.id.preset_button_gamma, 700000);
        setControl(R.id.gpu_preset_button_contrast, 700000);
        setControl(R.id.image_preset_button_vibrance, 700000);
        renderer.onDrawFrame(null);
        assertFalse(PanelController.logPointsChanged || PanelController.lutPointsChanged || PanelController.imageExtrasChanged);

        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Pausing the activity queues the release, and the loop below polls for it up to 300 × 10
        // ms.
        instrumentation.callActivityOnPause(panel.getActivity());
        // The release is queued to GLSurfaceView's own thread.
        for (int i = 0; i < 300 && renderer.imageRenderer != null; i++) {
            Thread.sleep(10);
        }
        assertNull(renderer.imageRenderer);
        instrumentation.callActivityOnResume(panel.getActivity());
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 180);
        // The new surface sets all three flags so the buffers go to the new context, and one frame
        // clears them again.
        assertTrue(PanelController.logPointsChanged && PanelController.lutPointsChanged && PanelController.imageExtrasChanged);

        renderer.onDrawFrame(null);
        assertFalse(PanelController.logPointsChanged || PanelController.lutPointsChanged || PanelController.imageExtrasChanged);
    }

    /** RGBA pixels with red running over every level, green the other way, blue at 128. */
    static ByteBuffer pixels(int repeats) {
        // Four bytes per pixel and 256 pixels per repeat; red = level, green = 255 − level, blue
        // 128, alpha 7.
        ByteBuffer buffer = ByteBuffer.allocateDirect(256 * repeats * 4);
        for (int r = 0; r < repeats; r++) {
            for (int level = 0; level < 256; level++) {
                buffer.put(new byte[]{(byte) level, (byte) (255 - level), (byte) 128, (byte) 7});
            }
        }
        return buffer;
    }

    static VisualizerView visualizer(BitmapHolder holder, int type) {
        VisualizerView view = new VisualizerView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, holder.bitmap.getWidth(), holder.bitmap.getHeight());
        view.setMaximum(64);
        view.setType(type);
        view.renderThread = view.new RenderThread(holder);
        return view;
    }

    @Test
    public void histogramCountsTheBinsAndDrawsTheLuminanceShape() {
        BitmapHolder holder = new BitmapHolder(126, 40);
        VisualizerView view = visualizer(holder, 0);
        // pixels(10) holds 2,560 pixels.
        ImageRenderer.HistogramTask task = new ImageRenderer.HistogramTask(pixels(10), new WeakReference<>(view));

        task.run();

        // There are 64 bins of 4 levels each. Each red and green bin gets 4 levels × 10 repeats =
        // 40. Every blue value is 128, so bin 128 / 4 = 32 gets all 2,560.
        for (int bin = 0; bin < 64; bin++) {
            assertEquals(40, task.redBins[bin]);
            assertEquals(40, task.greenBins[bin]);
            assertEquals(bin == 32 ? 2560 : 0, task.blueBins[bin]);
        }
        // Type 0 leaves redValues unset, and the task posts exactly one frame.
        assertSame(null, view.redValues);
        assertEquals(1, holder.posts);
        // Each bin's luminance 35 grows to 42 of 64: the shape covers the lower 26 of 40 rows.
        int inside = holder.bitmap.getPixel(10, 30);
        assertTrue(Color.red(inside) > 240 && Color.blue(inside) > 240);
        // Above the shape, at row 5, the background colour is argb(153, 153, 153, 153).
        assertEquals(Color.argb(153, 153, 153, 153), holder.bitmap.getPixel(10, 5));
    }

    @Test
    public void histogramOfTypeOneDrawsEachChannel() {
        BitmapHolder holder = new BitmapHolder(126, 40);
        VisualizerView view = visualizer(holder, 1);

        new ImageRenderer.HistogramTask(pixels(10), new WeakReference<>(view)).run();

        // Red and green reach row 20 everywhere; blue only about bin 32.
        int channels = holder.bitmap.getPixel(10, 35);
        // Away from bin 32, red and green draw equally and blue much weaker; near the middle
        // column, x 64, blue is strong.
        assertTrue(Color.red(channels) > Color.blue(channels) + 50);
        assertEquals(Color.red(channels), Color.green(channels));
        int blue = holder.bitmap.getPixel(64, 35);
        assertTrue(Color.blue(blue) > Color.blue(channels) + 50);
        assertEquals(Color.argb(153, 153, 153, 153), holder.bitmap.getPixel(10, 5));
    }

    @Test
    public void startedRenderThreadDrawsTheSpectrumItHolds() throws InterruptedException {
        BitmapHolder holder = new BitmapHolder(126, 40);
        VisualizerView view = visualizer(holder, 0);

        view.renderThread.start();
        // join returns, so the thread ends by itself; the background colour shows it drew a frame.
        view.renderThread.join();
        assertEquals(Color.argb(153, 153, 153, 153), holder.bitmap.getPixel(10, 5));
    }

    @Test
    public void histogramIsDroppedWithoutAViewOrItsThread() {
        // With a cleared view reference the task must simply return.
        new ImageRenderer.HistogramTask(pixels(1), new WeakReference<>(null)).run();

        VisualizerView view = new VisualizerView(RuntimeEnvironment.getApplication());
        int[] before = view.redValues;
        // A view that was never given a render thread keeps the very same redValues array, so the
        // result is dropped.
        new ImageRenderer.HistogramTask(pixels(1), new WeakReference<>(view)).run();
        assertSame(before, view.redValues);
    }
}
