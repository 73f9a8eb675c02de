/*
 * Stateless helpers for the display and rendering code: converting between pixels and
 * density-independent units with the system display metrics, copying primitive arrays into direct
 * native-order NIO buffers rewound to position zero, and sorting lists of Size in place by height,
 * with width breaking ties. No state is shared between the methods, so they can be called in any
 * order.
 */
package app.buffer;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DisplayUtil {

    public static float pxToDp(final float px) {
        // Divides by the density scale factor, densityDpi over 160; at 480 dpi the factor is 3, so
        // 300 px gives 100 dp.
        return px / (Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int toDimensionPixels(int unit, float dimension) {

        // applyDimension returns a float and the cast truncates toward zero, so 14 sp at a scale
        // of 2.625 gives 36.75 and then 36 pixels.
        return (int) TypedValue.applyDimension(unit, dimension, Resources.getSystem().getDisplayMetrics());
    }

    public static FloatBuffer toFloatBuffer(float[] data) {

        // Allocates 4 bytes per float in native byte order. put leaves the position at the end, so
        // it is reset to 0 or readers would see no remaining data. The call goes through Buffer so
        // that position binds to the base-class method.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buffer.put(data)).position(0);

        return buffer;

    }

    public static IntBuffer toIntBuffer(int[] data) {

        IntBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        ((Buffer) buffer.put(data)).position(0);

        return buffer;

    }

    public static ShortBuffer toShortBuffer(short[] data) {

        // Uses 2 bytes per short; otherwise the same as toFloatBuffer.
        ShortBuffer buffer = ByteBuffer.allocateDirect(data.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) buffer.put(data)).position(0);

        return buffer;

    }

    public static void sortAscending(ArrayList<Size> sizes) {

        Collections.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size s1, Size s2) {

                // Orders by height and then by width, so 1920x1080 comes before 1280x1440. Equal
                // sizes return 0, and Collections.sort is stable, so they keep their input order.
                if (s1.getHeight() > s2.getHeight())
                    return 1;
                else if (s1.getHeight() < s2.getHeight())
                    return -1;
                else
                    if (s1.getWidth() > s2.getWidth())
                        return 1;
                    else if (s1.getWidth() < s2.getWidth())
                        return -1;
                    else
                        return 0;

            }
        });
    }

    public static void sortDescending(ArrayList<Size> sizes) {

        Collections.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size s1, Size s2) {

                // Each comparison is the reverse of sortAscending, so the tallest size comes first
                // and the wider size leads on equal heights.
                if (s1.getHeight() < s2.getHeight()) {
                    return 1;
                } else if (s1.getHeight() > s2.getHeight()) {
                    return -1;
                } else {
                    if (s1.getWidth() < s2.getWidth()) {
                        return 1;
                    } else if (s1.getWidth() > s2.getWidth()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        });
    }
}
