package com.jalrorix.tools;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

public class GlideUtil {

    /**
     * Loads url into the view, showing placeholder while it loads and error when it fails;
     * circle crops the image, else rounds its corners by radius pixels.
     */
    public static void loadImage(Context context, String url, int placeholder, int error, boolean circle, int radius,
                                 ImageView imageView) {
        RequestOptions options = new RequestOptions().placeholder(placeholder).error(error);
        options = circle ? options.circleCrop() : options.transform(new RoundedCorners(radius));
        Glide.with(context).load(url).apply(options).into(imageView);
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }
}
