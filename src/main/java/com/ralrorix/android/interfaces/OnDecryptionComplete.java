package com.ralrorix.android.interfaces;

/**
 * A downloaded song was decrypted for playback. DecryptSongAsyncTask passes the decrypted file's
 * path and the song's id.
 */
public interface OnDecryptionComplete {

    void decryptionComplete(String decryptedFilePath, String songId);
}
