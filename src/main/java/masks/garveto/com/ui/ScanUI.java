/*
 * Binds the device-scan screen from ScanUIRes to the activity_scan layout.
 */
package masks.garveto.com.ui;

import com.limaodong.respirator.R;

public class ScanUI extends ScanUIRes{
    @Override
    public int loadLayout() {
        return R.layout.activity_scan;
    }
}
