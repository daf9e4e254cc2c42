/*
 * Turns a group of ImageViews into a single-select bar whose images swap on selection. The
 * subclass supplies the views, their count, and parallel arrays of selected and unselected image
 * ids. On every resume, if enableSelectEvent is true, the sizes are checked and a Click listener
 * is attached to each index; then index 0 is selected. Selecting redraws all views as unselected,
 * gives the chosen one its selected image, makes it unclickable, and calls onSelect.
 */
package com.garveto.nplibrary.controller;

import android.view.View;
import android.widget.ImageView;

import com.garveto.nplibrary.exception.SelectPageException;

import java.util.ArrayList;

/**
 * Controller解决方案，之间切换模式选中切换ImageView的图片
 */
public abstract class SelectPageWithImageViewController extends BaseController {

    @Override
    protected void initEvents() {
        super.initEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (enableSelectEvent()) {
            try {
                // A size mismatch is only printed, and the listener setup below still runs.
                veryfyCfg();
            } catch (SelectPageException e) {
                e.printStackTrace();
            }
            int len = getCount();
            for (int i = 0; i < len; i++) {
                getViews().get(i).setOnClickListener(new Click(i));
            }
        }
        // This runs even when selection events are off, so every resume resets the selection to
        // the first view.
        choiceSelect(0);
    }

    /**
     * 选择某个ImageView
     *
     * @param index
     */
    protected void choiceSelect(int index) {
        // index must lie in 0..count-1 and both arrays must have at least count entries; otherwise
        // the ArrayList or array access throws.
        int len = getCount();
        for (int i = 0; i < len; i++) {
            getViews().get(i).setImageResource(geUnSelectRes()[i]);
            getViews().get(i).setClickable(true);
        }
        getViews().get(index).setImageResource(getSelectRes()[index]);
        // Making the chosen view unclickable stops a second tap from calling onSelect again for
        // the same index.
        getViews().get(index).setClickable(false);
        onSelect(index);
    }

    /**
     * Each listener keeps the index it was created with; the listeners are replaced on every
     * resume.
     */
    class Click implements View.OnClickListener {
        private int index;

        private Click(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            choiceSelect(index);
        }
    }

    /**
     * 验证参数正确性
     *
     * @throws SelectPageException
     */
    private void veryfyCfg() throws SelectPageException {
        if (getCount() != getViews().size()) {
            throw new SelectPageException("getCount 和返回的数量不一致！！！");
        }
        if (getCount() != getSelectRes().length) {
            throw new SelectPageException("getCount 和getSelectRes()返回的数量不一致！！！");
        }
        if (getCount() != geUnSelectRes().length) {
            throw new SelectPageException("getCount 和返回geUnSelectRes()的数量不一致！！！");
        }
        if (getSelectRes().length != geUnSelectRes().length) {
            throw new SelectPageException("getSelectRes() 和返回geUnSelectRes()的数量不一致！！！");
        }
        if (getViews().size() != geUnSelectRes().length) {
            throw new SelectPageException("getViews() 和返回geUnSelectRes()的数量不一致！！！");
        }
    }

    /**
     * 选中后回调这个函数
     *
     * @param index
     */
    protected abstract void onSelect(int index);

    protected abstract ArrayList<ImageView> getViews();

    public abstract boolean enableSelectEvent();

    protected abstract int getCount();

    protected abstract int[] getSelectRes();

    protected abstract int[] geUnSelectRes();
}
