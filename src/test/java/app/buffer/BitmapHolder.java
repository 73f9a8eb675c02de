/*
 * Implements SurfaceHolder over one fixed ARGB_8888 bitmap, so tests can read back what a draw
 * thread painted and count its frames. Every lock call hands out a canvas on that bitmap, and each
 * post bumps posts and runs onPost.
 */
package app.buffer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Test helper: a SurfaceHolder whose canvas draws into a Bitmap; onPost runs at each post.
 */
public class BitmapHolder implements SurfaceHolder {

    public final Bitmap bitmap;
    /**
     * Runs inside each unlockCanvasAndPost, after posts is incremented; the default does nothing.
     */
    public Runnable onPost = () -> { };
    public int posts;

    public BitmapHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Canvas lockCanvas() {
        // A new Canvas over the same bitmap each time, so a frame draws over the previous one; the
        // dirty-rect and hardware variants return the same.
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public Canvas lockHardwareCanvas() {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        posts++;
        onPost.run();
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public Surface getSurface() {
        // There is no real Surface, so callers get null.
        return null;
    }

    /**
     * Callbacks are never stored or called, and the type, size and format setters below do
     * nothing.
     */
    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
