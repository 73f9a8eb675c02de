package app.buffer;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import lv.mcprotector.mcpro24fps.yellow.R;

/**
 * The screen of the app: two panels that slide over each other, the dial and the preset controls
 * that drive the GL preview's effects, the record button and the audio recording state. The
 * listeners, animations and codec callbacks reach it through its static methods.
 */
public class PanelController extends Fragment {

    public static final String TAG = "PanelController";

    /** Control values run from 0 to 1,000,000; this one leaves an effect as it is. */
    public static final int NEUTRAL = 500000;
    public static final int MAXIMUM = 1000000;

    // Luma buckets of the log curve (vec4 each) and input levels of the LUT, as the shaders size them.
    public static final int logPointCount = 64;
    public static final int lutPointCount = 256;

    // What ImageRenderer reads; each Changed flag is cleared by the frame that uploads the buffer.
    public static final FloatBuffer logPointsBuffer = DisplayUtil.toFloatBuffer(new float[4 * logPointCount]);
    public static final FloatBuffer lutPointsBuffer = DisplayUtil.toFloatBuffer(new float[lutPointCount]);
    public static final FloatBuffer extrasFloatBuffer = DisplayUtil.toFloatBuffer(new float[20]);
    public static final IntBuffer extrasIntBuffer = DisplayUtil.toIntBuffer(new int[20]);
    public static volatile boolean logPointsChanged;
    public static volatile boolean lutPointsChanged;
    public static volatile boolean imageExtrasChanged;
    public static volatile boolean logEnabled;
    public static volatile boolean lutEnabled;
    public static volatile boolean imageExtrasEnabled;
    public static volatile int noiseReductionType;
    public static volatile int zebraMode;
    public static volatile float zebraBottomLimit;
    public static volatile float zebraTopLimit;
    public static volatile boolean focusPeakingEnabled;

    // The curve controls in the order of their parameters in curve().
    public static final int[] GPU_PRESETS = {R.id.gpu_preset_button_points, R.id.gpu_preset_button_red,
            R.id.gpu_preset_button_green, R.id.gpu_preset_button_blue, R.id.gpu_preset_button_height,
            R.id.gpu_preset_button_center, R.id.gpu_preset_button_contrast, R.id.gpu_preset_button_gamma,
            R.id.gpu_preset_button_middles, R.id.gpu_preset_button_shadows, R.id.gpu_preset_button_highlights,
            R.id.gpu_preset_button_brightness, R.id.gpu_preset_button_black};
    public static final int[] PRESETS = {R.id.preset_button_points, R.id.preset_button_red,
            R.id.preset_button_green, R.id.preset_button_blue, R.id.preset_button_height,
            R.id.preset_button_center, R.id.preset_button_contrast, R.id.preset_button_gamma,
            R.id.preset_button_middles, R.id.preset_button_shadows, R.id.preset_button_highlights,
            R.id.preset_button_brightness, R.id.preset_button_black};
    public static final int P_POINTS = 0, P_RED = 1, P_HEIGHT = 4, P_CENTER = 5, P_CONTRAST = 6, P_GAMMA = 7,
            P_MIDDLES = 8, P_SHADOWS = 9, P_HIGHLIGHTS = 10, P_BRIGHTNESS = 11, P_BLACK = 12;

    // The image controls in the order of the shader's floatBlock, with each float's neutral and the
    // intBlock switch it turns on.
    public static final int[] IMAGE_PRESETS = {R.id.image_preset_button_nr, R.id.image_preset_button_sharpen,
            R.id.image_preset_button_saturation, R.id.image_preset_button_vibrance,
            R.id.image_preset_button_contrast, R.id.image_preset_button_shadows,
            R.id.image_preset_button_highlights, R.id.image_preset_button_red, R.id.image_preset_button_green,
            R.id.image_preset_button_blue, R.id.image_preset_button_aces, R.id.image_preset_button_desature};
    public static final float[] IMAGE_NEUTRALS = {0f, 0f, 1f, 1f, 0.5f, 1f, 1f, 1f, 1f, 1f, 0f, 1f};
    public static final int[] IMAGE_SWITCHES = {0, 1, 2, 3, 4, 5, 5, 6, 6, 6, 7, 8};

