/*
 * Draws the overlay views into software bitmaps with native graphics and checks single pixels:
 * where the composition guides, border, crosshair and highlight land, how the histogram fills and
 * marks its channels, and what the text overlay paints. Some views are laid out and drawn, and the
 * guides are drawn by calling their drawing method. The histogram and text views get a DrawThread
 * bound to a BitmapHolder, so their frames land in that holder's bitmap on the test thread.
 */
package app.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawing views no screen uses yet, drawn into bitmaps as a layout would draw them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryViewsTest {

    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Layout comes first so the view takes the bitmap's size before it draws.
     */
    static Bitmap draw(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, width, height);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Calls drawGuides directly with red lines of stroke width 3, so no layout is needed and the
     * size is passed in.
     */
    static Bitmap guides(CompositionGuideView view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.drawGuides(new Canvas(bitmap), width, height, Color.RED, 3f);
        return bitmap;
    }

    /**
     * Any pixel with nonzero alpha counts, whatever its colour, since each bitmap starts fully
     * transparent.
     */
    static boolean painted(Bitmap bitmap, int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y)) > 0;
    }

    @Test
    public void compositionGuideThirdsFallOnTheFittedRectangle() {
        CompositionGuideView view = new CompositionGuideView(context);
        // Type 1 gives the thirds lines tested below.
        view.setType(1);

        // 402x202 at 16:9 fits 357x200 at (22, 1): thirds at x 141 and 260.
        Bitmap landscape = guides(view, 402, 202);
        assertTrue(painted(landscape, 141, 100) && painted(landscape, 260, 100));
        // x 150 lies between the two lines and x 201 at the centre, where no line of this type
        // falls.
        assertTrue(!painted(landscape, 150, 100) && !painted(landscape, 201, 100));
        // Turned in portrait: 200x357 at (1, 22), thirds at y 141 and 260.
        Bitmap portrait = guides(view, 202, 402);
        assertTrue(painted(portrait, 100, 141) && painted(portrait, 100, 260));
        assertTrue(!painted(portrait, 100, 150) && !painted(portrait, 150, 201));
    }

    @Test
    public void compositionGuideBorderShadesOutsideTheRectangle() {
        CompositionGuideView view = new CompositionGuideView(context);
        // Only the border is switched on; the guide type stays at its default.
        view.setBorder(true);

        Bitmap bitmap = guides(view, 402, 202);

        // Both sides outside the fitted rectangle (x 5 and x 396) take the translucent black
        // shade. The rectangle's edge at x 22 is drawn, and its inside stays fully transparent.
        assertEquals(Color.argb(32, 0, 0, 0), bitmap.getPixel(5, 100));
        assertEquals(Color.argb(32, 0, 0, 0), bitmap.getPixel(396, 100));
        assertTrue(painted(bitmap, 22, 100));
        assertEquals(0, bitmap.getPixel(100, 100));
    }

    @Test
    public void compositionGuideDrawsTheSpiralAndTheDiagonals() {
        CompositionGuideView view = new CompositionGuideView(context);
        // Type 6 draws the spiral and type 10 the diagonals.
        view.setType(6);
        // The spiral's first division stands at 0.618 of the width: x 22 + 220.
        Bitmap spiral = guides(view, 402, 202);
        assertTrue(painted(spiral, 242, 50));
        view.setType(10);
        Bitmap diagonal = guides(view, 402, 202);
        // (200, 101) is the centre of 402x202, where the diagonals cross. The spiral's division at
        // x 242 is gone, so switching type replaces the previous guides.
        assertTrue(painted(diagonal, 200, 101));
        assertTrue(!painted(diagonal, 242, 50));
    }

    @Test
    public void crosshairLinesCrossAtTheFractions() {
        CrosshairView view = new CrosshairView(context);
        // On 200x100 these fractions put the vertical line at x 50 and the horizontal line at y
        // 75.
        view.setFractions(0.25f, 0.75f);

        Bitmap bitmap = draw(view, 200, 100);

        assertTrue(painted(bitmap, 50, 10) && painted(bitmap, 10, 75));
        assertTrue(painted(bitmap, 65, 75));
        // Nothing is drawn on the centre lines (x 100, y 50), so the fractions take the place of
        // centring.
        assertTrue(!painted(bitmap, 100, 10) && !painted(bitmap, 10, 50));
    }

    @Test
    public void highlightOutlinesItsRectInGold() {
        HighlightView view = new HighlightView(context);
        view.setRect(new Rect(20, 20, 180, 80));

        Bitmap bitmap = draw(view, 200, 100);

        // The rect's top edge at y 20 is drawn in the gold colour resource and its inside stays
        // transparent, so the rect is outlined, not filled.
        assertEquals(context.getColor(lv.mcprotector.mcpro24fps.yellow.R.color.gold), bitmap.getPixel(100, 20));
        assertEquals(0, bitmap.getPixel(100, 50));
    }

    /**
     * Builds the DrawThread without starting it and calls drawHistogram on the test thread, so the
     * frame is complete when the call returns.
     */
    static Bitmap histogram(HistogramView view, BitmapHolder holder) {
        view.layout(0, 0, holder.bitmap.getWidth(), holder.bitmap.getHeight());
        view.drawThread = view.new DrawThread(holder);
        view.drawThread.drawHistogram();
        return holder.bitmap;
    }

    @Test
    public void histogramFillsUnderEachChannelAndSkipsNullOnes() {
        HistogramView view = new HistogramView(context);
        // Only the first of the four channels is given; the three nulls must be skipped without
        // error.
        view.setChannels(new float[]{0f, 0.5f, 1f, 0.5f}, null, null, null);

        Bitmap bitmap = histogram(view, new BitmapHolder(101, 100));

        // Under the curve the first channel is filled light red, and above it the grey background
        // shows.
        assertEquals(Color.rgb(255, 90, 90), bitmap.getPixel(20, 65));
        assertEquals(Color.rgb(90, 90, 90), bitmap.getPixel(20, 25));
    }

    @Test
    public void channelsSetWhileAFrameDrawsWaitForIt() {
        HistogramView view = new HistogramView(context);
        view.setChannels(new float[]{0f, 0.5f, 1f, 0.5f}, null, null, null);
        Thread setter = new Thread(() -> view.setChannels(null, null, null, null));
        // The holder starts the clearing thread when the frame locks its canvas, then waits up to
        // 200 ms. If setChannels has to wait for the frame, the join times out and the frame still
        // draws the old channel.
        BitmapHolder holder = new BitmapHolder(101, 100) {
            @Override
            public Canvas lockHardwareCanvas() {
                setter.start();
                try {
                    setter.join(200);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.lockHardwareCanvas();
            }
        };
        view.layout(0, 0, 101, 100);
        view.drawThread = view.new DrawThread(holder);

        // run is called directly on the test thread and returns after drawing.
        view.drawThread.run();
        // The red fill shows the frame used the channels set before it began, not the nulls set
        // during it.
        assertEquals(Color.rgb(255, 90, 90), holder.bitmap.getPixel(20, 65));
    }

    @Test
    public void histogramDotsTickTheLuminancePoints() {
        HistogramView view = new HistogramView(context);
        // Only the fourth array, with two luminance points, is given.
        view.setChannels(null, null, null, new float[]{0.5f, 0.9f});
        // Without dots, the pixel at (50, 90) shows only the grey background.
        assertEquals(Color.rgb(90, 90, 90), histogram(view, new BitmapHolder(101, 100)).getPixel(50, 90));

        view.setShowDots(true);
        // With dots on, the same pixel turns dark, its red well below the background's 90.
        assertTrue(Color.red(histogram(view, new BitmapHolder(101, 100)).getPixel(50, 90)) < 60);
    }

    /** Pixels near the colour from the row down. */
    static int count(Bitmap bitmap, int color, int fromRow) {
        int count = 0;
        for (int y = fromRow; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Blue is not compared and alpha gets a wide tolerance, so antialiased text edges
                // still count. With colour 0, only near-transparent black pixels match.
                if (Math.abs(Color.red(pixel) - Color.red(color)) < 60 && Math.abs(Color.green(pixel) - Color.green(color)) < 60
                        && Math.abs(Color.alpha(pixel) - Color.alpha(color)) < 160) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void textOverlayDrawsTextAndSubtextAndClears() {
        // initPaints must run before any text is drawn. Each setter below redraws into the holder
        // at once, so counts are read right after the call.
        TextOverlayView view = new TextOverlayView(context, 14);
        view.initPaints();
        BitmapHolder holder = new BitmapHolder(200, 60);
        view.drawThread = view.new DrawThread(holder);
        view.setColor(Color.RED);
        view.setShow(true);

        view.setTexts("12:34", "");
        assertTrue(count(holder.bitmap, Color.RED, 0) > 10);
        // The subtext occupies rows 37 and below; an empty subtext leaves those rows free of red.
        assertEquals(0, count(holder.bitmap, Color.RED, 37));
        view.setTexts("12:34", "REC");
        assertTrue(count(holder.bitmap, Color.RED, 37) > 0);

        // "00:00" is the idle time: dark grey, and its subtext is not shown.
        view.setText("00:00");
        assertEquals(0, count(holder.bitmap, Color.RED, 0));
        assertTrue(count(holder.bitmap, Color.DKGRAY, 0) > 10);

        // Hiding clears the whole bitmap, so every pixel matches transparent black.
        view.setShow(false);
        assertEquals(holder.bitmap.getWidth() * holder.bitmap.getHeight(), count(holder.bitmap, 0, 0));
    }
}
