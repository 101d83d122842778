/*
 * A focusable popup that lists the channels of one group, taking the group's title and channels
 * from ChannelManager by index. The left and right arrow images, and DPAD left and right key
 * presses, step listIndex through stepChannelList and reload the title and list with the first row
 * selected. A click sends the row position and listIndex to the owner's handler and closes the
 * popup.
 */
package com.privinor.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privinor.activity.ChannelManager;
import com.privinor.adapter.ChannelListAdapter;
import com.privinor.bean.Channel;
import com.privinor.livetv2.R;
import com.privinor.util.ConstantUtil;

import java.util.ArrayList;

public class ChannelListPopupWindow extends PopupWindow implements
		AdapterView.OnItemClickListener {
	private ChannelListAdapter adapter;
	private static final String TAG = "ChannelList";

	private ListView channelList;

	private Context mContext;

	private Handler mHandler;

	private TextView txtChannelType;

	/**
	 * The group currently shown. It starts at 0, is stepped through ChannelManager and is sent
	 * along with every click.
	 */
	private int listIndex;

	private ChannelManager channelManager;

	/**
	 * This swaps the adapter's list without changing listIndex or the title, and it does not call
	 * notifyDataSetChanged itself.
	 */
	public void setChannelList(ArrayList<Channel> channelList) {
		adapter.setChannelList(channelList);
	}

	public ChannelListPopupWindow(Context context, Handler handler,
			int hideDelay) {
		super(context);
		mContext = context;
		mHandler = handler;
		adapter = new ChannelListAdapter(context);
		channelManager = ChannelManager.instance(context);
		init();

	}

	private void init() {
		// PopupWindow relies on a background drawable to close on an outside touch or the back
		// key.
		setBackgroundDrawable(new BitmapDrawable());
		// Focus lets the popup's views receive remote-control keys.
		setFocusable(true);
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The layout is inflated into MyLinearLayout so that its dispatchKeyEvent sees left and
		// right before the ListView does.
		MyLinearLayout myLayout = new MyLinearLayout(mContext);
		LinearLayout inflatedLayout = (LinearLayout) LayoutInflater.from(
				mContext).inflate(R.layout.channel_list, myLayout);
		ImageView leftImg = (ImageView) inflatedLayout
				.findViewById(R.id.changetype_left);
		leftImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				turnList(ChannelManager.STEP_LESSEN);
			}
		});

		ImageView rightImg = (ImageView) inflatedLayout
				.findViewById(R.id.changetype_right);
		rightImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				turnList(ChannelManager.STEP_ADD);
			}
		});

		txtChannelType = (TextView) inflatedLayout
				.findViewById(R.id.live_channellist_layout_channeltype_txt);
		channelList = (ListView) inflatedLayout
				.findViewById(R.id.live_channellist_layout_channel_list);
		channelList.setAdapter(adapter);
		channelList.setOnItemClickListener(this);

		setContentView(myLayout);
	}

	class MyLinearLayout extends LinearLayout {
		public MyLinearLayout(Context context) {
			super(context);
		}

		public MyLinearLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Only ACTION_DOWN of left or right switches the group, and that event is consumed.
		 * Key-ups and all other keys, such as up and down for scrolling, go through normal
		 * dispatch.
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			boolean flag = true;
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				turnList(ChannelManager.STEP_LESSEN);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				turnList(ChannelManager.STEP_ADD);
			} else {
				flag = super.dispatchKeyEvent(event);
			}
			return flag;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View view, int position, long id) {
		Bundle data = new Bundle();
		// The handler receives TV_specified with the clicked position and the index of the list it
		// came from.
		data.putInt("channelIndex", position);
		data.putInt("menuIndex", listIndex);
		Message msg = new Message();
		msg.what = ConstantUtil.TV_specified;
		msg.setData(data);
		mHandler.sendMessage(msg);
		dismiss();
	}

	public void setSelected(int pos) {
		channelList.setSelection(pos);
	}

	/**
	 * Each switch of group starts with the first channel selected.
	 */
	protected void turnList(int step) {
		listIndex = channelManager.stepChannelList(listIndex, step);
		refreshView(listIndex, 0);
	}

	private void refreshView(int listIndex, int indexSelected) {
		this.listIndex = listIndex;
		String title = channelManager.getMenuTitle(listIndex);
		txtChannelType.setText(title);
		adapter.setChannelList(channelManager.getListByIndex(listIndex));
		// The ListView redraws only after the adapter is notified of the new list.
		adapter.notifyDataSetChanged();
		channelList.setSelection(indexSelected);
	}
}
