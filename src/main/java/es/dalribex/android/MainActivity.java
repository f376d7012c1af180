/*
 * Prepares the app's single WebView screen at startup. After the base activity has built its
 * bridge, it turns off HTTP caching and enables DOM storage and databases. Whenever the installed
 * version code differs from the one saved in private preferences, it wipes WebView cache, storage
 * and cookies. It also installs a navigation client that reroutes links to the website's host onto
 * the bundled local page. The cache settings and the navigation client are skipped when the bridge
 * has no WebView.
 */
package es.dalribex.android;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    /**
     * Private preferences file holding the version code recorded on the last launch, which drives
     * the one-time purge after each update.
     */
    private static final String PREFS_NAME            = "ds-android-version-cache";
    private static final String KEY_LAST_VERSION_CODE = "lastVersionCode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registra el plugin nativo antes de super.onCreate.
        registerPlugin(DriverDownloadPlugin.class);
        super.onCreate(savedInstanceState);
        // - WebSettings.cacheMode = LOAD_NO_CACHE para que no reuse cache HTTP.
        // - Si la versionCode del APK ha cambiado respecto a la ultima ejecucion,
        //   purgar cache + storage + cookies del WebView.
        configureWebViewCache();
        purgeWebCacheIfVersionChanged();
        // Mantener dentro de la app cualquier navegacion al sitio web propio.
        keepNavigationInsideApp();
    }

    private void keepNavigationInsideApp() {
        try {
            final Bridge bridge = getBridge();
            WebView webView = bridge != null ? bridge.getWebView() : null;
            if (webView == null) return;

            // Extending the bridge's own client and falling back to super keeps its normal
            // handling for every URL that is not the website.
            webView.setWebViewClient(new BridgeWebViewClient(bridge) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request != null ? request.getUrl() : null;
                    if (isWebsite(uri)) {
                        view.loadUrl(toLocalUrl(uri));
                        // Returning true cancels the WebView's load of the external URL, since the
                        // local page has already been requested.
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
        } catch (Exception e) {
            Log.w("MainActivity", "keepNavigationInsideApp fallo: " + e.getMessage());
        }
    }

    private boolean isWebsite(Uri uri) {
        if (uri == null) return false;
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase();
        // Lowercasing makes the match case-insensitive, and the leading dot means only real
        // subdomains match, not a host that merely ends in the same letters.
        return host.equals("company.example") || host.endsWith(".company.example");
    }

    private String toLocalUrl(Uri uri) {
        StringBuilder out = new StringBuilder("https://localhost/index.html");
        String query = uri.getQuery();
        String fragment = uri.getFragment();
        if (query != null && !query.isEmpty()) {
            out.append('?').append(query);
        }
        if (fragment != null && !fragment.isEmpty()) {
            out.append('#').append(fragment);
        }
        return out.toString();
    }

    private void configureWebViewCache() {
        try {
            final Bridge bridge = getBridge();
            WebView wv = bridge != null ? bridge.getWebView() : null;
            if (wv == null) return;
            WebSettings s = wv.getSettings();
            s.setCacheMode(WebSettings.LOAD_NO_CACHE);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            Log.i("MainActivity", "WebSettings.cacheMode = LOAD_NO_CACHE (canal beta)");
        } catch (Exception e) {
            Log.w("MainActivity", "configureWebViewCache fallo: " + e.getMessage());
        }
    }

    private void purgeWebCacheIfVersionChanged() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A first launch yields -1, which never equals a real (positive) version code, so a fresh
        // install purges once.
        int last = prefs.getInt(KEY_LAST_VERSION_CODE, -1);
        int current;
        try {
            current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Nothing is recorded here, so the comparison runs again on the next launch.
            return;
        }
        if (last == current) return;
        try {
            final Bridge bridge = getBridge();
            WebView wv = bridge != null ? bridge.getWebView() : null;
            if (wv != null) {
                wv.clearCache(true);
                wv.clearHistory();
                wv.clearFormData();
                wv.clearMatches();
                wv.clearSslPreferences();
            }
            // Borrar localStorage, sessionStorage, IndexedDB del WebView
            WebStorage.getInstance().deleteAllData();
            // Borrar cookies
            CookieManager.getInstance().removeAllCookies(null);
            // Flushing writes the cookie removal to persistent storage at once.
            CookieManager.getInstance().flush();
            Log.i("MainActivity", "Cache+Storage+Cookies purgados (" + last + " → " + current + ")");
        } catch (Exception e) {
            Log.w("MainActivity", "Error purgando cache: " + e.getMessage());
        }
        // The new version is saved even if the purge threw, so a failed purge is not retried until
        // the next version change.
        prefs.edit().putInt(KEY_LAST_VERSION_CODE, current).apply();
    }
}
