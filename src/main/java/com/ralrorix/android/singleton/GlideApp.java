package com.ralrorix.android.singleton;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.caverock.androidsvg.SVG;
import com.ralrorix.android.widget.svg.SvgDecoder;
import com.ralrorix.android.widget.svg.SvgDrawableTranscoder;

import java.io.InputStream;

/**
 * Entry point for image loading: {@code GlideApp.with(context).load(...)}. It hands out
 * {@link GlideRequests} from its own RequestManagerRetriever, which ties each one to the lifecycle
 * of the activity (or the application) behind the context just as Glide.with does.
 * <p>
 * On first use with a Glide instance it also adds SVG support to that instance's registry: a
 * stream can be decoded to an SVG document and rendered to a PictureDrawable, which is what
 * {@code as(PictureDrawable.class)} requests get.
 */
public final class GlideApp {

    private static Glide sGlide;
    private static RequestManagerRetriever sRetriever;

    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) retriever(context).get(context);
    }

    /**
     * The retriever belongs to the current Glide instance; a new instance (after Glide.tearDown)
     * gets the SVG components and a fresh retriever.
     */
    private static synchronized RequestManagerRetriever retriever(Context context) {
        Glide glide = Glide.get(context);
        if (glide != sGlide) {
            glide.getRegistry()
                    .append(InputStream.class, SVG.class, new SvgDecoder())
                    .register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder());
            sRetriever = new RequestManagerRetriever(GlideRequests::new);
            sGlide = glide;
        }
        return sRetriever;
    }
}
