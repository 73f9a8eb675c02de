/*
 * Finishes a long drag from SlideTouchListener by moving the frame view left 10 px per frame until
 * the size of its margin reaches the panel width. It then hides the frame and sets panel state 1.
 * Each frame fades the frame by (width + margin) / width and the content by the remainder. The
 * completion branch matches, step for step, the immediate-finish path in the listener's ACTION_UP.
 */
package app.buffer;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

// 슬라이드 아웃 애니메이션
public class SlideOutAnimation extends Animation {
	public final SlideTouchListener listener;
	
	public SlideOutAnimation(SlideTouchListener xlistener) {
		super();
		
		listener = xlistener;
	}
	
	@Override
	public void applyTransformation(float interpolated, Transformation t) {
		listener.frameParams = (RelativeLayout.LayoutParams)PanelController.getFrameView(listener.panel).getLayoutParams();
		if(Math.abs(listener.frameParams.leftMargin) < listener.panelWidth) {
			listener.frameParams.leftMargin -= 10;
			PanelController.getFrameView(listener.panel).setLayoutParams(listener.frameParams);
			float alpha = (float)(listener.panelWidth + listener.frameParams.leftMargin) / listener.panelWidth;
			PanelController.getFrameView(listener.panel).setAlpha(alpha);
			PanelController.getContentView(listener.panel).setAlpha(1.0f - alpha);
			if(PanelController.getSlideState(listener.panel).equals(1)) {
				if(PanelController.getOverlay(listener.panel) != null && PanelController.getOverlay(listener.panel).overlay != null) {
					PanelController.getOverlay(listener.panel).setAlpha(alpha);
				}
			}
		} else {
			PanelController.getFrameView(listener.panel).setVisibility(View.GONE);
			// State 1 is one of the states in which RotaryTouchListener opens the panel on
			// touch-down.
			PanelController.setPanelState(listener.panel, 1);
			PanelController.getSlideHandle(listener.panel).setEnabled(true);
			PanelController.getSlideHandle(listener.panel).setClickable(true);
			PanelController.getSlideHandle(listener.panel).setFocusable(true);
			PanelController.focusView(PanelController.getSlideHandle(listener.panel));
			PanelController.resetState(listener.panel);
			PanelController.setBusy(listener.panel, false);
			PanelController.refreshLayout(listener.panel);
			// In slide state 1 the dim view is hidden here, whereas PanelSlideOutAnimation shows
			// it; only getOverlay is hidden, not overlays A and B.
			if(PanelController.getSlideState(listener.panel).equals(1)) {
				PanelController.getDimView(listener.panel).setVisibility(View.GONE);
				if(PanelController.getOverlay(listener.panel) != null && PanelController.getOverlay(listener.panel).overlay != null) {
					PanelController.getOverlay(listener.panel).overlay.hide();
				}
			}
			// Stops once done; the animation repeats its 1000 ms until then.
			cancel();
		}
	}
}
