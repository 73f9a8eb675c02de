/*
 * Resets the panel's spinner and then restarts it, reaching the panel through the spin animation's
 * listener.
 */
package app.buffer;

public class ResetRunnable implements Runnable {
    public final SpinAnimation spin;
    public ResetRunnable(SpinAnimation spin) {
        this.spin = spin;
    }

    @Override
    public void run() {
        PanelController.resetSpinner(spin.listener.panel);
        PanelController.restartSpinner(spin.listener.panel);
    }
}
