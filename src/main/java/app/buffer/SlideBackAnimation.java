/*
 * After a short drag in SlideTouchListener, walks the frame view's left margin back to 0 by 10 px
 * per frame, fading the frame in and the content out. It divides by the listener's panelWidth,
 * which ACTION_UP sets before starting it, and it rewrites the listener's shared frameParams on
 * every frame.
 */
package app.buffer;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

// 슬라이드 백 애니메이션
public class SlideBackAnimation extends Animation {
	public final SlideTouchListener listener;
	
	public SlideBackAnimation(SlideTouchListener xlistener) {
		super();
		
		listener = xlistener;
	}
	
	@Override
	public void applyTransformation(float interpolated, Transformation t) {
		listener.frameParams = (RelativeLayout.LayoutParams)PanelController.getFrameView(listener.panel).getLayoutParams();
		if(listener.frameParams.leftMargin < 0) {
			// Clamped at 0: a margin of -4 becomes 0, and the else branch runs on the next frame.
			listener.frameParams.leftMargin = Math.min(0, listener.frameParams.leftMargin + 10);
			PanelController.getFrameView(listener.panel).setLayoutParams(listener.frameParams);
			float alpha = (float)(listener.panelWidth + listener.frameParams.leftMargin) / listener.panelWidth;
			PanelController.getFrameView(listener.panel).setAlpha(alpha);
			PanelController.getContentView(listener.panel).setAlpha(1.0f - alpha);
			if(PanelController.getSlideState(listener.panel).equals(1)) {
				if(PanelController.getOverlay(listener.panel) != null && PanelController.getOverlay(listener.panel).overlay != null) {
					// The overlay here follows the frame's alpha, not its inverse as in the panel
					// slide animations.
					PanelController.getOverlay(listener.panel).setAlpha(alpha);
				}
			}
		} else {
			// Back in place: the content shown on touch-down is hidden and made transparent again,
			// and the handle disabled on touch-down is enabled again.
			PanelController.getContentView(listener.panel).setVisibility(View.GONE);
			PanelController.getContentView(listener.panel).setAlpha(0.0f);
			PanelController.getSlideHandle(listener.panel).setEnabled(true);
			PanelController.getSlideHandle(listener.panel).setClickable(true);
			PanelController.getSlideHandle(listener.panel).setFocusable(true);
			cancel();
		}
	}
}
