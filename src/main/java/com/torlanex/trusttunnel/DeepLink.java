package com.torlanex.trusttunnel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A deep link carries a configuration as its payload after "://", base64url-encoded (padding
 * optional) UTF-8 text.
 */
public final class DeepLink {
    private DeepLink() {
    }

    /** Throws IllegalArgumentException for a link with no payload or one that is not base64url. */
    public static String decode(String uri) {
        int start = uri.indexOf("://");
        String payload = start < 0 ? "" : uri.substring(start + 3);
        if (payload.isEmpty()) {
            throw new IllegalArgumentException("Deep link carries no configuration: " + uri);
        }
        return new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8);
    }
}
