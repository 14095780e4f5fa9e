/*
 * Stand-in for com.tonyodev.fetch2.FetchConfiguration (Fetch 3): the settings a Fetch instance is
 * built with: its namespace, its downloader, how many downloads run at once, logging, and whether
 * downloads that fail for want of a network wait for one.
 */
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2okhttp.OkHttpDownloader;

/**
 * Keeps each builder value as given; unlike the library, the downloader here defaults to and must
 * be an OkHttpDownloader, not any Downloader.
 */
public class FetchConfiguration {

    final Context appContext;
    final String namespace;
    final OkHttpDownloader httpDownloader;
    final int concurrentLimit;
    final boolean loggingEnabled;
    final boolean retryOnNetworkGain;

    private FetchConfiguration(Builder builder) {
        appContext = builder.appContext;
        namespace = builder.namespace;
        httpDownloader = builder.httpDownloader;
        concurrentLimit = builder.concurrentLimit;
        loggingEnabled = builder.loggingEnabled;
        retryOnNetworkGain = builder.retryOnNetworkGain;
    }

    public static class Builder {

        private final Context appContext;
        private String namespace = "LibGlobalFetchLib";
        private OkHttpDownloader httpDownloader = new OkHttpDownloader();
        private int concurrentLimit = 1;
        private boolean loggingEnabled;
        private boolean retryOnNetworkGain;

        public Builder(Context context) {
            appContext = context.getApplicationContext();
        }

        public Builder setNamespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder setHttpDownloader(OkHttpDownloader httpDownloader) {
            this.httpDownloader = httpDownloader;
            return this;
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            // The library throws on a negative limit; this stub stores any value.
            concurrentLimit = limit;
            return this;
        }

        public Builder enableLogging(boolean enabled) {
            loggingEnabled = enabled;
            return this;
        }

        public Builder enableRetryOnNetworkGain(boolean enabled) {
            retryOnNetworkGain = enabled;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
