/*
 * Fragment base that inflates the layout from loadPageXmlId, stores it in contentView, and calls
 * initPage before returning it. This order lets initPage use $View, which searches contentView;
 * calling $View before onCreateView dereferences a null contentView.
 */
package com.garveto.nplibrary.page;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 简单的全功能Page
 */

public abstract class BasePage extends Fragment {
    protected View contentView = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        contentView = inflater.inflate(loadPageXmlId(), container, false);
        initPage();

        return contentView;
    }

    protected <T extends View> T $View(int viewRes) {
        return (T) contentView.findViewById(viewRes);
    }

    protected String $str(int res) {
        return getString(res);
    }

    protected abstract int loadPageXmlId();

    protected abstract void initPage();
}
