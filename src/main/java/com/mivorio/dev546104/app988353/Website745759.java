/*
 * Hosts a WebView that opens either a default page from a string resource or an asset page named
 * by an intent extra, and keeps its state, cookies and lifecycle in step with the activity.
 * Navigation goes through PageClient, which sends phone, mail, map, store, video and custom-scheme
 * links to other apps by intent and loads ordinary web links in the view. PageClient and the
 * refresh menu share lastUrl, loading and refreshItem: a load expands the refresh item's action
 * view and a finished page collapses it. ChromeClient stores a pending geolocation prompt in
 * geoCallback and geoOrigin, asks for runtime permission, and onRequestPermissionsResult later
 * answers and clears that prompt.
 */
package com.mivorio.dev546104.app988353;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website745759 extends MivorioActivity {
  /**
   * Assigned in onCreate and set to null in onRenderProcessGone after it is destroyed, so every
   * later use checks for null.
   */
  WebView webView;
  /**
   * Null until onCreateOptionsMenu runs, so load callbacks that arrive before the menu exists
   * leave it alone.
   */
  MenuItem refreshItem;

  /**
   * True only between onResume and onPause; handleError shows its dialog only while this is true.
   */
  private boolean resumed;
  private static String[] LOCATION_PERMISSIONS = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Last URL whose load started, with about:blank excluded; refresh and the error retry reload it.
   */
  private String lastUrl;
  /**
   * -1 means the theme has not been looked up yet, so onCreate resolves it only once.
   */
  int themeId = -1;
  /**
   * When true, SMS links and all other links go through the fallback branch of handleUri instead
   * of loading in the view.
   */
  private boolean legacyHandling = false;
  private boolean loading = false;
  /**
   * While false, onCreate leaves geolocation off in the settings and every prompt is denied;
   * zoomEnabled drives five zoom and viewport settings together.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Holds a prompt that is waiting for the permission result, together with geoOrigin; both are
   * cleared once it is answered.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  // Calls a no-argument WebView method by name, ignoring any failure.
  private void invokeWebViewMethod(String method) {
    // Reflection only finds public methods, and an exception thrown by the method itself is
    // swallowed like a missing method; with webView null nothing runs at all.
    if (webView != null) {
      try {
        WebView.class.getMethod(method).invoke(webView);
      } catch (NoSuchMethodException ignored) {
      } catch (IllegalAccessException ignored) {
      } catch (InvocationTargetException ignored) {
      }
    }
  }

  /**
   * onPageFinished collapses the same item. If loading is already true when the menu is built,
   * onCreateOptionsMenu calls this again.
   */
  protected final void updateRefreshIcon() {
    if (refreshItem != null)
      MenuItemCompat.expandActionView(refreshItem);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website745759_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability is decided by the shared static checker for the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (themeId == -1) {
      themeId = ThemeNames.getThemeId(this);
    }
    setToolbarTitle(R.string.Website745759_activity_title);
    // Creating the sync manager here is what lets onPause, onResume and onPageFinished call
    // CookieSyncManager.getInstance().
    CookieSyncManager.createInstance(this);
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // For package com.example.app the path becomes "/data/data/com.example.app/databases/".
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // On API 21 and up, mixed HTTP content is handled in compatibility mode and third-party
    // cookies are accepted for this view.
    if (Build.VERSION.SDK_INT >= 21) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // A download is handed to any app that can view the URL with its MIME type, and falls back to
    // opening the plain URL if no such app exists.
    webView.setDownloadListener(new DownloadListener() {
      public final void onDownloadStart(String url, String userAgent, String contentDispo, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException anf) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    String navigationPage = "";
    Intent intent = getIntent();
    if (intent != null)
      navigationPage = intent.getStringExtra("com.mivorio.dev546104.app988353.NAVIGATION_PAGE");
    if ((navigationPage == null) || (navigationPage.equals(""))) {
      if (savedInstanceState != null)
        webView.restoreState(savedInstanceState);
      else
        webView.loadUrl(getString(R.string.Website745759_webview_content));
    } else {
      String newPage = "file:///android_asset/" + "Website745759" + navigationPage;
      webView.loadUrl(newPage);
    }
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Slot.DEFAULT);
  }

  public boolean onCreateOptionsMenu(Menu options) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.webview_options_menu, options);
    // The item is kept so the load callbacks can expand and collapse its action view.
    refreshItem = options.findItem(R.id.refresh);
    if (loading) {
      updateRefreshIcon();
    }
    return super.onCreateOptionsMenu(options);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Slot.DEFAULT);
  }

  public void onDestroy()
  {
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The Back key steps back through page history first and only then leaves
    // the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack())) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean onOptionsItemSelected(MenuItem selectedItem) {
    int id = selectedItem.getItemId();
    // lastUrl is loaded rather than calling reload(), because after an error the view shows
    // about:blank and reload() would only reload that blank page.
    if (id == R.id.refresh) {
      if (webView != null) {
        if (lastUrl != null)
          webView.loadUrl(lastUrl);
        else
          webView.reload();
      }
      return true;
    }
    return super.onOptionsItemSelected(selectedItem);
  }

  public void onPause() {
    super.onPause();
    // Pausing the WebView and stopping cookie sync here pairs with onResume, which restarts both.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Code 1 is the request code that ChromeClient uses, and a prompt must still be waiting; any
    // other result goes to the superclass.
    if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null)) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    boolean allow = false;
    // An empty result array counts as a denial. Otherwise every permission must be granted, so
    // fine denied with coarse granted gives false.
    if (grantResults.length > 0) {
      allow = true;
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          allow = false;
          break;
        }
      }
    }
    // The false third argument asks the WebView not to remember the decision. The fields are then
    // cleared so a later result cannot answer the same prompt twice.
    geoCallback.invoke(geoOrigin, allow, false);
    geoCallback = null;
    geoOrigin = null;
  }

  public void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved history is restored by webView.restoreState in onCreate when no navigation extra is
    // given.
    if (webView != null)
      webView.saveState(outState);
  }

  public void onStart() {
    super.onStart();
  }

  public void onStop() {
    super.onStop();
  }

  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  final class PageClient extends WebViewClient {
    /**
     * Last URL that handleUri loaded or passed to another app; the about:blank branch retries it.
     */
    String currentUrl = "";

    private PageClient() {
    }

    // Replaces a failed page with a blank one and offers a retry dialog.
    private void handleError(WebView view, String errorUrl) {
      // Only a failure of the page itself (the URL that onPageStarted recorded) is handled, and
      // other failed resources are ignored. Loading about:blank leaves lastUrl unchanged, because
      // onPageStarted skips blank pages.
      if (lastUrl != null && lastUrl.equals(errorUrl)) {
        view.loadUrl("about:blank");
        // The dialog is shown only while the activity is in the foreground and not finishing.
        if (resumed) {
          if (!isFinishing()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(Website745759.this);
            adb.setTitle("No Internet connection");
            adb.setMessage("Please check your connection and try again.");
            adb.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int whichButton) {
                if (lastUrl != null)
                  view.loadUrl(lastUrl);
              }
            });
            adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
              }
            });
            adb.create().show();
          }
        }
      }
    }

    /**
     * currentUrl is recorded before launching, so the about:blank branch can retry even if the
     * launch fails; any exception shows a toast and returns false.
     */
    private boolean startIntent(Uri uri, String scheme) {
      currentUrl = uri.toString();
      try {
        Intent i = IntentHelper.buildSmsIntent(uri, scheme);
        startActivity(i);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    /**
     * Returns true when the WebView must not load the URL itself, which becomes the answer of
     * shouldOverrideUrlLoading. Checks run in a fixed order: custom schemes, tel, SMS, mailto,
     * geo, market and vnd.youtube go to other apps first; after that come legacy handling, the
     * webkit asset URL, ordinary URLs and finally about:blank.
     */
    private boolean handleUri(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String urlString = uri.toString();
      boolean valid = false;

      if (UrlChecker.isCustomScheme(uri)) {
        if (!IntentHelper.tryOpenUri(Website745759.this, uri))
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
        currentUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        launchIntent(Intent.ACTION_DIAL, UriHelper.makeUri(UrlChecker.getTelNumber(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if (!legacyHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        startIntent(UriHelper.makeUri(uri, 5432), scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, UriHelper.makeUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, UriHelper.makeUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, UriHelper.makeUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, UriHelper.makeUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      } else if (legacyHandling) {
        String fallback = null;
        Uri fallbackUri = null;
        try {
          if (UrlChecker.isBlocked(uri)) {
            currentUrl = urlString;
            return false;
          }
          fallbackUri = UriHelper.fallbackUri(uri);
          fallback = fallbackUri.toString();
          try {
            IntentHelper.openUrl(view.getContext(), fallback);
          } catch (ActivityNotFoundException anf) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          currentUrl = fallback;
          return true;
        } catch (Exception e) {
          if (UrlChecker.isBlocked(uri))
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.quoteText(UrlChecker.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
          else if (fallbackUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayName(fallbackUri)), Toast.LENGTH_SHORT).show();
            currentUrl = fallback;
            return true;
          } else
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
          currentUrl = urlString;
          return true;
        }
      } else if ("file:///android_asset/webkit/".equals(urlString)) {
        return false;
      } else if (!"about:blank".equalsIgnoreCase(urlString)) {
        currentUrl = urlString;
        return false;
      } else {
        // A blank page after an external link: retry that link or reload the last page.
        Uri lastUri = Uri.parse(currentUrl);
        // Example: after a tel link, currentUrl holds the converted tel URI, so a later
        // about:blank relaunches the dialer through a recursive call; after an http page it loads
        // that page again.
        if (lastUri != null) {
          String lastUrlScheme = lastUri.getScheme();
          valid = "mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) || "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme);
        }

        if (valid) {
          handleUri(view, lastUri);
        } else
          view.loadUrl(currentUrl);
      }
      return true;
    }

    /**
     * A message of 0 suppresses the toast; the caller's true return does not depend on whether the
     * launch succeeded.
     */
    private boolean launchIntent(String action, Uri uri, int message) {
      currentUrl = uri.toString();
      try {
        Intent i = new Intent(action, uri);
        startActivity(i);
        return true;
      } catch (Exception e) {
        if (message != 0)
          Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    public final void onLoadResource(WebView view, String url) {
    }

    /**
     * When the blank error page finishes, the whole back list is cleared, so the Back key then
     * leaves the activity instead of stepping through earlier pages.
     */
    public final void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshItem != null)
        MenuItemCompat.collapseActionView(refreshItem);
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank"))
        view.clearHistory();
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (!url.equals("about:blank"))
        lastUrl = url;
      // Set before updateRefreshIcon so onCreateOptionsMenu can catch up if the menu is built
      // later.
      loading = true;
      updateRefreshIcon();
    }

    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      handleError(view, failingUrl);
    }

    /**
     * Both overloads pass the failing URL to the same check against lastUrl.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(WebView view,  WebResourceRequest request,  WebResourceError error) {
      handleError(view, request.getUrl().toString());
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Returning true reports the renderer loss as handled so the app process survives; the
      // destroyed view is dropped and later calls skip it.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUri(view, request.getUrl());
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is blocked and recorded as given.
      if ((url == null) || (url.equals(""))) {
        currentUrl = url;
        return true;
      }
      Uri uri = Uri.parse(url);
      return handleUri(view, uri);
    }
  }

  final class ChromeClient extends WebChromeClient {
    private ChromeClient() {
    }

    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // The database quota is set to twice the estimate, so an estimated 1,000,000 bytes gets
      // 2,000,000.
      quotaUpdater.updateQuota(2L * estimatedSize);
    }

    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // If both location permissions are already granted, the prompt is answered at once without
        // being remembered.
        if ((ContextCompat.checkSelfPermission(Website745759.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Website745759.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
          callback.invoke(origin, true, false);
          return;
        }

        geoCallback = callback;
        geoOrigin = origin;
        // If a rationale is due, a dialog explains the request first. OK asks for the permissions,
        // and the answer then comes back through onRequestPermissionsResult; Cancel or dismissing
        // the dialog denies the prompt.
        if ((ActivityCompat.shouldShowRequestPermissionRationale(Website745759.this, Manifest.permission.ACCESS_FINE_LOCATION)) || (ActivityCompat.shouldShowRequestPermissionRationale(Website745759.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
          String text = getString(R.string.location_permission_request);
          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
              switch (button) {
                case DialogInterface.BUTTON_NEGATIVE:
                  geoCallback.invoke(geoOrigin, false, false);
                  break;
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Website745759.this, LOCATION_PERMISSIONS, 1);
              }
            }
          };

          new AlertDialog.Builder(Website745759.this).
            setMessage(text).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            }).
            create().show();
        } else {
          // With no rationale due, the system permission request is shown directly.
          ActivityCompat.requestPermissions(Website745759.this, LOCATION_PERMISSIONS, 1);
        }
      } else {
        // With geolocation turned off, every prompt is denied.
        callback.invoke(origin, false, false);
      }
    }
  }
}
