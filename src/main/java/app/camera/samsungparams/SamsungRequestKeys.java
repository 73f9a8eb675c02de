/*
 * Creates Samsung vendor capture-request keys by name and value type when the class is first
 * initialized, each through the reflective createKey helper below. The static block runs top to
 * bottom, so a failed key only prints a stack trace and the remaining keys are still attempted.
 * Six of the keys are stored in public fields for callers to put into capture requests. Callers
 * must check those fields for null, because a failed construction leaves the field null.
 */
package app.camera.samsungparams;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;

import java.lang.reflect.Constructor;

public final class SamsungRequestKeys {
    /**
     * Each of these fields is assigned exactly once in the static block below, from an unchecked
     * cast of the createKey result.
     */
    public static final CaptureRequest.Key<Integer> beautyFaceRetouchLevel;
    public static final CaptureRequest.Key<Integer> beautyFaceSkinColor;
    public static final CaptureRequest.Key<Integer> recordingDrMode;
    public static final CaptureRequest.Key<Integer> recordingMaxFps;
    public static final CaptureRequest.Key<Integer> repeatingRequestHint;
    public static final CaptureRequest.Key<Boolean> videoBeautyFace;

    static {
        // The primitive int.class is passed for a Key<Integer> field; because of erasure, the cast
        // checks only that the object is a Key, not its value type.
        beautyFaceRetouchLevel = (CaptureRequest.Key<Integer>) createKey("samsung.android.control.beautyFaceRetouchLevel", int.class);
        beautyFaceSkinColor = (CaptureRequest.Key<Integer>) createKey("samsung.android.control.beautyFaceSkinColor", int.class);

        // Keys created without assignment are not kept anywhere in this class; a failure on one of
        // them logs and moves on to the next call.
        createKey("samsung.android.control.bodyBeautyParameters", int[].class);
        createKey("samsung.android.control.bokehBlurStrength", int.class);
        createKey("samsung.android.control.burstShotFps", int.class);
        createKey("samsung.android.control.captureHint", int.class);
        createKey("samsung.android.control.colorTemperature", int.class);
        createKey("samsung.android.control.dualCameraDisable", boolean.class);
        createKey("samsung.android.control.dynamicShotExtraInfo", int.class);
        createKey("samsung.android.control.dynamicShotHint", int.class);
        createKey("samsung.android.control.dynamicSwVideoStabilization", boolean.class);
        createKey("samsung.android.control.latestPreviewTimestamp", long.class);
        createKey("samsung.android.control.lensDistortionCorrectionMode", int.class);
        createKey("samsung.android.control.lightConditionEnableMode", int.class);
        createKey("samsung.android.control.liveHdrLevel", int.class);
        createKey("samsung.android.control.liveHdrMode", int.class);
        createKey("samsung.android.control.meteringMode", int.class);
        createKey("samsung.android.control.multiAfMode", int.class);
        createKey("samsung.android.control.pafMode", int.class);
        recordingDrMode = (CaptureRequest.Key<Integer>) createKey("samsung.android.control.recordingDrMode", int.class);


        createKey("samsung.android.control.recordingMode", int.class);
        recordingMaxFps = (CaptureRequest.Key<Integer>) createKey("samsung.android.control.recordingMaxFps", int.class);
        createKey("samsung.android.control.recordingMotionSpeedMode", int.class);

        repeatingRequestHint = (CaptureRequest.Key<Integer>) createKey("samsung.android.control.repeatingRequestHint", int.class);

        createKey("samsung.android.control.requestBuildNumber", long.class);
        createKey("samsung.android.control.sceneDetectionInfo", long[].class);
        createKey("samsung.android.control.shootingMode", int.class);
        createKey("samsung.android.control.ssmShotMode", int.class);
        createKey("samsung.android.control.ssrmHint", int.class);
        createKey("samsung.android.control.stillCaptureTrigger", int.class);
        createKey("samsung.android.control.superNightShotMode", int.class);
        createKey("samsung.android.control.superSlowMotionAutoDetectRegions", MeteringRectangle[].class);
        createKey("samsung.android.control.superSlowMotionMode", int.class);
        createKey("samsung.android.control.superSlowMotionTrigger", int.class);
        createKey("samsung.android.control.swSuperVideoStabilization", boolean.class);
        createKey("samsung.android.control.swVideoStabilization", boolean.class);

        createKey("samsung.android.control.transientAction", int.class);
        // boolean.class pairs with a Key<Boolean> field, the same primitive-for-boxed pairing that
        // the int keys use.
        videoBeautyFace = (CaptureRequest.Key<Boolean>) createKey("samsung.android.control.videoBeautyFace", boolean.class);
        createKey("samsung.android.control.wbLevel", int.class);
        createKey("samsung.android.control.zoomInOutPhoto", int.class);
        createKey("samsung.android.depth.filterType", int.class);
        createKey("samsung.android.led.current", int.class);
        createKey("samsung.android.led.maxTime", int.class);
        createKey("samsung.android.led.pulseDelay", long.class);
        createKey("samsung.android.led.pulseWidth", long.class);
        createKey("samsung.android.lens.focusLensPos", int.class);
        createKey("samsung.android.lens.focusLensPosStall", int.class);
        createKey("samsung.android.lens.opticalStabilizationOperationMode", int.class);

        createKey("samsung.android.scaler.flipMode", int.class);
        createKey("samsung.android.scaler.zoomRatio", float.class);
        createKey("samsung.android.sensor.gain", int.class);
        createKey("samsung.android.sensor.sensorFlipMode", int.class);
        createKey("samsung.android.sensor.streamType", int.class);
    }

    // Builds a vendor key through the hidden CaptureRequest.Key(String, Class) constructor; null if unavailable.
    public static CaptureRequest.Key<?> createKey(String name, Class<?> type) {
        try {
            // The binary name with $ is needed because Key is a nested class of CaptureRequest;
            // this lookup repeats on every call, once per key in the static block.
            Class<?> keyClass = Class.forName("android.hardware.camera2.CaptureRequest$Key");
            // getConstructor finds only public constructors and throws NoSuchMethodException when
            // no public (String, Class) one exists.
            Constructor<?> constructor = keyClass.getConstructor(String.class, Class.class);
            // An exception thrown inside the constructor arrives wrapped in
            // InvocationTargetException and is handled by the catch below.
            return (CaptureRequest.Key<?>) constructor.newInstance(name, type);
        } catch (Exception e) {
            // Catching Exception covers ClassNotFoundException, NoSuchMethodException,
            // IllegalAccessException, InstantiationException, InvocationTargetException and
            // runtime exceptions alike; Errors are not caught.
            e.printStackTrace();
            return null;
        }
    }
}
