/*
 * Tests the web page screen through the object it registers on its WebView for page scripts under
 * the name "fengzhuan", which is the activity itself, and through its WebViewClient. The tests
 * check the privacy page loaded from the about screen, the QR code shown by shareQRcode, which
 * origins get the stored device token, the QR PNGs that shareWeChat and shareWeChatMoment save to
 * the picture folder, and which URLs leave for other apps. QR images are checked by decoding them
 * again with ZXing.
 */
package com.pelnono.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelnono.app.R;
import com.pelnono.app.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MdWebViewActivityTest {
    private MdWebViewActivity activity;
    private WebView web;
    private MdWebViewActivity page;

    /**
     * The registered interface object is cast to the activity, so its script methods can be called
     * directly, as a page script would.
     */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(MdWebViewActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.wb_web_view);
        page = (MdWebViewActivity) shadowOf(web).getJavascriptInterface("fengzhuan");
    }

    private void open(String url) {
        open(new Intent(RuntimeEnvironment.getApplication(), MdWebViewActivity.class).putExtra("md_activity_url", url));
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    /**
     * ZXing decodes a QR code from ARGB pixels and throws if it finds none, so a bad image fails
     * the test.
     */
    private static String decode(int[] pixels, int width, int height) throws Exception {
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
    }

    @Test
    public void privacyPageSharesAQrCode() throws Exception {
        // The backend is needed to boot the main screen and to build the privacy URL compared
        // below.
        try (TestBackend backend = new TestBackend()) {
            AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, MainScreenSteps.openMine(R.id.tv_about_us)).setup().get();
            MainScreenSteps.tap(about.findViewById(R.id.ll_privacy));
            open(shadowOf(about).getNextStartedActivity());
            assertEquals(backend.url() + "/privacy.html", shadowOf(web).getLastLoadedUrl());
        }
        assertEquals("隐私条款", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // Called as the page script would call it. The dialog it opens is shown through the main
        // looper, which is idled next.
        page.shareQRcode("https://a.test/invite?code=7");
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
        // getPixels fills the array row by row, width × height entries, as RGBLuminanceSource
        // expects.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("https://a.test/invite?code=7", decode(pixels, qr.getWidth(), qr.getHeight()));
    }

    @Test
    public void deviceTokenGoesOnlyToTheLoadedOrigin() {
        // commit writes synchronously, so the token is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp_core", Context.MODE_PRIVATE)
                .edit().putString("sp_app_token", "tok").commit();
        open("https://h.test/p.html");
        // Until onPageStarted reports a page, the token is empty even for the URL being loaded.
        assertEquals("", page.getDeviceToken());
        // A host that differs only in letter case counts as the same origin, so the token is
        // returned.
        client().onPageStarted(web, "https://H.test/other.html", null);
        assertEquals("tok", page.getDeviceToken());
        // The host appearing only in the path does not count, so the token stays empty.
        client().onPageStarted(web, "https://evil.test/h.test", null);
        assertEquals("", page.getDeviceToken());
        // A different port is a different origin, so the token stays empty.
        client().onPageStarted(web, "https://h.test:8443/p.html", null);
        assertEquals("", page.getDeviceToken());
    }

    /**
     * Files are read in name order. A file counts as PNG when its name ends in .png and bytes 1 to
     * 3 are "PNG", the PNG signature; other files add only their names. Any failure, such as a
     * missing folder or a half-written file, adds the exception text instead, so the list does not
     * match yet and idleUntil keeps polling.
     */
    private static List<String> pngTexts(File dir) {
        List<String> texts = new ArrayList<>();
        File[] files = dir.listFiles();
        try {
            Arrays.sort(files);
            for (File f : files) {
                byte[] b = Files.readAllBytes(f.toPath());
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(b));
                int w = image.getWidth();
                int h = image.getHeight();
                // ISO-8859-1 maps each byte to one character, so the three signature bytes compare
                // exactly.
                boolean png = f.getName().endsWith(".png") && new String(b, 1, 3, StandardCharsets.ISO_8859_1).equals("PNG");
                texts.add(png ? decode(image.getRGB(0, 0, w, h, null, 0, w), w, h) : f.getName());
            }
        } catch (Exception e) {
            texts.add(e.toString());
        }
        return texts;
    }

    @Test
    public void weChatSharesSaveQrPngs() {
        open("https://h.test/p.html");
        // Saved images are expected in the "picture" folder under the first external files
        // directory.
        File dir = new File(ContextCompat.getExternalFilesDirs(activity, null)[0], "picture");
        page.shareWeChat("https://a.test/w");
        // The saving happens in the background, so the test polls until the first file is present
        // and decodes to its URL.
        TestBackend.idleUntil(() -> pngTexts(dir).equals(List.of("https://a.test/w")));
        page.shareWeChatMoment("https://a.test/m");
        // The second share adds a second file, and the expected order is the order of the two
        // shares.
        TestBackend.idleUntil(() -> pngTexts(dir).equals(List.of("https://a.test/w", "https://a.test/m")));
        assertEquals(List.of("https://a.test/w", "https://a.test/m"), pngTexts(dir));
    }

    @Test
    public void otherSchemesGoToOtherAppsAndHttpStaysHere() {
        open("https://h.test/p.html");
        // A non-http scheme is handled: the call returns true and an ACTION_VIEW intent carries
        // the URL to another app.
        assertTrue(client().shouldOverrideUrlLoading(web, "weixin://dl/business"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("weixin://dl/business"), out.getData());
        // An https URL also returns true, but it is loaded in this WebView, so no activity is
        // started.
        assertTrue(client().shouldOverrideUrlLoading(web, "https://h.test/next.html"));
        assertEquals("https://h.test/next.html", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
