// Stand-in for bravobit's Android FFmpeg wrapper (nl.bravobit:android-ffmpeg, not served; it ships
// an Android ffmpeg binary): hands the arguments on to the host's `ffmpeg` program (Debian package
// ffmpeg), which does the real conversion.
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static final String PROGRAM = "ffmpeg";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FFmpeg() {
    }

    public static FFmpeg getInstance(Context context) {
        return new FFmpeg();
    }

    /** Whether the program can be run here. */
    public boolean isSupported() {
        try {
            Process process = new ProcessBuilder(PROGRAM, "-version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return process.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the program with the arguments off the main thread. onStart, each output line as
     * onProgress, then onSuccess or onFailure (by exit code) with the whole output, then onFinish,
     * all posted to the main thread in that order.
     */
    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) {
        mainHandler.post(handler::onStart);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean ok;
            try {
                List<String> command = new ArrayList<>();
                command.add(PROGRAM);
                command.addAll(Arrays.asList(cmd));
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        String message = line;
                        mainHandler.post(() -> handler.onProgress(message));
                    }
                }
                ok = process.waitFor() == 0;
            } catch (Exception e) {
                output.append(e);
                ok = false;
            }
            String message = output.toString();
            boolean success = ok;
            mainHandler.post(() -> {
                if (success) {
                    handler.onSuccess(message);
                } else {
                    handler.onFailure(message);
                }
                handler.onFinish();
            });
        }, "ffmpeg").start();
    }
}
