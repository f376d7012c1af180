/*
 * Reads a url option sent from the web page, queues it with Android's DownloadManager into the
 * public Downloads folder, and resolves the call with the id the manager returns; a missing or
 * empty url rejects the call instead.
 */
package es.dalribex.android;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Descarga con el DownloadManager de Android el fichero que pide la web.
@CapacitorPlugin(name = "DriverDownload")
public class DriverDownloadPlugin extends Plugin {

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        // Both an absent and an empty url stop here, so nothing is queued.
        if (url == null || url.isEmpty()) {
            call.reject("Falta la url");
            return;
        }
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        JSObject result = new JSObject();
        // The download id from enqueue is returned to the page under the key id.
        result.put("id", manager.enqueue(request));
        call.resolve(result);
    }
}
