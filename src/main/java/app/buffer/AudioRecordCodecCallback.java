/*
 * Drives the encoder in microphone mode. Input buffers are handed to AudioFeedTask on the panel's
 * audio handler, and encoded output is written into the panel's sample buffer instead of straight
 * to a muxer. When the output format arrives, it adds an audio track to the panel's muxer and asks
 * the panel to start it. Once capture stops, an input buffer closes the recorder and ends the
 * stream. The end-of-stream output then schedules StopRecordingTask to finish the recording.
 */
package app.buffer;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.widget.Toast;

import java.nio.ByteBuffer;

public class AudioRecordCodecCallback extends MediaCodec.Callback {

    public final AudioCodecStarter starter;
    public final AudioRecord record;
    public AudioRecordCodecCallback(AudioCodecStarter starter, AudioRecord record) {
        super();
        this.starter = starter;
        this.record = record;
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        // Any codec error tears down the panel's codecs, and the diagnostic text is logged only
        // when debug logging is on.
        if(PanelController.isDebugLogging(starter.panel)){
            PanelController.logMessage( "Audio codec error: " +
                    starter.panel.getCodecInfo() + " > " + e.getDiagnosticInfo(), starter.panel.getContext());
        }
        e.printStackTrace();
        PanelController.releaseCodecs(starter.panel);
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        // While capturing, the buffer is filled away from this callback, on the audio handler;
        // with no handler, nothing is posted for this index.
        if(PanelController.isAudioCapturing(starter.panel)) {
            if(PanelController.getAudioHandler(starter.panel) != null) {
                PanelController.getAudioHandler(starter.panel).post(new AudioFeedTask(this, codec, index));
            }
        } else {
            // Once capture has stopped, the recorder is stopped and released and end of stream is
            // queued.
            if (record != null) {
                try {
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        record.stop();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    if(PanelController.isDebugLogging(starter.panel)){
                        PanelController.logMessage( e.getMessage() + " cause " + e.getCause(), starter.panel.getContext());
                    }
                }
                // Release runs only on an initialized recorder, and the check above keeps stop
                // from running on one that is not recording.
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    record.release();
                }
            }
            codec.queueInputBuffer(
                    index,
                    0,
                    0,
                    PanelController.getPresentationTimeUs(starter.panel),
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
            );
        }
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {

        // The switch looks only at the codec-config and end-of-stream bits, so a key frame flag
        // beside either does not send the buffer to default.
        switch (info.flags & (MediaCodec.BUFFER_FLAG_CODEC_CONFIG | MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
            case MediaCodec.BUFFER_FLAG_CODEC_CONFIG:
                codec.releaseOutputBuffer(index, false);
                break;
            case MediaCodec.BUFFER_FLAG_END_OF_STREAM: {
                if(PanelController.getAudioHandler(starter.panel) != null) {
                    // Finishing is delayed by 500 ms and runs on the audio handler.
                    PanelController.getAudioHandler(starter.panel).postDelayed(new StopRecordingTask(this), 500);
                }
                break;
            }
            default:{
                ByteBuffer encodedData = codec.getOutputBuffer(index);
                if (encodedData == null) {
                    // A missing output buffer throws here, before the release below.
                    throw new RuntimeException("encoderOutputBuffer was null");
                }
                PanelController.onAudioFrameReceived(starter.panel);
                // Empty outputs are not stored, and neither are outputs when the sample buffer is
                // missing or released, but the output buffer is still released afterwards.
                if (info.size > 0 && PanelController.getSampleBuffer(starter.panel) != null && !PanelController.isSampleBufferReleased(starter.panel)) {
                    // position and limit bound the read to this sample's bytes: offset 0 and size
                    // 371 give the window 0 to 371.
                    encodedData.position(info.offset);
                    encodedData.limit(info.offset + info.size);

                    final int result = PanelController.getSampleBuffer(starter.panel).writeExtraSample(encodedData, info);
                    // 1 means stored. 11 and 12 name which of two buffers ran out, and any other
                    // code is reported as both full. Each failure marks the panel's audio buffer
                    // full, shows the message and stops through stopOnBufferOverflow.
                    if (result == 1) {
                        PanelController.setAudioBytesWritten(starter.panel, PanelController.getAudioBytesWritten(starter.panel) + info.size);
                    } else {
                        PanelController.setAudioBufferFull(starter.panel, true);
                        String message;
                        switch (result) {
                            case 11:
                                message = "First audio buffer is out of capacity";
                                break;
                            case 12:
                                message = "Second audio buffer is out of capacity";
                                break;
                            default:
                                message = "Both audio buffers is full";
                        }
                        Toast.makeText(starter.panel.getActivity(), message, Toast.LENGTH_LONG).show();
                        PanelController.stopOnBufferOverflow(starter.panel);
                    }
                }
                // The release runs whether or not the sample was stored, and an
                // IllegalStateException from it is only logged.
                try {
                    codec.releaseOutputBuffer(index, false);
                }catch (IllegalStateException e){
                    e.printStackTrace();
                    if(PanelController.isDebugLogging(starter.panel)){
                        PanelController.logMessage( "Audio stream error: Release output buffer > " +
                                e.getMessage() + " cause " + e.getCause(), starter.panel.getContext());
                    }
                }
            }
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        // The format is taken from the codec rather than from the argument. The panel's muxer must
        // exist here, since addTrack is called on it directly. The track index and ready flag are
        // set before tryStartMuxer runs.
        PanelController.setMuxerFormat(starter.panel, codec.getOutputFormat());
        if(PanelController.isDebugLogging(starter.panel)){
            PanelController.logMessage("Audio Format in Muxer: " + PanelController.getMuxerFormat(starter.panel).toString(), starter.panel.getContext());
        }
        starter.panel.audioTrackIndex = PanelController.getMuxer(starter.panel).addTrack(PanelController.getMuxerFormat(starter.panel));
        starter.panel.audioFormatReady = true;
        PanelController.tryStartMuxer(starter.panel);
    }
}
