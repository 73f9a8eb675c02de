/*
 * Drags the panel's content view left with the finger to dismiss it and reveal the frame view
 * behind it. ACTION_DOWN records the start point and shows the frame at alpha 0; ACTION_MOVE sets
 * the content margin and cross-fades the two views; ACTION_UP finishes at once, animates out, or
 * springs back. PanelSlideOutAnimation and PanelSlideBackAnimation read panelWidth and
 * contentParams from this object, so those fields are shared state. While panel.locked nothing
 * happens, and every path returns false, so the event is not consumed.
 */
package app.buffer;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

// 페널 슬라이드 터치 리스너
public class PanelSlideTouchListener implements View.OnTouchListener {
	public final PanelController panel;
	/**
	 * Content view width, read again on each MOVE and UP; the slide animations divide by it.
	 */
	public int panelWidth;
	/**
	 * With startMargin, this anchors each MOVE: the margin is computed from the touch-down point
	 * rather than by adding up deltas.
	 */
	public float startRawX;
	public int startMargin;
	/**
	 * Refetched on every event before the action is checked, and again by the animations on every
	 * frame.
	 */
	public RelativeLayout.LayoutParams contentParams;
	public RelativeLayout.LayoutParams frameParams;
	
	public PanelSlideTouchListener(PanelController xpanel) {
		super();
		panel = xpanel;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		if(!panel.locked) {
		
			frameParams = (RelativeLayout.LayoutParams)PanelController.getFrameView(panel).getLayoutParams();
			contentParams = (RelativeLayout.LayoutParams)PanelController.getContentView(panel).getLayoutParams();
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				startRawX = event.getRawX();
				startMargin = contentParams.leftMargin;
				// The frame is reset to margin 0 so it sits in place behind the content being
				// dragged.
				frameParams.leftMargin = 0;
				PanelController.getFrameView(panel).setLayoutParams(frameParams);
				PanelController.getFrameView(panel).setVisibility(View.VISIBLE);
				PanelController.getFrameView(panel).setAlpha(0.0f);
				// The second handle stays disabled during the drag, and the slide-out or slide-back
				// completion re-enables it.
				PanelController.getSecondHandle(panel).setEnabled(false);
				PanelController.getSecondHandle(panel).setClickable(false);
				PanelController.getSecondHandle(panel).setFocusable(false);
			} else {
				if(event.getAction() == MotionEvent.ACTION_UP) {
				
					panelWidth = PanelController.getContentView(panel).getWidth();
				
					Animation animation;
					// Dragging more than a third of the width commits the dismissal. At width 300
					// the margin must be beyond -100; anything less springs back.
					if(Math.abs(contentParams.leftMargin) > panelWidth / 3) {
						// Within 10 px of fully out (beyond -290 at width 300), one animation step
						// would finish the job, so the completion steps of PanelSlideOutAnimation
						// run here directly.
						if(Math.abs(contentParams.leftMargin) > panelWidth - 10) {
							PanelController.getContentView(panel).setVisibility(View.GONE);
							PanelController.setPanelState(panel, 0);
							PanelController.getSecondHandle(panel).setEnabled(true);
							PanelController.getSecondHandle(panel).setClickable(true);
							PanelController.getSecondHandle(panel).setFocusable(true);
							PanelController.focusView(PanelController.getSecondHandle(panel));
							PanelController.resetState(panel);
							PanelController.setBusy(panel, false);
							PanelController.refreshLayout(panel);
							if(PanelController.getSlideState(panel).equals(1)) {
								PanelController.getDimView(panel).setVisibility(View.VISIBLE);
							}
							if(PanelController.getOverlayA(panel) != null && PanelController.getOverlayA(panel).overlay != null) {
								PanelController.getOverlayA(panel).overlay.hide();
							}
							if(PanelController.getOverlayB(panel) != null && PanelController.getOverlayB(panel).overlay != null) {
								PanelController.getOverlayB(panel).overlay.hide();
							}
							return false;
						} else {
							animation = new PanelSlideOutAnimation(this);
						}
					} else {
						animation = new PanelSlideBackAnimation(this);
					}
					animation.setDuration(1000);
					// Each frame moves 10 px, so the animation repeats until its completion
					// branch cancels it, however wide the panel.
					animation.setRepeatCount(Animation.INFINITE);
					PanelController.getContentView(panel).startAnimation(animation);
				} else {
					if(event.getAction() == MotionEvent.ACTION_MOVE) {
						float moveRawX = event.getRawX();
						panelWidth = PanelController.getContentView(panel).getWidth();
						// Starting at margin 0 and moving the finger 120 px left gives -120.
						int moveX = startMargin + Math.round(moveRawX - startRawX);
						// Only leftward positions within one width are applied. A drag right past
						// 0 or left past -width keeps the last valid margin.
						if(Math.abs(moveX) <= panelWidth && moveX <= 0) {
							// At -120 of 300, the content alpha is 0.6 and the frame alpha is 0.4.
							float alpha = (float)(panelWidth + moveX) / panelWidth;
							contentParams.leftMargin = moveX;
							PanelController.getContentView(panel).setLayoutParams(contentParams);
							PanelController.getContentView(panel).setAlpha(alpha);
							PanelController.getFrameView(panel).setAlpha(1.0f - alpha);
							if(PanelController.getSlideState(panel).equals(1)) {
								if(PanelController.getOverlay(panel) != null && PanelController.getOverlay(panel).overlay != null) {
									PanelController.getOverlay(panel).setAlpha(1.0f - alpha);
								}
							}
						}
					}
				}
			}
		}
		return false;
	}
}
