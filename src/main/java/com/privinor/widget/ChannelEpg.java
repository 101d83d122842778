/*
 * Popup channel guide driven by a remote. It shows a type list on the left, a channel list or
 * recommended-apps list in the middle, and a right state. currentState (0 left, 1 channel, 2
 * right) moves by -1, 0 or +1 through refreshViewEvent as DPAD keys arrive, and each state sets
 * focus and visibility. refreshView loads the types and channels for a menu index from
 * ChannelManager. Clicking a channel sends its index to the handler and closes the popup. Clicking
 * a recommended app launches it, or downloads and installs its APK on a background thread.
 */
package com.privinor.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privinor.activity.ChannelManager;
import com.privinor.adapter.ChannelAdapter;
import com.privinor.adapter.RecomAppsAdapter;
import com.privinor.adapter.TypeAdapter;
import com.privinor.bean.Channel;
import com.privinor.bean.ChannelType;
import com.privinor.bean.RecomAppInfo;
import com.privinor.livetv2.R;
import com.privinor.util.ConstantUtil;
import com.privinor.util.DownloadUtil;
import com.privinor.util.FileUtil;
import com.privinor.util.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("ViewConstructor")
public class ChannelEpg extends PopupWindow implements AdapterView.OnItemClickListener, SmoothScrollListView.KeyEventListener {
	/**
	 * Deltas added to currentState by refreshViewEvent. The STATE_ values below are the results,
	 * e.g. STATE_CHANNEL plus FLAG_STATE_LEFT gives 1 + (-1) = STATE_CHANNEL_LEFT_TYPE.
	 */
	private static final int FLAG_STATE_LEFT = -1;// 焦点在左
	private static final int FLAG_STATE_CURRENT = 0;// 焦点不变
	private static final int FLAG_STATE_RIGHT = 1;// 焦点在右
	private static final int STATE_CHANNEL_LEFT_TYPE = 0;// 当前焦点在左边
	private static final int STATE_CHANNEL = 1;// 当前焦点中间
	private static final int STATE_CHANNEL_RIGHT_EPG = 2;// 当前焦点在右边
	
	/**
	 * The popup starts in the middle column, and refreshView resets it to this state.
	 */
	private int currentState = STATE_CHANNEL;
	
	private int selectChanIndex = 1;
	
	
	private Context mContext;
	
	private SmoothScrollListView mTypeListview,mChannelList;
	
	private TextView tvEmptyNote, tvDiyEmptyNote;
	
	private ChannelAdapter mChannelAdapter;
	
	private TypeAdapter mTypeAdapter;
	
	/**
	 * mTypePos and mCurPos hold the position given to setCurrentPos. mTypeIndex is the type whose
	 * list is currently shown.
	 */
	private int mCurPos = 0;
	private int mTypeIndex;
	private int mTypePos = 0;
	
	private ChannelManager channelManager;
	
	private Handler mHandler;

	private ImageView left_arrow;
	
	private LinearLayout type_layout, channel_layout;
	
	private TextView epgPlaceholder;
	
	/**
	 * Replaced in init by the real display height, which startLoadAnim uses as the slide distance.
	 */
	private int  displayHeight = 720;
	
	private SmoothScrollListView mRecomList;
	
	private RecomAppsAdapter mRecomAppsAdapter;
	
	private DownloadUtil.IDownloadObserver mDownloadListener;
	
	/**
	 * The adapters and channelManager are created before init because init binds them to the
	 * lists.
	 */
	public ChannelEpg(Context context, Handler handler, int type, DownloadUtil.IDownloadObserver listener) {
		super(context);
		this.mContext = context;
		mHandler = handler;
		this.mChannelAdapter = new ChannelAdapter(context);
		this.mTypeAdapter = new TypeAdapter(context);
		this.mRecomAppsAdapter = new RecomAppsAdapter(context);
		mDownloadListener = listener;
		channelManager = ChannelManager.instance(context);
		init();
		setAnimationStyle(R.style.ChannelAnimation);
	}
	
	public void setChannelList(ArrayList<Channel> channelLists)
	{
		this.mChannelAdapter.setChannelList(channelLists);
	}

	private void init() {
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// MyLinearLayout is the content root, so its dispatchKeyEvent gets DPAD keys before the
		// lists inside it do.
		MyLinearLayout epg_layout = new MyLinearLayout(mContext);

		// Because a root is given, inflate attaches the layout to epg_layout and returns
		// epg_layout, so the finds below search its new children.
		LinearLayout popup_view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.live_epg_layout, epg_layout);

