/*
 * Encodes an existing WAV file to AAC and writes the result straight into the panel's muxer. Each
 * input buffer gets about a tenth of the file, read from the panel's WAV input stream into its
 * shared audioBuffer, while the time label shows the percent done. End of input closes the stream,
 * resets the label and hides the saving indicator. The end-of-stream output writes an empty end
 * marker and finishes the recording, as does a failed write or a missing muxer.
 */
package app.buffer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class WavFileCodecCallback extends MediaCodec.Callback {

    public final AudioCodecStarter starter;
    public final File file;
    /**
     * Highest percent shown so far, so the label only moves forward; it is reset to 0 when input
     * ends, so the next file starts from zero.
     */
    public int lastProgress = 0;
    public WavFileCodecCallback(AudioCodecStarter starter, File file) {
        super();
        this.starter = starter;
        this.file = file;
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        if(PanelController.isDebugLogging(starter.panel)){
            PanelController.logMessage("Codec error: " +
                    starter.panel.getCodecInfo() + " > " + e.getDiagnosticInfo(), starter.panel.getContext());
        }
        e.printStackTrace();
        PanelController.releaseCodecs(starter.panel);
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        // Nothing is read or queued unless the panel reports the codec running.
        if(PanelController.isCodecRunning(starter.panel)){
            int len = -1;
            // A tenth of the file, rounded up: a 1,000,001-byte file gives 100,001 bytes per read,
            // before the cap below.
            int fsize = (int) Math.ceil( file.length() / 10.0f );

            ByteBuffer inputBuffer = codec.getInputBuffer(index);
            inputBuffer.clear();
            // The read never exceeds what the codec's input buffer can hold, so a large file is
            // split across more buffers.
            if (fsize > inputBuffer.limit()) {
                fsize = inputBuffer.limit();
            }
            // The shared array grows only when it is too small and is reused otherwise; it must
            // already exist, since its length is read.
            if(starter.panel.audioBuffer.length < fsize){
                starter.panel.audioBuffer = new byte[fsize];
            }
            try {
                // An IOException leaves len at -1, so a failed read is handled as the end of the
                // file.
                len = PanelController.getWavInputStream(starter.panel).read(starter.panel.audioBuffer, 0, fsize);
            } catch (IOException e) {
                if(PanelController.isDebugLogging(starter.panel)){
                    PanelController.logMessage( e.getMessage() + " cause " + e.getCause(), starter.panel.getContext());
                }
                e.printStackTrace();
            }
            if (len == -1) {
                // End of input is an empty buffer carrying the end-of-stream flag, stamped with
                // the panel's current presentation time.
                codec.queueInputBuffer(
                        index,
                        0,
                        0,
                        PanelController.getPresentationTimeUs(starter.panel),
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                );
                // обнуляем время и скрываем индикатор сохранения
                PanelController.getTimeLabel(starter.panel).setText("00:00");
                PanelController.getSavingIndicator(starter.panel).setVisibility(View.GONE);
                lastProgress = 0;
                PanelController.setRecordingActive(starter.panel, false);
                if(PanelController.isDebugLogging(starter.panel)){
                    PanelController.logMessage( "Stop saving AAC", starter.panel.getContext());
                }
                try {
                    // The stream is closed only after the end of input has been queued; a failure
                    // to close is logged and not rethrown.
                    PanelController.getWavInputStream(starter.panel).close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if(PanelController.isDebugLogging(starter.panel)){
                        PanelController.logMessage( e.getMessage() + " cause " + e.getCause(), starter.panel.getContext());
                    }
                }

            } else {

                // Percent of the file, taken from the byte count before this chunk is added:
                // 250,000 of 1,000,000 bytes gives 25.
                int progress = Math.round( (float) PanelController.getBytesRecorded(starter.panel) / file.length() * 100);
                if(progress > lastProgress ){
                    PanelController.getTimeLabel(starter.panel).setText(progress + "%");
                    lastProgress = progress;
                }
                PanelController.setBytesRecorded(starter.panel, PanelController.getBytesRecorded(starter.panel) + len);

                inputBuffer.put(starter.panel.audioBuffer, 0, len);

                codec.queueInputBuffer(
                        index,
                        0,
                        len,
                        PanelController.getPresentationTimeUs(starter.panel),
                        0
                );
                // Same formula as microphone mode: 96,000 bytes at 48,000 Hz gives 96,000 ×
                // 1,000,000 × 8 / 1,536,000 = 500,000 µs, then rounded to the nearest microsecond.
                float recordedTimeUs = (float) PanelController.getBytesRecorded(starter.panel) * 1000000 * Byte.SIZE / (2 * 16 * PanelController.getSampleRate(starter.panel));
                long time = (long) Math.floor(recordedTimeUs);
                long roundedTimeUs = time + Math.round(recordedTimeUs - time);

                PanelController.setAudioTimeUs(starter.panel, roundedTimeUs);
            }
        }
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        // The switch looks only at the codec-config and end-of-stream bits, so a key frame flag
        // beside either does not send the buffer to default.
        switch (info.flags & (MediaCodec.BUFFER_FLAG_CODEC_CONFIG | MediaCodec.BUFFER_FLAG_END_OF_STREAM)){
            case MediaCodec.BUFFER_FLAG_CODEC_CONFIG:
                // Codec-config data is released without being written.
                codec.releaseOutputBuffer(index, false);
                break;
            case MediaCodec.BUFFER_FLAG_END_OF_STREAM: {

                PanelController.setRecordingActive(starter.panel, false);

                // The end marker goes to the muxer only while muxing with a muxer that is present
                // and not stopped. It is an empty sample at the encoder's end time, carrying the
                // end-of-stream flag.
                if (PanelController.isMuxing(starter.panel) && PanelController.getMuxer(starter.panel) != null && !PanelController.isMuxerStopped(starter.panel)) {
                    MediaCodec.BufferInfo eosInfo = new MediaCodec.BufferInfo();
                    eosInfo.set(
                            0,
                            0,
                            info.presentationTimeUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    );
                    PanelController.getMuxer(starter.panel).writeSampleData(starter.panel.audioTrackIndex, PanelController.getEmptyBuffer(starter.panel), eosInfo);
                }
                try {
                    codec.releaseOutputBuffer(index, false);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    if (PanelController.isDebugLogging(starter.panel)) {
                        PanelController.logMessage(e.getMessage() + " cause " + e.getCause(), starter.panel.getContext());
                    }
                }
                // Finishing runs right away here, after the buffer is released, unlike the delayed
                // finish in microphone mode.
                PanelController.finishAudioRecording(starter.panel);
                break;
            }
            default:{
                // Writing needs the codec running and a buffer present; in either case the buffer
                // is still released below.
                if(PanelController.isCodecRunning(starter.panel)) {
                    ByteBuffer encodedData = codec.getOutputBuffer(index);
                    if (encodedData != null) {

                        if (PanelController.isMuxing(starter.panel) && PanelController.getMuxer(starter.panel) != null) {
                            try {
                                if (!PanelController.isMuxerStopped(starter.panel)) {
                                    PanelController.getMuxer(starter.panel).writeSampleData(starter.panel.audioTrackIndex, encodedData, info);
                                    PanelController.setAudioBytesWritten(starter.panel, PanelController.getAudioBytesWritten(starter.panel) + info.size);
                                }

                            } catch (Exception e) {
                                // A write error while the muxer is still present marks the write
                                // as failed and finishes the recording; with the muxer gone, it is
                                // only logged.
                                if (PanelController.getMuxer(starter.panel) != null) {
                                    PanelController.setWriteFailed(starter.panel, true);

                                    if (PanelController.isDebugLogging(starter.panel)) {
                                        PanelController.logMessage("WAV Audio writeSampleData Extream recording stop: " + e.getMessage() + " cause " + e.getCause(), starter.panel.getContext());
                                    }
                                    PanelController.setRecordingActive(starter.panel, false);
                                    PanelController.finishAudioRecording(starter.panel);
                                } else {
                                    if (PanelController.isDebugLogging(starter.panel)) {
                                        PanelController.logMessage("WAV Audio writeSampleData error:" + e.getMessage() + " cause " + e.getCause(), starter.panel.getContext());
                                    }
                                }
                                e.printStackTrace();
                            }
                        } else {
                            // Output with no muxing or no muxer ends the recording at once.
                            PanelController.finishAudioRecording(starter.panel);
                        }
                    }
                }
                try {
                    codec.releaseOutputBuffer(index, false);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    if (PanelController.isDebugLogging(starter.panel)) {
                        PanelController.logMessage(e.getMessage() + " cause " + e.getCause(), starter.panel.getContext());
                    }
                }
            }
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        PanelController.setMuxerFormat(starter.panel, codec.getOutputFormat());
        if(PanelController.isDebugLogging(starter.panel)){
            PanelController.logMessage("Audio Format in Muxer: " + PanelController.getMuxerFormat(starter.panel).toString(), starter.panel.getContext());
        }
        // The panel's muxer must exist here, since addTrack is called on it, and the stored track
        // index is the one writeSampleData above uses.
        starter.panel.audioTrackIndex = PanelController.getMuxer(starter.panel).addTrack(PanelController.getMuxerFormat(starter.panel));
        starter.panel.audioFormatReady = true;
        PanelController.tryStartMuxer(starter.panel);
    }
}
