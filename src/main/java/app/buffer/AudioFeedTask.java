/*
 * Fills one encoder input buffer with microphone PCM, and AudioRecordCodecCallback posts one such
 * task per available input index to the panel's audio handler. It reads from the callback's
 * recorder into the panel's shared audioBuffer and queues the bytes with the panel's presentation
 * time. It then advances the panel's byte count and audio time. If capture has stopped by the time
 * the task runs, it shuts the recorder down and ends the stream instead.
 */
package app.buffer;

import android.media.AudioRecord;
import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class AudioFeedTask implements Runnable {

    public final AudioRecordCodecCallback callback;
    public final MediaCodec codec;
    public final int index;

    public AudioFeedTask(AudioRecordCodecCallback callback, MediaCodec codec, int index){
        this.callback = callback;
        this.codec = codec;
        this.index = index;
    }

    @Override
    public void run() {
        if (PanelController.isAudioCapturing(callback.starter.panel)) {

            // Audio time stays zero until a chunk with data has been recorded, so the active
            // control's action runs on the first such chunk and not after it.
            if (PanelController.getAudioTimeUs(callback.starter.panel) == 0 ){
                PanelController.onControlAction(callback.starter.panel, callback.starter.panel.getActiveControlId());
            }

            ByteBuffer inputBuffer = codec.getInputBuffer(index);
            // After clear the limit equals the capacity, so the array below is sized to the whole
            // buffer and the read can fill it.
            inputBuffer.clear();
            callback.starter.panel.audioBuffer = new byte[inputBuffer.limit()];
            int bytesReadAudio = callback.record.read(callback.starter.panel.audioBuffer, 0, callback.starter.panel.audioBuffer.length);
            // Any error code, a negative count, ends the stream here.
            if (bytesReadAudio < 0) {
                codec.queueInputBuffer(
                        index,
                        0,
                        0,
                        PanelController.getPresentationTimeUs(callback.starter.panel),
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                );
            } else {
                PanelController.setBytesRecorded(callback.starter.panel, PanelController.getBytesRecorded(callback.starter.panel) + bytesReadAudio);
                inputBuffer.put(callback.starter.panel.audioBuffer, 0, bytesReadAudio);
                codec.queueInputBuffer(
                        index,
                        0,
                        bytesReadAudio,
                        PanelController.getPresentationTimeUs(callback.starter.panel),
                        0
                );

                // Same formula as the WAV path, and bytesRecorded already includes this chunk, so
                // this is the whole recorded time: 192,000 bytes at 48,000 Hz gives 1,000,000 µs.
                float recordedTimeUs = (float) PanelController.getBytesRecorded(callback.starter.panel) * 1000000 * Byte.SIZE / (2 * 16 * PanelController.getSampleRate(callback.starter.panel));
                // This rounds to the nearest microsecond: 1,000,000.6 floors to 1,000,000, and the
                // fraction 0.6 rounds up, giving 1,000,001.
                long time = (long) Math.floor(recordedTimeUs);
                long roundedTimeUs = time + Math.round(recordedTimeUs - time);

                PanelController.setAudioTimeUs(callback.starter.panel, roundedTimeUs);
                PanelController.resetRecordingCounter(callback.starter.panel, 0);
            }
        } else {
            // If capture stopped after this task was posted, the recorder is stopped and released,
            // and this input buffer ends the stream.
            if (callback.record != null) {
                try {
                    // stop is called only while recording, and an IllegalStateException from it is
                    // logged and not rethrown, so the release check and the end of stream still
                    // run.
                    if (callback.record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        callback.record.stop();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    if(PanelController.isDebugLogging(callback.starter.panel)){
                        PanelController.logMessage( e.getMessage() + " cause " + e.getCause(), callback.starter.panel.getContext());
                    }
                }
                if (callback.record.getState() == AudioRecord.STATE_INITIALIZED) {
                    callback.record.release();
                }
            }
            // Zero bytes with the end-of-stream flag make the encoder emit its own end-of-stream
            // output, which the callback turns into a delayed StopRecordingTask.
            codec.queueInputBuffer(
                    index,
                    0,
                    0,
                    PanelController.getPresentationTimeUs(callback.starter.panel),
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
            );
        }
    }
}
