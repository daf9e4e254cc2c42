/*
 * Base list adapter over the ArrayList handed in by the caller: count and items are read straight
 * from that list, and each row's id is its position. Subclasses supply getView.
 */
package com.garveto.nplibrary;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter over a shared ArrayList; subclasses supply getView.
 */
public abstract class NpAdapter<T> extends BaseAdapter {
    protected Context context;
    /**
     * Kept as the caller's reference and not copied, so later changes to that list change what the
     * adapter reports.
     */
    protected ArrayList<T> datas;

    public NpAdapter(Context context, ArrayList<T> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
