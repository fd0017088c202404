// Stand-in for bravobit's Android FFmpeg wrapper (nl.bravobit:android-ffmpeg, not served): the
// callbacks FFmpeg.execute reports to, all on the main thread. Callers override what they need.
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onFailure(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFinish() {
    }
}
