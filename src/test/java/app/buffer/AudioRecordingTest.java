/*
 * Drives the panel's record button under Robolectric with a shadowed microphone that plays a
 * synthetic 440 Hz tone, then polls the controller's counters until the audio thread's work shows.
 * Each test starts through launch, which grants the record permission first, and every test ends
 * by clearing the microphone source. The tests cover a full capture whose encoded audio passes the
 * sample buffer's first extra slot and reaches the muxer, a stop at an awkward moment, a
 * microphone read error, a full slot, and a WAV file encoded beside the output. waitFor couples
 * the main looper's virtual clock with real sleeps, so both threads make progress.
 */
package app.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Recording through the record button: the microphone into the sample buffer and then the muxer,
 * or a WAV file encoded into the muxer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordingTest {

    /** 20 ms of 16-bit stereo PCM at 48 kHz. */
    static final int CHUNK = 3840;

    /** A microphone that hears a 440 Hz tone for the given number of bytes, then silence. */
    static class Sine implements ShadowAudioRecord.AudioRecordSource {
        final int total;
        /**
         * Volatile because the audio thread adds to it while the test thread polls it in waitFor
         * conditions.
         */
        volatile int delivered;

        Sine(int total) {
            this.total = total;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Caps a read at one CHUNK (960 frames × 4 bytes, which is 20 ms at 48 kHz) and at
            // what remains of total. It then clears the low two bits so only whole 4-byte stereo
            // frames are returned. For example, total 30 × CHUNK = 115,200 gives 30 full reads and
            // then 0.
            int count = Math.min(Math.min(size, CHUNK), total - delivered) & ~3;
            for (int i = 0; i < count; i += 4) {
                // The frame index comes from the absolute byte position, so the sine's phase
                // carries on across reads instead of restarting with each chunk.
                int frame = (delivered + i) / 4;
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / 48000.0));
                // Both channels, at byte offsets 0 and 2 within the frame, get the same sample,
                // written little-endian: low byte, then high byte.
                for (int channel = 0; channel < 4; channel += 2) {
                    data[offset + i + channel] = (byte) sample;
                    data[offset + i + channel + 1] = (byte) (sample >> 8);
                }
            }
            delivered += count;
            // Returns 0 once all total bytes are out, so the capture reads nothing more.
            return count;
        }
    }

    PanelController panel;

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    void launch() {
        // The permission is granted before the screen is launched, so it is in place when
        // recording starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        panel = Screen.launch();
    }

    /** Lets the clock run while the audio thread works, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 300 rounds; each advances the main looper's clock by 100 ms and sleeps 20
        // ms of real time for the audio thread. That is about 6 s real and 30 s virtual in all.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
        Screen.idle();
    }

    /** Writes a key frame into the main stream, as a video encoder does before audio arrives. */
    static void writeKeyFrame(SampleBuffer buffer) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, size 64, presentation time 1 µs, flagged as a key frame.
        info.set(0, 64, 1, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        // The buffer must report 1 for the write; the recording tests call this right after
        // pressing record.
        assertEquals(1, buffer.writeSample(ByteBuffer.wrap(new byte[64]), info));
    }

    @Test
    public void microphoneRecordingGoesThroughTheSampleBufferIntoTheMuxer() throws Exception {
        // 115,200 bytes: 28,800 stereo frames, or 0.6 s at 48 kHz.
        Sine sine = new Sine(30 * CHUNK);
        ShadowAudioRecord.setSource(sine);
        launch();
        // The first audio chunk triggers the active control's action.
        Screen.touch(panel.getView().findViewById(lv.mcprotector.mcpro24fps.yellow.R.id.preset_button_red), android.view.MotionEvent.ACTION_DOWN, 5, 5);

        // The first click starts recording, and the button shows selected while it is active.
        panel.recordButton.performClick();
        SampleBuffer buffer = PanelController.getSampleBuffer(panel);
        writeKeyFrame(buffer);
        assertTrue(panel.recordButton.isSelected());
        // Waits until the tone is fully read and counted by the controller, and until some encoded
        // audio has been written.
        waitFor(() -> sine.delivered == sine.total && PanelController.getAudioBytesWritten(panel) > 0
                && PanelController.getBytesRecorded(panel) == sine.total);
        // Then waits until the sample buffer's first extra slot holds exactly the encoded bytes
        // the controller reports.
        waitFor(() -> buffer.extraBuffer0.position() == PanelController.getAudioBytesWritten(panel));
        long stored = PanelController.getAudioBytesWritten(panel);
        // More than 20 chunks' worth, 76,800 bytes, of encoded audio is expected.
        assertTrue(stored > 20 * CHUNK);

        // The second click stops recording; the muxer reference is cleared once teardown finishes.
        panel.recordButton.performClick();
        waitFor(() -> PanelController.getMuxer(panel) == null);

        assertTrue(PanelController.isSampleBufferReleased(panel));
        assertNull(PanelController.getAudioCodec(panel));
        assertFalse(panel.recordButton.isSelected());
        // The output file must hold at least the encoded audio counted before the stop, and the
        // time label must be reset.
        assertTrue(new File(PanelController.getOutputPath(panel)).length() >= stored);
        assertEquals("00:00", PanelController.getTimeLabel(panel).text);
        // The time of all the PCM read: 115,200 bytes at 48 kHz stereo.
        assertEquals(600000, PanelController.getAudioTimeUs(panel));
    }

    @Test
    public void captureStoppedWhileAFeedTaskIsPostedStillEndsTheStream() throws Exception {
        // From the tenth read on, the capture stops just before the audio thread runs a feed task.
        Sine sine = new Sine(30 * CHUNK) {
            // Counts reads so the hook is installed only once, on the tenth.
            int reads;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (++reads == 10) {
                    // A Printer on the reading thread's looper sees each dispatched message, and a
                    // line starting with >>>>> marks the start of a dispatch. So stopRecording
                    // runs just before a feed task does. The printer stays installed, so later
                    // feed tasks call stopRecording again.
                    Looper.myLooper().setMessageLogging(line -> {
                        if (line.startsWith(">>>>>") && line.contains("AudioFeedTask")) {
                            panel.stopRecording();
                        }
                    });
                }
                return super.readInByteArray(data, offset, size, blocking);
            }
        };
        ShadowAudioRecord.setSource(sine);
        launch();

        panel.recordButton.performClick();
        writeKeyFrame(PanelController.getSampleBuffer(panel));
        // The stream must still end and the muxer be released, even though the capture stopped
        // early.
        waitFor(() -> PanelController.getMuxer(panel) == null);
        // Shows that the stop cut the capture short, rather than the tone running out.
        assertTrue(sine.delivered < sine.total);
    }

    @Test
    public void microphoneErrorEndsTheRecording() throws Exception {
        // Every read returns ERROR_DEAD_OBJECT, so no PCM ever arrives.
        ShadowAudioRecord.setSource(new Sine(0) {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        launch();

        panel.recordButton.performClick();
        waitFor(() -> PanelController.getMuxer(panel) == null);
        assertFalse(panel.recordButton.isSelected());
        // The negative read results are not counted as recorded bytes.
        assertEquals(0, PanelController.getBytesRecorded(panel));
    }

    @Test
    public void endOfStreamBesideAKeyFrameFlagFinishesTheRecording() {
        launch();
        // Posts from the codec callback go to the main looper, which this test drives itself.
        panel.audioHandler = new Handler(Looper.getMainLooper());
        // Marks a recording as running without any microphone or codec behind it.
        panel.recordingActive = true;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // An empty output buffer whose flags carry the key-frame bit beside end of stream; the
        // end-of-stream bit must still be recognised.
        info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM | MediaCodec.BUFFER_FLAG_KEY_FRAME);

        // Called with no codec and index 0; the test expects the callback to end the recording
        // even so.
        new AudioRecordCodecCallback(new AudioCodecStarter(panel), null).onOutputBufferAvailable(null, 0, info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(panel.recordingActive);
    }

    @Test
    public void fullExtraSlotStopsTheRecordingWithItsMessage() throws Exception {
        // At 128 kbit/s an extra slot holds 160,000 bytes, fewer than this tone.
        Sine sine = new Sine(60 * CHUNK);
        // The tone is 60 chunks, 230,400 bytes.
        ShadowAudioRecord.setSource(sine);
        launch();

        panel.recordButton.performClick();
        writeKeyFrame(PanelController.getSampleBuffer(panel));
        waitFor(() -> PanelController.getMuxer(panel) == null);

        // Filling the slot sets audioBufferFull, shows a toast with this text and ends the
        // recording.
        assertTrue(panel.audioBufferFull);
        assertEquals("First audio buffer is out of capacity", ShadowToast.getTextOfLatestToast());
        assertFalse(panel.recordButton.isSelected());
    }

    @Test
    public void wavFileIsEncodedIntoTheMp4BesideIt() throws Exception {
        // A stored audio_bitrate of 999 is set before launch; the encode below is expected to
        // complete with it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("audio_bitrate", 999).commit();
        launch();
        // The WAV is expected beside the output MP4, with the same name ending in .wav.
        String wav = PanelController.getOutputPath(panel).replace(".mp4", ".wav");
        // 192,000 bytes: 48,000 stereo frames, one second at 48 kHz, hence the 1,000,000 µs
        // checked below.
        int pcm = 50 * CHUNK;
        Sine sine = new Sine(pcm);
        // The first 44 bytes stay zero in place of a header, and the tone is written after them.
        byte[] data = new byte[44 + pcm];
        sine.readInByteArray(data, 44, pcm, true);
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(data);
        }
        TextOverlayView label = PanelController.getTimeLabel(panel);
        label.initPaints();
        BitmapHolder holder = new BitmapHolder(120, 40);
        List<String> shown = new ArrayList<>();
        holder.onPost = () -> shown.add(label.text);
        // The paints are set up by hand and the label's draw thread is replaced by one drawing
        // into a BitmapHolder, so every text the label posts lands in shown.
        label.drawThread = label.new DrawThread(holder);

        panel.recordButton.performClick();
        // The saving indicator shows right after the click, before encoding finishes.
        assertEquals(View.VISIBLE, PanelController.getSavingIndicator(panel).getVisibility());
        waitFor(() -> PanelController.getMuxer(panel) == null);

        assertEquals(wav, panel.wavPath);
        // Only the PCM after the 44-byte header is counted.
        assertEquals(pcm, PanelController.getBytesRecorded(panel));
        assertEquals(1000000, PanelController.getAudioTimeUs(panel));
        // Progress shows as percentages during encoding, and the label returns to 00:00 at the
        // end.
        assertTrue(shown.contains("10%"));
        assertTrue(shown.contains("90%"));
        assertEquals("00:00", shown.get(shown.size() - 1));
        assertEquals(View.GONE, PanelController.getSavingIndicator(panel).getVisibility());
        assertTrue(new File(PanelController.getOutputPath(panel)).length() >= pcm);
    }
}
