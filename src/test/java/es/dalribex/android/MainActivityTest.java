/*
 * Launches the app under Robolectric and checks it through the Capacitor bridge of its launcher
 * activity. The tests cover the registration of DriverDownload, the WebView cache and storage
 * settings, the purge of cache and cookies on a version change, and the routing of website links
 * back onto the local origin. They also follow a JavaScript download message to a queued
 * DownloadManager request. Each test builds a fresh activity through launch(), and the helpers
 * open and download drive the WebView the way the page would.
 */
package es.dalribex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.*;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This shared application context also serves the download test, which reads the same
     * DownloadManager service the plugin used.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // Starts the manifest's launcher as Android does, beside a WebView that Capacitor accepts.
    private Bridge launch() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        // The package is registered before the activity is built, because the bridge and its
        // WebView are created during setup.
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the manifest's launcher intent, so the tests follow
        // whatever activity the app actually starts with.
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the bridge and its WebView exist when get()
        // returns.
        return Robolectric.buildActivity(launcher, intent).setup().get().getBridge();
    }

    @Test
    public void startsTheBridgeWithTheDownloadPlugin() throws Exception {
        Bridge bridge = launch();
        assertNotNull(bridge.getWebView());
        assertNotNull(bridge.getPlugin("DriverDownload"));
    }

    @Test
    public void turnsOffTheHttpCache() throws Exception {
        WebSettings settings = launch().getWebView().getSettings();
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.getDomStorageEnabled() && settings.getDatabaseEnabled());
    }

    @Test
    public void purgesOnlyWhenTheVersionChanges() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        // The cookie expires far in the future, so only a purge can remove it.
        String app = "https://localhost", cookie = "a=1; Expires=Fri, 01 Jan 2100 00:00:00 GMT";
        cookies.setCookie(app, cookie);
        // The first launch is expected to see a new version and clear both cache and cookies; the
        // second launch, on the same version, must leave them alone.
        assertTrue(shadowOf(launch().getWebView()).wasClearCacheCalled());
        assertNull(cookies.getCookie(app));
        cookies.setCookie(app, cookie);
        assertFalse(shadowOf(launch().getWebView()).wasClearCacheCalled());
        // getCookie returns only name=value, without attributes.
        assertEquals("a=1", cookies.getCookie(app));
    }

    @Test
    public void keepsLinksToTheWebsiteInsideTheApp() throws Exception {
        Bridge bridge = launch();
        // A subdomain of company.example is loaded on the local origin with its path dropped but
        // its query and fragment kept.
        assertEquals("https://localhost/index.html?a=1#x", open(bridge, "https://shop.company.example/p?a=1#x"));
        // Host matching ignores case; with no query or fragment, only index.html is loaded.
        assertEquals("https://localhost/index.html", open(bridge, "https://COMPANY.example/p"));
        // A look-alike host is left to Capacitor, which opens it outside the app.
        assertEquals("https://localhost/index.html", open(bridge, "https://xcompany.example/?b=2"));
    }

    // Follows a link; returns the URL that the WebView loaded last.
    private static String open(Bridge bridge, String url) {
        WebView webView = bridge.getWebView();
        // The proxy answers every method call with the link's Uri, so getUrl returns the target.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // Every case must report the link as handled, the look-alike host included.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request));
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void downloadsWhatThePageAsksFor() throws Exception {
        ShadowWebView webView = shadowOf(launch().getWebView());
        String reply = download(webView, "{\"url\":\"https://company.example/drivers/driver.zip\"}");
        // The first request queued in a fresh DownloadManager gets id 0, so the reply must carry
        // that id.
        assertTrue(reply, reply.contains("\"success\":true") && reply.contains("\"id\":0"));
        DownloadManager.Request request = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(Uri.parse("https://company.example/drivers/driver.zip"), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/driver.zip"));
        // Empty options must yield a failure reply carrying the plugin's message.
        reply = download(webView, "{}");
        assertTrue(reply, reply.contains("\"success\":false") && reply.contains("Falta la url"));
    }

    // Calls DriverDownload.download as Capacitor's JS does; returns the reply.
    private static String download(ShadowWebView webView, String options) {
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\"1\","
                + "\"pluginId\":\"DriverDownload\",\"methodName\":\"download\",\"options\":" + options + "}");
        // Background loopers are idled before the main one, so work posted from them back to the
        // main looper also runs before the reply is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The reply is the last script evaluated in the WebView, carrying success and either data
        // or an error.
        return webView.getLastEvaluatedJavascript();
    }
}
