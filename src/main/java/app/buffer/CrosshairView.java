/*
 * Draws a crosshair through a point set as fractions of the view's width and height, then two
 * rings over that point. onDraw draws the two lines first and then two circles at the same spot.
 * All three draws reuse one Paint and one RectF, so each draw sets colour, width, alpha and style
 * again. setFractions moves the point, which starts at the centre.
 */
package app.buffer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class CrosshairView extends View {
    public final Paint paint = new Paint();
    public final RectF bounds = new RectF();
    /**
     * Fractions of width and height; for example 0.25 on a 400 px wide view puts the vertical line
     * at x 100.
     */
    public Float xFraction;
    public Float yFraction;

    public CrosshairView(Context context) {
        super(context);
        xFraction = 0.5f;
        yFraction = 0.5f;
    }

    public void setFractions(float xFraction, float yFraction) {
        this.xFraction = xFraction;
        this.yFraction = yFraction;
    }

    public final void drawCrosshair(Canvas canvas, int width, int height, int color, float strokeWidth) {
        float cx = width * xFraction;
        float cy = height * yFraction;

        paint.setColor(color);

        paint.setStrokeWidth(strokeWidth);
        // setAlpha must follow setColor, because setColor replaces the alpha with the colour's
        // own; 200 of 255 leaves the lines slightly see-through.
        paint.setAlpha(200);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(cx, 1, cx, (float) height - 1, paint);
        canvas.drawLine(1, cy, (float) width - 1, cy, paint);
    }

    public final void drawMarker(Canvas canvas, int width, int height, int color, float strokeWidth) {
        float ovalHeight = 30;
        float ovalWidth = 30;
        // Subtracting half of the 30 px box centres the oval on the point; for width 200 at 0.5
        // the bounds run from 85 to 115.
        float cx = (width * xFraction) - (ovalWidth / 2);
        float cy = (height * yFraction) - (ovalHeight / 2);

        paint.setColor(color);

        paint.setStrokeWidth(strokeWidth);
        paint.setAlpha(200);
        paint.setStyle(Paint.Style.STROKE);
        bounds.set(cx, cy, cx + ovalWidth, cy + ovalHeight);
        canvas.drawOval(bounds, paint);
    }

    /**
     * Both rings share one oval, so the thin black ring drawn last lands in the middle of the wide
     * white one and leaves a white border on each side.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /*
            1. First we draw the crosshair lines.
         */
        drawCrosshair(canvas, this.getWidth(), this.getHeight(), Color.BLACK,
                2.1F);

        /*
            2. Then we draw white outer circle.
         */
        drawMarker(canvas, this.getWidth(), this.getHeight(), Color.WHITE, 12);

        /*
            3. Last but not least we draw black inner circle.
         */
        drawMarker(canvas, this.getWidth(), this.getHeight(), Color.BLACK, 3);
    }
}
