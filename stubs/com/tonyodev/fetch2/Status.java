/*
 * Stand-in for com.tonyodev.fetch2.Status (Fetch 3): the state of a download, with the numeric
 * value the app stores in its download queue table.
 */
package com.tonyodev.fetch2;

public enum Status {
    NONE(0),
    QUEUED(1),
    DOWNLOADING(2),
    PAUSED(3),
    COMPLETED(4),
    FAILED(6),
    REMOVED(7),
    DELETED(8);

    private final int value;

    Status(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
