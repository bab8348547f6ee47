/*
 * Fills each list row with the text of one survey option, in the platform's one-line list item
 * layout; the row count and the item lookup come from the base adapter, so a null list shows no
 * rows.
 */
package com.quavenia.ui.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXSatisfication;

import java.util.List;

/**
 * The option rows of a satisfaction survey, one text line each.
 */
public class JXEvaluateAdapter extends JXBasicAdapter<JXSatisfication.Option, ListView> {

    public JXEvaluateAdapter(Context context, List<JXSatisfication.Option> list, JXSatisfication satisfication) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when the list hands back no recycled view. The parent is
            // passed with attach set to false, so the row gets the parent's layout params without
            // being added to it here.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(list.get(position).getText());
        return convertView;
    }
}
