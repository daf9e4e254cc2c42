/*
 * Lists nearby BLE devices named PM25 and connects to the one the user taps. ScanHelper calls
 * parserDevice for each device it finds and onScan for each one kept. onScan drops repeated MACs
 * and appends new devices to datas on the UI thread, where DataAdapter renders them. A row's
 * button goes through ConnHelper, and a successful connection saves the device with file.save,
 * returns result 200, finishes and stops the scan. isScan is the scan state shared by the right
 * title button, the connect callback and onDestroy; this class returns layout 0, and ScanUI
 * supplies the real one.
 */
package masks.garveto.com.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.limaodong.respirator.R;
import com.garveto.nplibrary.NpAdapter;
import com.garveto.nplibrary.controller.BaseController;
import com.np.ble.lirbary.dao.conn.ConnResult;
import com.np.ble.lirbary.dao.scan.ScanHelper;

import java.util.ArrayList;
import java.util.HashSet;

import masks.nopointer.com.ble.conn.ConnDevice;
import masks.nopointer.com.ble.conn.ConnHelper;
import masks.nopointer.com.data.file;

public abstract class ScanUIRes extends BaseController implements ScanHelper.ScanListener<ConnDevice> {

    /**
     * Rows shown by the adapter; only onScan's posted runnable appends to it, and nothing here
     * clears it.
     */
    private ArrayList<ConnDevice> datas = new ArrayList<>();

    /**
     * isScan is toggled by every toggleScan() call, so its value depends on how many calls came
     * before.
     */
    private boolean isScan = false;

    protected ListView listview;

    private DataAdapter adapter;

    /**
     * Binds each ConnDevice to an item_device row and leaves the button's action to onBtnClick,
     * which the screen implements.
     */
    public static abstract class DataAdapter extends NpAdapter<ConnDevice> {

        public DataAdapter(Context context, ArrayList<ConnDevice> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ConnDevice connDevice = datas.get(position);
            Tag tag;
            // A recycled row reuses the Tag that the Tag constructor stored with setTag, so
            // findViewById runs once per inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_device, null);
                tag = new Tag(convertView);
            } else {
                tag = (Tag) convertView.getTag();
            }
            tag.name.setText(connDevice.name);
            tag.mac.setText(connDevice.mac);
            // The label comes from ConnHelper's connection state at bind time, so it only changes
            // when the list is redrawn.
            tag.btn.setText(ConnHelper.getHelper().isConn(connDevice) ? "点击断开" : "点击连接");
            // A new listener is set on every bind so a recycled button acts on the device at its
            // current position, not the one it was first inflated for.
            tag.btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtnClick(connDevice);
                }
            });
            return convertView;
        }

        public abstract void onBtnClick(ConnDevice connDevice);
    }


    static class Tag {
        private TextView name;
        private TextView mac;
        private Button btn;

        public Tag(View convertView) {
            this.name = convertView.findViewById(R.id.name);
            this.mac = convertView.findViewById(R.id.mac);
            this.btn = convertView.findViewById(R.id.btn);
            convertView.setTag(this);
        }


    }


    @Override
    public int loadLayout() {
        return 0;
    }

    private ProgressDialog progressDialog;
    @Override
    public void initAfterCreate() {
        enableTitleBar(R.string.scan_device);
        initDialog();

        disableRight(false, true);
        // Three toggles from false start, stop and start the scan again, leaving isScan true, so
        // the screen opens while scanning.
        toggleScan();

        toggleScan();
        toggleScan();
        enableRightText(R.string.stop_scan);
        enableLeftImage(R.mipmap.ic_back);

        listview = $View(R.id.listview);
        adapter = new DataAdapter(this, datas) {
            @Override
            public void onBtnClick(final ConnDevice connDevice) {
                //设备已经连接了
                if (ConnHelper.getHelper().isConn(connDevice)) {

                } else {
                    // Only one device may be connected at a time; another connected device blocks
                    // a new attempt with a toast.
                    if (ConnHelper.getHelper().isConn()) {
                        toast("当前已经有设备连接");
                    } else {
                        // initDialog made the dialog impossible to dismiss by the user, so it
                        // stays up until onConnResult cancels it.
                        progressDialog.show();
                        //没有连接设备
                        ConnHelper.getHelper().registerConnCallback(new ConnHelper.ConnCallback() {
                            @Override
                            public void onConnResult(final ConnResult result) {
                                // The dialog, toast, finish and scan toggle all touch the UI, so
                                // the result handling is posted through runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.cancel();
                                        if (result == ConnResult.CONNECTED) {
                                            // The saved device is what file.read returns later.
                                            file.save(connDevice);
                                            setResult(200);
                                            finish();
                                            // Forcing isScan to true lets the next toggleScan() flip
                                            // it to false and stop scanning.
                                            isScan = true;
                                            toggleScan();
                                        } else {
                                            toast("连接失败！！！");
                                        }
                                    }
                                });

                            }
                        });
                        ConnHelper.getHelper().connDevice(connDevice, ScanUIRes.this);
                    }
                }
            }
        };
        listview.setAdapter(adapter);
    }


    /**
     * Builds the dialog only once; the null check stops repeated calls from creating a second one.
     */
    private void initDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("正在连接设备");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onRightClick(View v) {
        // The right button flips the scan and its label between stop_scan and start_scan.
        toggleScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen, by back for example, ends the scan that it left running.
        if (isScan) {
            ScanHelper.getHelper().stopScan();
        }
    }

    /**
     * Flips isScan first, then brings the scanner and the label in line. True starts a scan with
     * this screen as listener and shows stop_scan. False shows start_scan and stops the scan.
     */
    private void toggleScan() {
        isScan = !isScan;
        if (isScan) {
            ScanHelper.getHelper().startScan(this);
            enableRightText(R.string.stop_scan);
        } else {
            enableRightText(R.string.start_scan);

            ScanHelper.getHelper().stopScan();
        }
    }

    /**
     * 只保留名称为 PM25 的设备
     */
    @Override
    public ConnDevice parserDevice(BluetoothDevice bluetoothDevice, byte[] bytes) {
        // The isEmpty check also covers a null name; every other device yields null.
        if (!TextUtils.isEmpty(bluetoothDevice.getName()) && bluetoothDevice.getName().equals("PM25")) {
            return new ConnDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress());
        }
        return null;
    }


    /**
     * MACs already listed, held apart from datas so the duplicate check is a set lookup.
     */
    private HashSet<String> scanMac = new HashSet<>();

    @Override
    public void onScan(final ConnDevice connDevice) {

        // The MAC is recorded before the row is posted, so repeated advertisements of one device
        // add a single row.
        if (!scanMac.contains(connDevice.mac)) {
            scanMac.add(connDevice.mac);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    datas.add(connDevice);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

}
