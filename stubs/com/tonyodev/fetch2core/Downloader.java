/*
 * Stand-in for com.tonyodev.fetch2core.Downloader (Fetch 3): what a downloader tells Fetch about
 * a request: whether the file is taken in slices (PARALLEL) or whole (SEQUENTIAL), and into how
 * many slices. Fetch reports the slices as DownloadBlocks.
 */
package com.tonyodev.fetch2core;

import java.util.Set;

public interface Downloader {

    /** Slice count for a file of the given size; null leaves the file in one slice. */
    Integer getFileSlicingCount(ServerRequest request, long fileSize);

    FileDownloaderType getRequestFileDownloaderType(ServerRequest request, Set<? extends FileDownloaderType> fileDownloaderTypes);

    enum FileDownloaderType {
        SEQUENTIAL,
        PARALLEL
    }

    /** The request as the downloader sees it. */
    class ServerRequest {

        private final int id;
        private final String url;
        private final String file;

        public ServerRequest(int id, String url, String file) {
            this.id = id;
            this.url = url;
            this.file = file;
        }

        public int getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public String getFile() {
            return file;
        }
    }
}
