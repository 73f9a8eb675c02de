package app.buffer;

import android.view.animation.Animation;
import android.view.animation.Transformation;

// 스핀 애니메이션
public class SpinAnimation extends Animation {
    public final RotaryTouchListener listener;
    public final float startX;
    public final float startY;
    public final float range;
	public final float unusedAngle;
    public final float baseAngle;
    public final int startValue;

    /**
     * Fling continuation of a rotary drag. It takes the last touch point, the fling speed in px/s
     * as range, and the drag's angle and value baselines.
     */
    public SpinAnimation(RotaryTouchListener xlistener, float xstartX, float xstartY, float xrange, float xaxis, float xbaseAngle, int xstartValue) {
        super();
       
		listener = xlistener;
		startX = xstartX;
        startY = xstartY;
        range = xrange;
		unusedAngle = xaxis;
        baseAngle = xbaseAngle;
		startValue = xstartValue;
    }

    @Override
    public void applyTransformation(float interpolated, Transformation t) {
        // A busy panel clears active, so this frame and every later one cancel.
        if(PanelController.isPanelBusy(listener.panel)) {
            listener.active = false;
        }
		if(!listener.active) cancel(); else {
				
			if(!listener.panel.paused) {
            
                // The vertical offset eases out: interpolated^(5/11) rises fast then flattens,
                // reaching range/3. At range 900, halfway gives 0.73 × 300 ≈ 219 px.
                float tmpLimit = (float)Math.pow(interpolated, 5.0f / 11.0f);
                tmpLimit = tmpLimit * range / 3.0f;
                final float tmpX = startX;
				final float tmpY = startY + tmpLimit;
                
				// Same mapping as a rotary drag, measured from the drag's baselines.
				float a1 = (float)Math.acos((tmpY - listener.centerY)/Math.sqrt( Math.pow(tmpX - listener.centerX, 2) + Math.pow(tmpY - listener.centerY, 2)));
                Math.toDegrees(a1 - unusedAngle);
                double a2 = (float)Math.toDegrees(a1 - baseAngle);
                float recovered = (float)a2 / PanelController.getDegreesPerStep(listener.panel);
                int squashed = startValue + Math.round(recovered * 1000000f);
				PanelController.setValue(listener.panel, squashed);
				
				// Clamp to 0..1,000,000 by reading the stored value back.
				if(PanelController.getValue(listener.panel) > 1000000) {
					PanelController.setValue(listener.panel, 1000000);
				} else {
					if(PanelController.getValue(listener.panel) < 0) {
						PanelController.setValue(listener.panel, 0);
					}
				}
				
				PanelController.updateDisplay(listener.panel);
				
				if(PanelController.getHandler(listener.panel) != null) {
					try {
						// Posting errors are printed and swallowed, so the spin keeps running.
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
