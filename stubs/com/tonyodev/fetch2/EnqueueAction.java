/*
 * Stand-in for com.tonyodev.fetch2.EnqueueAction (Fetch 3): what enqueue does when the namespace
 * already holds a download for the same file.
 */
package com.tonyodev.fetch2;

public enum EnqueueAction {
    /** The existing download is stopped and dropped, and the new request takes its place. */
    REPLACE_EXISTING,
    /** The new request is refused with REQUEST_WITH_FILE_PATH_ALREADY_EXIST. */
    DO_NOT_ENQUEUE_IF_EXISTING
}
