/*
 * Stand-in for ExoPlayer 2.9-2.11's TransferListener (com.google.android.exoplayer2.upstream),
 * which no registry serves at the API this app calls. Named by the data source factories'
 * constructors only: the app always passes null, and the stand-in data sources report no transfers.
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
