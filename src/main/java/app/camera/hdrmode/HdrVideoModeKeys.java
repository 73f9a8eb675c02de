/*
 * Builds one HDR video capture-request key once, when the class loads, by reflectively calling the
 * Key constructor with a name and the primitive byte type.
 */
package app.camera.hdrmode;

import android.hardware.camera2.CaptureRequest;

import java.lang.reflect.Constructor;

public final class HdrVideoModeKeys {
    public static final CaptureRequest.Key<Byte> hdrVideoMode;

    static {
        // The unchecked cast lets a null from createKey through, which leaves the field null when
        // construction fails.
        hdrVideoMode = (CaptureRequest.Key<Byte>)createKey("org.quic.camera2.streamconfigs.HDRVideoMode", byte.class);
    }

    // Builds a vendor key through the hidden CaptureRequest.Key(String, Class) constructor; null if unavailable.
    public static CaptureRequest.Key<?> createKey(String name, Class<?> type) {
        try {
            Class<?> keyClass = Class.forName("android.hardware.camera2.CaptureRequest$Key");
            Constructor<?> constructor = keyClass.getConstructor(String.class, Class.class);
            return (CaptureRequest.Key<?>) constructor.newInstance(name, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
