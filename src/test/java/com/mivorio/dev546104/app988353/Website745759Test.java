/*
 * Robolectric tests for the Website745759 screen, which shows bundled asset pages in a WebView.
 * The tests cover opening it from the launcher list and leaving by Up, handing non-web links and
 * downloads to other apps with a toast when none can take them, the retry dialog and refresh after
 * a page error, and Back through history. Each test starts the activity through start(), which
 * drains the main looper. The tests then act on the WebViewClient and download listener the
 * activity registered on its WebView, reading results from the WebView's shadow and from the
 * intents the activity started.
 */
package com.mivorio.dev546104.app988353;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Website745759Test {

    /**
     * An https address that the client is expected to keep inside the WebView rather than hand
     * off.
     */
    private static final String PAGE = "https://example.org/page.html";

    /**
     * setup() runs create, start and resume. Idling the main looper then runs work posted during
     * startup, so the first page load is recorded before any assertion.
     */
    private static Website745759 start(Intent intent) {
        Website745759 activity = Robolectric.buildActivity(Website745759.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Website745759 start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), Website745759.class));
    }

    /**
     * The test reads the activity's webView field directly, so that field has to stay visible to
     * this package.
     */
    private static ShadowWebView web(Website745759 activity) {
        return shadowOf(activity.webView);
    }

    private static WebViewClient client(Website745759 activity) {
        return web(activity).getWebViewClient();
    }

    /** Loads url as the WebView does for a link the client lets through: page started, then finished. */
    private static void browse(Website745759 activity, String url) {
        // Arms the shadow to run onPageStarted and onPageFinished on the client for the next load.
        // Afterwards getLastLoadedUrl returns url, which the retry steps later expect to see
        // loaded again.
        web(activity).performSuccessfulPageLoadClientCallbacks();
        activity.webView.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensFromLauncherWithItsStartPageAndUpLeadsBack() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.screens);
        // The row is found by class name in launcher_classes, so that array's order must match the
        // list rows; a missing entry gives index -1 and no child to click.
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(Website745759.class.getName());
        list.performItemClick(list.getChildAt(row), row, row);
        // Starts the screen with the exact intent the launcher sent, so any extras the launcher
        // adds are part of what is tested.
        Website745759 activity = start(shadowOf(launcher).getNextStartedActivity());

        assertEquals("file:///android_asset/Website745759/index.html", web(activity).getLastLoadedUrl());
        // open throws if the asset is missing, and read() returning -1 would mean an empty page.
        try (InputStream page = activity.getAssets().open("Website745759/index.html")) {
            assertTrue(page.read() != -1);
        }
        assertEquals("Website", activity.getTitle().toString());

        // Up is expected to start MainActivity and also finish this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationPageLoadsThatAssetPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website745759.class)
                .putExtra("com.mivorio.dev546104.app988353.NAVIGATION_PAGE", "/about.html");
        Website745759 activity = start(intent);
        assertEquals("file:///android_asset/Website745759/about.html", web(activity).getLastLoadedUrl());
        activity.getAssets().open("Website745759/about.html").close();
    }

    @Test
    public void externalLinksAndDownloadsGoToOtherApps() {
        Website745759 activity = start();
        WebViewClient client = client(activity);
        // Each row holds a link, the expected intent action and the expected data. tel opens the
        // dialer, sms uses SENDTO, and the others use VIEW, with the data always equal to the link
        // unchanged.
        Object[][] links = {
                {"tel:5551234", Intent.ACTION_DIAL, "tel:5551234"},
                {"mailto:info@example.org", Intent.ACTION_VIEW, "mailto:info@example.org"},
                {"geo:52.5,13.4", Intent.ACTION_VIEW, "geo:52.5,13.4"},
                {"market://details?id=org.example", Intent.ACTION_VIEW, "market://details?id=org.example"},
                {"mivorio://open/1", Intent.ACTION_VIEW, "mivorio://open/1"},
                {"sms:5551234", Intent.ACTION_SENDTO, "sms:5551234"},
        };
        // getNextStartedActivity removes intents in order, so each pass checks the intent started
        // by that link alone.
        for (Object[] link : links) {
            assertTrue((String) link[0], client.shouldOverrideUrlLoading(activity.webView, (String) link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }
        // For smsto with a body query, the data keeps only the scheme and number. The body arrives
        // percent-decoded ("%20" becomes a space) in the sms_body extra.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "smsto:5551234?body=Hi%20there"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:5551234", sms.getDataString());
        assertEquals("Hi there", sms.getStringExtra("sms_body"));

        // A plain https page returns false so the WebView loads it itself, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, PAGE));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The arguments are url, user agent, content disposition, MIME type and length. The
        // resulting VIEW intent must carry both the URL as data and the MIME type.
        web(activity).getDownloadListener().onDownloadStart("https://example.org/a.mp3", "", "", "audio/mpeg", 10);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://example.org/a.mp3"), download.getData());
        assertEquals("audio/mpeg", download.getType());
    }

    @Test
    public void linksNoAppTakesShowTheirToast() {
        Website745759 activity = start();
        // With activity checking on, an intent that no installed activity resolves throws
        // ActivityNotFoundException, which drives each link into its fallback toast.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] links = {
                {"tel:5551234", activity.getString(R.string.dialer_not_available)},
                {"mailto:info@example.org", activity.getString(R.string.no_email_clients_configured)},
                {"market://details?id=org.example", activity.getString(R.string.no_app_found_to_open_market_link)},
                {"sms:5551234", activity.getString(R.string.no_app_found_to_open_url)},
                {"mivorio://open/1", activity.getString(R.string.failed_to_open_url, "open")},
        };
        for (String[] link : links) {
            assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, link[0]));
            // Only the most recent toast is read, so every link must raise its own toast for the
            // texts to match in turn.
            assertEquals(link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pageErrorShowsRetryDialogAndRetryOrRefreshReloadsThePage() {
        Website745759 activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // Refresh with no failed page reloads the current one, which is counted as one reload.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(1, web(activity).getReloadInvocations());

        browse(activity, PAGE);
        // browse already ran onPageFinished, so the refresh item's action view starts collapsed
        // and expands only on the next onPageStarted.
        assertFalse(refresh.isActionViewExpanded());
        client(activity).onPageStarted(activity.webView, PAGE, null);
        assertTrue(refresh.isActionViewExpanded());

        // The failing URL is an image, not the page itself, so no dialog appears.
        client(activity).onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "", "https://example.org/a.png");
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the page's own URL loads about:blank, clears history and shows the retry
        // dialog; idling lets the posted steps run.
        client(activity).onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "", PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", web(activity).getLastLoadedUrl());
        assertTrue(web(activity).wasClearHistoryCalled());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Retry loads PAGE again, not about:blank, so the failed URL has to be remembered across
        // the blank load.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, web(activity).getLastLoadedUrl());

        // While about:blank is showing, refresh loads the remembered PAGE rather than reloading
        // the blank page.
        activity.webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        Website745759 activity = start();
        // Two history entries let the shadow report that it can go back once.
        web(activity).pushEntryToHistory(PAGE);
        web(activity).pushEntryToHistory(PAGE + "#2");
        pressBack(activity);
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // The first goBack left one entry, so the second Back calls no goBack and finishes the
        // screen instead.
        pressBack(activity);
        assertEquals(1, web(activity).getGoBackInvocations());
        assertTrue(activity.isFinishing());

        Website745759 crashed = start();
        // The detail argument is null here. After the render process is reported gone, Back
        // finishes the screen.
        client(crashed).onRenderProcessGone(crashed.webView, null);
        pressBack(crashed);
        assertTrue(crashed.isFinishing());
    }

    /**
     * Activity runs onBackPressed on the up event of a tracked back down, so both events are sent.
     */
    private static void pressBack(Website745759 activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
