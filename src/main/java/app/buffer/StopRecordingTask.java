/*
 * Finishes the panel's audio recording; AudioRecordCodecCallback posts it 500 ms after the
 * encoder's end-of-stream output.
 */
package app.buffer;

public class StopRecordingTask implements Runnable {

    public final AudioRecordCodecCallback callback;

    public StopRecordingTask(AudioRecordCodecCallback callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        PanelController.finishAudioRecording(callback.starter.panel);
    }
}
