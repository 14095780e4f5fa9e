/*
 * Stand-in for com.tonyodev.fetch2okhttp.OkHttpDownloader (Fetch 3): the downloader that makes
 * Fetch's HTTP requests with an OkHttpClient. By default a file is taken whole, in one slice.
 */
package com.tonyodev.fetch2okhttp;

import com.tonyodev.fetch2core.Downloader;

import java.io.IOException;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDownloader implements Downloader {

    private final OkHttpClient client = new OkHttpClient();

    @Override
    public Integer getFileSlicingCount(ServerRequest request, long fileSize) {
        return null;
    }

    @Override
    public FileDownloaderType getRequestFileDownloaderType(ServerRequest request, Set<? extends FileDownloaderType> fileDownloaderTypes) {
        return FileDownloaderType.SEQUENTIAL;
    }

    /**
     * Sends a GET for the request's URL. A fromByte above 0 asks for the rest of the file only
     * (Range header), which the server answers with 206 when it can.
     */
    public Response execute(ServerRequest request, long fromByte) throws IOException {
        Request.Builder builder = new Request.Builder().url(request.getUrl());
        if (fromByte > 0) {
            builder.header("Range", "bytes=" + fromByte + "-");
        }
        return client.newCall(builder.build()).execute();
    }
}
