/*
 * Shows a red, green, blue and luminance histogram on a SurfaceView, drawn once by a new thread
 * each time the surface is created. Callers pass four arrays through setChannels; each array holds
 * interleaved pairs of a horizontal and a vertical value in 0..1, which are scaled to the view's
 * width and height. drawHistogram paints a gray background, additively blended filled areas for
 * red, green and blue, dashed outlines of the same curves, a black-edged white luminance curve
 * with optional ticks, and a dashed diagonal. setChannels and the drawing thread share the view's
 * monitor. surfaceDestroyed clears the surface and then waits for that thread to end.
 */
package app.buffer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class HistogramView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Holds pairs (x, y), both fractions of the view size, and a null array skips that channel.
     * The length must be even, because each step reads index si + 1.
     */
    public float[] redValues;
    public float[] greenValues;
    public float[] blueValues;
    public float[] luminanceValues;
    /**
     * When true, a short tick is drawn at the bottom under each plotted luminance column.
     */
    public Boolean showDots = false;
    /**
     * Replaced on every surfaceCreated, because a Thread can be started only once.
     */
    public DrawThread drawThread;

    public HistogramView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * These static accessors are how the inner DrawThread reads the outer view's fields.
     */
    public static float[] getRedValues(HistogramView view) {
        return view.redValues;
    }

    public static float[] getGreenValues(HistogramView view) {
        return view.greenValues;
    }

    public static float[] getBlueValues(HistogramView view) {
        return view.blueValues;
    }

    public static float[] getLuminanceValues(HistogramView view) {
        return view.luminanceValues;
    }

    public static Boolean getShowDots(HistogramView view) {
        return view.showDots;
    }

    /**
     * Swaps all four references together under the view's lock. The arrays are kept as passed, not
     * copied.
     */
    public synchronized void setChannels(float[] r, float[] g, float[] b, float[] l) {
        luminanceValues = l;
        redValues = r;
        greenValues = g;
        blueValues = b;
    }

    /**
     * Read during the next drawHistogram; this setter does not redraw.
     */
    public void setShowDots(Boolean on) {
        showDots = on;
    }

    /**
     * Size changes are not handled here. drawHistogram reads getWidth and getHeight when it runs.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawThread = new DrawThread(getHolder());
        drawThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface is cleared to transparent first. The join is then retried after each
        // interrupt until the thread has ended, so no drawing is in progress when this callback
        // returns.
        drawThread.clearCanvas();
        boolean retry = true;
        while (retry) {
            try {
                drawThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    public class DrawThread extends Thread {
        public SurfaceHolder holder;

        public DrawThread(SurfaceHolder h) {
            holder = h;
        }

        /**
         * Erases the whole surface to transparent, because CLEAR mode ignores the colour.
         */
        public void clearCanvas() {
            Canvas canvas = null;
            try {
                // API 26 and above lock a hardware-accelerated canvas; older versions lock a
                // software canvas over the whole surface.
                if (Build.VERSION.SDK_INT >= 26) {
                    canvas = holder.lockHardwareCanvas();
                } else {
                    canvas = holder.lockCanvas(null);
                }
                // A null canvas means the surface cannot be drawn on. The method returns, and
                // finally posts nothing.
                if (canvas == null) return;
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        public void drawHistogram() {
            Canvas canvas = null;
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    canvas = holder.lockHardwareCanvas();
                } else {
                    canvas = holder.lockCanvas(null);
                }
                if (canvas == null) return;
                // Using one less than the width maps 1.0 onto the last pixel column. For example,
                // a 500-pixel view gives x = 499, and w + 1 below reaches the full width.
                int w = getWidth() - 1;
                int h = getHeight();
                canvas.drawColor(Color.argb(255, 90, 90, 90));
                if (getRedValues(HistogramView.this) != null) {
                    Paint pp = new Paint();
                    pp.setColor(Color.argb(255, 255, 0, 0));
                    pp.setStyle(Paint.Style.FILL);
                    // ADD sums overlapping fills on the gray background, so areas covered by all
                    // three channels come out white.
                    pp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                    Path path = new Path();
                    path.reset();
                    // The curve starts at the bottom-left corner, and y is measured up from the
                    // bottom.
                    path.moveTo(0.0F, h);
                    // xx remembers the last column plotted, so samples that round to the same
                    // pixel are skipped and only the first y in each column is kept. With w = 255,
                    // the values 0.1 and 0.101 both give x = 26.
                    int xx = -1;
                    for (int si = 0; si < getRedValues(HistogramView.this).length; si += 2) {
                        int x = Math.round(w * getRedValues(HistogramView.this)[si]);
                        if (x != xx) {
                            xx = x;
                            int y = h - Math.round(h * getRedValues(HistogramView.this)[si + 1]);
                            path.lineTo(x, y);
                        }
                    }
                    // The outline is closed through the top-right and bottom-right corners and
                    // back to the start.
                    path.lineTo(w + 1, 0.0F);
                    path.lineTo(w + 1, h);
                    path.lineTo(0.0F, h);
                    path.close();
                    canvas.drawPath(path, pp);
                }
                if (getGreenValues(HistogramView.this) != null) {
                    Paint pp = new Paint();
                    pp.setStyle(Paint.Style.FILL);
                    pp.setColor(Color.argb(255, 0, 255, 0));
                    pp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                    Path path = new Path();
                    path.reset();
                    path.moveTo(0.0F, h);
                    int xx = -1;
                    for (int si = 0; si < getGreenValues(HistogramView.this).length; si += 2) {
                        int x = Math.round(w * getGreenValues(HistogramView.this)[si]);
                        if (x != xx) {
                            xx = x;
                            int y = h - Math.round(h * getGreenValues(HistogramView.this)[si + 1]);
                            path.lineTo(x, y);
                        }
                    }
                    path.lineTo(w + 1, 0.0F);
                    path.lineTo(w + 1, h);
                    path.lineTo(0.0F, h);
                    path.close();
                    canvas.drawPath(path, pp);
                }
                if (getBlueValues(HistogramView.this) != null) {
                    Paint pp = new Paint();
                    pp.setColor(Color.argb(255, 0, 0, 255));
                    pp.setStyle(Paint.Style.FILL);
                    pp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                    Path path = new Path();
                    path.reset();
                    path.moveTo(0.0F, h);
                    int xx = -1;
                    for (int si = 0; si < getBlueValues(HistogramView.this).length; si += 2) {
                        int x = Math.round(w * getBlueValues(HistogramView.this)[si]);
                        if (x != xx) {
                            xx = x;
                            int y = h - Math.round(h * getBlueValues(HistogramView.this)[si + 1]);
                            path.lineTo(x, y);
                        }
                    }
                    path.lineTo(w + 1, 0.0F);
                    path.lineTo(w + 1, h);
                    path.lineTo(0.0F, h);
                    path.close();
                    canvas.drawPath(path, pp);
                }
                // Second pass over the same points as unclosed dashed strokes in darker shades,
                // drawn over all three fills.
                if (getRedValues(HistogramView.this) != null) {
                    Paint pp = new Paint();
                    pp.setStyle(Paint.Style.STROKE);
                    // Dashes are 20 pixels on and 5 pixels off.
                    PathEffect effect = new DashPathEffect(new float[]{20.0F, 5.0F}, 0.0F);
                    pp.setPathEffect(effect);
                    pp.setStrokeWidth(3.0F);
                    pp.setColor(Color.argb(255, 200, 0, 0));
                    Path path = new Path();
                    path.reset();
                    path.moveTo(0.0F, h);
                    int xx = -1;
                    for (int si = 0; si < getRedValues(HistogramView.this).length; si += 2) {
                        int x = Math.round(w * getRedValues(HistogramView.this)[si]);
                        if (x != xx) {
                            xx = x;
                            int y = h - Math.round(h * getRedValues(HistogramView.this)[si + 1]);
                            path.lineTo(x, y);
                        }
                    }
                    canvas.drawPath(path, pp);
                }
                if (getGreenValues(HistogramView.this) != null) {
                    Paint pp = new Paint();
                    pp.setStyle(Paint.Style.STROKE);
                    PathEffect effect = new DashPathEffect(new float[]{20.0F, 5.0F}, 0.0F);
                    pp.setPathEffect(effect);
                    pp.setStrokeWidth(3.0F);
                    pp.setColor(Color.argb(255, 0, 200, 0));
                    Path path = new Path();
                    path.reset();
                    path.moveTo(0.0F, h);
                    int xx = -1;
                    for (int si = 0; si < getGreenValues(HistogramView.this).length; si += 2) {
                        int x = Math.round(w * getGreenValues(HistogramView.this)[si]);
                        if (x != xx) {
                            xx = x;
                            int y = h - Math.round(h * getGreenValues(HistogramView.this)[si + 1]);
                            path.lineTo(x, y);
                        }
                    }
                    canvas.drawPath(path, pp);
                }
                if (getBlueValues(HistogramView.this) != null) {
                    Paint pp = new Paint();
                    pp.setStyle(Paint.Style.STROKE);
                    PathEffect effect = new DashPathEffect(new float[]{20.0F, 5.0F}, 0.0F);
                    pp.setPathEffect(effect);
                    pp.setStrokeWidth(3.0F);
                    pp.setColor(Color.argb(255, 0, 0, 200));
                    Path path = new Path();
                    path.reset();
                    path.moveTo(0.0F, h);
                    int xx = -1;
                    for (int si = 0; si < getBlueValues(HistogramView.this).length; si += 2) {
                        int x = Math.round(w * getBlueValues(HistogramView.this)[si]);
                        if (x != xx) {
                            xx = x;
                            int y = h - Math.round(h * getBlueValues(HistogramView.this)[si + 1]);
                            path.lineTo(x, y);
                        }
                    }
                    canvas.drawPath(path, pp);
                }
                if (getLuminanceValues(HistogramView.this) != null) {
                    // A 5-pixel black stroke goes under the 3-pixel white stroke drawn below,
                    // leaving a black edge along the white curve.
                    Paint pp = new Paint();
                    pp.setColor(Color.argb(255, 0, 0, 0));
                    pp.setStyle(Paint.Style.STROKE);
                    pp.setStrokeWidth(5.0F);
                    Path path = new Path();
                    path.reset();
                    path.moveTo(0.0F, h);
                    int xx = -1;
                    // Ticks run from the bottom edge up 20 pixels.
                    int botLimit = h - 20;
                    for (int si = 0; si < getLuminanceValues(HistogramView.this).length; si += 2) {
                        int x = Math.round(w * getLuminanceValues(HistogramView.this)[si]);
                        if (x != xx) {
                            xx = x;
                            int y = h - Math.round(h * getLuminanceValues(HistogramView.this)[si + 1]);
                            path.lineTo(x, y);
                        }
                    }
                    canvas.drawPath(path, pp);
                    Paint pw = new Paint();
                    pw.setColor(Color.argb(255, 255, 255, 255));
                    pw.setStyle(Paint.Style.STROKE);
                    pw.setStrokeWidth(3.0F);
                    Path pathw = new Path();
                    pathw.reset();
                    pathw.moveTo(0.0F, h);
                    // A Paint with default settings strokes at hairline width.
                    Paint dp = new Paint();
                    dp.setColor(Color.argb(255, 0, 0, 0));
                    xx = -1;
                    for (int si = 0; si < getLuminanceValues(HistogramView.this).length; si += 2) {
                        int x = Math.round(w * getLuminanceValues(HistogramView.this)[si]);
                        if (x != xx) {
                            xx = x;
                            int y = h - Math.round(h * getLuminanceValues(HistogramView.this)[si + 1]);
                            pathw.lineTo(x, y);
                            // Ticks follow the same column skipping as the curve, so there is one
                            // tick per plotted column.
                            if (getShowDots(HistogramView.this)) {
                                canvas.drawLine(x, h, x, botLimit, dp);
                            }
                        }
                    }
                    canvas.drawPath(pathw, pw);
                }
                // Points whose x and y values are equal lie on this dashed line from the
                // bottom-left to the top-right.
                Paint pz = new Paint();
                pz.setColor(Color.argb(255, 0, 0, 0));
                PathEffect effect = new DashPathEffect(new float[]{3.0F, 8.0F}, 0.0F);
                pz.setPathEffect(effect);
                pz.setStrokeWidth(3.0F);
                canvas.drawLine(0.0F, h, w, 0.0F, pz);
            } finally {
                // The unlock sits in finally, so a locked canvas is still posted if drawing
                // throws.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        @Override
        public void run() {
            // Draws a single frame, and the thread does not loop. setChannels waits for the frame,
            // so it reads one set of arrays throughout.
            synchronized (HistogramView.this) {
                drawHistogram();
            }
        }
    }
}
