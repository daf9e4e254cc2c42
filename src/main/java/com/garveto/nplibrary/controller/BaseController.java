/*
 * Base activity that wraps every screen in one shared root layout with a title bar. onCreate
 * applies the window options from isNoTitle and isFullScreen, then sets controller_root and caches
 * the title-bar views. It then inflates the subclass layout from loadLayout into contentLayout,
 * and only after that calls initAfterCreate and then initEvents. The title-bar helpers change
 * visibility, text, icons and colours on those cached views. onResume calls the changeBG and
 * initSelf hooks, and the toast helpers run their work on the UI thread so they can be called from
 * any thread.
 */
package com.garveto.nplibrary.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garveto.nplibrary.R;
import com.garveto.nplibrary.util.ViewUtil;

public abstract class BaseController extends FragmentActivity {
    public static boolean debugUI = false;
    /**
     * These views are assigned only in onCreate, so every title-bar helper below must be called
     * after onCreate has run or it dereferences null.
     */
    private RelativeLayout rootLayout = null;
    private RelativeLayout contentLayout;
    private ImageView leftIcon, rightIcon;
    private TextView leftText, rightText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android throws once the
        // content is set; that is why the window options are applied first.
        if (isNoTitle()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if (isFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The root layout must contain the ids looked up here and later (leftLayout, titleBar,
        // centerText), because $View returns null for any id it cannot find.
        setContentView(R.layout.controller_root);
        rootLayout = $View(R.id.controller_root);
        contentLayout = $View(R.id.contentLayout);
        leftIcon = $View(R.id.leftIcon);
        rightIcon = $View(R.id.rightIcon);
        leftText = $View(R.id.leftText);
        rightText = $View(R.id.rightText);
        // Passing contentLayout as the root attaches the subclass layout inside it, so subclasses
        // can find their own views with $View on the activity.
        LayoutInflater.from(this).inflate(loadLayout(), contentLayout);
        // ViewUtil receives this activity before any subclass hook runs.
        ViewUtil.initContext(this);
        // initAfterCreate runs before initEvents, so an overridden initEvents can rely on views
        // prepared in initAfterCreate.
        initAfterCreate();
        initEvents();
    }

    protected void initEvents() {
        // Tapping the left area closes the screen; a subclass that overrides initEvents keeps this
        // only if it calls super.
        $View(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * These flags are read once, in onCreate; override them in a subclass, because changing them
     * later has no effect.
     */
    public boolean isFullScreen() {
        return false;
    }

    public boolean isNoTitle() {
        return true;
    }

    public void disableTitleBar() {
        $View(R.id.titleBar).setVisibility(View.GONE);
    }

    /**
     * textColor and bg are resource ids, not colour values; getColor resolves textColor, for
     * example R.color.x rather than 0xFFFF0000.
     */
    public void enableTitleBar(int titleResId, int textColor, int bg) {
        $View(R.id.titleBar).setVisibility(View.VISIBLE);
        $View(R.id.titleBar).setBackgroundResource(bg);
        TextView cv = $View(R.id.centerText);
        cv.setText(titleResId);
        cv.setTextColor(getResources().getColor(textColor));
    }

    public void enableTitleBar(int titleResId) {
        $View(R.id.titleBar).setVisibility(View.VISIBLE);
        TextView cv = $View(R.id.centerText);
        cv.setText(titleResId);
    }

    /**
     * Passing true hides that part with GONE, and passing false shows it again.
     */
    public void disableRight(boolean removeText, boolean removeIcon) {
        rightText.setVisibility(removeText ? View.GONE : View.VISIBLE);
        rightIcon.setVisibility(removeIcon ? View.GONE : View.VISIBLE);
    }

    public void enableRightText(int res, int color) {
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(res);
        rightText.setTextColor(getResources().getColor(color));
    }

    public void enableRightText(int res) {
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(res);
    }

    public void enableRightImage(int icon) {
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.setImageResource(icon);
    }

    public void enableLeftImage(int icon) {
        leftIcon.setVisibility(View.VISIBLE);
        leftIcon.setImageResource(icon);
    }

    public void settRootBG(int resid) {
        rootLayout.setBackgroundResource(resid);
    }

    /**
     * 使用资源的id传递文字
     *
     * @param left  左边的内容
     * @param title 中间的标题
     * @param right 右边的内容
     */
    public void initTitleTxt(int left, int title, int right) {
        // Only this overload forces the left area visible; the String overloads leave it as it is.
        $View(R.id.leftLayout).setVisibility(View.VISIBLE);
        // Each id goes through getString, so an id that does not exist, such as 0, throws
        // Resources.NotFoundException.
        initTitleTxt($str(left), $str(title), $str(right));
    }


    /**
     * 中间的title使用资源的id
     *
     * @param left
     * @param title
     * @param right
     */
    public void initTitleTxt(String left, int title, String right) {
        initTitleTxt(left, $str(title), right);
    }

    /**
     * 初始化title 显示
     *
     * @param left  左边显示的icon
     * @param right 右边显示的icon
     */
    public void initTitleIcon(boolean left, boolean right) {
        leftIcon.setVisibility(left ? View.VISIBLE : View.GONE);
        rightIcon.setVisibility(right ? View.VISIBLE : View.GONE);
    }

    /**
     * 右边显示事件
     * @param rightiew
     */
    public void onRightClick(View rightiew) {

    }

    /**
     * 使用图片的id初始化title显示
     *
     * @param left
     * @param right
     */
    public void initTitleIcon(int left, int right) {
        // A value of 0 hides the icon, and any other value is used as a drawable id; only a
        // non-zero left icon also makes the whole left area visible.
        if (left != 0) {
            $View(R.id.leftLayout).setVisibility(View.VISIBLE);
            leftIcon.setImageResource(left);
            leftIcon.setVisibility(View.VISIBLE);
        } else {
            leftIcon.setVisibility(View.GONE);
        }
        if (right != 0) {
            rightIcon.setImageResource(right);
            rightIcon.setVisibility(View.VISIBLE);
        } else {
            rightIcon.setVisibility(View.GONE);
        }
    }

    /**
     * 使用字符串传递文字
     *
     * @param left
     * @param title
     * @param right
     */
    public void initTitleTxt(String left, String title, String right) {
        // A null or empty left or right string hides its text with GONE instead of showing an
        // empty label.
        leftText.setVisibility(TextUtils.isEmpty(left) ? View.GONE : View.VISIBLE);
        leftText.setText(left);
        rightText.setVisibility(TextUtils.isEmpty(right) ? View.GONE : View.VISIBLE);
        rightText.setText(right);
        TextView cv = $View(R.id.centerText);
        cv.setVisibility(View.VISIBLE);
        cv.setText(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the first one after onCreate, with changeBG always
        // before initSelf.
        changeBG();
        initSelf();
    }

    public void changeBG() {

    }

    protected void initSelf() {

    }

    /**
     * The cast is unchecked, so choosing the wrong T fails with ClassCastException where the
     * result is assigned; an id missing from the layout gives null.
     */
    protected<T extends View> T $View(int resId) {
        return (T) findViewById(resId);
    }

    protected String $str(int resId) {
        return getString(resId);
    }

    public FragmentActivity getUI() {
        return this;
    }

    public final void toast(int toast) {
        toast(getString(toast));
    }

    public final void toast(final String toast) {
        // runOnUiThread runs at once on the UI thread and posts from other threads, so these
        // toasts can be called from worker threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getUI(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public final void toast(final String toast, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getUI(), toast, duration).show();
            }
        });
    }

    public final void toast(int toast, int duration) {
        toast(getString(toast), duration);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called once per onCreate, after the subclass layout has been inflated and before initEvents.
     */
    public abstract void initAfterCreate();

    /**
     * Returns the layout id that is inflated into contentLayout.
     */
    public abstract int loadLayout();
}
