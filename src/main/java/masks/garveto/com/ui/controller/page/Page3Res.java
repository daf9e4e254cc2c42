/*
 * Shows the app and device firmware versions, checks a server for newer firmware, downloads it and
 * hands off to a subclass to flash it. Tapping the check button shows the progress dialog and
 * requests the latest firmware record through NetUtil. On the UI thread it parses the first entry
 * of the response's data array, and if DeviceInfo allows the version, a confirm dialog starts
 * downLoadFile. The download clears the cache folder, writes the zip to otaHexFile and posts
 * message 1 to handler, which calls ota(). progressDialog is created at the end of initPage,
 * before any click can use it.
 */
package masks.garveto.com.ui.controller.page;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.limaodong.respirator.R;
import com.garveto.nplibrary.net.OKHttpUtil;
import com.garveto.nplibrary.page.BasePage;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import masks.nopointer.com.App;
import masks.nopointer.com.StaticData;
import masks.nopointer.com.ble.DeviceInfo;
import masks.garveto.com.ui.device.ota.Firmware;
import masks.nopointer.net.NetCallback;
import masks.nopointer.net.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply ota(), which runs once a downloaded firmware zip has been written to
 * otaHexFile.
 */
public abstract class Page3Res extends BasePage
{

    private TextView firmVersion;
    private TextView appVersion;
    /**
     * Protected, so subclasses can reach it from ota(); null until initDialog runs at the end of
     * initPage.
     */
    protected ProgressDialog progressDialog;

    @Override
    protected int loadPageXmlId()
    {
        return R.layout.page_3;
    }

    @Override
    protected void initPage()
    {

        firmVersion = $View(R.id.firmVersion);
        appVersion = $View(R.id.appVersion);

        appVersion.setText("V" + App.getVersionName());

        $View(R.id.checkFirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                progressDialog.show();
                progressDialog.setMessage("正在检测，请稍等。。。");

                // The response may arrive off the UI thread, hence the hop through runOnUiThread
                // before touching dialogs or toasts.
                NetUtil.getLastFirmware(new NetCallback()
                {
                    @Override
                    public void onResponse(final String result)
                    {
                        super.onResponse(result);
                        // The page may be detached by the time the response arrives; with no
                        // Activity the result is dropped.
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Dismissed before parsing, so a JSON error or an empty data
                                    // array leaves no dialog on screen.
                                    progressDialog.dismiss();

                                    try
                                    {
                                        JSONObject jsonObject = new JSONObject(result);
                                        // An empty data array means there is no firmware record,
                                        // and nothing further is shown.
                                        if (jsonObject.getJSONArray("data").length() > 0)
                                        {
                                            // Only the first record is used; parserFromNet needs
                                            // both version and download_url, otherwise the
                                            // JSONException is caught and logged below.
                                            Firmware firmware = Firmware.parserFromNet(jsonObject.getJSONArray("data").getJSONObject(0));
                                            if (DeviceInfo.canUpdateFirm(firmware.version))
                                            {
                                                Toast.makeText(getActivity(), "有新的版本", Toast.LENGTH_SHORT).show();

                                                Log.e("ddebug_ss", "有新的版本");

                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle("确定要更新固件吗？")
                                                        .setPositiveButton("确定", new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {
                                                                // Reuses the shared dialog with a new message while
                                                                // the zip downloads.
                                                                progressDialog.setMessage("正在初始化固件");
                                                                progressDialog.show();
                                                                downLoadFile(firmware.downUrl);
                                                            }
                                                        })
                                                        .setNegativeButton("取消", new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {

                                                            }
                                                        })
                                                        .show();

                                            } else
                                            {
                                                getActivity().runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        Toast.makeText(getContext(), "已经是最新版!", Toast.LENGTH_LONG).show();
                                                    }
                                                });

                                                Log.e("ddebug_ss", "已经是最新版");
                                            }
                                        }
                                    } catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }
                    }
                });

            }
        });

        // Fills the firmware label now; onResume repeats this so the label follows later changes
        // to StaticData.deviceInfo.
        refreshUI();

        initDialog();
    }

    private void initDialog()
    {
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("正在检测，请稍等。。。");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshUI();
    }

    public void refreshUI()
    {
        // Reads the shared StaticData.deviceInfo, so it must be non-null whenever the page is
        // initialised or resumed.
        firmVersion.setText("V " + StaticData.deviceInfo.gteFormatFirm());
    }


    /**
     * Streams the file at url into the app's external cache and signals completion through
     * handler, so ota() runs on the handler's thread rather than the download callback's.
     */
    private void downLoadFile(String url)
    {
        OKHttpUtil.getInstance().downLoad(url, new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {


            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                // Only HTTP 200 is handled; any other status or a failed request writes no file
                // and never triggers ota().
                if (response.code() == 200)
                {
                    InputStream inputStream = response.body().byteStream();

                    // Empties the cache folder named by the upg library's app_name string first,
                    // so a stale zip from an earlier download cannot pass the existence check
                    // below.
                    File tmp = new File(getActivity().getExternalCacheDir(), getString(com.garveto.upg.R.string.app_name));
                    if (tmp != null && tmp.isDirectory())
                    {
                        File[] files = tmp.listFiles();
                        for (int i = 0; i < files.length; i++)
                        {
                            files[i].delete();
                        }
                    }


                    // Same folder as above; created here on the first download.
                    File folder = new File(getActivity().getExternalCacheDir(), getString(com.garveto.upg.R.string.app_name));
                    if (!folder.exists())
                        folder.mkdir();
                    otaHexFile = new File(folder, "PM25_01.zip");

                    // After the clearing above the file is normally absent, so this branch writes
                    // the fresh download; an existing non-empty file skips both writing and ota().
                    if (!otaHexFile.exists() || otaHexFile.length() <= 0)
                    {
                        Log.e("debug_firmware_file", otaHexFile.getAbsolutePath());
                        FileOutputStream fileOutputStream = new FileOutputStream(otaHexFile);
                        byte[] data = new byte[1024];
                        int len;
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // stream.
                        while ((len = inputStream.read(data)) != -1)
                        {
                            fileOutputStream.write(data, 0, len);
                        }
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        // Sent only after the stream is fully written and closed, so ota() sees
                        // the complete zip.
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        });
    }


    /**
     * Package-private; downLoadFile points it at cache/<app_name>/PM25_01.zip before message 1 is
     * sent, so ota() can find the file there.
     */
    File otaHexFile = null;
    /**
     * The no-argument Handler binds to the Looper of the thread constructing the page, so
     * handleMessage, and thus ota(), runs there.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1:
                    ota();
                    break;
            }
        }
    };


    /**
     * Called through handler after otaHexFile holds the downloaded zip.
     */
    protected abstract void ota();
}
