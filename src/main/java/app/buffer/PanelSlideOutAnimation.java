/*
 * Finishes a long drag from PanelSlideTouchListener by moving the content view left 10 px per
 * frame until the size of its margin reaches the panel width. It then hides the content and sets
 * panel state 0. Each frame fades the content by (width + margin) / width and the frame by the
 * remainder. The completion branch matches, step for step, the immediate-finish path in the
 * listener's ACTION_UP.
 */
package app.buffer;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

// 페널 슬라이드 아웃 애니메이션
public class PanelSlideOutAnimation extends Animation {
	public final PanelSlideTouchListener listener;
	
	public PanelSlideOutAnimation(PanelSlideTouchListener xlistener) {
		super();
		
		listener = xlistener;
	}
	
	@Override
	public void applyTransformation(float interpolated, Transformation t) {
		listener.contentParams = (RelativeLayout.LayoutParams)PanelController.getContentView(listener.panel).getLayoutParams();
		// The last step can overshoot by up to 9 px: at width 305, starting from -200, the margin
		// goes to -300 and then -310 before this test fails. The view is hidden at that point.
		if(Math.abs(listener.contentParams.leftMargin) < listener.panelWidth) {
			listener.contentParams.leftMargin -= 10;
			PanelController.getContentView(listener.panel).setLayoutParams(listener.contentParams);
			float alpha = (float)(listener.panelWidth + listener.contentParams.leftMargin) / listener.panelWidth;
			PanelController.getContentView(listener.panel).setAlpha(alpha);
			PanelController.getFrameView(listener.panel).setAlpha(1.0f - alpha);
			if(PanelController.getSlideState(listener.panel).equals(1)) {
				if(PanelController.getOverlay(listener.panel) != null && PanelController.getOverlay(listener.panel).overlay != null) {
					PanelController.getOverlay(listener.panel).setAlpha(1.0f - alpha);
				}
			}
		} else {
			PanelController.getContentView(listener.panel).setVisibility(View.GONE);
			PanelController.setPanelState(listener.panel, 0);
			PanelController.getSecondHandle(listener.panel).setEnabled(true);
			PanelController.getSecondHandle(listener.panel).setClickable(true);
			PanelController.getSecondHandle(listener.panel).setFocusable(true);
			// Focus moves to the second handle, which has just been re-enabled, after its
			// touch-down disable.
			PanelController.focusView(PanelController.getSecondHandle(listener.panel));
			PanelController.resetState(listener.panel);
			PanelController.setBusy(listener.panel, false);
			PanelController.refreshLayout(listener.panel);
			if(PanelController.getSlideState(listener.panel).equals(1)) {
				PanelController.getDimView(listener.panel).setVisibility(View.VISIBLE);
			}
			// Overlays A and B are both hidden whatever the slide state, while the per-frame alpha
			// only touches getOverlay in slide state 1.
			if(PanelController.getOverlayA(listener.panel) != null && PanelController.getOverlayA(listener.panel).overlay != null) {
				PanelController.getOverlayA(listener.panel).overlay.hide();
			}
			if(PanelController.getOverlayB(listener.panel) != null && PanelController.getOverlayB(listener.panel).overlay != null) {
				PanelController.getOverlayB(listener.panel).overlay.hide();
			}
			cancel();
		}
	}
}
