package com.zalleria.utils;

/**
 * Recognises the app's own links. An invite link is "https://<DEEP_LINK_HOST>/i/<user token>" for a
 * person or "https://<DEEP_LINK_HOST>/<group code>" for a group; the redirect form
 * "zalleria://zalleria?name=<group JID>&subject=<group name>" carries a group directly.
 */
public class CommonUtils {

    public static final String DEEP_LINK_HOST = "chat.example";

    public static final String DEEP_LINK_URI_REDIRECT_PREFIX = "zalleria://zalleria?";

    /**
     * True for a web link on DEEP_LINK_HOST with a path. The scheme is optional and may even be
     * doubled ("https://http://host/x"), the way chat links get prefixed; the host is compared
     * without case and may carry "www.". "host/" alone, or the host inside another host's path,
     * is not a deep link.
     */
    public static boolean isDeepLink(String uriStr) {
        if (uriStr == null) {
            return false;
        }
        String link = uriStr.trim();
        // strip every leading http(s) scheme
        boolean stripped = true;
        while (stripped) {
            stripped = false;
            String lower = link.toLowerCase();
            if (lower.startsWith("https://")) {
                link = link.substring("https://".length());
                stripped = true;
            } else if (lower.startsWith("http://")) {
                link = link.substring("http://".length());
                stripped = true;
            }
        }
        if (link.contains("://")) {
            // any other scheme (content://, zalleria://, ...) is not a web deep link
            return false;
        }

        int slash = link.indexOf('/');
        if (slash == -1 || slash == link.length() - 1) {
            return false;
        }
        String host = link.substring(0, slash).toLowerCase();
        if (host.startsWith("www.")) {
            host = host.substring("www.".length());
        }
        return host.equals(DEEP_LINK_HOST);
    }

    /**
     * True for the "zalleria://zalleria?..." form that names a group in its query.
     */
    public static boolean isDeepLinkUriRedirect(String uriStr) {
        return uriStr != null && uriStr.startsWith(DEEP_LINK_URI_REDIRECT_PREFIX);
    }
}
