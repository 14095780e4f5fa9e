/*
 * Stand-in for com.tonyodev.fetch2.Error (Fetch 3): why a download or an enqueue failed.
 */
package com.tonyodev.fetch2;

public enum Error {
    /** The server could not be reached in time. */
    CONNECTION_TIMED_OUT,
    /** The host name did not resolve. */
    UNKNOWN_HOST,
    /** There was no network and the configuration does not wait for one. */
    NO_NETWORK_CONNECTION,
    /** The server answered 404. */
    HTTP_NOT_FOUND,
    /** The server answered with another unsuccessful status. */
    REQUEST_NOT_SUCCESSFUL,
    /** The destination file could not be created or written. */
    FILE_NOT_CREATED,
    /** Any other input/output failure while downloading. */
    UNKNOWN_IO_ERROR,
    /** DO_NOT_ENQUEUE_IF_EXISTING met a download for the same file. */
    REQUEST_WITH_FILE_PATH_ALREADY_EXIST
}
