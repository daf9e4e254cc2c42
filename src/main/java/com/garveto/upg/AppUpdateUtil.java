/*
 * Downloads a new APK for the running app and hands it to the system installer. getInstance stores
 * a context in a static field that downLoad and the signature check read later, so it must be
 * called before downLoad. downLoad writes the response body to a file named after the app label in
 * the external cache directory and reports progress through a DownloadCallback. It calls onFinish
 * only when the archive has the running app's package name and the same set of signing
 * certificates; otherwise it deletes the file and calls onFailure. toInstall opens the file kept
 * in newAppFile, so it depends on an earlier finished download.
 */
package com.garveto.upg;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class AppUpdateUtil {

    /**
     * Single shared instance; the private constructor keeps other code from creating more.
     */
    private static AppUpdateUtil updateUtil = new AppUpdateUtil();

    private static Context _context;

    private AppUpdateUtil() {
    }

    public static AppUpdateUtil getInstance(Context context) {
        // Each call replaces the static context, so the last caller's context is the one that
        // downLoad and isSignedLikeInstalledApp use.
        _context = context;
        return updateUtil;
    }

    private DownloadCallback callback = null;

    public void toInstall(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Starting an activity from a context that is not an Activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Points the viewer at the file from the last downLoad call with the APK MIME type, so the
        // system package installer handles it.
        intent.setDataAndType(Uri.fromFile(newAppFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }


    /**
     * onFinish and onPrgress must be implemented, while onFailure and onCancel do nothing unless
     * overridden.
     */
    public abstract static class DownloadCallback {

        public abstract void onFinish(File file);

        public abstract void onPrgress(float prgess);

        public void onFailure() {

        }

        public void onCancel() {

        }
    }

    /**
     * The client, the target file and the running call are shared, and each downLoad replaces the
     * last two.
     */
    OkHttpClient client = new OkHttpClient();
    File newAppFile = null;
    Call call = null;

    public void downLoad(final UpdateBean bean, final DownloadCallback callback) {
        this.callback = callback;
        int labelRes = _context.getApplicationInfo().labelRes;
        String label = _context.getResources().getString(labelRes);
        newAppFile = new File(_context.getExternalCacheDir(), label+".apk");
        Request request = new Request.Builder()
                .url(bean.download_url)
                .build();

        // The timeouts are set on the shared client, so they also apply to every later download
        // through it.
        client.setConnectTimeout(1, TimeUnit.MINUTES);
        client.setReadTimeout(1, TimeUnit.MINUTES);
        client.setWriteTimeout(1, TimeUnit.MINUTES);

        // Reports zero before the request is queued, so a caller can show an empty bar at once.
        callback.onPrgress(0);

        OkHttpClient pclient = DownUpHelper.download(client, new ProgressResponse.ProgressResponseListener() {
            // Example: size "8,248,481" becomes 8248481 once the commas are removed, so 4124240
            // bytes read gives about 50.0. The value is a percentage that can pass 100 if the real
            // file is larger, and a size that is not a plain number makes Long.valueOf throw.
            @Override
            public void onResponseProgress(long bytesRead, long contentLength, boolean done) {
                // progress is measured against the size reported by the update config, not the response length
                float pro = ((bytesRead * 1.0f / Long.valueOf(bean.size.replace(",", "")))) * 100;
                callback.onPrgress(pro);
            }
        });
        // Kept so that cancel can stop this request.
        call = pclient.newCall(request);
        // enqueue runs the request on OkHttp's worker threads, so both callbacks and every
        // progress report arrive off the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("net", "onFailure");
                callback.onFailure();
            }

            @Override
            public void onResponse(Response response) throws IOException {

                // Opening the stream truncates any earlier file with the same name, so each
                // download overwrites the last one.
                FileOutputStream outputStream = new FileOutputStream(newAppFile);
                byte[] buffer = new byte[1024 * 4];
                InputStream inputStream = response.body().byteStream();
                int len = 0;
                try {
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                        outputStream.flush();
                    }
                } finally {
                    // A dropped connection or a failed write still closes the file and the body.
                    outputStream.close();
                    inputStream.close();
                }
                // The check runs only after the whole body is on disk, because the package manager
                // reads the archive from the file.
                if (!isSignedLikeInstalledApp(newAppFile)) {
                    Log.e("net", "onFailure");
                    // The rejected archive is removed, so it does not stay in the cache.
                    newAppFile.delete();
                    callback.onFailure();
                    return;
                }
                callback.onFinish(newAppFile);
            }
        });
    }

    /**
     * Returns true only when the archive parses, declares the running app's package name, and it
     * and the installed package both carry non-empty signature lists with the same certificates.
     * The lists are compared as sets, so order and duplicates don't matter; any exception yields
     * false.
     */
    private static boolean isSignedLikeInstalledApp(File apk) {
        try {
            PackageManager pm = _context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !_context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cancels the queued call if there is one, then notifies the callback from the last downLoad.
     */
    public void cancel() {
        if (call != null)
            call.cancel();
        callback.onCancel();
    }
}
