/*
 * Posted by RotaryTouchListener on each move outside manual mode, it calls notifyValueChanged and
 * then refreshState for the listener's panel.
 */
package app.buffer;

// 터치 업데이트 러너블
public class TouchUpdateRunnable implements Runnable {
	public final RotaryTouchListener listener;
	
	public TouchUpdateRunnable(RotaryTouchListener xlistener) {
		super();
		
		listener = xlistener;
	}
	
	@Override
	public void run() {
		PanelController.notifyValueChanged(listener.panel);
		PanelController.refreshState(listener.panel);
	}
}
