/*
 * Stand-in for ExoPlayer 2.9-2.11's ExoPlaybackException (com.google.android.exoplayer2), which no
 * registry serves at the API this app calls. The error the stand-in player gives its listeners:
 * TYPE_SOURCE when the media cannot be opened or read (HTTP error, missing file, content no
 * extractor understands), TYPE_UNEXPECTED for a runtime failure while opening it.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    /** The media could not be loaded; getSourceException gives the cause. */
    public static final int TYPE_SOURCE = 0;
    /** A renderer failed; getRendererException gives the cause. */
    public static final int TYPE_RENDERER = 1;
    /** A runtime failure; getUnexpectedException gives the cause. */
    public static final int TYPE_UNEXPECTED = 2;

    /** One of the TYPE_ constants. */
    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause);
    }

    /** The cause of a TYPE_SOURCE error; throws IllegalStateException for other types. */
    public IOException getSourceException() {
        checkType(TYPE_SOURCE);
        return (IOException) getCause();
    }

    /** The cause of a TYPE_RENDERER error; throws IllegalStateException for other types. */
    public Exception getRendererException() {
        checkType(TYPE_RENDERER);
        return (Exception) getCause();
    }

    /** The cause of a TYPE_UNEXPECTED error; throws IllegalStateException for other types. */
    public RuntimeException getUnexpectedException() {
        checkType(TYPE_UNEXPECTED);
        return (RuntimeException) getCause();
    }

    private void checkType(int expected) {
        if (type != expected) {
            throw new IllegalStateException("Error of type " + type + ", not " + expected);
        }
    }
}
