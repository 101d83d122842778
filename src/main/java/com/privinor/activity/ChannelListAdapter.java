/*
 * Binds a list of Channel objects to rows built from channel_list_item, showing each channel's
 * title, number and favourite marker. getView reuses recycled rows, finding their views once and
 * keeping them in a ViewHolder stored as the row's tag. The list can be replaced through
 * setChannelList, and a null list passed there or to the constructor becomes an empty one.
 */
package com.privinor.activity;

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

public class ChannelListAdapter extends BaseAdapter {

    private ArrayList<Channel> channelList;
    private Context context;

    /**
     * The no-argument and context-only constructors leave channelList null; getCount then reports
     * 0 until setChannelList is called.
     */
    public ChannelListAdapter() {

    }

    public ChannelListAdapter(Context context) {
        this.context = context;
    }

    public ChannelListAdapter(ArrayList<Channel> channelList, Context context) {
        this.channelList = channelList == null ? new ArrayList<Channel>() : channelList;
        this.context = context;
    }

    public void setChannelList(ArrayList<Channel> channelList) {
        this.channelList = channelList == null ? new ArrayList<Channel>() : channelList;
    }

    @Override
    public int getCount() {
        return this.channelList == null ? 0 : this.channelList.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this does not guard against a null list.
        return this.channelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            // Inflates with no parent; this runs only for a new row, and the view lookups below
            // are cached in the tag.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.channel_list_item, null);
            holder = new ViewHolder();
            holder.imgFav = (ImageView) convertView.findViewById(R.id.live_channellist_item_fav_img);
            holder.txtName = (TextView) convertView.findViewById(R.id.live_channellist_item_name_txt);
            holder.txtNum = (TextView) convertView.findViewById(R.id.live_channellist_item_num_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Channel channel = this.channelList.get(position);

        holder.txtName.setText(channel.getTitle());
        holder.txtNum.setText(channel.getNum());
        holder.SetFav(channel.isFav());


        return convertView;
    }

    static class ViewHolder {
        ImageView imgFav;
        TextView txtName;
        TextView txtNum;

        /**
         * The tag holds the last visibility applied, so an unchanged state skips setVisibility.
         * Example: true gives VISIBLE; if the tag already holds VISIBLE nothing happens, and a
         * null tag always applies the value.
         */
        public void SetFav(boolean value) {
            int fav = value ? View.VISIBLE : View.INVISIBLE;
            Integer tFav = (Integer) imgFav.getTag();
            // tFav != fav unboxes tFav, so the values are compared as numbers, not as object
            // references.
            if ((imgFav.getTag() == null) || (tFav != null && tFav != fav)) {
                imgFav.setVisibility(fav);
                imgFav.setTag(fav);
            }

        }
    }

}
