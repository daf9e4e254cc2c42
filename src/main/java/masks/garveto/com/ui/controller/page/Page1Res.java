/*
 * Holds the views and device logic of the first page, leaving the measurement start and data
 * handling to a subclass. initPage binds the views, registers the page as connection callback and
 * data listener on the shared ConnHelper, and starts battery polling. It also starts a scan that
 * parserDevice limits to the device whose address matches file.read().mac. The first matching scan
 * result stops the scan and connects 500 ms later. Each connection result updates the status text,
 * icon and fan buttons, and a result other than CONNECTED resets the match count and scans again.
 */
package masks.garveto.com.ui.controller.page;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.limaodong.respirator.R;
import com.garveto.nplibrary.page.BasePage;
import com.np.ble.lirbary.dao.conn.ConnResult;
import com.np.ble.lirbary.dao.scan.ScanHelper;

import java.util.Timer;
import java.util.TimerTask;

import masks.nopointer.com.ble.conn.ConnDevice;
import masks.nopointer.com.ble.conn.ConnHelper;
import masks.nopointer.com.ble.conn.DataListener;
import masks.nopointer.com.ble.structs.WindLevelStruct;
import masks.nopointer.com.data.file;
import masks.garveto.com.ui.ScanUI;

public abstract class Page1Res extends BasePage implements RadioGroup.OnCheckedChangeListener,
        DataListener, ConnHelper.ConnCallback, ScanHelper.ScanListener<ConnDevice>{
    protected TextView battery_state;
    protected TextView time;
    protected TextView currentPm;
    protected TextView currentStep;
    protected RadioGroup level;
    /**
     * Fan controls by index: 0 is off and 1 to 3 are levels 1 to 3, in the same order as text, so
     * one index picks both a button and its label.
     */
    protected RadioButton[] radioButton = new RadioButton[4];
    protected TextView[] text = new TextView[4];
    protected  TextView  conn_state_text;
    protected ImageView battery_icon;
    protected ImageView ref_conn_flag;
    protected View pageLayout;
    protected View checkIngLayout;
    protected TextView pmValue;
    protected View measure_layout;
    protected ScanHelper<ConnDevice> scanHelper = ScanHelper.getHelper();
    protected TextView checkView;
    /**
     * Polls the battery on its own background thread and is cancelled in onDestroy.
     */
    private Timer timer = new Timer();


    /**
     * The device picked by onScan. It is set before runnable is posted, and runnable reads it to
     * connect.
     */
    private ConnDevice requireConnDevice = null;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            ConnHelper.getHelper().connDevice(requireConnDevice, getActivity());
        }
    };


    /**
     * Counts scan matches of the saved device since the last reset. Only the first match connects,
     * so repeated reports of the same device start no further connects. onConnResult sets it back
     * to 0 before a new scan.
     */
    protected int scanedDeviceFlag = 0;
    /**
     * Created with the page and used for the delayed connect; Page1 also runs its countdown on it.
     */
    protected Handler handler = new Handler();

    @Override
    protected void initPage() {
        ConnHelper.getHelper().registerConnCallback(this);
        pageLayout = $View(R.id.pageLayout);
        measure_layout = $View(R.id.measure_layout);
        level = $View(R.id.level);
        battery_state = $View(R.id.battery_state);
        pmValue = $View(R.id.pmValue);
        checkIngLayout = $View(R.id.tmpView);
        time = $View(com.garveto.upg.R.id.time);
        conn_state_text = $View(R.id.conn_state_text);
        conn_state_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the status text toggles the connection. When connected, it asks before
                // disconnecting. Otherwise it opens the Bluetooth enable request, or the scan
                // screen if Bluetooth is already on.
                if (ConnHelper.getHelper().isConn()) {//点击断开连接
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("确定要断开和口罩的连接吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ConnHelper.getHelper().disConn();
                            // After disconnecting, null is passed to file.save, the same store
                            // that parserDevice and onScan read the address from.
                            file.save(null);
                        }
                    }).setNegativeButton("取消", null).show();
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                } else {//点击连接
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Request code 16. onActivityResult checks only the result code, so the
                        // request code is not read in this class.
                        startActivityForResult(enableBtIntent, 16);
                    } else {
                        startActivityForResult(new Intent(getActivity(), ScanUI.class), 100);
                    }
                }
            }
        });
        currentPm = $View(R.id.currentPm);
        checkView = $View(R.id.checkView);
        checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(v);
            }
        });
        battery_icon = $View(R.id.battery_icon);
        ref_conn_flag = $View(R.id.ref_conn_flag);
        currentStep = $View(R.id.currentStep);
        level.setOnCheckedChangeListener(this);
        ConnHelper.getHelper().registerDataListener(this);

        int i=0;
        text[i++] = $View(R.id.text_off);
        text[i++] = $View(R.id.text_1);
        text[i++] = $View(R.id.text_2);
        text[i++] = $View(R.id.text_3);
        i=0;
        radioButton[i++] = $View(R.id.level_off);
        radioButton[i++] = $View(R.id.level_1);
        radioButton[i++] = $View(R.id.level_2);
        radioButton[i++] = $View(R.id.level_3);
        // Highlights the off label at start, before any fan level is chosen.
        changeTextColor(0);
        cycleTask();
        // The scan starts even without a saved device; parserDevice then returns null for every
        // result.
        scanHelper.startScan(this);
        level.setOnCheckedChangeListener(this);
        // Fan buttons respond only while connected, and each connection result switches them
        // again.
        setClickable(ConnHelper.getHelper().isConn());
    }

    protected void setClickable(boolean ebable) {
         for(RadioButton r:radioButton){
            r.setClickable(ebable);
         }
    }



    abstract public void start(View view);

    public void changeTextColor(int index) {
        // index must be 0 to 3.
        for (int i = 0; i < text.length; i++) {
            // Resetting every label to white first leaves exactly one label yellow.
            text[i].setTextColor(Color.WHITE);
        }
        text[index].setTextColor(Color.YELLOW);
    }

    /**
     * The first read comes 1 s after start and then every 15 s, on the Timer thread rather than
     * the UI thread.
     */
    private void cycleTask() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ConnHelper.getHelper().readBattery();
            }
        }, 1000, 15000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The page is gone: its battery polling, countdown and pending connect stop, and the
        // shared helper no longer calls it.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        ConnHelper.getHelper().registerConnCallback(null);
        ConnHelper.getHelper().registerDataListener(null);
    }

    @Override
    public void onConnResult(final ConnResult result) {
        // Registers itself again so it keeps receiving results after any other registration.
        ConnHelper.getHelper().registerConnCallback(this);
        setClickable(result==ConnResult.CONNECTED);
        // A result that comes after the page has left its activity has no screen to update.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("debug_conn-result", result.toString());
                // Only CONNECTED counts as connected. Every other result resets the match count
                // and restarts the scan, which connects again once the saved device is seen.
                if (result == ConnResult.CONNECTED) {
                    conn_state_text.setText(R.string.device_conn_state_ok);
                    ref_conn_flag.setImageResource(R.mipmap.ic_conn);
                    setClickable(true);
                } else {
                    conn_state_text.setText(R.string.device_conn_state_dis);
                    ref_conn_flag.setImageResource(R.mipmap.ic_dis_conn);
                    scanedDeviceFlag = 0;
                    scanHelper.startScan(Page1Res.this);
                    setClickable(false);
                }
            }
        });
    }

    /**
     * Five bands with inclusive upper bounds of 50, 100, 150 and 200, plus everything above 200.
     * 50 gives pm_50 and 120 gives pm_150, with the value passed in as text.
     */
    protected String getPMResult(int pmVal) {
        return pmVal <= 50 ? getString(R.string.pm_50,""+pmVal) : pmVal <= 100 ? getString(R.string.pm_100,""+pmVal) : pmVal <= 150 ? getString(R.string.pm_150,""+pmVal)
                : pmVal <= 200 ? getString(R.string.pm_200,""+pmVal) : getString(R.string.pm_300,""+pmVal);
    }

    @Override
    public ConnDevice parserDevice(BluetoothDevice device, byte[] data) {
        // Returns null when file.read() gives null, when the device name is null or empty, or when
        // the device address differs from the saved mac.
        return file.read() == null ? null : (!TextUtils.isEmpty(device.getName()) && device.getAddress().equals(file.read().mac)) ?
                new ConnDevice(device.getName(), device.getAddress()) : null;
    }
    /**
     * Six icons with inclusive upper bounds of 16, 33, 49, 65 and 80. 70 gives battery_4, and
     * anything above 80, including values past 100, gives battery_5.
     */
    protected void setBattery(int battery){
        if(battery<=16){
            battery_icon.setImageResource(R.mipmap.battery_0);
        }else if(battery<=33){
            battery_icon.setImageResource(R.mipmap.battery_1);
        }else if(battery<=49){
            battery_icon.setImageResource(R.mipmap.battery_2);
        }else if(battery<=65){
            battery_icon.setImageResource(R.mipmap.battery_3);
        }else if(battery<=80){
            battery_icon.setImageResource(R.mipmap.battery_4);
        }else{
            battery_icon.setImageResource(R.mipmap.battery_5);
        }
    }
    /**
     * Uses the same PM2.5 bands as getPMResult and sets both the page color and the circle image;
     * 120 picks bg_circle_150.
     */
    protected void setBgm(int value){
        if(value<=50){
            pageLayout.setBackgroundColor(0xff21c8b3);
            measure_layout.setBackgroundResource(R.mipmap.bg_circle_50);
        }else if(value<=100){
            pageLayout.setBackgroundColor(0xff21c2c8);
            measure_layout.setBackgroundResource(R.mipmap.bg_circle_100);
        }else if(value<=150){
            pageLayout.setBackgroundColor(0xffc89721);
            measure_layout.setBackgroundResource(R.mipmap.bg_circle_150);
        }else if(value<=200){
            pageLayout.setBackgroundColor(0xffc84821);
            measure_layout.setBackgroundResource(R.mipmap.bg_circle_200);
        }else {
            pageLayout.setBackgroundColor(0xff9721c8);
            measure_layout.setBackgroundResource(R.mipmap.bg_circle_300);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan screen registered its own callback; take it back for later results.
        ConnHelper.getHelper().registerConnCallback(this);
        // Only the result code is checked, so a 200 from either started screen marks the device
        // connected and enables the fan buttons.
        if (resultCode == 200) {
            conn_state_text.setText(R.string.device_conn_state_ok);
            ref_conn_flag.setImageResource(R.mipmap.ic_conn);
            setClickable(true);
        }
    }

    @Override
    public void onScan(ConnDevice goXinDevice) {
        // Compares against the saved mac on each report, so file.read() must not be null by the
        // time a device is reported here.
        if (file.read().mac.equals(goXinDevice.mac)) {
            scanedDeviceFlag++;
            if (scanedDeviceFlag == 1) {
                requireConnDevice = goXinDevice;
                Log.e("debug_scan_mac", goXinDevice.mac);
                // The scan stops before the connect, and the connect then waits 500 ms on the
                // handler through runnable.
                scanHelper.stopScan();
                handler.postDelayed(runnable, 500);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Reads the group's checked id rather than checkedId. When nothing is checked the id is
        // -1, no case matches and no level is sent.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.level_off:
                changeTextColor(0);
                ConnHelper.getHelper().setFanLevel(WindLevelStruct.OFF);
                break;
            case R.id.level_1:
                changeTextColor(1);
                ConnHelper.getHelper().setFanLevel(WindLevelStruct.LEVEL_1);
                break;
            case R.id.level_2:
                changeTextColor(2);
                ConnHelper.getHelper().setFanLevel(WindLevelStruct.LEVEL_2);
                break;
            case R.id.level_3:
                changeTextColor(3);
                ConnHelper.getHelper().setFanLevel(WindLevelStruct.LEVEL_3);
                break;
        }

    }
}
