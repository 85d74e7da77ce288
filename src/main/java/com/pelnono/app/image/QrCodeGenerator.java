package com.pelnono.app.image;

import android.graphics.Bitmap;

public class QrCodeGenerator {
    public static Bitmap createQrCode(String url, int width, int height) {
        return null;
    }
}
