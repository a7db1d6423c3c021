/*
 * Stand-in for media3-transformer's androidx.media3.transformer.Transformer (not served). Called
 * members only: Builder(Context) with setVideoMimeType, setAudioMimeType, addListener and build;
 * start(EditedMediaItem, String), getProgress, cancel, and Listener.
 *
 * The export is real: start hands the input on to the machine's ffmpeg, which re-encodes it to the
 * requested codecs (H.264 / AAC) at the height of the item's Presentation effect, into an MP4 at the
 * given path. Progress comes from ffmpeg's -progress output against ffprobe's duration of the input.
 * Where ffmpeg can't be started, the input is copied to the output unchanged. The listener is called
 * on the looper of the thread that built the transformer (else the main looper), as media3 does;
 * after cancel no listener is called.
 */
package androidx.media3.transformer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.Effect;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    public static final int PROGRESS_STATE_UNAVAILABLE = 3;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    public static final class Builder {
        private final Context context;
        private String videoMimeType = MimeTypes.VIDEO_H264;
        private String audioMimeType = MimeTypes.AUDIO_AAC;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Unlike media3, which throws IllegalArgumentException for a string that is not a video
         * MIME type, this stub accepts any value, and an unmapped one makes ffmpeg copy the video
         * stream as it is.
         */
        public Builder setVideoMimeType(String videoMimeType) {
            this.videoMimeType = videoMimeType;
            return this;
        }

        /**
         * Unlike media3, which throws IllegalArgumentException for a string that is not an audio
         * MIME type, this stub accepts any value, and an unmapped one makes ffmpeg copy the audio
         * stream as it is.
         */
        public Builder setAudioMimeType(String audioMimeType) {
            this.audioMimeType = audioMimeType;
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            return new Transformer(this, new Handler(looper));
        }
    }

    private final Builder builder;
    private final Handler handler;
    private volatile int state = PROGRESS_STATE_NOT_STARTED;
    private volatile int progress;
    private volatile boolean cancelled;
    private volatile Process process;

    private Transformer(Builder builder, Handler handler) {
        this.builder = builder;
        this.handler = handler;
    }

    /**
     * Unlike media3, which throws IllegalStateException when an export is already in progress or
     * when called off the transformer's looper thread, this stub checks neither and starts a new
     * export thread on every call.
     */
    public void start(EditedMediaItem item, String path) {
        state = PROGRESS_STATE_WAITING_FOR_AVAILABILITY;
        Thread thread = new Thread(() -> export(item, new File(path)), "transformer-export");
        thread.setDaemon(true);
        thread.start();
    }

    public int getProgress(ProgressHolder holder) {
        if (state == PROGRESS_STATE_AVAILABLE) holder.progress = progress;
        return state;
    }

    public void cancel() {
        cancelled = true;
        Process running = process;
        if (running != null) running.destroyForcibly();
        state = PROGRESS_STATE_NOT_STARTED;
    }

    private void export(EditedMediaItem item, File output) {
        Composition composition = new Composition(item);
        ExportResult result = new ExportResult();
        File input = null;
        boolean copied = false;
        try {
            Uri uri = item.mediaItem.localConfiguration.uri;
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                input = new File(uri.getPath());
            } else {
                input = File.createTempFile("transformer-in", null, builder.context.getCacheDir());
                copied = true;
                try (InputStream in = builder.context.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IOException("No input stream for " + uri);
                    Files.copy(in, input.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            if (!input.isFile()) throw new IOException("Input not found: " + uri);
        } catch (IOException | RuntimeException error) {
            fail(composition, result, new ExportException(error.getMessage(), error, ExportException.ERROR_CODE_IO_UNSPECIFIED));
            return;
        }
        try {
            long durationUs = (long) (probe(input, "format=duration") * 1_000_000);
            String error = encode(input, output, height(item), durationUs);
            if (cancelled) return;
            if (error != null) {
                fail(composition, result, new ExportException(error, null, ExportException.ERROR_CODE_ENCODING_FAILED));
                return;
            }
            result.fileSizeBytes = output.length();
            result.durationMs = (long) (probe(output, "format=duration") * 1000);
            result.width = (int) probe(output, "stream=width");
            result.height = (int) probe(output, "stream=height");
            state = PROGRESS_STATE_NOT_STARTED;
            handler.post(() -> {
                if (!cancelled) for (Listener listener : builder.listeners) listener.onCompleted(composition, result);
            });
        } catch (IOException | InterruptedException error) {
            fail(composition, result, new ExportException(error.getMessage(), error, ExportException.ERROR_CODE_ENCODING_FAILED));
        } finally {
            if (copied) input.delete();
        }
    }

    /** Runs ffmpeg; returns null on success, else its error text. Copies the input where ffmpeg is absent. */
    private String encode(File input, File output, int height, long durationUs) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-y", "-v", "error", "-nostats", "-progress", "pipe:1", "-i", input.getPath()));
        if (height > 0) command.addAll(List.of("-vf", "scale=-2:" + (height - height % 2)));
        command.addAll(List.of("-c:v", codec(builder.videoMimeType), "-pix_fmt", "yuv420p", "-c:a", codec(builder.audioMimeType), "-f", "mp4", output.getPath()));
        File log = File.createTempFile("transformer-log", null, builder.context.getCacheDir());
        try {
            try {
                process = new ProcessBuilder(command).redirectError(log).start();
            } catch (IOException missing) {
                Files.copy(input.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return null;
            }
            if (cancelled) process.destroyForcibly();
            state = durationUs > 0 ? PROGRESS_STATE_AVAILABLE : PROGRESS_STATE_UNAVAILABLE;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (line.startsWith("out_time_us=") && durationUs > 0) {
                        long done = parseLong(line.substring(12));
                        progress = (int) Math.max(0, Math.min(99, done * 100 / durationUs));
                    }
                }
            }
            int exit = process.waitFor();
            if (exit == 0) return null;
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? "ffmpeg exited with " + exit : text;
        } finally {
            log.delete();
        }
    }

    private void fail(Composition composition, ExportResult result, ExportException error) {
        state = PROGRESS_STATE_NOT_STARTED;
        handler.post(() -> {
            if (!cancelled) for (Listener listener : builder.listeners) listener.onError(composition, result, error);
        });
    }

    private static int height(EditedMediaItem item) {
        for (Effect effect : item.effects.videoEffects) {
            if (effect instanceof Presentation) return ((Presentation) effect).height;
        }
        return 0;
    }

    private static String codec(String mimeType) {
        if (MimeTypes.VIDEO_H264.equals(mimeType)) return "libx264";
        if (MimeTypes.VIDEO_H265.equals(mimeType)) return "libx265";
        if (MimeTypes.AUDIO_AAC.equals(mimeType)) return "aac";
        return "copy";
    }

    /** First value ffprobe prints for the entry of the first video stream (or format), 0 if none. */
    private static double probe(File file, String entry) throws IOException, InterruptedException {
        Process probe;
        try {
            probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry,
                "-of", "default=nw=1:nk=1", file.getPath()).redirectErrorStream(true).start();
        } catch (IOException missing) {
            return 0;
        }
        String text = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        probe.waitFor();
        try {
            return Double.parseDouble(text.split("\\s+")[0]);
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }
}
