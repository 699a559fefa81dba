/*
 * Static tests on a Uri's scheme, plus helpers that reshape a link for the dialer or for display.
 * None of them keeps any state.
 */
package com.mivorio.dev546104.app988353;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Tells what kind of link a URI is and how to name it to the user.
 */
final class UrlChecker {

    /** The scheme of the maker's own links, which its other apps open. */
    private static final String CUSTOM_SCHEME = "mivorio";

    /** Schemes of pages the WebView shows itself; they are kept from other apps. */
    private static final List<String> PAGE_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript");

    private UrlChecker() {
    }

    static boolean isCustomScheme(Uri uri) {
        return CUSTOM_SCHEME.equals(uri.getScheme());
    }

    static boolean isBlocked(Uri uri) {
        // A link without a scheme gives null, which the list does not contain, so such a link is
        // not blocked.
        return PAGE_SCHEMES.contains(uri.getScheme());
    }

    /**
     * A tel: link reduced to its number ("tel://123" gives "tel:123"), as the dialer takes it.
     */
    static Uri getTelNumber(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        // fromParts encodes the number as the scheme-specific part, so a character such as # is
        // escaped instead of being read as a fragment.
        return Uri.fromParts("tel", number, null);
    }

    /**
     * The link's host, or the whole link when it has none.
     */
    static String getDisplayName(Uri uri) {
        String host = uri.getHost();
        return host != null ? host : uri.toString();
    }

    static String quoteText(String text) {
        // Wraps the text in typographic double quotes.
        return "\u201C" + text + "\u201D";
    }
}
