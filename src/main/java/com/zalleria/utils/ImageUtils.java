package com.zalleria.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.util.LruCache;

import com.zalleria.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bitmap decoding, scaling and drawing, and the app's image files. Pictures the user keeps (camera
 * shots, saved and shared images) live in the gallery folder, a folder named after the app in the
 * public Pictures directory; app-internal images (group avatars) live in the private images folder.
 * init must run first so paths that take no Context can find the app.
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * Longest side of images decoded "to chat size": what chat rows, avatars and previews keep.
     */
    public static final int CHAT_IMAGE_MAX_SIZE = 640;
    /**
     * Live video previews are 480x640, like the GIFs made from the stream.
     */
    public static final int GIF_WIDTH = 480;
    public static final int GIF_HEIGHT = 640;
    public static final int GIF_THUMBNAIL_MAX_SIZE = 320;
    public static final int LOW_QUALITY_PREVIEW_MAX_SIZE = 100;
    /**
     * Rotations decode at most this size, so a large camera photo fits in memory.
     */
    private static final int ROTATION_MAX_SIZE = 2048;
    private static final int JPEG_QUALITY = 90;
    private static final int COMPRESS_QUALITY = 85;

    private static final String PRIVATE_IMAGES_FOLDER_NAME = "images";
    private static final String SCREENSHOTS_FOLDER_NAME = "Screenshots";

    private static Context appContext;
    private static String galleryFolderName;

    /**
     * Placeholders are the same for the same size, colours, letters and hash, so they are drawn
     * once.
     */
    private static final LruCache<String, Bitmap> placeholderCache = new LruCache<String, Bitmap>(64);

    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        galleryFolderName = appContext.getString(R.string.app_name);
    }

    // ---------------------------------------------------------------------------------------
    // Decoding

    public static Bitmap decodeByteArrayToChatSize(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, CHAT_IMAGE_MAX_SIZE);
        return scaleDownTo(BitmapFactory.decodeByteArray(data, 0, data.length, options), CHAT_IMAGE_MAX_SIZE);
    }

    /**
     * The image at a content or file Uri, turned upright by its EXIF orientation when it is a
     * file.
     *
     * @throws FileNotFoundException when the Uri cannot be opened
     */
    public static Bitmap decodeUriToChatSize(Context context, Uri uri) throws FileNotFoundException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            AndroidUtil.closeStream(in);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, CHAT_IMAGE_MAX_SIZE);
        Bitmap bitmap;
        in = context.getContentResolver().openInputStream(uri);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            AndroidUtil.closeStream(in);
        }
        bitmap = scaleDownTo(bitmap, CHAT_IMAGE_MAX_SIZE);

        if (bitmap != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
            bitmap = rotate(bitmap, getImageRotation(new File(uri.getPath())));
        }
        return bitmap;
    }

    /**
     * @throws FileNotFoundException when there is no such file
     */
    public static Bitmap decodeFileToChatSize(File file) throws FileNotFoundException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(file == null ? "null" : file.getAbsolutePath());
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, CHAT_IMAGE_MAX_SIZE);
        return scaleDownTo(BitmapFactory.decodeFile(file.getAbsolutePath(), options), CHAT_IMAGE_MAX_SIZE);
    }

    /**
     * The full image at a file Uri (or a content Uri once init has run); null when it cannot be
     * read.
     */
    public static Bitmap loadFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
                return BitmapFactory.decodeFile(uri.getPath());
            }
            if (appContext != null) {
                InputStream in = appContext.getContentResolver().openInputStream(uri);
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    AndroidUtil.closeStream(in);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Can't load " + uri + ": " + e);
        }
        return null;
    }

    /**
     * The largest power of two that keeps both sides at or above maxSize, so the decoded image is
     * never smaller than needed. 4000x3000 with 640 gives 4 (1000x750).
     */
    private static int sampleSizeFor(int width, int height, int maxSize) {
        int sampleSize = 1;
        if (width <= 0 || height <= 0) {
            return sampleSize;
        }
        while (Math.max(width, height) / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap scaleDownTo(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        if (longest <= maxSize) {
            return bitmap;
        }
        float scale = maxSize / (float) longest;
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    // ---------------------------------------------------------------------------------------
    // Rotation

    /**
     * Clockwise degrees (0, 90, 180 or 270) that the file's EXIF orientation asks for; 0 when
     * there is none or the file can't be read.
     */
    public static int getImageRotation(File imageFile) {
        if (imageFile == null || !imageFile.isFile()) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "Can't read EXIF of " + imageFile + ": " + e);
            return 0;
        }
    }

    /**
     * Rewrites the file turned clockwise by degrees, as a JPEG without EXIF orientation, so the
     * rotation is not applied twice. The file is left as it was if it can't be decoded.
     */
    public static void fixRotation(File imageFile, int degrees) {
        if (imageFile == null || degrees % 360 == 0) {
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, ROTATION_MAX_SIZE);
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        if (bitmap == null) {
            return;
        }
        Bitmap rotated = rotate(bitmap, degrees);
        writeBitmap(rotated, imageFile.getAbsolutePath(), JPEG_QUALITY);
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // ---------------------------------------------------------------------------------------
    // Scaling and drawing

    /**
     * JPEG bytes of the bitmap, for thumbnails and avatars sent in stanzas.
     */
    public static byte[] compressBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out);
        return out.toByteArray();
    }

    /**
     * Scaled down, keeping its proportions, until its longest side is at most maxSize; a smaller
     * bitmap is returned as it is.
     */
    public static Bitmap rescaleBitmapTo(Bitmap bitmap, int maxSize) {
        return scaleDownTo(bitmap, maxSize);
    }

    public static Bitmap rescaleBitmapToGifThumbnail(Bitmap bitmap) {
        return scaleDownTo(bitmap, GIF_THUMBNAIL_MAX_SIZE);
    }

    /**
     * A tiny copy, meant to be blurred (the preview of a disappearing image).
     */
    public static Bitmap rescaleBitmapToLowQualityPreview(Bitmap bitmap) {
        return scaleDownTo(bitmap, LOW_QUALITY_PREVIEW_MAX_SIZE);
    }

    /**
     * Fitted into the GIF frame (480x640), keeping its proportions.
     */
    public static Bitmap scaleToGIFSize(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(GIF_WIDTH / (float) bitmap.getWidth(), GIF_HEIGHT / (float) bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A square avatar for someone without a picture: the colour as background and the letters
     * (initials) centred in subColor. With cache, the result is kept and shared for the same
     * size, colours, letters and hash; the caller must then not change it.
     */
    public static Bitmap makeSquarePlaceholder(int size, int color, int subColor, String letters, int hash, boolean cache) {
        if (letters == null) {
            letters = "";
        }
        String key = size + ":" + color + ":" + subColor + ":" + hash + ":" + letters;
        if (cache) {
            Bitmap cached = placeholderCache.get(key);
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
        }
        if (size <= 0) {
            size = 1;
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);

        if (letters.length() > 0) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(subColor);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER);
            // two letters take about 60% of the width
            textPaint.setTextSize(size * (letters.length() > 1 ? 0.4f : 0.5f));
            Rect textBounds = new Rect();
            textPaint.getTextBounds(letters, 0, letters.length(), textBounds);
            float y = size / 2f - textBounds.exactCenterY();
            canvas.drawText(letters, size / 2f, y, textPaint);
        }

        if (cache) {
            placeholderCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * A copy with its corners rounded to radius pixels; outside them it is transparent.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }

    /**
     * The centred square of the bitmap cut to a circle.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix shift = new Matrix();
        shift.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(shift);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * A blurred copy; radius is in pixels, at most 25. Uses RenderScript where the platform has
     * its blur (API 17+), otherwise the Java stack blur.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, float radius, Context context) {
        if (bitmap == null) {
            return null;
        }
        float clampedRadius = Math.max(1f, Math.min(25f, radius));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                return renderScriptBlur(bitmap, clampedRadius, context);
            } catch (RSRuntimeException e) {
                Log.w(TAG, "RenderScript blur unavailable, using stack blur: " + e);
            }
        }
        return FastBlur.blur(bitmap, Math.round(clampedRadius), false);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Bitmap renderScriptBlur(Bitmap bitmap, float radius, Context context) {
        Bitmap input = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(context);
        try {
            Allocation in = Allocation.createFromBitmap(rs, input);
            Allocation out = Allocation.createFromBitmap(rs, output);
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            blur.setRadius(radius);
            blur.setInput(in);
            blur.forEach(out);
            out.copyTo(output);
            in.destroy();
            out.destroy();
            blur.destroy();
        } finally {
            rs.destroy();
        }
        return output;
    }

    /**
     * A copy drawn with the given opacity, 0 (invisible) to 255 (as it was).
     */
    public static Bitmap transparentBitmap(Bitmap bitmap, int alpha) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAlpha(Math.max(0, Math.min(255, alpha)));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    // ---------------------------------------------------------------------------------------
    // Files

    /**
     * Writes the bitmap to path as JPEG at quality 90 (PNG when the path ends in ".png").
     * Failures are logged.
     */
    public static void saveImage(Context context, Bitmap bitmap, String path) {
        saveImage(context, bitmap, path, JPEG_QUALITY);
    }

    public static void saveImage(Context context, Bitmap bitmap, String path, int quality) {
        if (bitmap == null || path == null) {
            return;
        }
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        writeBitmap(bitmap, path, quality);
    }

    private static boolean writeBitmap(Bitmap bitmap, String path, int quality) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
            Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "Can't write image " + path + ": " + e);
            return false;
        } finally {
            AndroidUtil.closeStream(out);
        }
    }

    /**
     * App-internal images, not visible in the gallery.
     */
    public static File getPrivateImagesFolder(Context context) {
        File folder = new File(context.getFilesDir(), PRIVATE_IMAGES_FOLDER_NAME);
        folder.mkdirs();
        return folder;
    }

    /**
     * The app's folder in the public Pictures directory.
     */
    private static File getGalleryFolder() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return galleryFolderName == null ? pictures : new File(pictures, galleryFolderName);
    }

    public static File createImageFile(Context context) throws IOException {
        return createImageFile(context, null);
    }

    public static File createImageFile(Context context, String filename) throws IOException {
        return createImageFile(context, filename, ".jpg");
    }

    /**
     * A new empty file in the gallery folder. filename may start with "/" and gets the extension
     * when it has none, and a number when it is taken ("temp_1.mp4"); null gives a name by the
     * time, like "IMG_20170412_153012.jpg" ("VID_" for ".mp4").
     *
     * @throws IOException when the folder or the file can't be created
     */
    public static File createImageFile(Context context, String filename, String extension) throws IOException {
        return createMediaFile(".mp4".equals(extension) ? "VID_" : "IMG_", filename, extension);
    }

    public static File createVideoFile(Context context, String filename) throws IOException {
        return createMediaFile("VID_", filename, ".mp4");
    }

    private static File createMediaFile(String prefix, String filename, String extension) throws IOException {
        File folder = getGalleryFolder();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Can't create folder " + folder);
        }
        File file;
        if (filename == null || filename.replace("/", "").length() == 0) {
            // a new name for every call, even within the same second
            String stamp = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String suffix = extension != null ? extension : "";
            file = new File(folder, stamp + suffix);
            for (int i = 1; file.exists(); i++) {
                file = new File(folder, stamp + "_" + i + suffix);
            }
        } else {
            String name = filename.substring(filename.lastIndexOf('/') + 1);
            if (extension != null && !name.contains(".")) {
                name += extension;
            }
            file = new File(folder, name);
            // a name in use gets a number, so a copy (SaveVideoTask) never lands on its source
            for (int i = 1; file.exists(); i++) {
                file = new File(folder, name.replaceFirst("(\\.[^.]*)?$", "_" + i + "$1"));
            }
        }
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Can't create file " + file);
        }
        return file;
    }

    /**
     * Lets the media scanner index the file so the gallery shows it, unless the user turned off
     * keeping photos in the gallery.
     */
    public static void addMediaToGallery(Context context, File file) {
        if (context == null || file == null || !file.exists()) {
            return;
        }
        if (!PreferenceUtils.canStoreImagesInGallery(context)) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Where the gallery keeps the image with this name. Anything up to the last "/" is dropped,
     * so a URL or "/name" works as well as a plain name, and a query is ignored; a name without
     * an extension gets ".jpg".
     */
    public static String getFullImagePathForFilename(String filename) {
        String name = filename == null ? "" : filename;
        int query = name.indexOf('?');
        if (query != -1) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = "image";
        }
        if (!name.contains(".")) {
            name += ".jpg";
        }
        return new File(getGalleryFolder(), name).getAbsolutePath();
    }

    public static boolean isImageStoredLocally(String filename) {
        File file = new File(getFullImagePathForFilename(filename));
        return file.isFile() && file.length() > 0;
    }

    /**
     * Downloads the image at url to getFullImagePathForFilename(url). Returns whether it worked;
     * a partial download is removed.
     */
    public static boolean downloadImage(Context context, String url) {
        String source = sanitizeUri(url);
        if (source == null) {
            return false;
        }
        File target = new File(getFullImagePathForFilename(url));
        File folder = target.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        File partial = new File(target.getAbsolutePath() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Download of " + source + " failed: HTTP " + connection.getResponseCode());
                return false;
            }
            in = new BufferedInputStream(connection.getInputStream());
            out = new BufferedOutputStream(new FileOutputStream(partial));
            copyStream(in, out);
            out.close();
            out = null;
            return partial.renameTo(target);
        } catch (IOException e) {
            Log.w(TAG, "Download of " + source + " failed: " + e);
            return false;
        } finally {
            AndroidUtil.closeStream(in);
            AndroidUtil.closeStream(out);
            if (connection != null) {
                connection.disconnect();
            }
            partial.delete();
        }
    }

    /**
     * The folder where the system keeps screenshots: Pictures/Screenshots, or DCIM/Screenshots on
     * devices that use that one.
     */
    public static String getScreenshotsPath() {
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SCREENSHOTS_FOLDER_NAME);
        if (!pictures.isDirectory()) {
            File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), SCREENSHOTS_FOLDER_NAME);
            if (dcim.isDirectory()) {
                return dcim.getAbsolutePath();
            }
        }
        return pictures.getAbsolutePath();
    }

    /**
     * Deletes the files in the directory and in its subdirectories; the directories stay.
     */
    public static void deleteAllFilesInDirectory(File directory) {
        if (directory == null) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteAllFilesInDirectory(file);
            } else if (!file.delete()) {
                Log.w(TAG, "Can't delete " + file);
            }
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /**
     * Copies the stream into the file and closes both, also when the copy fails. A null stream
     * (a content resolver that can't open the address) is an IOException.
     */
    public static void copyStreamToFile(InputStream in, File target) throws IOException {
        if (in == null) {
            throw new IOException("Can't open the image");
        }
        OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
        try {
            copyStream(in, out);
        } finally {
            AndroidUtil.closeStream(in);
            AndroidUtil.closeStream(out);
        }
    }

    /**
     * Cleans up an image address before it is loaded: surrounding blanks go, JSON-escaped
     * slashes ("\/") become "/", spaces are encoded, a scheme-less "//host/..." gets https and a
     * bare absolute path becomes a file URI. Null stays null.
     */
    public static String sanitizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim().replace("\\/", "/").replace(" ", "%20");
        if (result.startsWith("//")) {
            result = "https:" + result;
        } else if (result.startsWith("/")) {
            result = "file://" + result;
        }
        return result;
    }
}
