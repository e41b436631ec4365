package com.zalleria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ImageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Prepares images for upload to S3 and makes the S3 client the uploads use. Each upload gets its
 * own file in the cache's "uploads" folder, so the picture the user picked is never changed and
 * can be deleted while the transfer still reads the copy.
 */
public class AWSImageHelper {
    public static final String TAG = "AWSImageHelper";

    /**
     * The compressorType values of UploadImageTask: the profile avatar, a profile photo, and an
     * image (or GIF) sent in a chat.
     */
    public static final int COMPRESSOR_AVATAR = 0;
    public static final int COMPRESSOR_PROFILE_PHOTO = 1;
    public static final int COMPRESSOR_CHAT_IMAGE = 2;

    private static final String UPLOADS_FOLDER_NAME = "uploads";

    private final Context context;

    public AWSImageHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * A file ready to upload from the image at uri (a file path, file: or content: Uri). A GIF is
     * copied as it is, so it stays animated; any other image is turned upright by its EXIF
     * orientation, scaled down to the size limit of its type and saved as JPEG. Returns null when
     * the image can't be read.
     */
    public File prepareAsFile(String uri, int compressorType) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        File uploadsFolder = new File(context.getCacheDir(), UPLOADS_FOLDER_NAME);
        if (!uploadsFolder.isDirectory() && !uploadsFolder.mkdirs()) {
            Log.e(TAG, "Can't create " + uploadsFolder);
            return null;
        }

        File source = null;
        boolean sourceIsCopy = false;
        try {
            Uri parsed = Uri.parse(uri);
            if ("content".equals(parsed.getScheme())) {
                source = new File(uploadsFolder, "source_" + UUID.randomUUID());
                sourceIsCopy = true;
                ImageUtils.copyStreamToFile(context.getContentResolver().openInputStream(parsed), source);
            } else {
                String path = "file".equals(parsed.getScheme()) ? parsed.getPath() : uri;
                source = new File(path);
            }
            if (!source.isFile()) {
                Log.w(TAG, "No image at " + uri);
                return null;
            }

            if (isGif(source)) {
                File gif = new File(uploadsFolder, "upload_" + UUID.randomUUID() + ".gif");
                ImageUtils.copyStreamToFile(new FileInputStream(source), gif);
                return gif;
            }

            Bitmap bitmap = decode(source, maxSizeFor(compressorType));
            if (bitmap == null) {
                Log.w(TAG, "Can't decode the image at " + uri);
                return null;
            }
            File jpeg = new File(uploadsFolder, "upload_" + UUID.randomUUID() + ".jpg");
            OutputStream out = new BufferedOutputStream(new FileOutputStream(jpeg));
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, qualityFor(compressorType), out);
            } finally {
                AndroidUtil.closeStream(out);
            }
            return jpeg;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Can't prepare " + uri + " for upload: " + e);
            return null;
        } finally {
            if (sourceIsCopy && source != null) {
                source.delete();
            }
        }
    }

    /**
     * An S3 client for the region of the app's buckets. When the setting R.string.s3_endpoint is
     * not empty the client talks to that address instead, with buckets as the first part of the
     * path (one host serves every bucket).
     */
    public AmazonS3 createS3Client(AWSCredentials credentials, ClientConfiguration configuration) {
        AmazonS3Client s3 = configuration != null
                ? new AmazonS3Client(credentials, configuration)
                : new AmazonS3Client(credentials);
        // the region first: setting it later would replace the endpoint below
        s3.setRegion(Region.getRegion(Regions.US_EAST_1));
        String endpoint = context.getString(R.string.s3_endpoint);
        if (!TextUtils.isEmpty(endpoint)) {
            s3.setEndpoint(endpoint);
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return s3;
    }

    /**
     * Longest side of the uploaded picture: avatars are small squares, photos and chat images are
     * shown full screen.
     */
    private static int maxSizeFor(int compressorType) {
        switch (compressorType) {
            case COMPRESSOR_AVATAR:
                return 640;
            case COMPRESSOR_PROFILE_PHOTO:
            case COMPRESSOR_CHAT_IMAGE:
            default:
                return 1280;
        }
    }

    private static int qualityFor(int compressorType) {
        switch (compressorType) {
            case COMPRESSOR_AVATAR:
                return 90;
            case COMPRESSOR_PROFILE_PHOTO:
                return 85;
            case COMPRESSOR_CHAT_IMAGE:
            default:
                return 80;
        }
    }

    private static Bitmap decode(File file, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }

        int rotation = ImageUtils.getImageRotation(file);
        float scale = Math.min(1f, maxSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (rotation == 0 && scale == 1f) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static boolean isGif(File file) throws IOException {
        byte[] header = new byte[4];
        InputStream in = new FileInputStream(file);
        try {
            return in.read(header) == 4 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8';
        } finally {
            AndroidUtil.closeStream(in);
        }
    }
}
