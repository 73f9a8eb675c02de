/*
 * Boxed byte constants holding 0 and 2, set once when the class loads.
 */
package app.camera.hdrmode;

public final class VideoModeValues {
    public static final Byte zeroValue;
    public static final Byte twoValue;

    static {
        zeroValue = (byte)0;
        twoValue = (byte)2;
    }
}
