/*
 * Shows ChannelType entries as one-line rows whose titles get spaces inserted between characters,
 * chosen by the title's length. getView reuses a row through the ViewHolder in its tag and
 * rebuilds the spaced string on every call. setList keeps the caller's list as given, including
 * null, which getCount reports as 0.
 */
package com.privinor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privinor.bean.ChannelType;
import com.privinor.livetv2.R;

import java.util.ArrayList;

public class TypeAdapter extends BaseAdapter {
	private Context	  mContext;
	private ArrayList<ChannelType> list;
	
	public TypeAdapter(Context context) {
		this.mContext = context;
	}
	
	public void setList(ArrayList<ChannelType> list){
		// There is no null check here, so getItem and getView need a non-null list whenever
		// getCount is above 0.
		this.list = list;
	}

	@Override
	public int getCount() {
		
		return (list == null) ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
	
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.live_type_item, null);
			ViewHolder h = new ViewHolder();
			h.type_name = (TextView) convertView.findViewById(R.id.channelTypeName);
			convertView.setTag(h);
		}
		
		final ViewHolder	viewHolder = (ViewHolder) convertView.getTag();
		
		ChannelType type = list.get(position);
		
		// split into single characters behind a leading placeholder (element 0), which the loops skip
		String[] splitS = (" " + type.title).split("");
		
		StringBuffer s = new StringBuffer();
		// Element 0 is the placeholder, so a length of 8 means seven characters. Spaces follow
		// only characters 5 and 6, so ABCDEFG becomes ABCDE  F  G.
		if(splitS.length == 8){
			for (int i = 0; i < splitS.length; i++) {
				if(i != 0){
					s.append(splitS[i]);
					if(i < splitS.length - 1 && i > 4){
						s.append("  ");
					}
				}
			}
		}else if (splitS.length == 7){
			for (int i = 0; i < splitS.length; i++) {
				if(i != 0){
					s.append(splitS[i]);
					if(i < splitS.length - 1 && i > 4){
						s.append("        ");
					}
				}
			}
		}else if (splitS.length == 4){
			for (int i = 0; i < splitS.length; i++) {
				if(i != 0){
					s.append(splitS[i]);
					if(i < splitS.length - 1){
						s.append("  ");
					}
				}
			}
		}else if (splitS.length == 3){
			for (int i = 0; i < splitS.length; i++) {
				if(i != 0){
					s.append(splitS[i]);
					if(i < splitS.length - 1){
						s.append("        ");
					}
				}
			}
		}else{
			// Titles of any other length are shown unchanged.
			s.append(type.title);
		}
		
		viewHolder.type_name.setText(s.toString());
	
		return convertView;
	}
	
	public static  class  ViewHolder{
		public TextView type_name;
	}

}
