/*
 * Feeds a list of Channel objects to an Android list view, turning each one into a row with its
 * title, number and favourite marker. getView inflates a row only when no recycled view is
 * offered, and keeps the row's child views in a ViewHolder stored as the view's tag so that reused
 * rows skip the lookups. The caller's list is shared by reference and can be replaced with
 * setChannelList.
 */
package com.privinor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinor.bean.Channel;
import com.privinor.livetv2.R;

import java.util.ArrayList;

public class ChannelAdapter extends BaseAdapter{
	private ArrayList<Channel> channelList;
	private Context context;
	public ChannelAdapter() {}
	public ChannelAdapter(Context context) {
		this.context=context;
	}
	
	public ChannelAdapter(ArrayList<Channel> list, Context context){
		// A null list is replaced by an empty one. Any other list is kept as given, not copied.
		this.channelList = (list == null)? new ArrayList<Channel>() : list;
		this.context = context;
	}
	
	
	
	/**
	 * After calling this, the caller must call notifyDataSetChanged for the list view to redraw
	 * with the new list.
	 */
	public void setChannelList(ArrayList<Channel> list) {
		this.channelList = (list == null)? new ArrayList<Channel>() : list;
	}

	@Override
	public int getCount() {
		return channelList == null ? 0 : channelList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return channelList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids follow position, so an item's id changes when the list is reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.channel_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imgFav = (ImageView)convertView.findViewById(R.id.live_channellist_item_fav_img);
			viewHolder.txtName = (TextView)convertView.findViewById(R.id.live_channellist_item_name_txt);
			viewHolder.txtNum = (TextView)convertView.findViewById(R.id.live_channellist_item_num_txt);
			
			convertView.setTag(viewHolder);
			
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		final Channel channel = channelList.get(position);
		
		viewHolder.txtName.setText(channel.getTitle());
		viewHolder.txtNum.setText(channel.getNum());
		
		viewHolder.SetFav(channel.isFav());

		return convertView;
	}
	
	static class  ViewHolder{
		ImageView imgFav;
		TextView txtName;
		TextView txtNum;
		ImageView imgSharp;
		
		
		public void SetFav(boolean isFav){
			// INVISIBLE keeps the marker's space, so rows stay aligned.
			int nSel = isFav ? View.VISIBLE : View.INVISIBLE;
			// The tag records the visibility last applied to this marker. The tag stays with a
			// recycled row, so the comparison stays correct when the row is reused.
			Integer mTag = (Integer)imgFav.getTag();
			
			// only touch the view when the visibility actually changes
			if(imgFav.getTag() == null || mTag != nSel){
				imgFav.setVisibility(nSel);
				imgFav.setTag(nSel);
			}
		}
	}
}
