/*
 * Stand-in for media3-transformer's androidx.media3.transformer.ExportException (not served).
 * Called members: errorCode. The codes are media3's values for the failures the stand-in can meet.
 */
package androidx.media3.transformer;

public final class ExportException extends Exception {
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
    public static final int ERROR_CODE_ENCODING_FAILED = 4003;

    public final int errorCode;

    ExportException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
