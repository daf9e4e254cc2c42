/*
 * Modal dialog that shows download progress as text and has two buttons. Each button cancels the
 * dialog and then calls an empty hook: onLeftClick for the cancel button and onRightClick for the
 * other, which subclasses override to react. The updataPro overloads post the text change to the
 * UI thread of the Activity passed in, so a download thread can call them.
 */
package com.garveto.upg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DownloadProgressDialog extends Dialog {

    protected Context mContext;

    private TextView progress;

    /**
     * The context must be an Activity, because updataPro casts it to post to the UI thread.
     */
    public DownloadProgressDialog(Context context) {
        super(context, R.style.dialog_style);
        this.mContext = context;
    }

    public void onLeftClick() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialog_down_progress);
        // The label is only looked up here, so updataPro relies on onCreate having run, which
        // happens when the dialog is first shown.
        progress = findViewById(R.id.progress);
        ((Button) findViewById(R.id.cancel_btn)).setText(R.string.cancel);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancel fires any OnCancelListener and dismisses the dialog before the hook runs.
                cancel();
                onLeftClick();
            }
        });
        ((Button) findViewById(R.id.ok_btn)).setText("后台运行");
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
                onRightClick();
            }
        });
    }

    public void onRightClick() {
    }

    /**
     * Returns this so creating and showing can be chained.
     */
    public DownloadProgressDialog showDialog() {
        show();
        return this;
    }

    /**
     * The int overload shows the number itself, not a string resource with that id.
     */
    public void updataPro(final int pro) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setText(String.valueOf(pro));
            }
        });
    }

    public void updataPro(final String pro) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setText(pro);
            }
        });
    }
}
