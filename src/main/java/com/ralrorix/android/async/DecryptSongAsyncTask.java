/*
 * Decrypts an encrypted song file off the main thread. doInBackground takes the encrypted file
 * path as its first argument and reads the whole file into memory. It decrypts only the first 256
 * bytes with AES/CBC/NoPadding using the static key and IV, then appends the remaining bytes
 * unchanged. The result is written to OfflineHelper's decrypted path for mSongId. onPostExecute
 * then passes that path and the song id to the OnDecryptionComplete listener on the main thread.
 */
package com.ralrorix.android.async;

import android.os.AsyncTask;

import com.ralrorix.android.interfaces.OnDecryptionComplete;
import com.ralrorix.android.utils.Logger;
import com.ralrorix.android.utils.OfflineHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a downloaded song file and writes it to the song's decrypted offline path.
 */

public class DecryptSongAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * Algorithm name used only to build the SecretKeySpec; the full cipher transformation is given
     * separately when the Cipher is created.
     */
    private static final String ALGORITHM = "AES";
    // 256-bit AES key placeholder
    private static final byte[] keyValue = new byte[32];
    // 128-bit IV placeholder
    private static final byte[] salt = new byte[16];

    /**
     * Gets the result on the main thread; when null, onPostExecute makes no callback.
     */
    private OnDecryptionComplete listener;
    private String mSongId;

    public DecryptSongAsyncTask(OnDecryptionComplete listener, String songId) {
        this.listener = listener;
        this.mSongId = songId;
    }

    @Override
    protected String doInBackground(String... encryptedFilePath) {
        // Only the first path argument is used; any further arguments are ignored.
        return decryptFileToBytesAndProcess(encryptedFilePath[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String decryptedFilePath) {
        super.onPostExecute(decryptedFilePath);

        if (null != this.listener) {
            try {
                // Exceptions thrown by the listener are written to the exception file instead of
                // escaping onPostExecute on the main thread.
                this.listener.decryptionComplete(decryptedFilePath, mSongId);
            } catch (Exception ex) {
                Logger.writeExceptionFile(ex);
            }
        }
    }

    private String decryptFileToBytesAndProcess(String encryptedFilePath) {
        // The output path is fixed before any decryption and returned whatever happens, so the
        // caller gets it even when no file was written.
        String decryptedFilePath = OfflineHelper.getDecryptedSongPath(mSongId);
        Key key = null;
        try {
            // If building the key fails, key stays null, cipher init below throws, and the outer
            // catch logs it.
            key = generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try (InputStream is = new FileInputStream(encryptedFilePath)) {
            ByteArrayOutputStream encryptedBuffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[8192];
            // Reads in 8192-byte blocks until end of stream, buffering the whole encrypted file in
            // memory.
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                encryptedBuffer.write(data, 0, nRead);
            }
            byte[] encryptedBytes = encryptedBuffer.toByteArray();

            // Only the first 256 bytes are encrypted; the rest is stored as is
            byte[] encryptedForCipher = Arrays.copyOfRange(encryptedBytes, 0, 256);
            // A 1000-byte file splits into 256 bytes for the cipher and 744 passed through.
            // Because 256 is a multiple of AES's 16-byte block, NoPadding accepts it. A file
            // shorter than 256 bytes makes this range's start exceed its end, so copyOfRange
            // throws and the outer catch logs it.
            byte[] encryptedNotForCipher = Arrays.copyOfRange(encryptedBytes, 256, encryptedBytes.length);

            InputStream cis = new ByteArrayInputStream(encryptedForCipher);
            // The static salt array serves as the CBC IV, so every file is decrypted with the same
            // IV.
            IvParameterSpec ivParams = new IvParameterSpec(salt);
            Cipher decCipher = Cipher.getInstance("AES/CBC/NoPadding");
            decCipher.init(Cipher.DECRYPT_MODE, key, ivParams);
            CipherInputStream cipherStream = new CipherInputStream(cis, decCipher);

            // Sized to the whole input: CBC without padding gives out as many bytes as it takes
            // in, so the 256 decrypted bytes plus the tail fill it exactly.
            byte[] decryptedBytes = new byte[encryptedBytes.length];

            byte[] decryptedForCipher;

            // Drains the CipherInputStream to its end so all 256 bytes pass through the cipher
            // before they are copied.
            decryptedForCipher = readFully(cipherStream);
            System.arraycopy(decryptedForCipher, 0, decryptedBytes, 0, decryptedForCipher.length);
            System.arraycopy(encryptedNotForCipher, 0, decryptedBytes, decryptedForCipher.length, encryptedNotForCipher.length);

            // Any file already at the decrypted path is overwritten.
            try (FileOutputStream fos = new FileOutputStream(decryptedFilePath)) {
                fos.write(decryptedBytes);
            }
            Logger.d("DecryptSongAsyncTask", decryptedFilePath);

        } catch (Exception ex) {
            // handle decryption failure here
            Logger.writeExceptionFile(ex);
        }
        return decryptedFilePath;
    }

    /**
     * Wraps the 32-byte keyValue as an AES key, which gives AES-256.
     */
    private Key generateKey() throws IllegalArgumentException {
        return new SecretKeySpec(keyValue, ALGORITHM);
    }

    /**
     * Copies the stream until read returns a negative count, in 8192-byte steps, and returns
     * everything read as one array.
     */
    private byte[] readFully(InputStream in) throws IOException {
        byte[] b = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            int count = in.read(b);
            if (count < 0) break;
            out.write(b, 0, count);
        }
        return out.toByteArray();
    }
}
