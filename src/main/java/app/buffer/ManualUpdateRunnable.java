/*
 * Posted by RotaryTouchListener on each manual-mode move, it calls PanelController.commitValue and
 * then refreshState for that listener's panel.
 */
package app.buffer;

// 메뉴얼 업데이트 러너블
public class ManualUpdateRunnable implements Runnable {
    public final RotaryTouchListener listener;

    public ManualUpdateRunnable(RotaryTouchListener xlistener) {
        super();
        listener = xlistener;
    }

    @Override
    public void run() {
        PanelController.commitValue(listener.panel);
        PanelController.refreshState(listener.panel);
    }
}
