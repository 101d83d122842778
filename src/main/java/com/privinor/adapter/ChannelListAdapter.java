/*
 * Adapts a list of Channel objects into list-view rows, each showing the title, the number and a
 * favourite marker. A recycled row is reused through the ViewHolder kept in its tag, and the child
 * views are only looked up for newly inflated rows. getCount reports 0 until a non-null list is
 * set.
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

public class ChannelListAdapter extends BaseAdapter{
	private ArrayList<Channel> channelList;
	private Context context;
	public ChannelListAdapter() {}
	public ChannelListAdapter(Context context) {
		this.context=context;
	}
	
	public ChannelListAdapter(ArrayList<Channel> list, Context context){
		this.channelList = (list == null)? new ArrayList<Channel>() : list;
		this.context = context;
	}
	
	
	
	public void setChannelList(ArrayList<Channel> list) {
		// A null list becomes an empty list. Callers must then call notifyDataSetChanged so the
		// view refreshes.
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
		
		// Every call rewrites all three views, because a recycled row still shows the previous
		// channel.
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

		public void SetFav(boolean isFav){
			// INVISIBLE rather than GONE, so the marker keeps its space and names stay in one
			// column.
			int nSel = isFav ? View.VISIBLE : View.INVISIBLE;
			// The tag caches the last visibility. For example, two favourite channels drawn into
			// the same row in a row call setVisibility only once.
			Integer mTag = (Integer)imgFav.getTag();
			
			// only touch the view when the visibility actually changes
			if(imgFav.getTag() == null || mTag != nSel){
				imgFav.setVisibility(nSel);
				imgFav.setTag(nSel);
			}
		}
	}
}
