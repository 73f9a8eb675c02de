/*
 * Continues a rotary fling after release. Over its duration it moves a virtual touch point
 * vertically from the release point and turns the point's angle into a value, using the same
 * formula as the move handler in RotaryTouchListener. It stops when the listener's active flag is
 * clear, which a new touch or a busy panel causes, or when the panel is paused. The displacement
 * is interpolated^(5/11) times range/3, where range is the release speed in px/s, so the movement
 * is fast at first and then eases.
 */
package app.buffer;

import android.view.animation.Animation;
import android.view.animation.Transformation;

// 스핀 애니메이션
public class SpinAnimation extends Animation {
    public final RotaryTouchListener listener;
    public final float startX;
    public final float startY;
    public final float range;
	public final float startAngle;
    public final float baseAngle;
    public final int startValue;

    public SpinAnimation(RotaryTouchListener xlistener, float xstartX, float xstartY, float xrange, float xstartAngle, float xbaseAngle, int xstartValue) {
        super();
       
		listener = xlistener;
		startX = xstartX;
        startY = xstartY;
        range = xrange;
		startAngle = xstartAngle;
        baseAngle = xbaseAngle;
		startValue = xstartValue;
    }

    @Override
    public void applyTransformation(float interpolated, Transformation t) {
        if(PanelController.isPanelBusy(listener.panel)) {
            listener.active = false;
        }
		if(!listener.active) cancel(); else {
				
			if(!listener.panel.paused) {
            
                // At interpolated 0.5, 0.5^(5/11) is about 0.73, so at 900 px/s the point is about
                // 219 px from the release point.
                float offset = (float)Math.pow(interpolated, 5.0f / 11.0f);
                offset = offset * range / 3.0f;
				final float y = startY + offset;
                
				// x stays at the release x; only y moves, matching the vertical speed that was
				// measured.
				float spinAngle = (float)Math.acos((y - listener.centerY)/Math.sqrt( Math.pow(startX - listener.centerX, 2) + Math.pow(y - listener.centerY, 2)));
                float degrees = (float)Math.toDegrees(spinAngle - baseAngle);
                float steps = degrees / PanelController.getDegreesPerStep(listener.panel);
                // The value is relative to startValue at baseAngle, the listener's reference angle
                // at release.
                int newValue = startValue + Math.round(steps * PanelController.MAXIMUM);
				PanelController.setValue(listener.panel, newValue);
				
				// Clamping does not cancel the spin; later frames keep clamping at the limit.
				if(PanelController.getValue(listener.panel) > PanelController.MAXIMUM) {
					PanelController.setValue(listener.panel, PanelController.MAXIMUM);
				} else {
					if(PanelController.getValue(listener.panel) < 0) {
						PanelController.setValue(listener.panel, 0);
					}
				}
				
				PanelController.updateDisplay(listener.panel);
				
				if(PanelController.getHandler(listener.panel) != null) {
					try {
						// A ResetRunnable built from this animation is posted on every frame.
						PanelController.getHandler(listener.panel).post(new ResetRunnable(this));
					} catch(Exception whatever) {
						whatever.printStackTrace();
					}
				}
				
			} else {
				cancel();
			}
		}
	}
}
