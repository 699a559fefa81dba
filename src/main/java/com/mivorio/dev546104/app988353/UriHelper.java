/*
 * Two static helpers for handing links on: makeUri passes its URI through unchanged, and
 * fallbackUri unwraps intent: links to their web fallback.
 */
package com.mivorio.dev546104.app988353;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the URIs that links are handed on with.
 */
final class UriHelper {

    private UriHelper() {
    }

    /**
     * The URI an intent is given for a link. The code is the caller's number for the kind of link;
     * the URI does not depend on it.
     */
    static Uri makeUri(Uri uri, int code) {
        return uri;
    }

    /**
     * Where a link opens outside the WebView: an intent: link's browser_fallback_url, any other
     * link itself.
     *
     * @throws URISyntaxException when an intent: link cannot be read
     * @throws NullPointerException when an intent: link names no fallback
     */
    static Uri fallbackUri(Uri uri) throws URISyntaxException {
        // The scheme comparison is exact, so only a lower-case "intent" scheme is unwrapped.
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        // URI_INTENT_SCHEME reads extras from the link's #Intent fragment, so the fallback counts
        // only when it is given there as a string extra.
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        return Uri.parse(intent.getStringExtra("browser_fallback_url"));
    }
}