		left_arrow = (ImageView) popup_view.findViewById(R.id.epg_left_arrow);
		epgPlaceholder = (TextView) popup_view.findViewById(R.id.program_msg);
		
		type_layout = (LinearLayout) popup_view.findViewById(R.id.type_layout);

		channel_layout = (LinearLayout) popup_view.findViewById(R.id.channel_layout);
		
		tvEmptyNote=(TextView)popup_view.findViewById(R.id.empty_note);

    	tvDiyEmptyNote=(TextView)popup_view.findViewById(R.id.not_found_list_note);
		
		mTypeListview = (SmoothScrollListView) popup_view.findViewById(R.id.type_listview);
		mTypeListview.setAdapter(mTypeAdapter);
		mTypeListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a type shows its channels with the first one selected.
				refreshView(position, 0);
				
			}
			
		});

		mChannelList = (SmoothScrollListView) popup_view.findViewById(R.id.channel_listview);
		mChannelList.setFocusBitmap(R.drawable.live_channel_list_item_bg_foc);
		mChannelList.setAdapter(mChannelAdapter);
		mChannelList.setOnItemClickListener(this);
		
		notifyRecomList();
    	
		mRecomList = (SmoothScrollListView) popup_view.findViewById(R.id.recom_apps_listview);
		mRecomList.setUnfocusNone();
		mRecomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				final int index = position;
                // The position is copied into a final so the download thread can report progress
                // for this row.
                final RecomAppInfo info = mRecomAppsAdapter.getAppItem(index);
				if(info.isInstalled())
				{
					try {
						mContext.startActivity(mContext.getPackageManager()
								.getLaunchIntentForPackage(info.getPackageName()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else
				{
					// The row's status text shows whether a download is under way. A row scrolled
					// out of view gives null, and the download then proceeds.
					TextView down = getRecomDownloadText(index);
					if(down != null)
					{
						String txt = (String)down.getText();
						// a download for this item is already running
						if(!TextUtils.isEmpty(txt) && ( txt.endsWith("%") || txt.equals(mContext.getResources().getString(R.string.download_start))) )
						{

							return;
						}
					}
					
					new Thread(new Runnable() {
						
						@SuppressLint({ "SdCardPath", "SimpleDateFormat" })
						@Override
						public void run() {
							
							// Without mounted external storage nothing is written, and the
							// listener gets DOWNLOAD_SD_CARD_ERROR.
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								try {
									SimpleDateFormat  sf = new SimpleDateFormat("yyyy-MM-dd");
									String time = sf.format(new Date());
									String save_path = Environment.getExternalStorageDirectory()
											.getPath() + "/" + "OrangeTV/DownLoad/";
									File folder = new File(save_path);
									if (!folder.exists()) {
										folder.mkdirs();
									}
									
									
									// The name is the package name followed by today's yyyy-MM-dd
									// date, so each day's download gets its own file.
									String fileName = info.getPackageName() + time + ".apk";
									File downloadFile = new File(save_path + fileName);
									
									
									if(downloadFile.exists())
									{
										// An int that FileUtil reads under the file's name is
										// compared with the file length. A match installs the
										// existing file. Otherwise the file is deleted and
										// downloaded again.
										int local = FileUtil.parseIntData(mContext, downloadFile.getName());
										
										if( local == downloadFile.length())
										{
											mDownloadListener.downloadError(index, DownloadUtil.DOWNLOAD_FILE_EXIST);
											startInstallApp(downloadFile.getAbsolutePath());
										}
										else
										{
											downloadFile.delete();
											if(DownloadUtil.downloadFile(mContext, info.getAppUrl(), downloadFile, mDownloadListener, index))
											{
												mDownloadListener.downloadSuccess(index);
												startInstallApp(downloadFile.getAbsolutePath());
											}
											else
											{
												mDownloadListener.downloadError(index, DownloadUtil.DOWNLOAD_FAILED);
											}
										}
									}
									else
									{
										LogUtils.specialLog("1");
										
										mDownloadListener.start(index);
										
										try {
											// Deletes every file whose name starts with the
											// package name, such as APKs from earlier days. An
											// exception here is only logged, and the download
											// still runs.
											File[] files = folder.listFiles();
											for(int i=0;i<files.length;i++ )
											{
												if(files[i].getName().startsWith(info.getPackageName()))
												{
													files[i].delete();
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									
										if(DownloadUtil.downloadFile(mContext, info.getAppUrl(), downloadFile, mDownloadListener, index))
										{
											LogUtils.specialLog("2");
											
											mDownloadListener.downloadSuccess(index);
											startInstallApp(downloadFile.getAbsolutePath());
											
										}
										else
										{
											LogUtils.specialLog("3");
											
											mDownloadListener.downloadError(index, DownloadUtil.DOWNLOAD_FAILED);
										}
										
									}
									
								} catch (Exception e) {
									// Any exception in the steps above is reported to the listener
									// as DOWNLOAD_FAILED.
									e.printStackTrace();
									mDownloadListener.downloadError(index, DownloadUtil.DOWNLOAD_FAILED);
								}
									
							}
							else
							{
								mDownloadListener.downloadError(index, DownloadUtil.DOWNLOAD_SD_CARD_ERROR);
							}

						}
					}).start();
					
									
				}
				
			}
			
		});
		
		setContentView(epg_layout);
		
		
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// Full display height in pixels, used as the slide offset in startLoadAnim.
		displayHeight = wm.getDefaultDisplay().getHeight();
	}
	
	private void startInstallApp(String pathName)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);  
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://"+pathName),"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
	
	public void notifyRecomList()
	{
		// Does nothing while mRecomList is unset. Setting the adapter again makes the list rebuild
		// with the current apps.
		if (null!=mRecomList) {
			mRecomAppsAdapter.setAppsList(channelManager.getRecomList());
			mRecomList.setAdapter(mRecomAppsAdapter);

		}
	}
	
	/**
	 * Returns the recommended apps' package names in list order, or null while mRecomList is
	 * unset.
	 */
	public String[] getXMLApps()
	{
		if(null != mRecomList)
		{
			ArrayList<RecomAppInfo> recomList = channelManager.getRecomList();
			String apps[] = new String[recomList.size()];
			for(int i=0; i < recomList.size(); i++)
			{
				apps[i] = recomList.get(i).getPackageName();
			}
			
			return apps;
		}
		return null;
	}
	

	/**
	 * 出现动画
	 */
	private void startLoadAnim(boolean isUp, SmoothScrollListView loadView) {
		AnimatorSet iAnimatorSet = new AnimatorSet();
	
		// Slides the list to its place over 350 ms. On a 720-pixel display, isUp starts it at -720
		// and otherwise at 720.
		ObjectAnimator iObjectAnimator = ObjectAnimator.ofFloat(loadView, "translationY", new float[] {isUp? -displayHeight:displayHeight, 0});
		iObjectAnimator.setDuration(350);
		iAnimatorSet.play(iObjectAnimator);
	
		iAnimatorSet.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The handler gets channelIndex and menuIndex (the shown type) in a TV_specified message,
		// and the popup closes right after.
		selectChanIndex = position;
		Bundle iBundle = new Bundle();
		iBundle.putInt("channelIndex", position);
		iBundle.putInt("menuIndex", mTypeIndex);

		Message iMsg = new Message();
		iMsg.what = ConstantUtil.TV_specified;
		iMsg.setData(iBundle);
		mHandler.sendMessage(iMsg);
		this.dismiss();
		
	}
	
	protected void turnList(int state)
	{

		LogUtils.specialLog("turnList : " + state);
		
		// ChannelManager picks the next type index from the current one and state, and that type
		// is shown from its first channel.
		mTypeIndex = channelManager.stepChannelList(mTypeIndex, state);
		refreshView(mTypeIndex, 0);
	}
	
	public void setCurrentPos(int typePos, int pos)
	{
		// refreshViewEvent restores mCurPos only when it shows type mTypePos.
		this.mTypePos = typePos;
		this.mCurPos = pos;
	}

	public void refreshView(int menu, int curPos)
	{
		// Reloads the types and this menu's channels, selects menu and curPos, and returns to the
		// middle state. A zero delta then applies that state's focus and visibility.
		mTypeIndex = menu;
		
		LogUtils.specialLog("refreshView : " + mTypeIndex);
		
		mTypeAdapter.setList(channelManager.getTypes());
		mTypeAdapter.notifyDataSetChanged();
		
		mTypeListview.setSelection(menu);
		
		mChannelAdapter.setChannelList(channelManager.getListByIndex(menu));
		mChannelAdapter.notifyDataSetChanged();
		
		mChannelList.setSelection(curPos);
		
		currentState = STATE_CHANNEL;
		refreshViewEvent(menu, FLAG_STATE_CURRENT);
	}
	
	private boolean refreshViewEvent(int menu, int state)
	{
		// The delta is applied before the switch. Callers keep the state within 0..2 by never
		// sending LEFT at 0 or RIGHT at 2. If the middle column cannot take focus, the delta is
		// undone and false is returned.
		currentState += state;
		switch (currentState) {
		case STATE_CHANNEL_LEFT_TYPE:
			mTypeListview.setFocusable(true);
			mChannelList.setFocusable(false);
			mRecomList.setFocusable(false);
			type_layout.setVisibility(View.VISIBLE);
			mTypeListview.requestFocus();
			
			channel_layout.setVisibility(View.VISIBLE);
			left_arrow.setVisibility(View.GONE);

			
			// The selected type decides the middle list, which is rebuilt only when that type
			// differs from mTypeIndex.
			int position = mTypeListview.getSelectedItemPosition();
			ChannelType type = (ChannelType) mTypeAdapter.getItem(position);
			
			if(mTypeIndex != channelManager.getMenuIndex(type.id) )
			{
				int menuIndex = channelManager.getMenuIndex(type.id);
				
				// A type above the shown one slides in from above, e.g. shown index 3 and selected
				// 1 gives isUp true.
				boolean isUp = menuIndex < mTypeIndex;
				
				mTypeIndex = channelManager.getMenuIndex(type.id);
				
				// -1 means the type id has no menu index, so the view is left unchanged.
				if(mTypeIndex == -1)
					break;
				
				// the last type holds the recommended apps
				if(mTypeIndex == mTypeAdapter.getCount() - 1)
				{

					// The recommended list slides in with its first app selected. With no apps,
					// tvEmptyNote is shown instead.
					mChannelList.setVisibility(View.GONE);
					tvDiyEmptyNote.setVisibility(View.GONE);
					ArrayList<RecomAppInfo> recomList = channelManager.getRecomList();
					LogUtils.specialLog("recomList size = " + recomList.size());
					if(recomList != null && recomList.size() > 0){

						LogUtils.specialLog("TEST 1");
						mRecomList.setVisibility(View.VISIBLE);
						startLoadAnim(isUp, mRecomList);
						tvEmptyNote.setVisibility(View.GONE);
						mRecomList.setSelection(0);
					}else{
						LogUtils.specialLog("TEST 2");
						mRecomList.setVisibility(View.GONE);
						tvEmptyNote.setVisibility(View.VISIBLE);
					}
					
				}
				else
				{

					startLoadAnim(isUp, mChannelList);
					mChannelList.setVisibility(View.VISIBLE);
					mRecomList.setVisibility(View.GONE);
					ArrayList<Channel> channels = channelManager.getListByIndex(mTypeIndex);
					
					if (channels == null || channels.size() == 0) {
						
						// The second-to-last type gets its own empty note. For example, with 6
						// types, index 4 shows tvDiyEmptyNote and index 5 holds the apps.
						if(mTypeIndex ==mTypeAdapter.getCount() - 2)
						{

							tvEmptyNote.setVisibility(View.GONE);
							tvDiyEmptyNote.setVisibility(View.VISIBLE);
						}
						else
						{

							tvEmptyNote.setVisibility(View.VISIBLE);
							tvDiyEmptyNote.setVisibility(View.GONE);
						}
						
					}
					else
					{

						tvEmptyNote.setVisibility(View.GONE);
						tvDiyEmptyNote.setVisibility(View.GONE);
					}
					
					mChannelAdapter.setChannelList(channels);
					mChannelAdapter.notifyDataSetChanged();
					
					// Only the type given to setCurrentPos restores its saved channel position.
					// Other types start at 0.
					if(mTypeIndex == mTypePos)
					{
						mChannelList.setSelection(mCurPos);
					}
					else
					{
						mChannelList.setSelection(0);
					}
				}
			}
			
			break;

		case STATE_CHANNEL:
			channel_layout.setVisibility(View.VISIBLE);

			int pos = mTypeListview.getSelectedItemPosition();
			// With no selection the list reports a negative position, so the shown type is used
			// instead.
			if(pos < 0)
				pos = mTypeIndex;
			ChannelType channelType = (ChannelType) mTypeAdapter.getItem(pos);
		
			int idx = channelManager.getMenuIndex(channelType.id);
			
			
			LogUtils.specialLog("STATE_CHANNEL idx = " + idx);
			
			// Focus moves to channels when the type has some. An empty type can take focus only if
			// it is the last type and has recommended apps. Otherwise the move is refused.
			if(idx == -1 || channelManager.getListByIndex(mTypeIndex) == null || channelManager.getListByIndex(mTypeIndex).size() <=0 )
			{
				if(mTypeIndex == mTypeAdapter.getCount() - 1 && channelManager.getRecomList().size() > 0 )
				{
					LogUtils.specialLog("TEST 4");
					mRecomList.setVisibility(View.VISIBLE);
					mTypeListview.setFocusable(false);
					mRecomList.setFocusable(true);
					mRecomList.requestFocus();
					
				}
				else
				{
					LogUtils.specialLog("TEST 5");
					// Undoes the delta so a refused RIGHT from the type column stays left: 0 + 1 =
					// 1, then 1 - 1 = 0.
					currentState -= state;
					return false;
				}
			}
			else
			{
				LogUtils.specialLog("TEST 3");
				mTypeListview.setFocusable(false);
				mChannelList.setFocusable(true);
				mChannelList.requestFocus();
				mRecomList.setVisibility(View.GONE);
				mChannelList.setVisibility(View.VISIBLE);
			}

			left_arrow.setVisibility(View.VISIBLE);
			tvEmptyNote.setVisibility(View.GONE);
			tvDiyEmptyNote.setVisibility(View.GONE);
			
			break;
		case STATE_CHANNEL_RIGHT_EPG:
			
			// Keeps the middle column visible and hides the placeholder text without moving focus.
			channel_layout.setVisibility(View.VISIBLE);
			epgPlaceholder.setVisibility(View.GONE);
			left_arrow.setVisibility(View.VISIBLE);
			break;
		}
		return true;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returns true when the key is consumed. LEFT and RIGHT presses shift the state. UP and
		// DOWN reapply the current state, and are consumed only when the type list has focus on
		// its first entry. All other keys are left unconsumed.
		boolean rtn = true;
		int key = event.getKeyCode();
		
		if (key == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
				if (currentState != STATE_CHANNEL_LEFT_TYPE)
					refreshViewEvent(mTypeIndex, FLAG_STATE_LEFT);
		}else if(key == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (currentState != STATE_CHANNEL_RIGHT_EPG)
				refreshViewEvent(mTypeIndex, FLAG_STATE_RIGHT);
		}else if((key == KeyEvent.KEYCODE_DPAD_UP||key == KeyEvent.KEYCODE_DPAD_DOWN) && event.getAction() == KeyEvent.ACTION_DOWN) {
			refreshViewEvent(mTypeIndex, FLAG_STATE_CURRENT);
			if(!mTypeListview.hasFocus( ) || mTypeListview.getSelectedItemPosition( ) != 0)
				rtn = false;
		}else
			rtn = false;
		
		return rtn;
	}
	
	public TextView getRecomDownloadText(int index)
	{
		// the list's children are its visible rows only
		View viewItem = mRecomList.getChildAt(index - mRecomList.getFirstVisiblePosition());
		// Adapter index minus the first visible position gives the child, e.g. index 7 with first
		// visible 5 is child 2.
		return viewItem == null ? null : ((TextView)viewItem.findViewById(R.id.download_info));
	}
	
	class TypeFocusListener implements android.view.View.OnFocusChangeListener{
		@Override public void onFocusChange(View v, boolean hasFocus) {
		}
	}
	
	class MyLinearLayout extends LinearLayout
	{
		public MyLinearLayout(Context context) {
			super(context);
		}

		public MyLinearLayout(Context context, AttributeSet custom) {
			super(context, custom);
		}
		
		
		/**
		 * LEFT and RIGHT presses are consumed here and never reach the lists. UP and DOWN go to
		 * the children first, then the state is reapplied. Key releases and other keys pass
		 * straight through.
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			boolean rtn = true;
			if(event.getAction() == KeyEvent.ACTION_DOWN)
			{
				int key = event.getKeyCode();
				
				if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
						if (currentState != STATE_CHANNEL_LEFT_TYPE)
							refreshViewEvent(mTypeIndex, FLAG_STATE_LEFT);
				}else if(key == KeyEvent.KEYCODE_DPAD_RIGHT) {
					if (currentState != STATE_CHANNEL_RIGHT_EPG)
						refreshViewEvent(mTypeIndex, FLAG_STATE_RIGHT);
				}else if((key == KeyEvent.KEYCODE_DPAD_UP||key == KeyEvent.KEYCODE_DPAD_DOWN) ){

					// swallow UP on the first type entry
					if(mTypeListview.hasFocus( ) && mTypeListview.getSelectedItemPosition( ) == 0 && key == KeyEvent.KEYCODE_DPAD_UP)
					{

					}
					else
					{

						// The list must move its selection first so that refreshViewEvent reads
						// the newly selected type.
						rtn = super.dispatchKeyEvent(event);
						refreshViewEvent(mTypeIndex, FLAG_STATE_CURRENT);
					}
						
				}else
					rtn = super.dispatchKeyEvent(event);
			}
			else
			{
				rtn = super.dispatchKeyEvent(event);
			}
			
			return rtn;
		}
	}
}
