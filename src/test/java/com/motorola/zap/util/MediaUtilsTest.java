package com.motorola.zap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.motorola.zap.App;
import com.motorola.zap.ZapTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(ZapTestRunner.class)
public class MediaUtilsTest {

    @Test
    public void supportedTypesMapBothWaysAndOthersAreNull() {
        // Extension matching ignores case.
        assertEquals("image/jpeg", MediaUtils.getMimeTypeFromFileName("/sdcard/DCIM/IMG_1.JPG"));
        assertEquals("image/jpeg", MediaUtils.getMimeTypeFromFileName("a.jpeg"));
        assertEquals("image/png", MediaUtils.getMimeTypeFromFileName("a.png"));
        assertEquals("video/mp4", MediaUtils.getMimeTypeFromFileName("/sdcard/v.mp4"));
        assertEquals("video/3gpp", MediaUtils.getMimeTypeFromFileName("v.3gp"));
        assertNull(MediaUtils.getMimeTypeFromFileName("notes.pdf"));
        // A dot in a directory name is not an extension.
        assertNull(MediaUtils.getMimeTypeFromFileName("/sdcard/my.dir/noextension"));
        assertNull(MediaUtils.getMimeTypeFromFileName(null));

        // image/jpeg maps back to jpg, not jpeg.
        assertEquals("jpg", MediaUtils.getFileExtensionFromMimeType("image/jpeg"));
        assertEquals("mp4", MediaUtils.getFileExtensionFromMimeType("video/mp4"));
        assertEquals("3gp", MediaUtils.getFileExtensionFromMimeType("video/3gpp"));
        assertNull(MediaUtils.getFileExtensionFromMimeType("application/json"));
        assertNull(MediaUtils.getFileExtensionFromMimeType(null));

        assertTrue(MediaUtils.isVideo("video/3gpp"));
        assertFalse(MediaUtils.isVideo(null));
    }

    @Test
    public void aLargePhotoIsReducedToAJpegOfAtMost1400Pixels() throws Exception {
        File photo = writeJpeg("large.jpg", 2800, 2100, 100);

        // 2800 by 2100 becomes 1400 by 1050: halved, keeping 4:3, and the result file must be
        // smaller.
        String reduced = MediaUtils.getReducedImageIfSmaller(photo.getPath(), 1400, 0.75F);

        assertNotNull(reduced);
        assertTrue(new File(reduced).length() < photo.length());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(reduced, bounds);
        assertEquals(1400, bounds.outWidth);
        assertEquals(1050, bounds.outHeight);
    }

    @Test
    public void aPhotoThatWouldNotGetSmallerIsSentAsItIs() throws Exception {
        File photo = writeJpeg("small.jpg", 320, 240, 5);

        // A quality-5 JPEG of 320 by 240 gains nothing from re-encoding, so null comes back and no
        // temporary file stays in the cache.
        assertNull(MediaUtils.getReducedImageIfSmaller(photo.getPath(), 1400, 0.75F));
        assertEquals(0, App.getContext().getCacheDir().list().length);
    }

    private static File writeJpeg(String name, int width, int height, int quality) throws Exception {
        // Seeded noise compresses poorly, which keeps the large file big, and gives the same bytes
        // every run.
        Random random = new Random(1);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is forced opaque; only the 24 colour bits vary.
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(App.getContext().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        out.close();
        return file;
    }
}