    // The main stream the sample buffer is sized for.
    public static final int FRAME_RATE = 30;
    public static final long VIDEO_BIT_RATE = 18000000L;
    public static final int WAV_HEADER_SIZE = 44;

    public boolean locked = false;
    public boolean paused = false;
    public byte[] audioBuffer = new byte[0];
    public int audioTrackIndex = -1;
    public volatile boolean audioFormatReady = false;

    // Settings
    public Integer mode;
    public String touchMode;
    public float degreesPerStep;
    public Integer slideState;
    public int sampleRate;
    public Integer audioBitrate;
    public int wavBitrate;
    public int audioSource;
    public String outputPath;
    public boolean debugLogging;

    // Screen
    public View frameView, contentView, slideHandle, secondHandle, dimView, rotaryView, dotDensityButton,
            focusBottomButton, focusTopButton, recordButton, savingIndicator;
    public TextView rotaryLabel;
    public RelativeLayout root;
    public GLSurfaceView preview;
    public PreviewRenderer previewRenderer;
    public VisualizerView visualizerView;
    public TextOverlayView timeLabel;
    public OverlayLayer overlay, overlayA, overlayB;
    public Handler handler;

    // Panels and controls
    public Integer panelState = 0;
    public Integer subState = 0;
    public boolean busy = false;
    public final HashMap<Integer, Integer> values = new HashMap<>();
    public int activeControlId = View.NO_ID;
    public int value = NEUTRAL;
    public int manualValue = 0;
    public int focusPosition = 0;
    public int selectedFocusLimit = View.NO_ID;
    public int focusBottomLimit = 0;
    public int focusTopLimit = MAXIMUM;

    // Audio
    public HandlerThread audioThread;
    public Handler audioHandler;
    public MediaCodec audioCodec;
    public MediaFormat audioFormat;
    public MediaFormat muxerFormat;
    public MediaMuxer muxer;
    public SampleBuffer sampleBuffer;
    public InputStream wavInputStream;
    public String wavPath;
    public volatile boolean audioCapturing, recordingActive, muxing, muxerStopped, sampleBufferReleased,
            audioBufferFull, writeFailed;
    public volatile long audioTimeUs, bytesRecorded, queuedBytes, audioBytesWritten;
    public volatile int audioFrames, recordingCounter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        readSettings();
        for (int[] group : new int[][]{GPU_PRESETS, PRESETS, IMAGE_PRESETS}) {
            applyGroup(this, group[0]);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (RelativeLayout) inflater.inflate(R.layout.panel_controller, container, false);
        Context context = inflater.getContext();
        frameView = root.findViewById(R.id.frame_view);
        contentView = root.findViewById(R.id.content_view);
        slideHandle = root.findViewById(R.id.slide_handle);
        secondHandle = root.findViewById(R.id.second_handle);
        dimView = root.findViewById(R.id.dim_view);
        rotaryView = root.findViewById(R.id.rotary_view);
        rotaryLabel = root.findViewById(R.id.rotary_value);
        dotDensityButton = root.findViewById(R.id.button_dot_density);
        focusBottomButton = root.findViewById(R.id.focus_bottom_limit);
        focusTopButton = root.findViewById(R.id.focus_top_limit);
        recordButton = root.findViewById(R.id.record_button);
        savingIndicator = root.findViewById(R.id.saving_indicator);
        preview = root.findViewById(R.id.preview);

        // The overlays lie between the preview and the panels; the histogram and the time label on top.
        overlay = new OverlayLayer(context);
        overlayA = new OverlayLayer(context);
        overlayB = new OverlayLayer(context);
        for (OverlayLayer layer : new OverlayLayer[]{overlayB, overlayA, overlay}) {
            root.addView(layer, 2, new RelativeLayout.LayoutParams(-1, -1));
        }
        visualizerView = new VisualizerView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp(160), dp(64));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(visualizerView, params);
        timeLabel = new TextOverlayView(context, 20);
        params = new RelativeLayout.LayoutParams(dp(120), dp(40));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        root.addView(timeLabel, params);
        timeLabel.setShow(true);
        timeLabel.setText("00:00");

