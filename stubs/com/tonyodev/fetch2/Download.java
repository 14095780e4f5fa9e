/*
 * Stand-in for com.tonyodev.fetch2.Download (Fetch 3): a download held by Fetch, as handed to
 * listeners and queries: a copy of its state at that moment.
 */
package com.tonyodev.fetch2;

public class Download {

    private final int id;
    private final String url;
    final String file;
    private final int group;
    private final long identifier;
    private final String tag;
    Status status;
    long downloaded;
    long total;
    final long created;

    Download(int id, String url, String file, int group, long identifier, String tag, Status status,
             long downloaded, long total, long created) {
        this.id = id;
        this.url = url;
        this.file = file;
        this.group = group;
        this.identifier = identifier;
        this.tag = tag;
        this.status = status;
        this.downloaded = downloaded;
        this.total = total;
        this.created = created;
    }

    Download copy() {
        return new Download(id, url, file, group, identifier, tag, status, downloaded, total, created);
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getGroup() {
        return group;
    }

    public long getIdentifier() {
        return identifier;
    }

    public String getTag() {
        return tag;
    }

    public Status getStatus() {
        return status;
    }

    /** Bytes written to the file so far. */
    public long getDownloaded() {
        return downloaded;
    }

    /** The file's size, or -1 while it is not known. */
    public long getTotal() {
        return total;
    }

    /** Percent downloaded, or -1 while the size is not known. */
    public int getProgress() {
        if (total < 1) {
            return -1;
        }
        return (int) (downloaded * 100 / total);
    }
}
