package masks.garveto.com.ui.controller.page;

import com.garveto.nplibrary.page.BasePage;
import com.limaodong.respirator.R;

/**
 * The second page of the main screen.
 */
public class Page2 extends BasePage {
    @Override
    protected int loadPageXmlId() {
        return R.layout.page_2;
    }

    @Override
    protected void initPage() {
    }
}
