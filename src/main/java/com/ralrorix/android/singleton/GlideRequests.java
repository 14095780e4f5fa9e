/*
 * Makes Glide's request manager produce the app's GlideRequest builders, so a chain started from
 * GlideApp keeps that type to the end. The overridden as() creates every builder; the as* helpers
 * only narrow the return type of the base versions, and the load overloads start from
 * asDrawable(). GlideApp's retriever builds instances through the constructor.
 */
package com.ralrorix.android.singleton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;
import java.net.URL;

/**
 * {@link RequestManager} whose requests are {@link GlideRequest}s. {@link GlideApp#with(Context)}
 * hands these out, one per lifecycle, as Glide hands out plain request managers.
 */
public class GlideRequests extends RequestManager {

    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                         @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // The parameters match what the RequestManagerRetriever factory passes, which is why
        // GlideApp can use GlideRequests::new.
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Every other method here goes through this one, so every request this manager starts is a
     * GlideRequest.
     */
    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @NonNull
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // The cast holds because the base asBitmap() builds its request by calling
        // as(Bitmap.class), which returns a GlideRequest here; asGif and asDrawable work the same
        // way.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(Bitmap bitmap) {
        // Each load overload starts a Drawable request, so a request without an as* call decodes
        // to a Drawable; an SVG needs as(PictureDrawable.class) first.
        return asDrawable().load(bitmap);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(Drawable drawable) {
        return asDrawable().load(drawable);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(String string) {
        return asDrawable().load(string);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(Uri uri) {
        return asDrawable().load(uri);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(File file) {
        return asDrawable().load(file);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(Integer resourceId) {
        return asDrawable().load(resourceId);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(URL url) {
        return asDrawable().load(url);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(byte[] model) {
        return asDrawable().load(model);
    }

    @NonNull
    @Override
    public GlideRequest<Drawable> load(Object model) {
        // Catch-all for any other model type; Glide's registry decides whether it can be loaded.
        return asDrawable().load(model);
    }
}
