/*
 * Checks the image rules that media sending depends on, under Robolectric with legacy graphics. It
 * covers how prepareAsFile scales per compressor type, how it passes GIFs through, and that it
 * returns null for a missing file. It also covers the chat thumbnail size from decodeUriToChatSize
 * and when S3TokenInfo counts as valid. The picture and longestSide helpers write blank JPEGs of a
 * chosen size and read back a file's bounds, so each assertion compares dimensions, not content.
 */
package com.zalleria;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.S3TokenInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules media sending rests on: upload sizes, chat thumbnails, upload credentials. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MediaRulesTest {

    /**
     * Writes a blank ARGB bitmap of the given size as a JPEG at quality 90 into the app cache,
     * overwriting any file of the same name; only the dimensions matter.
     */
    private static File picture(String name, int width, int height) throws Exception {
        File file = new File(Device.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static int longestSide(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; for a 3000
        // x 2000 file the result is 3000.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        return Math.max(bounds.outWidth, bounds.outHeight);
    }

    @Test
    public void uploadsAreScaledToTheLimitOfTheirTypeAndGifsAreSentAsTheyAre() throws Exception {
        AWSImageHelper helper = new AWSImageHelper(Device.app());
        File big = picture("big.jpg", 3000, 2000);
        assertEquals(640, longestSide(helper.prepareAsFile(big.getAbsolutePath(), AWSImageHelper.COMPRESSOR_AVATAR)));
        assertEquals(1280, longestSide(helper.prepareAsFile(Uri.fromFile(big).toString(), AWSImageHelper.COMPRESSOR_CHAT_IMAGE)));
        File small = picture("small.jpg", 300, 200);
        // A 300 x 200 picture is under the chat limit and keeps its 300 long side, so
        // prepareAsFile does not enlarge.
        assertEquals(300, longestSide(helper.prepareAsFile(small.getAbsolutePath(), AWSImageHelper.COMPRESSOR_CHAT_IMAGE)));

        File gif = new File(Device.app().getCacheDir(), "cat.gif");
        Files.write(gif.toPath(), new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0});
        // The result keeps the .gif ending and its bytes equal the input exactly, so GIFs are not
        // re-encoded.
        File sent = helper.prepareAsFile(gif.getAbsolutePath(), AWSImageHelper.COMPRESSOR_CHAT_IMAGE);
        assertTrue(sent.getName().endsWith(".gif"));
        assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(sent.toPath()));
        // A path to a file that was never written yields null rather than an exception.
        assertEquals(null, helper.prepareAsFile(new File(Device.app().getCacheDir(), "gone.jpg").getAbsolutePath(), AWSImageHelper.COMPRESSOR_CHAT_IMAGE));
    }

    @Test
    public void theChatThumbnailFitsTheChatSize() throws Exception {
        Bitmap thumb = ImageUtils.decodeUriToChatSize(Device.app(), Uri.fromFile(picture("wide.jpg", 2400, 1800)));
        // For the 2400 x 1800 (4:3) source, a 480 height matches a 640 long side at the same
        // shape.
        assertEquals(ImageUtils.CHAT_IMAGE_MAX_SIZE, Math.max(thumb.getWidth(), thumb.getHeight()));
        assertEquals(480, thumb.getHeight());
    }

    @Test
    public void uploadCredentialsAreUsableOnlyWithAllFourParts() {
        // Valid only with all four strings present; an empty last part or a null first part each
        // make it invalid.
        assertTrue(new S3TokenInfo("pt/1", "ASIA1", "secret", "session").isValidTokenInfo());
        assertFalse(new S3TokenInfo("pt/1", "ASIA1", "secret", "").isValidTokenInfo());
        assertFalse(new S3TokenInfo(null, "ASIA1", "secret", "session").isValidTokenInfo());
    }
}
