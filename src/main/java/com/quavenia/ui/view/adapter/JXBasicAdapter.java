package com.quavenia.ui.view.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the SDK's list adapters: one row per element of {@code list}. V is the list view kind
 * the adapter fills.
 */
public abstract class JXBasicAdapter<T, V> extends BaseAdapter {

    protected List<T> list;
    protected Context context;

    public JXBasicAdapter(Context context, List<T> list) {
        this.context = context;
        // The list is held as given, not copied; callers change it and then notify the adapter.
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when rows move.
        return position;
    }
}