        // Each handle shares its panel's listener: its touch-down clears the handle's clickable
        // flag, so the handle never keeps the gesture from the panel.
        SlideTouchListener slideListener = new SlideTouchListener(this);
        frameView.setOnTouchListener(slideListener);
        slideHandle.setOnTouchListener(slideListener);
        PanelSlideTouchListener panelSlideListener = new PanelSlideTouchListener(this);
        contentView.setOnTouchListener(panelSlideListener);
        secondHandle.setOnTouchListener(panelSlideListener);
        rotaryView.setOnTouchListener(new RotaryTouchListener(this));
        PresetTouchListener presetListener = new PresetTouchListener(this);
        for (int[] group : new int[][]{GPU_PRESETS, PRESETS, IMAGE_PRESETS,
                {R.id.focus_bottom_limit, R.id.focus_top_limit, R.id.button_dot_density}}) {
            for (int id : group) {
                root.findViewById(id).setOnTouchListener(presetListener);
            }
        }
        recordButton.setOnClickListener(v -> toggleRecording());

        previewRenderer = new PreviewRenderer(this);
        preview.setEGLContextClientVersion(3);
        preview.setRenderer(previewRenderer);
        updateDisplay(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        readSettings();
        paused = false;
        preview.onResume();
    }

    @Override
    public void onPause() {
        paused = true;
        // The GL objects belong to the GL thread, so they are released there.
        preview.queueEvent(previewRenderer::release);
        preview.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (audioThread != null) {
            audioThread.quitSafely();
            audioThread = null;
            audioHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Reads every setting from the app's default preferences.
     */
    public void readSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mode = preferences.getInt("dial_mode", 1);
        touchMode = preferences.getString("touch_mode", "manual");
        degreesPerStep = preferences.getFloat("degrees_per_step", 90f);
        slideState = preferences.getInt("slide_state", 1);
        sampleRate = preferences.getInt("sample_rate", 48000);
        audioBitrate = preferences.getInt("audio_bitrate", 128);
        wavBitrate = preferences.getInt("wav_bitrate", 256);
        audioSource = preferences.getInt("audio_source", 0);
        outputPath = preferences.getString("output_path",
                new File(getActivity().getFilesDir(), "recording.mp4").getPath());
        debugLogging = preferences.getBoolean("debug_logging", false);
        zebraMode = preferences.getInt("zebra_mode", 0);
        zebraBottomLimit = preferences.getFloat("zebra_bottom_limit", 0.05f);
        zebraTopLimit = preferences.getFloat("zebra_top_limit", 0.95f);
        focusPeakingEnabled = preferences.getBoolean("focus_peaking", false);
    }

    public int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // Sliding panels

    public static View getFrameView(PanelController panel) {
        return panel.frameView;
    }

    public static View getContentView(PanelController panel) {
        return panel.contentView;
    }

    public static View getSlideHandle(PanelController panel) {
        return panel.slideHandle;
    }

    public static View getSecondHandle(PanelController panel) {
        return panel.secondHandle;
    }

    public static View getDimView(PanelController panel) {
        return panel.dimView;
    }

    public static Integer getSlideState(PanelController panel) {
        return panel.slideState;
    }

    public static OverlayLayer getOverlay(PanelController panel) {
        return panel.overlay;
    }

    public static OverlayLayer getOverlayA(PanelController panel) {
        return panel.overlayA;
    }

    public static OverlayLayer getOverlayB(PanelController panel) {
        return panel.overlayB;
    }

    /**
     * 1 once the frame has slid out and the content shows, 0 once the content has slid out.
     */
    public static void setPanelState(PanelController panel, Integer state) {
        panel.panelState = state;
    }

    public static Integer getPanelState(PanelController panel) {
        return panel.panelState;
    }

    public static Integer getSubState(PanelController panel) {
        return panel.subState;
    }

    /**
     * After a slide the active control may lie on the panel that went away, so none stays active.
     */
    public static void resetState(PanelController panel) {
        panel.activeControlId = View.NO_ID;
        refreshState(panel);
    }

    public static void setBusy(PanelController panel, boolean busy) {
        panel.busy = busy;
    }

    public static boolean isPanelBusy(PanelController panel) {
        return panel.busy;
    }

    public static void refreshLayout(PanelController panel) {
        panel.root.requestLayout();
    }

    public static void focusView(View view) {
        view.requestFocus();
    }

    // The dial and the controls

    public static Integer getMode(PanelController panel) {
        return panel.mode;
    }

    public static String getTouchMode(PanelController panel) {
        return panel.touchMode;
    }

    public static float getDegreesPerStep(PanelController panel) {
        return panel.degreesPerStep;
    }

    public static Handler getHandler(PanelController panel) {
        return panel.handler;
    }

    public static View getRotaryView(PanelController panel) {
        return panel.rotaryView;
    }

    public static View getDotDensityButton(PanelController panel) {
        return panel.dotDensityButton;
    }

    public int getActiveControlId() {
        return activeControlId;
    }

    public static int getValue(PanelController panel) {
        return panel.value;
    }

    public static void setValue(PanelController panel, int value) {
        panel.value = value;
    }

    public static int getManualValue(PanelController panel) {
        return panel.manualValue;
    }

    public static void setManualValue(PanelController panel, int value) {
        panel.manualValue = value;
    }

    public static String format(int value) {
        return String.valueOf((value - NEUTRAL) / (NEUTRAL / 100));
    }

    /**
     * Shows the dial's value beside the dial and over the preview, on the overlay of the panel
     * that holds the active control.
     */
    public static void updateDisplay(PanelController panel) {
        panel.rotaryLabel.setText(format(panel.value));
        if (panel.activeControlId != View.NO_ID) {
            OverlayLayer layer = indexOf(IMAGE_PRESETS, panel.activeControlId) >= 0
                    || panel.activeControlId == R.id.button_dot_density ? panel.overlayA : panel.overlay;
            TextView control = panel.root.findViewById(panel.activeControlId);
            layer.overlay.show(control.getText() + " " + format(panel.value));
        }
    }

    /**
     * Stores the dial's value in the active control and applies the control's group.
     */
    public static void notifyValueChanged(PanelController panel) {
        if (panel.activeControlId != View.NO_ID) {
            panel.values.put(panel.activeControlId, panel.value);
            applyGroup(panel, panel.activeControlId);
        }
    }

    /**
     * Selects the active control's button and no other.
     */
    public static void refreshState(PanelController panel) {
        for (int[] group : new int[][]{GPU_PRESETS, PRESETS, IMAGE_PRESETS, {R.id.button_dot_density}}) {
            for (int id : group) {
                panel.root.findViewById(id).setSelected(id == panel.activeControlId);
            }
        }
    }

    public static void finishRotary(PanelController panel) {
        notifyValueChanged(panel);
        refreshState(panel);
    }

    /**
     * Turns the dial to the angle of its value.
     */
    public static void resetSpinner(PanelController panel) {
        panel.rotaryView.setRotation(panel.value * panel.degreesPerStep / MAXIMUM);
    }

    /**
     * A spin goes on after the finger left, so each of its steps is applied like a drag's.
     */
    public static void restartSpinner(PanelController panel) {
        notifyValueChanged(panel);
        refreshState(panel);
    }

    public static void refreshManual(PanelController panel) {
        panel.rotaryLabel.setText(format(panel.manualValue));
        panel.overlayB.overlay.setText("Focus " + format(panel.manualValue));
    }

    /**
     * Applies the manual value as the focus position.
     */
    public static void commitValue(PanelController panel) {
        panel.focusPosition = panel.manualValue;
    }

    public static void finishManual(PanelController panel) {
        commitValue(panel);
        refreshState(panel);
    }

    /**
     * Shows the manual value over the preview while the finger is on the dial.
     */
    public void openPanel() {
        overlayB.overlay.show("Focus " + format(manualValue));
    }

    public void closePanel() {
        overlayB.overlay.hide();
    }

    public static void activate(PanelController panel, int id) {
        panel.activeControlId = id;
        panel.value = panel.values.getOrDefault(id, NEUTRAL);
        refreshState(panel);
        updateDisplay(panel);
    }

    public static void onGpuPresetTouch(PanelController panel, int id) {
        activate(panel, id);
    }

    public static void onImagePresetTouch(PanelController panel, int id) {
        activate(panel, id);
    }

    /**
     * Makes a control active; the dot density button toggles instead.
     */
    public static void onControlAction(PanelController panel, int id) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The audio thread triggers the active control's action too; views change on the main thread.
            panel.handler.post(() -> onControlAction(panel, id));
        } else if (id == R.id.button_dot_density && panel.activeControlId == id) {
            resetState(panel);
        } else if (id != View.NO_ID) {
            activate(panel, id);
        }
    }

    /**
     * Sets a control back to neutral and applies its group.
     */
    public static void applyPreset(PanelController panel, int id) {
        panel.values.put(id, NEUTRAL);
        if (panel.activeControlId == id) {
            panel.value = NEUTRAL;
            updateDisplay(panel);
        }
        applyGroup(panel, id);
    }

    public static void applyGpuPreset(PanelController panel, int id) {
        applyPreset(panel, id);
    }

    public static void applyImagePreset(PanelController panel, int id) {
        applyPreset(panel, id);
    }

    public static void selectFocusLimit(PanelController panel, int id) {
        panel.selectedFocusLimit = id;
        panel.focusBottomButton.setSelected(id == R.id.focus_bottom_limit);
        panel.focusTopButton.setSelected(id == R.id.focus_top_limit);
    }

    /**
     * Sets the selected focus limit to the manual value.
     */
    public static void updateFocusLimit(PanelController panel, int id) {
        if (panel.selectedFocusLimit == R.id.focus_bottom_limit && id == R.id.focus_bottom_limit) {
            panel.focusBottomLimit = panel.manualValue;
        } else if (panel.selectedFocusLimit == R.id.focus_top_limit && id == R.id.focus_top_limit) {
            panel.focusTopLimit = panel.manualValue;
        }
    }

    public static int indexOf(int[] group, int id) {
        for (int i = 0; i < group.length; i++) {
            if (group[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The controls' offsets from neutral, -1..1.
     */
    public static float[] offsets(PanelController panel, int[] group) {
        float[] offsets = new float[group.length];
        for (int i = 0; i < group.length; i++) {
            offsets[i] = (panel.values.getOrDefault(group[i], NEUTRAL) - NEUTRAL) / (float) NEUTRAL;
        }
        return offsets;
    }

    public static boolean anyOffset(float[] offsets) {
        for (float offset : offsets) {
            if (offset != 0f) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tone curve of the thirteen curve parameters s (offsets from neutral, -1..1) at input
     * level x for colour channel 0, 1 or 2. All zeros give the identity. Gamma above neutral
     * brightens; contrast spreads the levels about the centre; brightness lifts every level; black
     * and height move the dark and the bright end; shadows, middles (about the centre) and
     * highlights bend their part of the range; red, green and blue lift their channel; points
     * scales how far the whole curve departs from the identity.
     */
    public static float curve(float[] s, float x, int channel) {
        float centre = 0.5f + 0.25f * s[P_CENTER];
        float y = (float) Math.pow(x, Math.pow(2, -s[P_GAMMA]));
        y = centre + (y - centre) * (1 + s[P_CONTRAST]);
        y += 0.2f * s[P_BRIGHTNESS] + 0.25f * s[P_BLACK] * (1 - x) + 0.25f * s[P_HEIGHT] * x;
        y += 0.2f * (s[P_SHADOWS] * (1 - x) * (1 - x) + s[P_HIGHLIGHTS] * x * x
                + s[P_MIDDLES] * Math.max(0f, 1 - 4 * (x - centre) * (x - centre)) + s[P_RED + channel]);
        y = x + (y - x) * (1 + s[P_POINTS]);
        return Math.max(0f, Math.min(1f, y));
    }

    /**
     * Fills the GL fields of the group that holds the control id.
     */
    public static void applyGroup(PanelController panel, int id) {
        if (indexOf(GPU_PRESETS, id) >= 0) {
            // Per luma bucket, the curve's offset from identity for each channel.
            float[] s = offsets(panel, GPU_PRESETS);
            logPointsBuffer.position(0);
            for (int i = 0; i < logPointCount; i++) {
                float x = (i + 0.5f) / logPointCount;
                logPointsBuffer.put(new float[]{curve(s, x, 0) - x, curve(s, x, 1) - x, curve(s, x, 2) - x, 0f});
            }
            logPointsBuffer.position(0);
            logEnabled = anyOffset(s);
            logPointsChanged = true;
        } else if (indexOf(PRESETS, id) >= 0) {
            // The LUT has one entry per level for every channel, so it takes the channels' mean.
            float[] s = offsets(panel, PRESETS);
            lutPointsBuffer.position(0);
            for (int i = 0; i < lutPointCount; i++) {
                float x = (i + 0.5f) / lutPointCount;
                lutPointsBuffer.put((curve(s, x, 0) + curve(s, x, 1) + curve(s, x, 2)) / 3f - x);
            }
            lutPointsBuffer.position(0);
            lutEnabled = anyOffset(s);
            lutPointsChanged = true;
        } else if (indexOf(IMAGE_PRESETS, id) >= 0) {
            float[] s = offsets(panel, IMAGE_PRESETS);
            float[] floats = new float[20];
            int[] ints = new int[20];
            for (int i = 0; i < IMAGE_PRESETS.length; i++) {
                floats[i] = IMAGE_NEUTRALS[i] + s[i];
                if (s[i] != 0f) {
                    ints[IMAGE_SWITCHES[i]] = 1;
                }
            }
            extrasFloatBuffer.position(0);
            extrasFloatBuffer.put(floats).position(0);
            extrasIntBuffer.position(0);
            extrasIntBuffer.put(ints).position(0);
            // The denoise variants: 1 samples 4 neighbours, 2 all 8, 3 the diagonals.
            noiseReductionType = Math.min(3, (int) Math.ceil(Math.abs(s[0]) * 3));
            imageExtrasEnabled = anyOffset(s);
            imageExtrasChanged = true;
        }
    }

    // Audio settings and log

    public static int getSampleRate(PanelController panel) {
        return panel.sampleRate;
    }

    public static Integer getAudioBitrate(PanelController panel) {
        return panel.audioBitrate;
    }

    public static int getWavBitrate(PanelController panel) {
        return panel.wavBitrate;
    }

    public static int getAudioSource(PanelController panel) {
        return panel.audioSource;
    }

    public static String getOutputPath(PanelController panel) {
        return panel.outputPath;
    }

    public static boolean isDebugLogging(PanelController panel) {
        return panel.debugLogging;
    }

    public static void logMessage(String message, Context context) {
        Log.d(TAG, message);
    }

    // Recording

    public static boolean isWavMode(PanelController panel) {
        return getAudioBitrate(panel).equals(999) && getWavBitrate(panel) > 0;
    }

    public void toggleRecording() {
        if (audioCapturing || recordingActive) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    public void startRecording() {
        if (!isWavMode(this) && getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        audioTimeUs = bytesRecorded = queuedBytes = audioBytesWritten = 0;
        audioFrames = recordingCounter = 0;
        audioFormatReady = muxing = muxerStopped = sampleBufferReleased = audioBufferFull = writeFailed = false;
        audioTrackIndex = -1;
        wavInputStream = null;
        // The sample buffer takes the sample rate in kHz.
        sampleBuffer = new SampleBuffer(sampleRate / 1000, FRAME_RATE, VIDEO_BIT_RATE, audioBitrate);
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Cannot write " + outputPath, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioThread == null) {
            audioThread = new HandlerThread("AudioThread");
            audioThread.start();
            audioHandler = new Handler(audioThread.getLooper());
        }
        audioCapturing = true;
        recordingActive = true;
        recordButton.setSelected(true);
        if (isWavMode(this)) {
            savingIndicator.setVisibility(View.VISIBLE);
        }
        audioHandler.post(new AudioCodecStarter(this));
    }

    /**
     * Ends the capture; the codec callbacks then end the stream and finish the recording.
     */
    public void stopRecording() {
        audioCapturing = false;
        recordButton.post(() -> recordButton.setSelected(false));
    }

    public static boolean isAudioCapturing(PanelController panel) {
        return panel.audioCapturing;
    }

    public static Handler getAudioHandler(PanelController panel) {
        return panel.audioHandler;
    }

    public static void setAudioCodec(PanelController panel, MediaCodec codec) {
        panel.audioCodec = codec;
    }

    public static MediaCodec getAudioCodec(PanelController panel) {
        return panel.audioCodec;
    }

    public static void setAudioFormat(PanelController panel, MediaFormat format) {
        panel.audioFormat = format;
    }

    /**
     * The format the encoder produces from the input format: its mime type, sample rate, channels,
     * bit rate and AAC profile; the maximum input size too when withInputSize, and csd as the
     * codec-specific data when it is a ByteBuffer.
     */
    public static MediaFormat buildAudioFormat(MediaFormat input, boolean withInputSize, Object csd) {
        MediaFormat format = MediaFormat.createAudioFormat(input.getString(MediaFormat.KEY_MIME),
                input.getInteger(MediaFormat.KEY_SAMPLE_RATE), input.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        for (String key : new String[]{MediaFormat.KEY_BIT_RATE, MediaFormat.KEY_AAC_PROFILE}) {
            format.setInteger(key, input.getInteger(key));
        }
        if (withInputSize) {
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, input.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        }
        if (csd instanceof ByteBuffer) {
            format.setByteBuffer("csd-0", (ByteBuffer) csd);
        }
        return format;
    }

    public String getCodecInfo() {
        return String.valueOf(audioFormat);
    }

    /**
     * Stops and releases the audio codec.
     */
    public static void releaseCodecs(PanelController panel) {
        MediaCodec codec = panel.audioCodec;
        panel.audioCodec = null;
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            codec.release();
        }
    }

    public static long getAudioTimeUs(PanelController panel) {
        return panel.audioTimeUs;
    }

    public static void setAudioTimeUs(PanelController panel, long us) {
        panel.audioTimeUs = us;
    }

    /**
     * The time of the PCM queued before this buffer. The callers count a chunk before they queue
     * it, so the count of the previous call is the start of this one.
     */
    public static long getPresentationTimeUs(PanelController panel) {
        long us = panel.queuedBytes * 1000000L / (panel.sampleRate * 4L);
        panel.queuedBytes = panel.bytesRecorded;
        return us;
    }

    public static long getBytesRecorded(PanelController panel) {
        return panel.bytesRecorded;
    }

    public static void setBytesRecorded(PanelController panel, long bytes) {
        panel.bytesRecorded = bytes;
    }

    public static void resetRecordingCounter(PanelController panel, int count) {
        panel.recordingCounter = count;
    }

    public static void onAudioFrameReceived(PanelController panel) {
        panel.audioFrames++;
    }

    public static SampleBuffer getSampleBuffer(PanelController panel) {
        return panel.sampleBuffer;
    }

    public static boolean isSampleBufferReleased(PanelController panel) {
        return panel.sampleBufferReleased;
    }

    public static long getAudioBytesWritten(PanelController panel) {
        return panel.audioBytesWritten;
    }

    public static void setAudioBytesWritten(PanelController panel, long bytes) {
        panel.audioBytesWritten = bytes;
    }

    public static void setAudioBufferFull(PanelController panel, boolean full) {
        panel.audioBufferFull = full;
    }

    public static void stopOnBufferOverflow(PanelController panel) {
        panel.stopRecording();
    }

    public static MediaMuxer getMuxer(PanelController panel) {
        return panel.muxer;
    }

    public static void setMuxerFormat(PanelController panel, MediaFormat format) {
        panel.muxerFormat = format;
    }

    public static MediaFormat getMuxerFormat(PanelController panel) {
        return panel.muxerFormat;
    }

    /**
     * Starts the muxer once the audio track is added.
     */
    public static synchronized void tryStartMuxer(PanelController panel) {
        if (panel.audioFormatReady && !panel.muxing && panel.muxer != null) {
            panel.muxer.start();
            panel.muxing = true;
        }
    }

    public static boolean isMuxing(PanelController panel) {
        return panel.muxing;
    }

    public static boolean isMuxerStopped(PanelController panel) {
        return panel.muxerStopped;
    }

    public static ByteBuffer getEmptyBuffer(PanelController panel) {
        return ByteBuffer.allocateDirect(0);
    }

    public static void setWriteFailed(PanelController panel, boolean failed) {
        panel.writeFailed = failed;
    }

    public static boolean isCodecRunning(PanelController panel) {
        return panel.recordingActive;
    }

    public static void setRecordingActive(PanelController panel, boolean active) {
        panel.recordingActive = active;
    }

    public static void setWavPath(PanelController panel, String path) {
        panel.wavPath = path;
        panel.wavInputStream = null;
    }

    /**
     * The PCM of the WAV file, after its header.
     */
    public static InputStream getWavInputStream(PanelController panel) throws IOException {
        if (panel.wavInputStream == null) {
            panel.wavInputStream = new FileInputStream(panel.wavPath);
            panel.wavInputStream.skip(WAV_HEADER_SIZE);
        }
        return panel.wavInputStream;
    }

    public static TextOverlayView getTimeLabel(PanelController panel) {
        return panel.timeLabel;
    }

    public static View getSavingIndicator(PanelController panel) {
        return panel.savingIndicator;
    }

    /**
     * Ends a recording: the audio the sample buffer holds goes into the muxer's audio track, then
     * the muxer, the codec and the sample buffer are released and the screen shows no recording.
     */
    public static synchronized void finishAudioRecording(PanelController panel) {
        SampleBuffer buffer = panel.sampleBuffer;
        if (buffer != null && !panel.sampleBufferReleased) {
            buffer.finishExtra();
            if (panel.muxing && !panel.muxerStopped) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                for (int slot = 0; slot < 2; slot++) {
                    ByteBuffer sample;
                    while ((sample = buffer.readExtraSample(info, slot)) != null) {
                        panel.muxer.writeSampleData(panel.audioTrackIndex, sample, info);
                    }
                }
            }
            buffer.release();
            panel.sampleBufferReleased = true;
        }
        if (panel.muxer != null) {
            if (panel.muxing && !panel.muxerStopped) {
                panel.muxer.stop();
            }
            panel.muxerStopped = true;
            panel.muxing = false;
            panel.muxer.release();
            panel.muxer = null;
        }
        releaseCodecs(panel);
        panel.audioCapturing = false;
        panel.recordingActive = false;
        panel.audioFormatReady = false;
        panel.timeLabel.setText("00:00");
        panel.root.post(() -> {
            panel.savingIndicator.setVisibility(View.GONE);
            panel.recordButton.setSelected(false);
        });
    }

    /**
     * The preview's renderer: it builds the ImageRenderer when the GL surface is created and
     * draws every frame through it.
     */
    public static class PreviewRenderer implements GLSurfaceView.Renderer {

        public final PanelController panel;
        public ImageRenderer imageRenderer;
        public int width;
        public int height;

        public PreviewRenderer(PanelController panel) {
            this.panel = panel;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            width = Math.max(1, panel.preview.getWidth());
            height = Math.max(1, panel.preview.getHeight());
            imageRenderer = new ImageRenderer(new Size(width, height), new Size(Math.max(1, width / 4),
                    Math.max(1, height / 4)), new WeakReference<>(panel.visualizerView), false, false);
            imageRenderer.createTexturesAndBuffers();
            imageRenderer.setCallbackEnabled(true);
            // A new renderer's uniform buffers are empty, so its first frame uploads all of them.
            logPointsChanged = lutPointsChanged = imageExtrasChanged = true;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (imageRenderer != null) {
                imageRenderer.setMode(noiseReductionType);
                imageRenderer.renderFrame(width, height);
                // The histogram is on while its view shows.
                if (panel.visualizerView.getVisibility() == View.VISIBLE) {
                    imageRenderer.captureFrame();
                }
            }
        }

        /**
         * Stops the histogram thread and deletes the GL objects.
         */
        public void release() {
            if (imageRenderer != null) {
                imageRenderer.stopRenderThread();
                imageRenderer.releasePrograms();
                imageRenderer = null;
            }
        }
    }
}
