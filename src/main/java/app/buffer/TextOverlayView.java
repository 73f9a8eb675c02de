/*
 * Transparent surface kept above the window that draws one line of text centred on it, an optional
 * smaller subtext below it, and an optional translucent background. When the surface is created,
 * the paint sizes are computed and a DrawThread starts that draws once. After that, every setText,
 * setTexts or setShow call redraws or clears the surface directly on the caller's thread through
 * that same DrawThread. Until the surface exists, drawThread is null, so setters only store their
 * values. On destruction the surface is cleared and the thread is joined.
 */
package app.buffer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The type Text overlay view.
 */
public class TextOverlayView extends SurfaceView implements SurfaceHolder.Callback {

    public DrawThread drawThread;
    public final Paint backgroundPaint = new Paint();
    public final Paint textPaint = new Paint();
    public final Paint subTextPaint = new Paint();
    /**
     * Pixel size computed from textSizeSp in initPaints; it stays 0 until the surface is created.
     */
    public int textSize;
    public int subTextSize;
    public Rect textBounds = new Rect();
    public Rect subTextBounds = new Rect();
    public Rect backgroundBounds = new Rect();

    public int textSizeSp = 14;
    /**
     * The values "", "0" and "00:00" are treated as placeholders: they are drawn in dark gray and
     * suppress the subtext.
     */
    public String text = "0";
    public String subText = "";
    public boolean showBack = false;
    public int color = Color.LTGRAY;
    /**
     * Gates drawOverlay; while it is false, the setters clear the surface instead of drawing.
     */
    public boolean show = false;

