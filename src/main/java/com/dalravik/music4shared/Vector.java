package com.dalravik.music4shared;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.res.ResourcesCompat;

public class Vector {

    /**
     * The drawable of that id, vector or bitmap, as the support library loads it.
     */
    public Drawable getDrawable(Context context, Resources resources, int id) {
        Drawable drawable = VectorDrawableCompat.create(resources, id, context.getTheme());
        if (drawable == null) {
            drawable = ResourcesCompat.getDrawable(resources, id, context.getTheme());
        }
        return drawable;
    }
}
