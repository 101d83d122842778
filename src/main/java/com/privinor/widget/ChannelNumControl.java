/*
 * A small overlay at the top right that collects digit keys into a channel number of up to three
 * digits. Each chooseNum or show call restarts a timer of HIDE_TIME ms on the owner's handler.
 * When the timer fires, doTask sends the number as TV_choose_num, removes the overlay and clears
 * the text. The overlay is attached and detached only after checking its parent.
 */
package com.privinor.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinor.livetv2.R;
import com.privinor.util.ConstantUtil;

public class ChannelNumControl extends LinearLayout {

	/**
	 * Delay in milliseconds between the last key or show() and submission of the number.
	 */
	private static final int HIDE_TIME = 3000;

	private TextView keyNumTxt;

	private WindowManager wm;

	private WindowManager.LayoutParams mDecorLayoutParams;

	private Context context;

	private Handler handler;

	public ChannelNumControl(Context context, Handler handle) {
		super(context);
		this.context = context;
		this.handler = handle;
		init();
	}

	private void init() {
		initFloatingWindowLayout();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.num_key, this);
		keyNumTxt = (TextView) view.findViewById(R.id.key_num_txt);
	}

	private void initFloatingWindowLayout() {
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mDecorLayoutParams = new WindowManager.LayoutParams();
		WindowManager.LayoutParams p = mDecorLayoutParams;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = WindowManager.LayoutParams.WRAP_CONTENT;
		p.gravity = Gravity.TOP | Gravity.RIGHT;
		p.format = PixelFormat.TRANSLUCENT;
		p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
	}

	public void chooseNum(int keyNum) {
		// One leading zero is dropped before appending. For example, "0" followed by key 7 becomes
		// "7", and "12" followed by 3 becomes "123".
		String nameNum = (keyNumTxt.getText().toString()).replaceFirst("^0", "");
		// 设置换台时相应的台标号
		if (nameNum.length() < 3) {
			// The pending submission is removed before being reposted, so only the last key's
			// timer fires.
			handler.removeCallbacks(doTask);

			keyNumTxt.setText(nameNum + keyNum);

			handler.postDelayed(doTask, HIDE_TIME);
		}
	}
	
	Runnable doTask = new Runnable() {
		
		@Override
		public void run() {
			String name = keyNumTxt.getText().toString();
			Message msg = new Message();
			// The handler receives TV_choose_num with the entered number in arg1; the display is
			// then cleared for the next entry.
			msg.what = ConstantUtil.TV_choose_num;
			msg.arg1 = Integer.valueOf(name);
			handler.sendMessage(msg);
			dismiss();
			keyNumTxt.setText("");
		}
	};

	public void show() {

		handler.removeCallbacks(doTask);

		handler.postDelayed(doTask, HIDE_TIME);

		// The overlay is added only once, and show() can be called again to extend the timer.
		if (getParent() == null)
			wm.addView(ChannelNumControl.this, mDecorLayoutParams);

	}

	public void dismiss() {
		if (getParent() != null)
			wm.removeView(ChannelNumControl.this);
	}
}
