package com.ralrorix.android.interfaces;

/**
 * A downloaded song was decrypted for playback. DecryptSongAsyncTask passes the decrypted file's
 * path as url and the song's id as filePath.
 */
public interface OnDecryptionComplete {

    void decryptionComplete(String url, String filePath);
}
