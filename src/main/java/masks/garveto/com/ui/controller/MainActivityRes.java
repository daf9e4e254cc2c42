/*
 * Sets up the main screen's shell: a title bar, three pages stacked in one container with only the
 * first shown, and a three-item image navigation bar whose count and images come from the
 * overrides below. It also wires the app update flow. Each time the activity resumes, it registers
 * a callback with UpgradeService. A reported new version then leads to a confirmation alert, a
 * download whose progress fills the dialog built once by initDialog, and an install when the
 * download finishes.
 */
package masks.garveto.com.ui.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ImageView;

import com.garveto.nplibrary.controller.SelectPageWithImageViewController;
import com.garveto.upg.AppUpdateUtil;
import com.garveto.upg.DownloadProgressDialog;
import com.garveto.upg.R;
import com.garveto.upg.UpdateBean;
import com.garveto.upg.UpgradeService;
import com.garveto.upg.bean.AppVersion;

import java.io.File;
import java.util.ArrayList;

import masks.nopointer.com.App;
import masks.garveto.com.ui.controller.page.Page1;
import masks.garveto.com.ui.controller.page.Page2;
import masks.garveto.com.ui.controller.page.Page3;

public abstract class MainActivityRes extends SelectPageWithImageViewController {
    protected Page1 page1;
    protected Page2 page2;
    protected Page3 page3;

    @Override
    public void initAfterCreate() {
        enableTitleBar(R.string.app_name,com.limaodong.respirator.R.color.white,com.limaodong.respirator.R.color.theme_color);
        disableRight(true,true);
        initPagess();
        initDialog();
    }
    /**
     * Built once in initDialog and reused by the update download below, which shows it, feeds it
     * progress and closes it. The update flow depends on it having been built first.
     */
    private DownloadProgressDialog progressDialog = null;

    private void initDialog() {
        // The null check keeps one dialog for the activity even if initDialog runs again.
        if (progressDialog == null) {
            progressDialog = new DownloadProgressDialog(this) {
                @Override
                public void onLeftClick() {
                    super.onLeftClick();
                    AppUpdateUtil.getInstance(getUI()).cancel();
                }

                @Override
                public void onRightClick() {
                    super.onRightClick();
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
            };
            // Neither back nor a touch outside closes it, so only its two buttons or the finish
            // handler below can close it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Each page is added only while its field is null, so a second call adds no duplicate
     * fragment. All three go into the same container, and the hide and show calls in the same
     * transaction leave only page1 visible; without them all three would overlap.
     */
    private void initPagess() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (page1 == null) {
            page1=new Page1();
            transaction.add(com.limaodong.respirator.R.id.pageContent, page1);
        }
        if (page2 == null) {
            page2=new Page2();
            transaction.add(com.limaodong.respirator.R.id.pageContent, page2);
        }
        if (page3 == null) {
            page3=new Page3();
            transaction.add(com.limaodong.respirator.R.id.pageContent, page3);
        }
        transaction.hide(page2);
        transaction.hide(page3);
        transaction.show(page1);
        transaction.commit();
    }


    @Override
    protected void initSelf() {
        super.initSelf();
        settRootBG(com.limaodong.respirator.R.color.mainTitleBg);
    }

    @Override
    protected int getCount() {
        return getSelectRes().length;
    }

    @Override
    protected ArrayList<ImageView> getViews() {
        ArrayList<ImageView> result = new ArrayList<>();
        result.add($View(com.limaodong.respirator.R.id.nav_item1));
        result.add($View(com.limaodong.respirator.R.id.nav_item2));
        result.add($View(com.limaodong.respirator.R.id.nav_item3));
        return result;
    }

    @Override
    protected int[] getSelectRes() {
        return new int[]{com.limaodong.respirator.R.mipmap.nav_item1_select, com.limaodong.respirator.R.mipmap.nav_item2_select, com.limaodong.respirator.R.mipmap.nav_item3_select};
    }

    @Override
    protected int[] geUnSelectRes() {
        return new int[]{com.limaodong.respirator.R.mipmap.nav_item1_unselect, com.limaodong.respirator.R.mipmap.nav_item2_unselect, com.limaodong.respirator.R.mipmap.nav_item3_unselect};
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpgradeService.getService().initUpdateSer(new UpgradeService.UpdateCallback() {
            @Override
            public void onNewVersionApp(AppVersion newVersionInfo, final UpdateBean updateBean) {
                Log.e("debug_version:",updateBean.toString());
                // The update callback may arrive off the main thread, so the alert is built on the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alert = new AlertDialog.Builder(getUI()).setTitle("更新提示").setMessage("发现新的版本："+newVersionInfo.getVersionStr()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is shown reset to 0 before the download starts, so a
                                // previous run's figure is replaced.
                                progressDialog.showDialog().updataPro("0");
                                AppUpdateUtil.getInstance(getUI()).downLoad(updateBean, new AppUpdateUtil.DownloadCallback() {
                                    @Override
                                    public void onCancel() {

                                    }

                                    @Override
                                    public void onPrgress(final float pro) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Progress is formatted with two decimals and a
                                                // percent sign, so 37.5 becomes 37.50%. It is posted
                                                // to the UI thread like the other download
                                                // callbacks.
                                                progressDialog.updataPro(String.format("%.2f%%",pro));
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFinish(File newAppFile) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The progress dialog is closed before the installer
                                                // is started.
                                                progressDialog.cancel();
                                                AppUpdateUtil.getInstance(getUI()).toInstall(App.getApp());
                                            }
                                        });

                                    }
                                });
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                        // Set after show so that back and outside touches can't dismiss the alert;
                        // the user must pick one of the two buttons.
                        alert.setCanceledOnTouchOutside(false);
                        alert.setCancelable(false);
                    }
                });
            }
        },this);
    }
}
