package com.ralrorix.android.widget.CustomImage;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide transformation that blurs the image, used for blurred header and card backgrounds. The
 * blur is three rounds of a box blur of the given radius (in pixels of the decoded image) across
 * and then down, which comes close to a Gaussian blur. Transformations with the same radius are
 * equal, so Glide caches the blurred result once per image and radius.
 */
public class BlurTransform extends BitmapTransformation {

    private static final String ID = "com.ralrorix.android.widget.CustomImage.BlurTransform";
    private static final int ROUNDS = 3;

    private final int radius;

    /**
     * @param context the caller's context; the blur itself needs none
     * @param radius  blur radius in pixels
     */
    public BlurTransform(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // A software ARGB copy works whatever configuration the decoded bitmap has.
        Bitmap result = toTransform.copy(Bitmap.Config.ARGB_8888, true);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int round = 0; round < ROUNDS; round++) {
            for (int y = 0; y < height; y++) {
                blurLine(pixels, buffer, y * width, 1, width);
            }
            for (int x = 0; x < width; x++) {
                blurLine(buffer, pixels, x, width, height);
            }
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Box-blurs one row or column: count pixels from start, stride apart, from src into dst. Each
     * output pixel is the mean of the 2 * radius + 1 pixels around it, the edge pixel standing in
     * for those beyond the edge. The window sum slides along, so the cost does not grow with the
     * radius.
     */
    private void blurLine(int[] src, int[] dst, int start, int stride, int count) {
        int window = 2 * radius + 1;
        int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
        for (int i = -radius; i <= radius; i++) {
            int p = src[start + clamp(i, count) * stride];
            sumA += p >>> 24;
            sumR += (p >> 16) & 0xFF;
            sumG += (p >> 8) & 0xFF;
            sumB += p & 0xFF;
        }
        for (int i = 0; i < count; i++) {
            dst[start + i * stride] = ((sumA / window) << 24) | ((sumR / window) << 16)
                    | ((sumG / window) << 8) | (sumB / window);
            int out = src[start + clamp(i - radius, count) * stride];
            int in = src[start + clamp(i + radius + 1, count) * stride];
            sumA += (in >>> 24) - (out >>> 24);
            sumR += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
            sumG += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
            sumB += (in & 0xFF) - (out & 0xFF);
        }
    }

    private static int clamp(int index, int count) {
        return index < 0 ? 0 : Math.min(index, count - 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransform && ((BlurTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + radius * 1000;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radius).getBytes(CHARSET));
    }
}
