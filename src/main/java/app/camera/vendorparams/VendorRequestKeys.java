/*
 * Builds vendor capture-request keys from name strings when the class is first initialized, each
 * through the reflective createKey helper at the bottom. Unlike the other key classes, value types
 * here are given as boxed classes such as Byte.class and Integer.class, plus a few array classes.
 * Only hdrVideoMode is kept in a field. It is null if its construction failed, so callers must
 * check it before use.
 */
package app.camera.vendorparams;

import android.hardware.camera2.CaptureRequest;

import java.lang.reflect.Constructor;

public class VendorRequestKeys {

    /**
     * Uses the same name string as HdrVideoModeKeys.hdrVideoMode, but is built with Byte.class
     * rather than the primitive byte.class.
     */
    public static final CaptureRequest.Key<Byte> hdrVideoMode;

    static {
        // Each line runs in order; a failure prints a stack trace and returns null without
        // stopping the block, so later keys are still attempted.
        createKey("org.oneplus.camera2.parameters.bokehCalibration", Byte.class);
        createKey("org.oneplus.camera2.parameters.bokehEffect", Integer.class);
        createKey("org.oneplus.camera2.parameters.BokehFaceBeautyLevel", Integer.class);
        createKey("org.oneplus.camera2.parameters.bokehRotation", Integer.class);
        createKey("org.oneplus.camera2.parameters.CapturingBokehState", Byte.class);
        createKey("com.qti.stats.awbwrapper.AWBCCT", Integer.class);
        createKey("org.oneplus.camera2.parameters.fScale", Float.class);
        createKey("org.oneplus.camera2.parameters.DistortionCorrectionLevel", Integer.class);
        createKey("org.quic.camera.EarlyPCRenable.EarlyPCRenable", Integer.class);
        createKey("org.oneplus.camera2.parameters.FaceBeautyLevel", Integer.class);
        createKey("org.oneplus.camera2.parameters.gyroFromAP", Float.class);
        createKey("org.oneplus.camera2.parameters.enable_AutoHDR", Integer.class);
        createKey("com.qti.chi.multicamerainfo.isBokehRequestedOriginPic", Byte.class);
        createKey("org.oneplus.camera2.parameters.ZoomMode", Integer.class);
        createKey("org.oneplus.camera2.parameters.FrontSingleBokeh", Integer.class);
        createKey("org.oneplus.camera2.parameters.enable_Mirror", Integer.class);
        createKey("org.oneplus.camera2.parameters.isServiceMode", Integer.class);

        createKey("org.codeaurora.qcamera3.iso_exp_priority.select_priority", Integer.class);
        createKey("org.codeaurora.qcamera3.iso_exp_priority.use_iso_exp_priority", Long.class);
        createKey("org.codeaurora.qcamera3.iso_exp_priority.use_iso_value", Integer.class);

        createKey("org.oneplus.camera2.parameters.LCMFlashSnapshot", Integer.class);

        createKey("org.quic.camera.recording.endOfStream", Byte.class);

        createKey("org.oneplus.camera2.parameters.RelightLevel", Integer.class);
        createKey("org.oneplus.camera2.parameters.stopRecording", Byte.class);
        createKey("org.oneplus.camera2.parameters.hsDetected", Integer.class);
        // This is the only stored key; the unchecked cast accepts null, which leaves hdrVideoMode
        // null when createKey fails.
        hdrVideoMode = (CaptureRequest.Key<Byte>) createKey("org.quic.camera2.streamconfigs.HDRVideoMode", Byte.class);


        createKey("org.oneplus.camera2.parameters.sceneClassifyLabelID", int[].class);
        createKey("org.oneplus.camera2.parameters.sceneClassifyConfidenceLevel", float[].class);
        createKey("org.codeaurora.qcamera3.ae_bracket.OPmode", Integer.class);

        createKey("org.oneplus.camera2.parameters.OPNightMode", Byte.class);
        createKey("org.oneplus.camera2.parameters.WatermarkBoundsMap", byte[].class);
        createKey("org.oneplus.camera2.parameters.WatermarkFilePathMap", byte[].class);
    }

    // Builds a vendor key through the hidden CaptureRequest.Key(String, Class) constructor; null if unavailable.
    public static CaptureRequest.Key<?> createKey(String name, Class<?> type) {
        try {
            Class<?> keyClass = Class.forName("android.hardware.camera2.CaptureRequest$Key");
            // Lookup and construction repeat on every call, so each key above performs its own
            // reflective class and constructor search.
            Constructor<?> constructor = keyClass.getConstructor(String.class, Class.class);
            return (CaptureRequest.Key<?>) constructor.newInstance(name, type);
        } catch (Exception e) {
            // Only the stack trace records the failure; the caller sees just the null return.
            e.printStackTrace();
            return null;
        }
    }
}
