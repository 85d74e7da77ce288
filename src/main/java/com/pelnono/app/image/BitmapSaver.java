package com.pelnono.app.image;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapSaver {
    public static void saveBitmap(Context context, Bitmap bitmap, int quality) {
    }
}
