package app.buffer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A layer over the preview whose alpha follows the sliding panels. Its overlay is the label it
 * shows over the preview.
 */
public class OverlayLayer extends FrameLayout {

    public final Label overlay;

    public OverlayLayer(Context context) {
        super(context);
        overlay = new Label(context);
        addView(overlay, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * A label shown over the preview until it is hidden.
     */
    public static class Label extends TextView {

        public Label(Context context) {
            super(context);
            setTextColor(Color.WHITE);
            setBackgroundColor(0xB0000000);
            setPadding(16, 8, 16, 8);
            setVisibility(GONE);
        }

        public void show(String text) {
            setText(text);
            setVisibility(VISIBLE);
        }

        public void hide() {
            setVisibility(GONE);
        }
    }
}
