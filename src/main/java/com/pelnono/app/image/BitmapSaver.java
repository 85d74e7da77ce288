package com.pelnono.app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapSaver {
    /**
     * Writes a PNG into picture/ of the first external files dir, where WebViewActivity's
     * screenshots go. quality goes to Bitmap.compress, which PNG ignores.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, int quality) {
        File dir = new File(ContextCompat.getExternalFilesDirs(context, null)[0], "picture");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".png");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
            Log.d("Save Bitmap", "Save Path=" + file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
