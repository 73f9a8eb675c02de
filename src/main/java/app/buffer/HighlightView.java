/*
 * Custom view that strokes a rounded rectangle: setRect gives the bounds, setColor a colour
 * resource id and setOffset a factor for the corner radius. Each onDraw takes the paint colour
 * from a_2.a with the context and colorId, then draws a 6-pixel outline.
 */
package app.buffer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import a.b.c.b.a_2;
import lv.mcprotector.mcpro24fps.yellow.R;

/**
 * Draws a rounded outline of rectF in the colour of the resource colorId, gold by default.
 */
public class HighlightView extends View {

    public Paint paint = new Paint();
    public Rect rect = new Rect(0, 0, 0, 0);
    public RectF rectF;

    public int colorId = R.color.gold;
    public float hlTh = 2;

    public HighlightView(Context context) {
        super(context);
        rectF = new RectF(rect);
    }

    public Rect getRect() {
        return rect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(a_2.a(getContext(), colorId));
        paint.setStrokeWidth(6);
        // Both corner radii are 12 × hlTh, so the default hlTh of 2 gives 24-pixel corners.
        canvas.drawRoundRect(rectF, 12.0f * hlTh, 12.0f * hlTh, paint);
    }

    public void setColor(int color) {
        this.colorId = color;
    }

    public void setOffset(float offset) {
        this.hlTh = offset;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
        // RectF(rect) copies the coordinates, so later edits to the Rect from getRect do not move
        // the outline until setRect is called again.
        this.rectF = new RectF(rect);
    }
}
