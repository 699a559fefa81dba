/*
 * Builds and starts intents for links: a plain view intent, a variant that returns false instead
 * of throwing when no app takes the link, and a SENDTO intent for SMS links.
 */
package com.mivorio.dev546104.app988353;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links to other apps.
 */
final class IntentHelper {

    private IntentHelper() {
    }

    /**
     * Opens url in the app that views it.
     *
     * @throws ActivityNotFoundException when no app takes it
     */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens uri in the app that views it; false when no app takes it.
     */
    static boolean tryOpenUri(Context context, Uri uri) {
        try {
            openUrl(context, uri.toString());
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The intent that hands an sms: or smsto: link to a messaging app: its recipients as a link of
     * the given scheme, and the link's body parameter, if any, as the sms_body extra.
     */
    static Intent buildSmsIntent(Uri uri, String scheme) {
        // Splits at the first "?" only, e.g. "sms:123?body=hi" gives recipient "123" and body
        // "hi"; the recipient keeps its percent-encoding as read.
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + parts[0]));
        if (parts.length > 1) {
            // A query without a body parameter puts a null sms_body extra.
            intent.putExtra("sms_body", Uri.parse("?" + parts[1]).getQueryParameter("body"));
        }
        return intent;
    }
}
