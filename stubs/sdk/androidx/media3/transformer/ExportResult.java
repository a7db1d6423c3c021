/*
 * Stand-in for media3-transformer's androidx.media3.transformer.ExportResult (not served). Its public
 * fields are read reflectively by the app; the Transformer stand-in fills them from the output that
 * ffprobe reads.
 */
package androidx.media3.transformer;

public final class ExportResult {
    public long durationMs;
    public long fileSizeBytes;
    public int width;
    public int height;
    public String videoEncoderName;
    public String audioEncoderName;
}
