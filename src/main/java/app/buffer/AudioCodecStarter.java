/*
 * Builds an AAC-LC stereo encoder format from the panel's settings, creates the encoder if the
 * panel has none, attaches one of two callbacks and starts it. One mode encodes an existing WAV
 * file through WavFileCodecCallback. The other captures PCM with an AudioRecord, which
 * AudioRecordCodecCallback feeds in. The order matters: the callback is set first, then a new
 * encoder is configured, then it is started.
 */
package app.buffer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.widget.Toast;

import java.io.File;

public class AudioCodecStarter implements Runnable {

    public final PanelController panel;
    public AudioCodecStarter(PanelController panel) {
        super();
        this.panel = panel;
    }

    @Override
    public void run() {

        MediaFormat mediaFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                PanelController.getSampleRate(panel),
                2
        );

        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        int inputSize;
        // A bitrate setting of 999 together with a positive WAV bitrate selects the file mode. The
        // WAV bitrate is multiplied by 1000, so 256 gives 256,000 bits per second.
        if (PanelController.getAudioBitrate(panel).equals(999) && PanelController.getWavBitrate(panel) > 0) {
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, PanelController.getWavBitrate(panel) * 1000);
            // At 48,000 Hz the file mode allows inputs of up to 48,000 × 60 × 4 = 11,520,000
            // bytes, and the file callback caps each read at the buffer limit this produces.
            inputSize = PanelController.getSampleRate(panel) * 60 * 4;
        } else {
            // This is one second of 16-bit stereo PCM: 48,000 × 16 × 2 / 8 = 192,000 bytes.
            inputSize = PanelController.getSampleRate(panel) * 16 * 2 / 8;
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, PanelController.getAudioBitrate(panel)*1000);
        }
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputSize);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);

        PanelController.setAudioFormat(panel, PanelController.buildAudioFormat(mediaFormat, false, null));

        // True only when the encoder is made in this call. A codec already on the panel is reused:
        // it gets a new callback and is started without being configured again.
        boolean created = false;
        if (PanelController.getAudioCodec(panel) == null) {
            try {
                PanelController.setAudioCodec(panel, MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC));
                created = true;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(panel.getActivity(), "Audio codec error", Toast.LENGTH_LONG).show();
                PanelController.releaseCodecs(panel);
            }
        }
        if (PanelController.getAudioCodec(panel) == null) {
            Toast.makeText(panel.getActivity(), "Audio codec not found", Toast.LENGTH_LONG).show();
            PanelController.releaseCodecs(panel);
        } else {
            if(PanelController.getAudioBitrate(panel).equals(999) && PanelController.getWavBitrate(panel) > 0) { // Если включена раздельная запись LPCM
                // The WAV path is the output path with ".mp4" replaced, and a path without ".mp4"
                // is used unchanged. The file callback takes its read size and progress from this
                // file's length.
                File file = new File(PanelController.getOutputPath(panel).replace(".mp4",".wav"));
                PanelController.setWavPath(panel, file.getPath());

                // Its callbacks show the progress and hide the saving indicator, so they run on
                // the main thread.
                PanelController.getAudioCodec(panel).setCallback( new WavFileCodecCallback(this, file), PanelController.getHandler(panel));

            } else {// запись с микрофона через AudioRecord

                int mic;
                // Source 1 asks for unprocessed audio on API 24 and later and falls back to the
                // default source before that. Any value other than 1, 2 or 3 also uses the
                // default.
                switch (PanelController.getAudioSource(panel)) {
                    case 1:
                        mic = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                MediaRecorder.AudioSource.UNPROCESSED : MediaRecorder.AudioSource.DEFAULT;
                        break;
                    case 2:
                        mic = MediaRecorder.AudioSource.CAMCORDER;
                        break;
                    case 3:
                        mic = MediaRecorder.AudioSource.MIC;
                        break;
                    default:
                        mic = MediaRecorder.AudioSource.DEFAULT;
                }

                int minBufferSize = AudioRecord.getMinBufferSize(
                        PanelController.getSampleRate(panel),
                        AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT
                );
                AudioRecord recorder = new AudioRecord(
                        mic,
                        PanelController.getSampleRate(panel),
                        AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize * 4
                );

                PanelController.getAudioCodec(panel).setCallback(new AudioRecordCodecCallback(this, recorder));
                // Recording starts before the codec does, so capture is already running when the
                // first input buffer arrives.
                recorder.startRecording();
            }
            // A new codec is configured once its callback is set: a callback set after configure
            // leaves it out of asynchronous mode.
            if (created) {
                try {
                    PanelController.getAudioCodec(panel).configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(panel.getActivity(), "Audio codec error", Toast.LENGTH_LONG).show();
                    PanelController.releaseCodecs(panel);
                    // Returning skips start, since an encoder that failed to configure cannot be
                    // started.
                    return;
                }
            }
            PanelController.getAudioCodec(panel).start();
            if(PanelController.isDebugLogging(panel)){
                PanelController.logMessage("AudioCodec and AudioFormat Thread created", panel.getContext());
            }
        }

    }


}
