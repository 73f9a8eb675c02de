/*
 * Walks the content view's left margin back to 0 by 10 px per frame after a short drag released in
 * PanelSlideTouchListener, fading the content in and the frame out. It divides by the listener's
 * panelWidth, which ACTION_UP sets before starting it, and it rewrites the listener's shared
 * contentParams on every frame.
 */
package app.buffer;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

// 페널 슬라이드 백 애니메이션
public class PanelSlideBackAnimation extends Animation {
	public final PanelSlideTouchListener listener;
	
	public PanelSlideBackAnimation(PanelSlideTouchListener xlistener) {
		super();
		
		listener = xlistener;
	}
	
	@Override
	public void applyTransformation(float interpolated, Transformation t) {
		listener.contentParams = (RelativeLayout.LayoutParams)PanelController.getContentView(listener.panel).getLayoutParams();
		if(listener.contentParams.leftMargin < 0) {
			// Math.min keeps the last step from passing 0: a margin of -5 lands on 0 rather than
			// +5, so the else branch runs on the next frame.
			listener.contentParams.leftMargin = Math.min(0, listener.contentParams.leftMargin + 10);
			PanelController.getContentView(listener.panel).setLayoutParams(listener.contentParams);
			// With width 300 and margin -150, alpha is (300 - 150) / 300 = 0.5, so content and
			// frame are each at 0.5.
			float alpha = (float)(listener.panelWidth + listener.contentParams.leftMargin) / listener.panelWidth;
			PanelController.getContentView(listener.panel).setAlpha(alpha);
			PanelController.getFrameView(listener.panel).setAlpha(1.0f - alpha);
			if(PanelController.getSlideState(listener.panel).equals(1)) {
				if(PanelController.getOverlay(listener.panel) != null && PanelController.getOverlay(listener.panel).overlay != null) {
					PanelController.getOverlay(listener.panel).setAlpha(1.0f - alpha);
				}
			}
		} else {
			// Back in place: the frame shown on touch-down is hidden and made transparent, the
			// second handle disabled on touch-down is enabled again, and in slide state 1 the dim
			// view is hidden.
			PanelController.getFrameView(listener.panel).setVisibility(View.GONE);
			PanelController.getFrameView(listener.panel).setAlpha(0.0f);
			PanelController.getSecondHandle(listener.panel).setEnabled(true);
			PanelController.getSecondHandle(listener.panel).setClickable(true);
			PanelController.getSecondHandle(listener.panel).setFocusable(true);
			if(PanelController.getSlideState(listener.panel).equals(1)) {
				PanelController.getDimView(listener.panel).setVisibility(View.GONE);
			}
			// Ends the infinite repeat that the listener set; without this the animation would
			// keep running at margin 0.
			cancel();
		}
	}
}
