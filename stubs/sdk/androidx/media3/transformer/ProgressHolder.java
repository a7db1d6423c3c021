/*
 * Stand-in for media3-transformer's androidx.media3.transformer.ProgressHolder (not served): the
 * percentage that Transformer.getProgress writes.
 */
package androidx.media3.transformer;

public final class ProgressHolder {
    public int progress;
}
