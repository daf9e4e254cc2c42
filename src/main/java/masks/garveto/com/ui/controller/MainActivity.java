package masks.garveto.com.ui.controller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.limaodong.respirator.R;

/**
 * Launcher screen: shows the page whose nav icon is selected and hides the other two; page 3 is
 * refreshed as it is shown.
 */
public class MainActivity extends MainActivityRes {

    @Override
    public int loadLayout() {
        return R.layout.activity_main;
    }

    @Override
    public boolean enableSelectEvent() {
        return true;
    }

    @Override
    protected void onSelect(int index) {
        Fragment[] pages = {page1, page2, page3};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            if (i == index) {
                transaction.show(pages[i]);
            } else {
                transaction.hide(pages[i]);
            }
        }
        transaction.commit();
        if (index == 2) {
            // A shown page is not resumed, so page 3 reads the firmware version again here.
            page3.refreshUI();
        }
    }
}