    public void initPaints() {

        textPaint.setAntiAlias(true);
        subTextPaint.setAntiAlias(true);
        backgroundPaint.setAntiAlias(true);

        textSize = DisplayUtil.toDimensionPixels(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        // The subtext is half the main size, so 14 sp gives 7 sp before conversion.
        subTextSize = DisplayUtil.toDimensionPixels(TypedValue.COMPLEX_UNIT_SP, textSizeSp / 2f);

    }

    /**
     * Method to set text and subtext.
     * @param tx The text
     * @param sub The subtext
     */
    public void setTexts(String tx, String sub) {
        text = tx;
        subText = sub;

        // Redraws synchronously on the calling thread, not on the DrawThread's own run.
        if (drawThread != null) {
            if (show) {
                drawThread.drawOverlay();
            } else {
                drawThread.clearSurface();
            }
        }

    }


    /**
     * Method to check if the text is visible.
     * @return <code>true</code> if text is visible, <code>false</code> otherwise
     */
    public boolean getShow() {
        return show;
    }

    /**
     * Method to set text color.
     * @param color The color
     */
    public void setColor(int color) {
        // Does not redraw; the new color appears on the next setText, setTexts or setShow.
        this.color = color;
    }

    /**
     * Method to set visibility
     * @param show <code>true</code> to show text, <code>false</code> to hide
     */
    public void setShow(boolean show) {
        this.show = show;

        if (drawThread != null) {
            if (show) {
                drawThread.drawOverlay();
            } else {
                drawThread.clearSurface();
            }
        }

    }

    /**
     * Method to set whether show the background
     * @param show <code>true</code> to show, <code>false</code> to hide
     */
    public void setShowBack(boolean show) {
        // Like setColor, this takes effect only on the next draw.
        showBack = show;
    }

    /**
     * Method to set text.
     * @param t The text
     */
    public void setText(String t) {
        text = t;

        if (drawThread != null) {
            if (show) {
                drawThread.drawOverlay();
            } else {
                drawThread.clearSurface();
            }
        }
    }

    public class DrawThread extends Thread {

        public SurfaceHolder holder;

        public DrawThread(SurfaceHolder holder) {
            this.holder = holder;
        }

        public void clearSurface() {
            Canvas canvas = null;
            try {
                // From API 26 a hardware-accelerated canvas is locked; older versions lock a
                // software canvas over the whole surface.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas = holder.lockHardwareCanvas();
                } else {
                    canvas = holder.lockCanvas(null);
                }
                // A null canvas means the surface cannot be drawn on; the finally block then has
                // nothing to unlock.
                if (canvas == null)
                    return;
                // clear surface
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            } finally {
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
        }

        public void drawOverlay() {

            if (!show)
                return;

            Canvas canvas = null;
            float xText;
            float yText;
            float xSubText;
            float ySubText;
            float width;
            float height;


            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    canvas = holder.lockHardwareCanvas();
                } else {
                    canvas = holder.lockCanvas(null);
                }
                if (canvas == null)
                    return;
                boolean showSub = true;

                // clear surface
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);


                width = canvas.getWidth();
                height = canvas.getHeight();

                if (showBack) {
                    // For placeholder text the background is light gray, otherwise a fixed opaque
                    // color. Both are then set to alpha round(0.49 * 255) = 125.
                    if (text.equalsIgnoreCase("0") || text.equalsIgnoreCase(""))
                        backgroundPaint.setColor(Color.LTGRAY);
                    else
                        backgroundPaint.setColor(0xFF450A00);
                    backgroundPaint.setAlpha(Math.round(0.49f * 255));
                    backgroundPaint.setStyle(Paint.Style.FILL);
                }

                textPaint.setTextAlign(Paint.Align.LEFT);
                if (text.equalsIgnoreCase("") || text.equalsIgnoreCase("0") || text.equalsIgnoreCase("00:00"))
                    textPaint.setColor(Color.DKGRAY);
                else
                    textPaint.setColor(color);
                textPaint.setTextSize(textSize);

                // The subtext is drawn only when it is non-empty and the main text is not a
                // placeholder.
                if (subText.equalsIgnoreCase("") || text.equalsIgnoreCase("") || text.equalsIgnoreCase("0") || text.equalsIgnoreCase("00:00"))
                    showSub = false;
                else {
                    subTextPaint.setTextAlign(Paint.Align.LEFT);
                    subTextPaint.setColor(color);
                    subTextPaint.setTextSize(subTextSize);
                }

                backgroundBounds.set(0, 0, (int) width, (int) height);

                if (showBack)
                    canvas.drawRect(backgroundBounds, backgroundPaint);

                textPaint.getTextBounds(text, 0, text.length(), textBounds);
                // Centres the glyphs rather than the origin, because drawText's x is the origin
                // and the glyph box starts at textBounds.left. On a 400 px canvas with text 100 px
                // wide and left 2, x is 200 - 50 - 2 = 148.
                xText = backgroundBounds.width() / 2f - textBounds.width() / 2f - textBounds.left;

                if (showSub) {
                    subTextPaint.getTextBounds(subText, 0, subText.length(), subTextBounds);
                    xSubText = backgroundBounds.width() / 2f - subTextBounds.width() / 2f - subTextBounds.left;

                    ySubText = backgroundBounds.height() / 2f + textBounds.height() - textBounds.bottom;
                    // The main line moves up by half the subtext height to make room. With canvas
                    // height 200, text height 40, text bottom 8 and subtext height 20, yText is
                    // 100 + 20 - 8 - 10 = 102 and ySubText is 100 + 40 - 8 = 132.
                    yText = backgroundBounds.height() / 2f + textBounds.height() / 2f - textBounds.bottom - subTextBounds.height() / 2f;
                    canvas.drawText(subText, xSubText, ySubText, subTextPaint);
                } else {
                    // With the same numbers and no subtext, the baseline is 100 + 20 - 8 = 112,
                    // which puts the glyphs at the vertical centre.
                    yText = backgroundBounds.height() / 2f + textBounds.height() / 2f - textBounds.bottom;
                }

                canvas.drawText(text, xText, yText, textPaint);
            } finally {
                if (canvas != null) {
                    // Posting in finally returns the canvas even if drawing throws, so the surface
                    // stays lockable.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        /**
         * Draws once and then ends, which is why surfaceDestroyed's join returns.
         */
        @Override
        public void run() {
            // runs on the thread
            drawOverlay();
        }
    }

    /**
     * Instantiates a new Text overlay view.
     *
     * @param context      the context
     * @param textSizeSp the text size in sp
     */
    public TextOverlayView(Context context, int textSizeSp) {
        super(context);
        this.textSizeSp = textSizeSp;
        // Draws above the window, and the transparent format lets cleared pixels show the content
        // below.
        setZOrderOnTop(true);
        SurfaceHolder surfaceHolder = getHolder();

        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // initPaints must run before any draw, or both text sizes stay 0.
        this.initPaints();
        drawThread = new DrawThread(getHolder());
        drawThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Clears the surface so no overlay remains. The loop retries join after interruption until
        // the initial draw thread has finished.
        drawThread.clearSurface();

        boolean retry = true;
        while (retry) {
            try {
                drawThread.join();
                retry = false;
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Size changes do not trigger a redraw; the next setter draws with the new canvas size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

}
