package com.ralrorix.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a square photo for a profile, a playlist or a dedication card: from the gallery (and the
 * camera when offered), then cropped. Made by the screen when the user asks for a photo; the
 * screen's onActivityResult hands back the pick (request 101: handleGalleryResult, or
 * handleCameraResult for a camera shot) and reads getCropImageUrl() on the crop result (102).
 * Where storage permission is needed first it is requested under 103, after which the screen
 * calls showAlertDialog again.
 */
public class PhotoChooser {

    public static final int REQUEST_PICK_IMAGE = 101;
    public static final int REQUEST_CROP_IMAGE = 102;
    public static final int REQUEST_STORAGE_PERMISSION = 103;

    private static final String CROP_ACTION = "com.android.camera.action.CROP";
    private static final String FILE_PROVIDER = "com.ralrorix.android.fileprovider";
    private static final int CROP_SIZE = 512;
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Activity mActivity;
    private final Fragment mFragment;
    private final boolean mOfferCamera;
    private Uri mCameraUri;
    private Uri mCropImageUri;

    /**
     * @param offerCamera whether the camera is offered besides the gallery
     */
    public PhotoChooser(Activity activity, boolean offerCamera) {
        mActivity = activity;
        mFragment = null;
        mOfferCamera = offerCamera;
        start();
    }

    public PhotoChooser(Fragment fragment, boolean offerCamera) {
        mActivity = fragment.requireActivity();
        mFragment = fragment;
        mOfferCamera = offerCamera;
        start();
    }

    private void start() {
        // Before scoped storage the camera's media store entry needs the storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (mFragment != null) {
                mFragment.requestPermissions(STORAGE_PERMISSIONS, REQUEST_STORAGE_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(mActivity, STORAGE_PERMISSIONS, REQUEST_STORAGE_PERMISSION);
            }
        } else {
            showAlertDialog(mOfferCamera);
        }
    }

    /**
     * With the camera, a dialog offers camera or gallery; without it the gallery opens at once.
     */
    public void showAlertDialog(boolean withCamera) {
        if (!withCamera) {
            openGallery();
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle("Choose a photo")
                .setItems(new String[]{"Take a photo", "Choose from gallery"}, (dialog, which) -> {
                    dialog.dismiss();
                    if (which == 0) {
                        openCamera();
                    } else {
                        openGallery();
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startForResult(intent, REQUEST_PICK_IMAGE);
    }

    /** The shot is written to a new media store entry, whose URI getCameraUri() keeps. */
    private void openCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Ralrorix_" + System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        mCameraUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startForResult(intent, REQUEST_PICK_IMAGE);
    }

    public Uri getCameraUri() {
        return mCameraUri;
    }

    /** A file:// URI of the cropped JPEG (its path is uploaded as is). */
    public Uri getCropImageUrl() {
        return mCropImageUri;
    }

    public void handleGalleryResult(Intent data) {
        startCrop(data.getData());
    }

    public void handleCameraResult(Uri cameraUri) {
        startCrop(cameraUri);
    }

    /**
     * Asks a crop app for a square cut into a new file, which it writes through this app's file
     * provider (the app's own folder is closed to other apps). Without one the centre square is
     * cut here, and the crop result (102) is delivered to the screen all the same.
     */
    private void startCrop(Uri source) {
        File cropFile = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "crop_" + System.currentTimeMillis() + ".jpg");
        mCropImageUri = Uri.fromFile(cropFile);

        Intent cropIntent = new Intent(CROP_ACTION);
        cropIntent.setDataAndType(source, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", CROP_SIZE);
        cropIntent.putExtra("outputY", CROP_SIZE);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("return-data", false);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        Uri output = FileProvider.getUriForFile(mActivity, FILE_PROVIDER, cropFile);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grant reaches the output only as clip data.
        cropIntent.setClipData(ClipData.newRawUri(null, output));
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startForResult(cropIntent, REQUEST_CROP_IMAGE);
        } catch (ActivityNotFoundException e) {
            cropCentreSquare(source, cropFile);
        }
    }

    private void cropCentreSquare(Uri source, File cropFile) {
        Intent result = new Intent();
        result.setData(mCropImageUri);
        try {
            Bitmap bitmap;
            try (InputStream inputStream = mActivity.getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            if (bitmap == null) {
                throw new IOException("Not an image: " + source);
            }
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            Bitmap scaled = side > CROP_SIZE ? Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true) : square;
            try (OutputStream outputStream = new FileOutputStream(cropFile)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            }
            deliverCropResult(Activity.RESULT_OK, result);
        } catch (IOException e) {
            Logger.writeExceptionFile(e);
            result.setData(source);
            deliverCropResult(Activity.RESULT_CANCELED, result);
        }
    }

    private void deliverCropResult(int resultCode, Intent data) {
        if (mFragment != null) {
            mFragment.onActivityResult(REQUEST_CROP_IMAGE, resultCode, data);
            return;
        }
        try {
            PendingIntent pendingResult = mActivity.createPendingResult(REQUEST_CROP_IMAGE, data,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            pendingResult.send(mActivity, resultCode, null);
        } catch (PendingIntent.CanceledException e) {
            Logger.writeExceptionFile(e);
        }
    }

    private void startForResult(Intent intent, int requestCode) {
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, requestCode);
        } else {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }
}
