/*
 * Shows RecomAppInfo entries as rows with an icon, a name and an installed marker. The list view
 * calls getCount and getView, and getView reuses recycled rows through the ViewHolder in their
 * tag. It then fills every view from the entry at that position, falling back to defaults where
 * the entry lacks data. getAppItem returns the same element as getItem, but already typed, so
 * callers need no cast.
 */
package com.privinor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privinor.bean.RecomAppInfo;
import com.privinor.livetv2.R;

import java.util.ArrayList;

/**
 * 电视推荐应用
 */
public class RecomAppsAdapter extends BaseAdapter{
	private Context mContext;
	private ArrayList<RecomAppInfo> mAppsList;

	public RecomAppsAdapter() {}
	public RecomAppsAdapter(Context context) {
		this.mContext=context;
	}
	
	public RecomAppsAdapter(ArrayList<RecomAppInfo> appsList, Context context){
		// A null list is stored as an empty one. Otherwise the caller's list is shared, not
		// copied.
		this.mAppsList = (appsList == null)? new ArrayList<RecomAppInfo>() : appsList;
		this.mContext = context;
	}
	
	public void setAppsList(ArrayList<RecomAppInfo> appsList) {
		// The list view only redraws after the caller calls notifyDataSetChanged.
		this.mAppsList = (appsList == null)? new ArrayList<RecomAppInfo>() : appsList;
	}

	@Override
    public int getCount() {
		return mAppsList == null ? 0 : mAppsList.size();
	}
	
	public RecomAppInfo getAppItem(int position){
		return mAppsList.get(position);
	}
	
	@Override
    public Object getItem(int position) {
		return mAppsList.get(position);
	}
	
	@Override
    public long getItemId(int position) {
		return position;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.recom_apps_item, null);
			viewHolder = new ViewHolder();
			viewHolder.ivAppIcon = (ImageView)convertView.findViewById(R.id.app_icon);
			viewHolder.ivInstall = (ImageView)convertView.findViewById(R.id.install_info);
			viewHolder.tvAppName = (TextView)convertView.findViewById(R.id.app_name);
			
			convertView.setTag(viewHolder);
			
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Each branch below sets its view, since a recycled row would otherwise keep the name,
		// marker or image of an earlier entry.
		RecomAppInfo appinfo = mAppsList.get(position);
		
		String appName = appinfo.getAppName();
		// A null or empty name is replaced with a fixed fallback label.
		if(!TextUtils.isEmpty(appName)){
			viewHolder.tvAppName.setText(appName);
		} else {
			viewHolder.tvAppName.setText("推荐应用");
		}
		
		if(appinfo.isInstalled()){
			viewHolder.ivInstall.setVisibility(View.VISIBLE);
		} else {
			// GONE, unlike INVISIBLE, frees the marker's space for apps that are not installed.
			viewHolder.ivInstall.setVisibility(View.GONE);
		}
		
		Drawable icon = appinfo.getIcon();
		Bitmap pic = appinfo.getPic();
		
		// Image priority is the Drawable icon first, then the Bitmap, and the bundled default
		// image only when both are null.
		if(icon != null){
			viewHolder.ivAppIcon.setImageDrawable(icon);
		} else if (pic != null) {
			viewHolder.ivAppIcon.setImageBitmap(pic);
		} else {
			viewHolder.ivAppIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.recom_app_def));
		}

		return convertView;
	}
	
	static class  ViewHolder{
		ImageView ivAppIcon;//应用图标
		ImageView ivInstall;//是否安装标识
		TextView tvAppName;//应用名
	}
}
