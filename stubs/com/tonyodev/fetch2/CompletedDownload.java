/*
 * Stand-in for com.tonyodev.fetch2.CompletedDownload (Fetch 3): a file already on disk that
 * Fetch.addCompletedDownload records as a completed download.
 */
package com.tonyodev.fetch2;

/**
 * Fetch's own class also carries identifier, tag, headers and extras; this stub keeps none of
 * them.
 */
public class CompletedDownload {

    private String url = "";
    private String file = "";
    private int group;
    private long fileByteSize;
    private long created = System.currentTimeMillis();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public long getFileByteSize() {
        return fileByteSize;
    }

    public void setFileByteSize(long fileByteSize) {
        this.fileByteSize = fileByteSize;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
