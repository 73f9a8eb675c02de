/*
 * Draws photo composition overlays inside a frame that is fitted to a chosen aspect ratio and
 * centred in the view. The overlays are thirds, golden-section lines, quarter grids, a centre
 * cross, a golden spiral in four orientations, and diagonals with perpendiculars. onDraw calls
 * drawGuides twice, first a wide white pass and then a thin black pass over it, so the lines show
 * against light and dark content. The guide kind, the border flag and the ratio live in public
 * fields set through setType, setBorder and setAspectRatio; these setters do not request a redraw
 * themselves. Both passes reuse one Paint and one arc rectangle.
 */
package app.buffer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class CompositionGuideView extends View {
    /**
     * Shared by both passes in onDraw, which is why drawGuides sets its colour, width, alpha and
     * style again at the start of every call.
     */
    public final Paint paint = new Paint();  //paint guides etc
    public final RectF arcRect = new RectF(); //bound of arc to paint
    /**
     * A value of 0, or any value outside 1 to 11, draws no guide lines. 1 is thirds, 2 golden
     * section, 3 and 4 quarter grids, 5 centre cross, 6 to 9 spiral orientations, and 10 and 11
     * diagonals.
     */
    public Integer guideType = 0;
    public Boolean drawBorder = false;
    /**
     * The larger of the two values is laid along the view's longer side, so 16:9 gives a wide
     * frame in a wide view and a tall frame in a tall view.
     */
    public Integer aspectWidth = 16;
    public Integer aspectHeight = 9;

    public CompositionGuideView(Context context) {
        super(context);
    }

    public void setAspectRatio(int w, int h) {
        aspectWidth = w;
        aspectHeight = h;
    }

    public final void drawGuides(Canvas canvas, int width, int height, int c, float strokeWidth) {
        // The translate here, and the spiral's rotate and scale, are undone by restore before the
        // border is drawn, because the border works in untranslated view coordinates.
        canvas.save();

        // Keeps the frame one pixel in from each edge when it fills that dimension.
        float pad = 1;    //offset from edges

        //set canvas width/height and screen offsets based on the aspect ratio setting
        int w = width - (int) (pad + pad);
        int h = height - (int) (pad + pad);
        // Landscape example with 16:9: a 2000x1000 view has ratio 2.0 > 1.778, so w =
        // round(1000*16/9) - 2 = 1776 and h = 998. A 1500x1200 view has ratio 1.25, so h =
        // round(1500*9/16) - 2 = 842 and w = 1498.
        if (width >= height) {
            float ratio = (float) width / height;
            if (ratio > (float) aspectWidth / aspectHeight) {
                w = Math.round((float) height * aspectWidth / aspectHeight);
                w -= (int) (pad + pad);
            } else {
                h = Math.round((float) width * aspectHeight / aspectWidth);
                h -= (int) (pad + pad);
            }
        } else {
            float ratio = (float) height / width;
            // In a tall view the ratio is compared long side over short side, so aspectWidth goes
            // to h. For example, a 1000x2000 view gives h = round(1000*16/9) - 2 = 1776 and w =
            // 998.
            if (ratio > (float) aspectWidth / aspectHeight) {
                h = Math.round((float) width * aspectWidth / aspectHeight);
                h -= (int) (pad + pad);
            } else {
                w = Math.round((float) height * aspectHeight / aspectWidth);
                w -= (int) (pad + pad);
            }
        }
        // Integer halves centre the frame. In the 1000x2000 case the margins are 1 and 112.
        int leftMargin = (width - w) / 2;
        int topMargin = (height - h) / 2;

        // From here on, guide coordinates run from 0 to w and from 0 to h inside the frame.
        canvas.translate(leftMargin, topMargin);
        // These must be reset because a previous call with the border on leaves the paint in fill
        // style with faint black.
        paint.setColor(c);
        paint.setStrokeWidth(strokeWidth);
        paint.setAlpha(200);
        paint.setStyle(Paint.Style.STROKE);

        if (guideType > 0) {
            switch (guideType) {
                case 1: { /** Thirds **/
                    // Each line stops at h - 1 or w - 1 so that it ends on the frame's last pixel.
                    canvas.drawLine(w / 3.0f, 0.0f, w / 3.0f, h - 1.0f, paint);
                    canvas.drawLine(w * 2.0f / 3.0f, 0.0f, w * 2.0f / 3.0f, h - 1.0f, paint);
                    canvas.drawLine(0.0f, h / 3.0f, w - 1.0f, h / 3.0f, paint);
                    canvas.drawLine(0.0f, h * 2.0f / 3.0f, w - 1.0f, h * 2.0f / 3.0f, paint);
                    break;
                }
                case 2: { /** Golden Ratio **/
                    float phi = 1.618f;
                    // w / (1 + phi) is about 0.382w. With w = 1000 the two verticals fall at 382.2
                    // and 617.8.
                    canvas.drawLine(w / (1 + phi), 0.0f, w / (1 + phi), h - 1.0f, paint);
                    canvas.drawLine(w * phi / (1 + phi), 0.0f, w * phi / (1 + phi), h - 1.0f, paint);
                    canvas.drawLine(0.0f, h / (1 + phi), w - 1.0f, h / (1 + phi), paint);
                    canvas.drawLine(0.0f, h * phi / (1 + phi), w - 1.0f, h * phi / (1 + phi), paint);
                    break;
                }
                case 3:   //8ths
                case 4: { //16ths
                    // Type 3 draws three verticals and one horizontal, giving 4 by 2 = 8 cells.
                    // Type 4 adds the quarter rows, giving 4 by 4 = 16 cells.
                    canvas.drawLine(w / 4.0f, 0.0f, w / 4.0f, h - 1.0f, paint);
                    canvas.drawLine(w / 2.0f, 0.0f, w / 2.0f, h - 1.0f, paint);
                    canvas.drawLine(w * 3.0f / 4.0f, 0.0f, w * 3.0f / 4.0f, h - 1.0f, paint);
                    canvas.drawLine(0.0f, h / 2.0f, w - 1.0f, h / 2.0f, paint);
                    if (guideType.equals(4)) { //16ths
                        canvas.drawLine(0.0f, h / 4.0f, w - 1.0f, h / 4.0f, paint);
                        canvas.drawLine(0.0f, h * 3.0f / 4.0f, w - 1.0f, h * 3.0f / 4.0f, paint);
                    }
                    break;
                }
                case 5: { /** Center **/
                    canvas.drawLine(w / 2.0f, 0.0f, w / 2.0f, h - 1.0f, paint);
                    canvas.drawLine(0.0f, h / 2.0f, w - 1.0f, h / 2.0f, paint);
                    break;
                }
                case 6:
                case 7:
                case 8:
                case 9: {  /** Dynamic Symmetry **/
                    // The spiral is always computed as if the frame were wide. For a tall frame,
                    // points are first stretched by h/w across and w/h down about the centre, then
                    // turned 90 degrees, so the drawing fills the tall frame.
                    if (w < h) {
                        canvas.rotate(90.0f, w * 0.5f, h * 0.5f);
                        canvas.scale((float) h / w, (float) w / h, w * 0.5f, h * 0.5f);
                    }
                    // Type 6 keeps the base orientation. Types 7 to 9 mirror or turn it about the
                    // frame centre.
                    if (guideType == 7) {    //Flip Horizontal
                        canvas.scale(-1.0f, 1.0f, w * 0.5f, h * 0.5f);
                    } else if (guideType == 8) {    //Rotate 180
                        canvas.rotate(180.0f, w * 0.5f, h * 0.5f);
                    } else if (guideType == 9) {    //Flip Vertical
                        canvas.scale(1.0f, -1.0f, w * 0.5f, h * 0.5f);
                    }
                    // 0.618 is the reciprocal of case 2's 1.618, so goldX = 0.618w splits the
                    // width at the golden section. With w = 1000, goldX = 618.
                    float phi = 0.618f;
                    float goldX = w * phi;
                    // The rectangle is twice the arc's size, and the quarter from 180 to 270
                    // degrees runs from the bottom-left corner (0, h) up to (goldX, 1).
                    arcRect.set(0.0f, 1.0f, goldX * 2.0f, h * 2.0f);
                    canvas.drawArc(arcRect, 180f, 90f, false, paint);
                    canvas.drawLine(goldX, 0.0f, goldX, h, paint);
                    //each following arc is the previous one shrunk by the golden ratio
                    float arcW1 = goldX / phi - goldX;
                    float goldY = h * phi;
                    arcRect.set(w - arcW1 * 2.0f, 1.0f, w, goldY * 2.0f);
                    canvas.drawArc(arcRect, 270f, 90f, false, paint);
                    // Horizontal strokes are thinned by w/h after the stretch, so the width is
                    // scaled by h/w to match the other lines.
                    if (w < h)
                        paint.setStrokeWidth(strokeWidth * h / w);
                    canvas.drawLine(goldX, goldY, w, goldY, paint);
                    paint.setStrokeWidth(strokeWidth);
                    // Widths and heights alternate shrinking by phi. With w = 1000, arcW2 = 236,
                    // and arcH2 is about h - goldY, that is 0.382h.
                    float arcW2 = arcW1 * phi;
                    float arcH2 = goldY / phi - goldY;
                    arcRect.set(w - arcW2 * 2.0f, h - arcH2 * 2.0f, w, h);
                    canvas.drawArc(arcRect, 0f, 90f, false, paint);
                    float x = w - arcW2;
                    canvas.drawLine(x, goldY, x, h, paint);
                    float arcW3 = arcW2 / phi - arcW2;
                    float arcH3 = arcH2 * phi;
                    arcRect.set(goldX, h - arcH3 * 2.0f, goldX + arcW3 * 2.0f, h);
                    canvas.drawArc(arcRect, 90f, 90f, false, paint);
                    if (w < h)
                        paint.setStrokeWidth(strokeWidth * h / w);
                    float y = h - arcH3;
                    // xx is w - 0.382w*0.618, which is 763.9 for w = 1000. That is the same column
                    // as w - arcW2.
                    float xx = w - (w - goldX) * phi;
                    canvas.drawLine(goldX, y, xx, y, paint);
                    paint.setStrokeWidth(strokeWidth);
                    float arcW4 = arcW3 * phi;
                    float arcH4 = arcH3 / phi - arcH3;
                    arcRect.set(goldX, goldY, goldX + arcW4 * 2.0f, goldY + arcH4 * 2.0f);
                    canvas.drawArc(arcRect, 180f, 90f, false, paint);
                    float arcW5 = arcW4 / phi - arcW4;
                    float arcH5 = arcH4 * phi;
                    arcRect.set(xx - arcW5 * 2.0f, goldY, xx, goldY + arcH5 * 2.0f);
                    canvas.drawArc(arcRect, 270f, 90f, false, paint);
                    float arcW6 = arcW5 * phi;
                    // yy is the vertical counterpart of xx, where the last arc ends.
                    float yy = h - (h - goldY) * phi;
                    arcRect.set(xx - arcW6 * 2.0f, yy - (arcH5 / phi - arcH5) * 2.0f, xx, yy);
                    canvas.drawArc(arcRect, 0f, 90f, false, paint);
                    break;
                }
                case 10:
                case 11: { /** Diagonals - both sides **/
                    // theta = atan2(w, h). skewX and skewY locate the foot of the perpendicular
                    // from a corner to the diagonal. For a 400x300 frame, L = 500, skewX =
                    // 300²*400/500² = 144 and skewY = 300³/500² = 108, so the first perpendicular
                    // meets the diagonal at (144, 192).
                    double theta = Math.atan2(w, h);
                    double skew = h * Math.cos(theta);
                    float skewX = (float) (skew * Math.sin(theta));
                    float skewY = (float) (skew * Math.cos(theta));
                    if (guideType.equals(10)) {
                        canvas.drawLine(0.0f, h - 1.0f, w - 1.0f, 0.0f, paint); //diagonal
                        canvas.drawLine(0.0f, 0.0f, skewX, h - skewY, paint); //horz
                        // By symmetry, the opposite corner's perpendicular meets the diagonal at
                        // (w - skewX, skewY), which is (256, 108) in the 400x300 case.
                        canvas.drawLine(w - 1.0f - skewX, skewY - 1.0f, w - 1.0f, h - 1.0f, paint); //vert
                    } else {
                        // Type 11 mirrors type 10: the diagonal runs top-left to bottom-right,
                        // with perpendiculars from the other two corners.
                        canvas.drawLine(0.0f, 0.0f, w - 1.0f, h - 1.0f, paint); //diagonal
                        canvas.drawLine(w - 1.0f, 0.0f, w - 1.0f - skewX, h - skewY, paint); //horz
                        canvas.drawLine(skewX, skewY - 1.0f, 0.0f, h - 1.0f, paint); //vert
                    }
                    break;
                }
                default:
                    break;
            }
        }
        canvas.restore();
        if (drawBorder) {
            // The border keeps the guide colour at alpha 200 and stroke style.
            int x2 = width - leftMargin;
            int y2 = height - topMargin;
            canvas.drawRect(leftMargin, topMargin, x2, y2, paint);
            // The paint switches to faint black fill to shade the four strips outside the frame.
            // The next drawGuides call restores the stroke settings.
            paint.setARGB(32, 0, 0, 0);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, leftMargin, height, paint);
            canvas.drawRect(0, 0, width, topMargin, paint);
            canvas.drawRect(x2, 0, width, height, paint);
            canvas.drawRect(0, y2, width, height, paint);
        }
    }

    /**the draw method for compose guides**/
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The thick white pass goes first so the thin black line sits on it as an outline.
        drawGuides(canvas, getWidth(), getHeight(), Color.WHITE,2.1f);
        drawGuides(canvas, getWidth(), getHeight(), Color.BLACK,0.7f);
    }

    public void setBorder(boolean showBorder) {
        drawBorder = showBorder;
    }

    public void setType(int type) {
        guideType = type;
    }

}
