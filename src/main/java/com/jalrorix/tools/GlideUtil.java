package com.jalrorix.tools;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

public class GlideUtil {

    /**
     * Loads url into the view, showing placeholder while it loads and error when it fails, with
     * its corners rounded by radius pixels; noCache fetches it anew each time (an image that
     * changes under one URL, such as a captcha).
     */
    public static void loadImage(Context context, String url, int placeholder, int error, boolean noCache, int radius,
                                 ImageView imageView) {
        RequestOptions options = new RequestOptions().placeholder(placeholder).error(error)
                .transform(new RoundedCorners(radius));
        if (noCache) {
            options = options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        Glide.with(context).load(url).apply(options).into(imageView);
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }
}
