/*
 * Draws a filled histogram of 64 colour bins on a transparent SurfaceView that sits above the
 * window. Callers set the sample arrays, the cap and the mode through setters, and RenderThread
 * reads those fields directly. Each time the surface is created a new RenderThread starts and
 * draws once. When the surface is destroyed it is cleared and the thread is joined. Mode 0 draws
 * one white shape from each bin's luminance, and mode 1 draws red, green and blue shapes that
 * blend additively; each array is set to null once it has been drawn.
 */
package app.buffer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VisualizerView extends SurfaceView
        implements SurfaceHolder.Callback {
    public RenderThread renderThread;

    /**
     * drawSpectrum reads indices 0 to 63, so each array needs at least 64 entries; setValues
     * stores the given arrays themselves.
     */
    public int[] redValues = new int[128];
    public int[] greenValues = new int[128];
    public int[] blueValues = new int[128];

    /**
     * Level that maps to the full view height; any level above it is clipped to that height, and
     * any level not above it is divided by it.
     */
    public int maximum = 512;

    public float offset = 2F;

    /**
     * 0 selects the luminance shape and 1 the three colour shapes; any other value posts only a
     * cleared canvas.
     */
    public int type = 0;

    public VisualizerView(Context context) {
        super(context);
        // Drawing on top with a transparent pixel format lets cleared pixels show whatever lies
        // beneath the surface.
        setZOrderOnTop(true);
        SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    public void setValues(int[] redValues, int[] greenValues, int[] blueValues) {
        this.redValues = redValues;
        this.greenValues = greenValues;
        this.blueValues = blueValues;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    /**
     * A new thread is made for each surface creation; its run draws once and then ends.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        renderThread = new RenderThread(getHolder());
        renderThread.start();
    }

    /**
     * clearSurface runs on the calling thread. The loop retries join after each interrupt until
     * the render thread has really finished.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        renderThread.clearSurface();
        boolean retry = true;
        while (retry) {
            try {
                renderThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    public class RenderThread extends Thread {
        public SurfaceHolder holder;

        public RenderThread(SurfaceHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            // Draws the spectrum it holds once; the histogram task draws each later one.
            drawSpectrum();
        }

        /**
         * Locks a canvas, wipes it to transparent and posts it. If the surface cannot give a
         * canvas, the method returns, and finally unlocks only a canvas that was actually locked.
         */
        public void clearSurface() {
            Canvas canvas = null;
            try {
                // Uses the hardware canvas on API 26 and later, and the software canvas on older
                // versions.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    canvas = holder.lockHardwareCanvas();
                } else {
                    canvas = holder.lockCanvas(null);
                }

                if (canvas == null)
                    return;

                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } finally {
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
        }

        public void drawSpectrum() {
            Canvas canvas = null;
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    canvas = holder.lockHardwareCanvas();
                } else {
                    canvas = holder.lockCanvas(null);
                }

                if (canvas == null)
                    return;

                // Clearing first removes the previous frame, since the translucent grey fill drawn
                // next would otherwise stack on top of it.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                if (type == 0) {
                    // Mode 0 needs all three arrays. If any is null, the already cleared canvas is
                    // posted with nothing else on it.
                    if (redValues == null || greenValues == null || blueValues == null) return;
                    int width = VisualizerView.this.getWidth();
                    int height = VisualizerView.this.getHeight();
                    // 64 points span 63 gaps, so point 63 falls on the right edge; for width 630
                    // the gap is 10 and point 63 sits at x 630.
                    float columnSize = width / 63F;

                    canvas.drawColor(Color.argb(153, 153, 153, 153));

                    Paint p = new Paint();
                    p.setColor(Color.argb(230, 255, 255, 255));
                    p.setStyle(Paint.Style.FILL);
                    Path ph = new Path();

                    ph.reset();
                    // The shape starts at the bottom left, traces its top through the 64 points,
                    // drops to the bottom one gap past point 63, and close returns along the
                    // bottom edge.
                    ph.moveTo(0, height);

                    for (int i = 0; i < 64; i++) {
                        int tR = redValues[i];
                        int tG = greenValues[i];
                        int tB = blueValues[i];

                        // luminance of the RGB sample
                        int level = (int) Math.floor(tR * 0.299F + tG * 0.587F + tB * 0.114F);
                        // Levels above 39 are scaled by 0.8 and the rest by 1.2, with floor
                        // truncating; for example grey 100 gives luminance 100 and then 80, while
                        // 30 becomes 36.
                        level = (int) Math.floor(level * ((level > 39F) ? 0.8F : 1.2F));
                        int barHeight;
                        // Integer proportion of the height; with height 300, maximum 512 and level
                        // 256 the bar is 150 tall, so y is 150.
                        barHeight = (level > maximum) ? height :
                                height * level / maximum;
                        int y = height - barHeight;
                        int x = (int) Math.ceil(columnSize * i);
                        ph.lineTo(x, y);
                    }
                    ph.lineTo((int) Math.ceil(columnSize * 64), height);

                    ph.close();
                    canvas.drawPath(ph, p);

                    // Nulling the arrays means the same data is not drawn twice, so a later draw
                    // needs fresh values from setValues.
                    redValues = null;
                    greenValues = null;
                    blueValues = null;
                } else if (type == 1) {
                    int width = VisualizerView.this.getWidth();
                    int height = VisualizerView.this.getHeight();
                    float columnSize = width / 63F;

                    canvas.drawColor(Color.argb(153, 153, 153, 153));

                    // Each channel is drawn only when its array is present, so one or two channels
                    // can be left out.
                    if (redValues != null) {
                        Paint paint = new Paint();
                        paint.setColor(Color.argb(153, 255, 0, 0));
                        paint.setStyle(Paint.Style.FILL);
                        // ADD sums overlapping colour components, so areas where the shapes
                        // overlap grow brighter toward white.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

                        Path path = new Path();
                        path.reset();
                        path.moveTo(0, height);

                        for (int i = 0; i < 64; i++) {
                            int y;
                            int x;

                            int level = redValues[i];
                            // Uses the same scaling and clipping as mode 0, but on the raw channel
                            // value instead of luminance.
                            level = (int) Math.floor(level * ((level > 39F) ? 0.8F : 1.2F));
                            int barHeight;
                            barHeight = (level > maximum) ? height :
                                    height * level / maximum;

                            x = (int) Math.ceil(columnSize * i);
                            y = height - barHeight;
                            path.lineTo(x, y);
                        }
                        path.lineTo((int) Math.ceil(columnSize * 64), height);

                        path.close();
                        canvas.drawPath(path, paint);
                        redValues = null;
                    }

                    if (greenValues != null) {
                        Paint paint = new Paint();
                        paint.setColor(Color.argb(153, 0, 255, 0));
                        paint.setStyle(Paint.Style.FILL);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

                        Path path = new Path();
                        path.reset();
                        path.moveTo(0, height);

                        for (int i = 0; i < 64; i++) {
                            int y;
                            int x;

                            int level = greenValues[i];
                            level = (int) Math.floor(level * ((level > 39F) ? 0.8F : 1.2F));
                            int barHeight;
                            barHeight = (level > maximum) ? height :
                                    height * level / maximum;

                            x = (int) Math.ceil(columnSize * i);
                            y = height - barHeight;
                            path.lineTo(x, y);
                        }
                        path.lineTo((int) Math.ceil(columnSize * 64), height);

                        path.close();
                        canvas.drawPath(path, paint);
                        greenValues = null;
                    }

                    if (blueValues != null) {
                        Paint paint = new Paint();
                        paint.setColor(Color.argb(153, 0, 0, 255));
                        paint.setStyle(Paint.Style.FILL);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

                        Path path = new Path();
                        path.reset();
                        path.moveTo(0, height);

                        for (int i = 0; i < 64; i++) {
                            int y;
                            int x;

                            int level = blueValues[i];
                            level = (int) Math.floor(level * ((level > 39F) ? 0.8F : 1.2F));
                            int barHeight;
                            barHeight = (level > maximum) ? height :
                                    height * level / maximum;

                            x = (int) Math.ceil(columnSize * i);
                            y = height - barHeight;
                            path.lineTo(x, y);
                        }
                        path.lineTo((int) Math.ceil(columnSize * 64), height);

                        path.close();
                        canvas.drawPath(path, paint);
                        blueValues = null;
                    }
                }
            } finally {
                // This also runs after the early return in mode 0, so a locked canvas is always
                // posted.
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
