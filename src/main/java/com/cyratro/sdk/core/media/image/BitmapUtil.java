package com.cyratro.sdk.core.media.image;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cyratro.sdk.util.Codec;

/**
 * Turns base64 text into image drawables.
 */
public final class BitmapUtil {
    /** A drawable of the image whose bytes the base64 text holds. */
    public static Drawable createDrawable(Resources resources, String base64) {
        byte[] data = Codec.decodeBase64(base64);
        return new BitmapDrawable(resources, BitmapFactory.decodeByteArray(data, 0, data.length));
    }
}
