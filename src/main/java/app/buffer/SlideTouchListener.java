/*
 * Drags the panel's frame view left to dismiss it and reveal the content view behind it.
 * ACTION_DOWN records the start point and shows the content at alpha 0; ACTION_MOVE sets the frame
 * margin and cross-fades the two views; ACTION_UP finishes at once, animates out, or springs back.
 * SlideOutAnimation and SlideBackAnimation read panelWidth and frameParams from this object. While
 * panel.locked nothing happens, and every path returns false.
 */
package app.buffer;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

// 슬라이드 터치 리스너
public class SlideTouchListener implements View.OnTouchListener {
	public final PanelController panel;
	/**
	 * Frame view width, read again on each MOVE and UP; the slide animations divide by it.
	 */
	public int panelWidth;
	public float startRawX;
	public int startMargin;
	public RelativeLayout.LayoutParams contentParams;
	public RelativeLayout.LayoutParams frameParams;
	
	public SlideTouchListener(PanelController xpanel) {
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
				// The start margin is the frame's own margin, so a drag continues from wherever
				// the frame sits.
				startMargin = frameParams.leftMargin;
				contentParams.leftMargin = 0;
				PanelController.getContentView(panel).setLayoutParams(contentParams);
				PanelController.getContentView(panel).setVisibility(View.VISIBLE);
				PanelController.getContentView(panel).setAlpha(0.0f);
				// The handle stays disabled during the drag, and the slide-out or slide-back
				// completion re-enables it.
				PanelController.getSlideHandle(panel).setEnabled(false);
				PanelController.getSlideHandle(panel).setClickable(false);
				PanelController.getSlideHandle(panel).setFocusable(false);
			} else {
				if(event.getAction() == MotionEvent.ACTION_UP) {
				
					panelWidth = PanelController.getFrameView(panel).getWidth();
					
					Animation animation;
					// More than a third of the width commits the dismissal: at width 300, beyond
					// -100.
					if(Math.abs(frameParams.leftMargin) > panelWidth / 3) {
						// Within 10 px of fully out, the completion steps of SlideOutAnimation run
						// here directly instead of animating.
						if(Math.abs(frameParams.leftMargin) > panelWidth - 10) {
							PanelController.getFrameView(panel).setVisibility(View.GONE);
							PanelController.setPanelState(panel, 1);
							PanelController.getSlideHandle(panel).setEnabled(true);
							PanelController.getSlideHandle(panel).setClickable(true);
							PanelController.getSlideHandle(panel).setFocusable(true);
							PanelController.focusView(PanelController.getSlideHandle(panel));
							PanelController.resetState(panel);
							PanelController.setBusy(panel, false);
							PanelController.refreshLayout(panel);
							if(PanelController.getSlideState(panel).equals(1)) {
								PanelController.getDimView(panel).setVisibility(View.GONE);
								if(PanelController.getOverlay(panel) != null && PanelController.getOverlay(panel).overlay != null) {
									PanelController.getOverlay(panel).overlay.hide();
								}
							}
							return false;
						} else {
							animation = new SlideOutAnimation(this);
						}
					} else {
						animation = new SlideBackAnimation(this);
					}
					animation.setDuration(1000);
					// Each frame moves 10 px, so the animation repeats until its completion
					// branch cancels it, however wide the panel.
					animation.setRepeatCount(Animation.INFINITE);
					PanelController.getFrameView(panel).startAnimation(animation);
				} else {
					if(event.getAction() == MotionEvent.ACTION_MOVE) {
						float moveRawX = event.getRawX();
						panelWidth = PanelController.getFrameView(panel).getWidth();
						// Starting at margin 0 and moving 90 px left gives -90.
						int moveX = startMargin + Math.round(moveRawX - startRawX);
						// Only leftward positions within one width are applied. At -90 of 300 the
						// frame alpha is 0.7 and the content alpha is 0.3.
						if(Math.abs(moveX) <= panelWidth && moveX <= 0) {
							float alpha = (float)(panelWidth + moveX) / panelWidth;
							frameParams.leftMargin = moveX;
							PanelController.getFrameView(panel).setLayoutParams(frameParams);
							PanelController.getFrameView(panel).setAlpha(alpha);
							PanelController.getContentView(panel).setAlpha(1.0f - alpha);
							if(PanelController.getSlideState(panel).equals(1)) {
								if(PanelController.getOverlay(panel) != null && PanelController.getOverlay(panel).overlay != null) {
									PanelController.getOverlay(panel).setAlpha(alpha);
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
