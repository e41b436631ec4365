/*
 * Stand-in for Amazon S3, which can't be had here: a small HTTP server on loopback that stores
 * what is PUT under bucket and key (path-style addressing, as the app's S3 client is set to use
 * when its s3_endpoint setting is not empty) and serves it back by GET. A request is accepted only
 * when it is signed with an access key that was handed out (the chat server's upload credentials).
 */
package standins.s3;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standins.web.LoopbackHttpServer;

public class S3Server extends LoopbackHttpServer<S3Server> {

    private static final Pattern ACCESS_KEY = Pattern.compile("(?:Credential=|^AWS )([^/:\\s,]+)");

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    private final Set<String> accessKeys = ConcurrentHashMap.newKeySet();

    public S3Server(int port) throws IOException {
        super(port);
        server.createContext("/", this::handle);
    }

    /** Requests signed with this access key are accepted from now on. */
    public void allow(String accessKeyId) {
        accessKeys.add(accessKeyId);
    }

    /** Requests signed with this access key are refused (AccessDenied) from now on, as once it expires. */
    public void revoke(String accessKeyId) {
        accessKeys.remove(accessKeyId);
    }

    /** The object stored under bucket and key, or null. */
    public byte[] get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    public Set<String> keys() {
        return objects.keySet();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            String method = exchange.getRequestMethod();
            // Unlike S3, which refuses an unsigned GET or HEAD of an object in a private bucket,
            // reads here need no signature at all; only the other methods must carry an
            // Authorization header naming an allowed key.
            if (!method.equals("GET") && !method.equals("HEAD") && !signedWithKnownKey(exchange)) {
                reply(exchange, 403, "AccessDenied", null);
                return;
            }
            switch (method) {
                case "PUT": {
                    byte[] body = readAll(exchange.getRequestBody());
                    String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
                    if (sha != null && sha.startsWith("STREAMING-")) {
                        // The signature of each chunk is dropped unchecked, whereas S3 verifies
                        // every chunk signature.
                        body = decodeChunked(body);
                    }
                    // Any bucket name is accepted without being created first, whereas S3 answers
                    // NoSuchBucket for a bucket that does not exist.
                    objects.put(path, body);
                    String type = exchange.getRequestHeaders().getFirst("Content-Type");
                    contentTypes.put(path, type != null ? type : "application/octet-stream");
                    exchange.getResponseHeaders().add("ETag", "\"" + md5Hex(body) + "\"");
                    exchange.sendResponseHeaders(200, -1);
                    break;
                }
                case "GET":
                case "HEAD": {
                    byte[] body = objects.get(path);
                    if (body == null) {
                        reply(exchange, 404, "NoSuchKey", path);
                        return;
                    }
                    exchange.getResponseHeaders().add("Content-Type", contentTypes.get(path));
                    exchange.getResponseHeaders().add("ETag", "\"" + md5Hex(body) + "\"");
                    if (method.equals("HEAD")) {
                        exchange.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
                        exchange.sendResponseHeaders(200, -1);
                    } else {
                        exchange.sendResponseHeaders(200, body.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(body);
                        }
                    }
                    break;
                }
                case "DELETE":
                    objects.remove(path);
                    exchange.sendResponseHeaders(204, -1);
                    break;
                default:
                    reply(exchange, 405, "MethodNotAllowed", method);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Only the access key id is read from the header; the signature is never recomputed against a
     * secret, whereas S3 does so and answers SignatureDoesNotMatch on a mismatch. A presigned URL
     * carries its credential in the query string rather than this header, so it is refused here.
     */
    private boolean signedWithKnownKey(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null) {
            return false;
        }
        Matcher m = ACCESS_KEY.matcher(authorization);
        return m.find() && accessKeys.contains(m.group(1));
    }

    /** The body of an aws-chunked upload: "size;chunk-signature=…\r\n" data "\r\n", ending in a chunk of size 0. */
    static byte[] decodeChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < body.length) {
            int lineEnd = indexOf(body, i);
            String header = new String(body, i, lineEnd - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            i = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] body, int from) {
        for (int i = from; i + 1 < body.length; i++) {
            if (body[i] == '\r' && body[i + 1] == '\n') {
                return i;
            }
        }
        return body.length;
    }

    private static void reply(HttpExchange exchange, int status, String code, String resource) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Resource>"
                + (resource == null ? "" : resource) + "</Resource></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        S3Server s3 = new S3Server(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("S3 stand-in on 127.0.0.1:" + s3.getPort());
    }
}
