/*
 * Runs timed PM2.5 measurements on the first page and shows the readings the device sends. start
 * checks the shared connection, starts the measurement, shows the in-progress view and counts down
 * once a second on the base page's handler. When the count ends, or when the in-progress view is
 * tapped, it stops the measurement, saves the last PM value and shows its rating. onDataReceive
 * decodes battery, PM2.5 and step packets on the UI thread, and initPage shows the saved last
 * result at startup.
 */
package masks.garveto.com.ui.controller.page;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.limaodong.respirator.R;

import masks.nopointer.com.ble.conn.ConnHelper;
import masks.nopointer.com.ble.conn.DataListener;
import masks.nopointer.com.data.SP;

public  class Page1 extends Page1Res  {
    /**
     * Countdown in seconds for a measurement; the tick resets it to 60 at the end because it
     * decrements right after the reset, and stopping early, with no tick after it, sets 59.
     */
    private int timeLen = 59;

    /**
     * Latest PM2.5 value from a pm25Data packet. It is what gets saved and rated when a
     * measurement ends, and stays 0 if no packet came.
     */
    private int pmVal=0;
    @Override
    protected int loadPageXmlId() {
        return R.layout.page_1;
    }
    @Override
    protected void initPage() {
        super.initPage();
        String resultStr= SP.getLastResult();
        // An empty saved string means no measurement has been stored yet, so the last-result line
        // stays as the layout set it.
        if(!TextUtils.isEmpty(resultStr)) {
            pmValue.setText(getString(R.string.last_pm,getPMResult(Integer.valueOf(resultStr))));
            pmValue.setVisibility(View.VISIBLE);
        }
        // checkIngLayout is the same tmpView that start makes visible, so tapping the in-progress
        // view ends the measurement early.
        checkIngLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//停止检测
                timeLen = 59;
                ConnHelper.getHelper().stopMeasurePm25();
                // The handler is shared with the base page. Clearing it with null drops every
                // pending post on it, the countdown tick included.
                handler.removeCallbacksAndMessages(null);
                checkIngLayout.setVisibility(View.GONE);
                checkView.setVisibility(View.VISIBLE);
                SP.saveLastResult(""+pmVal);
                checkView.setText("开始检测");
                pmValue.setText(getString(R.string.last_pm, getPMResult(pmVal)));
            }
        });
    }

    @Override
    public void onDataReceive(final int dataType, final byte[] data) {
        // A packet that arrives after the page has left its activity is dropped.
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (dataType) {
                        case DataListener.batteryData:
                            // Masking with 0xff reads the byte as 0 to 255 instead of as a
                            // negative number.
                            int battery = ((data[0] & 0xff));
                            battery_state.setText((data[0] & 0xff)+"%");
                            setBattery(battery);
                            break;
                        case DataListener.pm25Data:
                            // PM2.5 is a 16-bit unsigned value with the low byte in data[1] and
                            // the high byte in data[2]: bytes 0x2C and 0x01 give 0x012C, which is
                            // 300.
                            int value = ((data[2] & 0xff) << 8) + ((data[1] & 0xff));
                            pmVal=value;
                            currentPm.setText(""+value);
                            setBgm(value);
                            break;
                        case DataListener.stepData:
                            // Same layout as PM2.5. The two bytes don't overlap, so | and + give
                            // the same result.
                            int step = ((data[2] & 0xff) << 8) | ((data[1] & 0xff));
                            currentStep.setText(""+step);
                            break;
                    }
                }
            });
        }
    }
    @Override
    public void start(View view){
        if(!ConnHelper.getHelper().isConn()){
            Toast.makeText(getActivity(),"未连接设备",Toast.LENGTH_SHORT).show();
        }else {
            ConnHelper.getHelper().startPm25Measure();//开启检测
            $View(R.id.tmpView).setVisibility(View.VISIBLE);
            checkView.setVisibility(View.GONE);
            // The first tick runs at once and shows 59. Each later tick comes a second after the
            // last, counting down to 0 at 59 s. The tick at 60 s finds timeLen at -1 and ends the
            // measurement, so a run lasts about 60 s.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (timeLen < 0) {//停止检测
                        timeLen = 60;
                        checkView.setText("开始检测");
                        checkView.setVisibility(View.VISIBLE);
                        ConnHelper.getHelper().stopMeasurePm25();
                        $View(R.id.tmpView).setVisibility(View.GONE);
                        SP.saveLastResult(""+pmVal);
                        pmValue.setText(getPMResult(pmVal));
                    } else {
                        pmValue.setText(timeLen + "秒");
                        handler.postDelayed(this, 1000);
                    }
                    timeLen--;
                }
            });

        }
    }

}
