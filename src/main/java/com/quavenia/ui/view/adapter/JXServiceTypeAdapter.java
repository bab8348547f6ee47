/*
 * Lists service types by their description and reports a tapped row to the listener set through
 * setOnChooseServiceTypeListener. getView reuses a tagged Viewholder and sets the click handler
 * again on every call. refresh replaces the data and redraws the list.
 */
package com.quavenia.ui.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.chat.mcs.entity.JXServiceType;
import com.quavenia.ui.R;

import java.util.List;

public class JXServiceTypeAdapter extends JXBasicAdapter<JXServiceType, ListView>{
	private LayoutInflater layoutInflater;
	public JXServiceTypeAdapter(Context context, List<JXServiceType> list) {
		super(context, list);
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Viewholder viewholder = null;
		if(convertView == null){
			viewholder = new Viewholder();
			convertView = layoutInflater.inflate(R.layout.jx_item_workgroup, parent, false);
			viewholder.nameTextView = (TextView)convertView.findViewById(R.id.tv_displayName);
			viewholder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.rl_root);
			convertView.setTag(viewholder);
		}else{
			viewholder = (Viewholder)convertView.getTag();
		}
		
		
		
		viewholder.nameTextView.setText(list.get(position).getDesc());
		
		// The handler reads list.get(position) at tap time, so after a refresh it reports whatever
		// item now sits at that position. If no listener is set, the tap is ignored.
		viewholder.rootLayout.setOnClickListener(v -> {
            if(chooseServiceTypeListener != null){
                chooseServiceTypeListener.onchoose(list.get(position));
            }
        });
		
		return convertView;
	}
	
	/**
	 * Can be set or replaced at any time, because each tap checks the field when it happens.
	 */
	private OnChooseServiceTypeListener chooseServiceTypeListener;
	public void setOnChooseServiceTypeListener(OnChooseServiceTypeListener listener){
		this.chooseServiceTypeListener = listener;
	}
	
	public interface OnChooseServiceTypeListener{
		public void onchoose(JXServiceType item);
	}

    public void refresh(List<JXServiceType> serviceTypes) {
		this.list.clear();
		this.list.addAll(serviceTypes);
		notifyDataSetChanged();
	}
	
	static class Viewholder{
		TextView nameTextView;
		RelativeLayout rootLayout;
	}
}
