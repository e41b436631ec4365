/*
 * Part of the stand-in for the app's own chat server: the temporary S3 credentials it hands out
 * for media uploads (namespace proximity:uploads), in place of the STS tokens the real server got
 * from Amazon. The S3 stand-in reads the same values to accept the uploads they sign.
 */
package standins.chat;

public final class UploadCredentials {

    public static final String ACCESS_KEY_ID = "ASIASTANDINCHATUPLOAD";
    public static final String SECRET_ACCESS_KEY = "standin/chat/upload/secret/key/0123456789";
    public static final String SESSION_TOKEN = "standin-chat-upload-session-token";
    /** The bucket the app's uploads go to (the app's aws_bucket resource names it). */
    public static final String BUCKET = "videos.media.example";
    public static final String REGION = "us-east-1";

    private UploadCredentials() {
    }
}
