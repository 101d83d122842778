/*
 * Full-screen live TV player: it picks a position in the channel lists, plays one numbered source
 * of that channel in a VideoView, and moves to another source when playback fails, stalls or shows
 * no picture. Most control goes through mHandler. Key presses, media player callbacks, popups and
 * background threads post message codes, and the handler updates the shared menuIndex,
 * channelIndex, tn and mChannelList fields before calling handlerPlay. Source addresses are
 * resolved on a worker thread and come back as TV_RedirectUrl, then go through liveManager parsing
 * to UrlParserEvent, which sets the video path. Broadcasts about channel data and app updates
 * drive the download and install dialogs, and the download listener callbacks show their progress
 * in popups.
 */
package com.privinor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.letv.pp.service.LeService;
import com.privinor.bean.Channel;
import com.privinor.bean.LastChannel;
import com.privinor.livetv2.R;
import com.privinor.parser.TvListParser;
import com.privinor.receiver.AppChangeReceiver;
import com.privinor.service.cxService;
import com.privinor.update.DownloadPrecentListener;
import com.privinor.update.UpdateUtils;
import com.privinor.util.ConstantUtil;
import com.privinor.util.DownloadUtil;
import com.privinor.util.FileUtil;
import com.privinor.util.LogUtils;
import com.privinor.util.live.LiveEvent;
import com.privinor.util.live.letv;
import com.privinor.util.live.liveManager;
import com.privinor.widget.ChannelEpg;
import com.privinor.widget.ChannelInfoControl;
import com.privinor.widget.ChannelNumControl;
import com.privinor.widget.ChannelPlayPopupWindow;
import com.privinor.widget.MsgPopWindow;
import com.privinor.widget.TextProgressBar;
import com.privinor.widget.VideoView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Implements the player callbacks, the URL parser events, and both download listener interfaces,
 * so one instance receives every asynchronous result that can change what is on screen.
 */
public class LocalAndroidTVActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        LiveEvent,DownloadPrecentListener,DownloadUtil.IDownloadObserver {
    private static final String TAG = "AndroidTVActivity";
    /**
     * Set by handlerPlay after a channel starts from its remembered source, and cleared by a
     * right-key press or by one jump back to source 1. While it is true, the next automatic source
     * change restarts at source 1 instead of stepping forward.
     */
    public static boolean canJumpToTnOne = false;
    private ChannelInfoControl liveTVControl;
    private ChannelPlayPopupWindow playMenu;
    private VideoView surfaceView = null;
    private ChannelEpg channelListPop;
    private LinearLayout mTvLayout;
    private ChannelNumControl numControl;

    private TextProgressBar mWaitingProgress;

    /**
     * Together with channelIndex, this is the current position that flushData decodes from the
     * manager's packed value. Only menuIndex 1 is used as the fallback when the favorites menu is
     * empty.
     */
    private int menuIndex = 1;
    private int channelIndex = 0;
    /**
     * One-based number of the source being played. Sources are read with tn - 1, values above
     * channel.getTn() wrap to 1, and -1 means "start from the channel's remembered default" on the
     * next handlerPlay.
     */
    private int tn = 0;
    /**
     * The unresolved source address last passed to startTv. UrlParserEvent compares against it to
     * drop results for a source the user has already left, and onPrepared stores it as the last
     * channel.
     */
    private String path = null;

    /**
     * The list for menuIndex, refreshed by flushData. channelIndex indexes into it, so the two
     * must be updated together.
     */
    private ArrayList<Channel> mChannelList;
    private ChannelManager manager;
    private boolean livetv;

    /**
     * Set to 1 for forward or direct channel changes and to -1 for the down key.
     */
    int defaultTurnList = 1;

    /**
     * When true and a last channel is stored, a normal launch resumes that channel instead of the
     * first one.
     */
    private boolean m_isRememLastCh = true;
    /**
     * Read once in initView and used by setVideoScale as the area the video is fitted into.
     */
    private int screenHeight = 0;
    private int screenWidth = 0;
    /**
     * Created only at the end of onCreate. Any code that uses it runs from handler messages, which
     * are processed after onCreate returns.
     */
    private LivePlayerManager m_liveManager = null;
    /**
     * Parses source paths from startTv and reports back through UrlParserEvent or UrlParserFailed,
     * since loadData registers this activity as its listener.
     */
    private liveManager m_lManager = new liveManager();

    /**
     * Never reassigned, so cxService is always started in registerBroadcastReceiver and stopped in
     * unRegisterBroadcastReceiver.
     */
    private boolean m_service = true;
    private LeService m_letv = LeService.GetInstand();
    
    private MsgPopWindow mMsgPopWindow;
    private AppChangeReceiver mAppChangeReceiver;

    /**
     * Created during field initialisation on the main thread, so every message below runs on the
     * UI thread. Worker threads post here instead of touching views. Many cases remove pending
     * copies of their own code first, so repeated posts collapse into one action.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case ConstantUtil.TV_play_next: // next channel
                    handlerPlayStep(ConstantUtil.TV_play_next, ChannelManager.STEP_ADD, R.string.tv_next);
                    break;
                case ConstantUtil.TV_play_prev: // previous channel
                    handlerPlayStep(ConstantUtil.TV_play_prev, ChannelManager.STEP_LESSEN, R.string.tv_last);
                    break;
                // The bundle carries the menuIndex and channelIndex picked in the list popup. The
                // manager turns them into a packed position, and TV_skip then plays it from the
                // default source.
                case ConstantUtil.TV_specified: // play the channel chosen from the list
                    defaultTurnList = 1;
                    mHandler.removeMessages(ConstantUtil.TV_specified);
                    Bundle bundle = m.getData();
                    int compressData = manager.chooseChannel(bundle.getInt("menuIndex"),
                            bundle.getInt("channelIndex"));
                    flushData(compressData);
                    mHandler.sendEmptyMessage(ConstantUtil.TV_skip);
                    break;
                case ConstantUtil.TV_HIDE_GUIDE_BAR: // hide the channel info bar
                    mHandler.removeMessages(ConstantUtil.TV_HIDE_GUIDE_BAR);
                    liveTVControl.dismiss();
                    break;
                // msg.obj tells handlerPlay what to do after the last source. It is true for
                // automatic triggers such as errors, timeouts and missing video, so playback moves
                // to the next channel. It is false for the right key, so the sources wrap to 1.
                case ConstantUtil.TV_change_source_add: // switch to the next source
                    LogUtils.specialLog("TV_change_source_add");
                    mHandler.removeMessages(ConstantUtil.TV_change_source_add);
                    // loopSource returns true for every step, so this branch always goes on to
                    // cancel the pending retry and default-source messages before replaying.
                    boolean success = loopSource(1);
                    if (success) {
                        mHandler.removeMessages(ConstantUtil.TV_play);
                        mHandler.removeMessages(ConstantUtil.TV_SET_DEFAULT_TN);
                        boolean needNext = false;
                        if (m.obj != null) {
                            needNext = (Boolean) m.obj;
                        }
                        handlerPlay(true, ConstantUtil.TV_change_source_add, needNext);
                    }
                    break;
                // Posted only by handlerPlay(int) after an address could not be resolved. With
                // playMask false it replays only if nothing is playing, unless isBuffering is
                // already set.
                case ConstantUtil.TV_play: // play timeout
                    handlerPlay(false, ConstantUtil.TV_play, false);
                    break;
                // Moves one source back on the same channel and never advances to another channel.
                // The menu popup is then refreshed with the new tn.
                case ConstantUtil.TV_change_source_lessen: // switch to the previous source
                    if (loopSource(-1) && mChannelList != null) {
                        mHandler.removeMessages(ConstantUtil.TV_play);
                        mHandler.removeMessages(ConstantUtil.TV_SET_DEFAULT_TN);
                        handlerPlay(true, ConstantUtil.TV_change_source_lessen, false);
                        playMenu.refreshView(mChannelList.get(channelIndex), tn);
                    }
                    break;

                // Entry point for starting any channel. The pending source-change and retry
                // messages are cleared first so an old timeout cannot jump the new channel, and tn
                // = -1 makes handlerPlay start from the channel's remembered source.
                case ConstantUtil.TV_skip: // play the current channel from its default source
                    mHandler.removeMessages(ConstantUtil.TV_change_source_add);
                    mHandler.removeMessages(ConstantUtil.TV_play);
                    tn = -1;
                    handlerPlay(true, ConstantUtil.TV_skip, false);
                    setControlInfo();
                    break;

                // arg1 is the typed channel number. A negative packed result means no channel
                // matched, and in that case the current channel keeps playing.
                case ConstantUtil.TV_choose_num: // play the channel chosen by number
                    Log.e(TAG, "IsPlaying=" + surfaceView.isPlaying());
                    defaultTurnList = 1;
                    mHandler.removeMessages(ConstantUtil.TV_choose_num);
                    int num = m.arg1;
                    int compressData2 = manager.chooseChannelByNum(num);
                    if (compressData2 >= 0) {
                        flushData(compressData2);
                        mHandler.sendEmptyMessage(ConstantUtil.TV_skip);
                    }
                    break;

                // The favorite flag is toggled through the manager. A result other than -1 is a
                // new packed position. If the channel was removed while browsing the favorites
                // menu, step 0 re-resolves the position in the shortened list and plays it.
                case ConstantUtil.TV_change_favorite: // toggle favorite
                    Channel channel = manager.getChannel(menuIndex, channelIndex);
                    int mark = manager.changeFavorite(LocalAndroidTVActivity.this, channel);
                    if (mark != -1) flushData(mark);
                    if (channel.isFav()) {
                        Toast.makeText(LocalAndroidTVActivity.this,
                                getString(R.string.favorite_add_note), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(LocalAndroidTVActivity.this,
                                getString(R.string.favorite_delete_note), Toast.LENGTH_LONG).show();
                        if (manager.isFavoriteMenu(menuIndex)) {
                            handlerPlayStep(ConstantUtil.TV_play_next, 0, R.string.tv_next);
                        }
                    }
                    playMenu.changeFavText(channel);
                    break;

                // Runs one second after onPrepared while the info bar is visible. If the stream at
                // the current URI reports a video width of 0, it is treated as failed and the next
                // source is tried with toNext true. When the source has changed, or the message
                // came empty from BUFFERING_END, only the PREPARED state is set.
                case ConstantUtil.TV_onPrepared: { // check whether the prepared stream shows any video
                    mHandler.removeMessages(ConstantUtil.TV_onPrepared);
                    liveTVControl.setState(ChannelInfoControl.PREPARED);
                    String url = (String) m.obj;
                    if (url != null
                            && url.equalsIgnoreCase(surfaceView.getVideoURI().toString())
                            && surfaceView.getVideoWidth() == 0) {
                        Message msg = new Message();
                        msg.what = ConstantUtil.TV_change_source_add;
                        msg.obj =true;
                        mHandler.sendMessage(msg);
                    }
                    break;
                }

                case ConstantUtil.TV_RECOM_APPS_XML_READSUCCESS: // recommended apps list loaded
                    LogUtils.specialLog("TV_RECOM_APPS_XML_READSUCCESS");
                    channelListPop.notifyRecomList();
                    mAppChangeReceiver.setApps(channelListPop.getXMLApps());
                    break;
                    
                case ConstantUtil.TV_UPDATE_MSG_DISMIS: // close the message window
                    mMsgPopWindow.dismiss();
                    break;
                    
                // The offset from TV_screen_full gives 0 to 3, which picks the matching case in
                // setVideoScale. These four codes must therefore stay consecutive in this order.
                case ConstantUtil.TV_screen_full:
                case ConstantUtil.TV_screen_16x9:
                case ConstantUtil.TV_screen_4x3:
                case ConstantUtil.TV_screen_default:
                    setVideoScale(m.what - ConstantUtil.TV_screen_full);

                    break;

                // Posted by handlerPlay one second after a source starts. arg1 is that source's
                // tn, and it is stored minus one because handlerPlay adds one after loading the
                // default. For example, playing source 3 stores 2, and the next TV_skip sets tn to
                // 2 and then to 3.
                case ConstantUtil.TV_SET_DEFAULT_TN: // remember the source that was played
                    mHandler.removeMessages(ConstantUtil.TV_SET_DEFAULT_TN);
                    Channel c = (Channel) m.obj;
                    if (c != null) {
                        c.setDefaultTn(m.arg1 - 1);
                    }
                    break;
                // obj holds the address resolved by play(). A null address means resolution
                // failed, and TV_play retries after 10 seconds instead of switching source right
                // away.
                case ConstantUtil.TV_RedirectUrl: { // source address resolved

                    if (m.obj == null) {
                        System.out.println("RedirectUrl can not connect");
                        handlerPlay(10000);
                        break;
                    }
                    String url = (String) m.obj;
                    startTv(url);
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * True while no back press is pending. exit() clears it, and cancelExit sets it again two
     * seconds later, so only a second press within that window closes the app.
     */
    private boolean waitExit = true;
    private Runnable cancelExit = new Runnable() {
        @Override
        public void run() {
            waitExit = true;
        }
    };

    /**
     * The order matters. The window features in initView must be set before setContentView,
     * initPlayer needs that layout, loadData builds popups around the VideoView, and
     * processExtraData needs the manager from loadData. The first TV_skip it posts runs only after
     * onCreate returns, when m_liveManager exists.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        letv.StartThread();
        initView();
        initPlayer();
        loadData();
        processExtraData();
        registerBroadcastReceiver();
        m_letv.StartServer();
        m_liveManager = new LivePlayerManager(mHandler, surfaceView);
        // Starts the automatic update check at launch. The retry in showCheckFailDialog starts it
        // with isUserCheck true.
        startUpdateApk(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Sets up a title-less, full-screen, keep-awake window in landscape, then records the display
     * size that setVideoScale fits the video into.
     */
    @SuppressLint("InlinedApi")
    private void initView() {
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 隐藏虚拟按键
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // 保持屏幕常亮并全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams. FLAG_FULLSCREEN,
                WindowManager.LayoutParams. FLAG_FULLSCREEN);

        // Must follow requestWindowFeature, because Android rejects window feature requests after
        // content has been set.
        setContentView(R.layout.android_videoview);

        // 强制横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Display display = this.getWindowManager().getDefaultDisplay();
        screenHeight = display.getHeight();
        screenWidth = display.getWidth();
    }

    /**
     * Builds the manager, the popups and controllers that post to mHandler, and registers this
     * activity with liveManager. It also starts a worker thread that downloads the recommended-app
     * list into the app's private data directory.
     */
    private void loadData() {
        manager = ChannelManager.instance(this);
        liveTVControl = new ChannelInfoControl(this, mHandler);
        numControl = new ChannelNumControl(this, mHandler);
        playMenu = new ChannelPlayPopupWindow(this, mHandler);
        channelListPop = new ChannelEpg(this, mHandler, 10000, this);
        mWaitingProgress = new TextProgressBar(this);
        m_lManager.SetListener(this);
        mMsgPopWindow = new MsgPopWindow(this, mHandler, surfaceView);
        new Thread(new Runnable() {
            @Override
            @SuppressLint("SdCardPath")
            public void run() {
                String recomPath = "/data/data/" + getPackageName() + "/recom_list.so";
                if (TvListParser.downloadRecomXML(LocalAndroidTVActivity.this, recomPath)) {
                	// This runs on the worker thread. Only the manager refresh happens here, and
                	// the popup and receiver are updated later from the handler on the UI thread.
                	manager.refreshRecomAppItem(LocalAndroidTVActivity.this, recomPath);
                	mHandler.sendEmptyMessageDelayed(ConstantUtil.TV_RECOM_APPS_XML_READSUCCESS,2000);
                }
            }
        }).start();
    }

    /**
     * Handles broadcasts from the update service and from this activity's own download thread.
     * Nothing is done until a channel list exists, and any exception from a handler branch is
     * caught and printed so the receiver keeps working.
     */
    private BroadcastReceiver updateLiveData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (mChannelList != null) {
                    if ("com.privinor.livetv2.LIVE_UPDATE_ACTION".equals(action)) {
                        // Finds the channel being played in the reloaded data. If chooseChannel
                        // returns -1, the lookup is repeated while ignoring the channel type, so
                        // the current position survives a list refresh.
                        int data = ChannelManager.instance(LocalAndroidTVActivity.this)
                                .chooseChannel(mChannelList.get(channelIndex));
                        if (data != -1) {
                            flushData(data);
                        } else {
                            int data1 = ChannelManager.instance(LocalAndroidTVActivity.this)
                                    .chooseChannelIgnoreType(mChannelList.get(channelIndex));
                            flushData(data1);
                        }
                    } else if ("com.privinor.livetv2.APK_INSTALL_ACTION".equals(action)) {
                    	String path = intent.getStringExtra("apk_path");
                    	// The dialog is shown only once per downloaded file, and only when the
                    	// archive's package name equals this app's own package.
                    	if(playMenu.getUpdateState() != ChannelPlayPopupWindow.UPDATE_DOWNLOAD_SUCCESS && isOwnPackageArchive(path)){
                    		String[] msg = MainTask.updateMsgs;
                    		Log.e("apk_path","path = "+path);
                    		playMenu.setInstallPath(path);
                    		playMenu.setUpdateState(ChannelPlayPopupWindow.UPDATE_DOWNLOAD_SUCCESS);
                    		installDialog(msg,path);
                    	}
                    } else if ("com.privinor.livetv2.APK_HAS_UPDATE_ACTION".equals(action)) {
                    	// The update state acts as a latch, so repeated "has update" broadcasts do
                    	// not stack several download dialogs.
                    	if(playMenu.getUpdateState() != ChannelPlayPopupWindow.UPDATE_HAS_NEW_VERSION){
                    		String[] msg = MainTask.updateMsgs;
                    		downLoadDialog(msg);
                    		playMenu.setUpdateState(ChannelPlayPopupWindow.UPDATE_HAS_NEW_VERSION);
                    	}
                    } else if ("com.privinor.livetv2.CHECK_UPDATE_FAIL_ACTION".equals(action)) {
                    	// The state is reset to UPDATE_CHECK so the menu offers a fresh check
                    	// after a failure.
                    	playMenu.setUpdateState(ChannelPlayPopupWindow.UPDATE_CHECK);
                        String updateInfo = intent.getStringExtra("update_info");
                        showCheckFailDialog(updateInfo);
                    } else if("com.privinor.livetv2.APK_DOWNLOAD_FAILED".equals(action)){
                    	// Reverts the state to "new version available" so the user can retry, and
                    	// shows the error only once per failure.
                    	if(playMenu.getUpdateState() != ChannelPlayPopupWindow.UPDATE_HAS_NEW_VERSION){
                    		playMenu.setUpdateState(ChannelPlayPopupWindow.UPDATE_HAS_NEW_VERSION);
                    		showDownloadError(intent.getStringExtra("note"));
                    	}
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * getPackageArchiveInfo returns null when the file cannot be parsed as a package, so
     * unreadable or missing files are rejected as well as empty paths.
     */
    private boolean isOwnPackageArchive(String apkPath) {
        if (TextUtils.isEmpty(apkPath)) {
            return false;
        }
        PackageInfo info = getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info != null && getPackageName().equals(info.packageName);
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.privinor.livetv2.LIVE_UPDATE_ACTION");
        filter.addAction("com.privinor.livetv2.APK_INSTALL_ACTION");
        filter.addAction("com.privinor.livetv2.APK_HAS_UPDATE_ACTION");
        filter.addAction("com.privinor.livetv2.CHECK_UPDATE_FAIL_ACTION");
        filter.addAction("com.privinor.livetv2.APK_DOWNLOAD_FAILED");
        // The permission argument means only senders holding that permission are delivered to this
        // receiver.
        registerReceiver(updateLiveData, filter, "com.privinor.livetv2.permission.UPDATE", null);
        if (m_service) {
            cxService.StartService(this, cxService.class);
        }
        // The null check keeps a second call from registering another AppChangeReceiver.
        if (mAppChangeReceiver == null) {
        	mAppChangeReceiver = new AppChangeReceiver(mHandler,this,manager);
        	mAppChangeReceiver.registerReceiver();
		}
        
    }

    /**
     * Undoes registerBroadcastReceiver. unregisterReceiver throws if updateLiveData is not
     * registered, so this must run only once per registration, as onDestroy does.
     */
    private void unRegisterBroadcastReceiver() {
        if (m_service) {
            cxService.StopService(this, cxService.class);
        }
        unregisterReceiver(updateLiveData);
        if (mAppChangeReceiver != null) {
        	try {
        		mAppChangeReceiver.unregisterReceiver();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
    }

    /**
     * Creates the VideoView in code, adds it to tv_layout at full size, and routes its player
     * callbacks to this activity.
     */
    private void initPlayer() {
        mTvLayout = (LinearLayout) findViewById(R.id.tv_layout);
        surfaceView = new VideoView(this);
        surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        mTvLayout.addView(surfaceView);
        surfaceView.setOnErrorListener(this);
        surfaceView.setOnPreparedListener(this);
        surfaceView.setOnInfoListener(this);
        surfaceView.setOnCompletionListener(this);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showMenuBar();
                // Returning false leaves the touch event unconsumed after the channel list is
                // shown.
                return false;
            }
        });
    }

    /**
     * data is the manager's packed position. The menu and channel indices are decoded from it, and
     * mChannelList is reloaded so all three fields stay consistent.
     */
    private void flushData(int data) {
        menuIndex = manager.decodeMenuIndex(data);
        channelIndex = manager.decodeChannelIndex(data);
        mChannelList = manager.getListByIndex(menuIndex);
    }

    /**
     * Chooses the starting channel from the launching intent or from the stored last channel. It
     * always ends by posting TV_skip, even when lookup throws, so playback is attempted on every
     * call.
     */
    private void processExtraData() {
        try {
            Intent i = getIntent();
            livetv = i.getBooleanExtra("livetv", false);
            if (livetv) {
                Bundle b = i.getExtras();
                // The defaults are channelIndex 1 and menuFlag 1 when the extras are missing.
                channelIndex = b.getInt("channelIndex", 1);
                int menuFlag = b.getInt("menuFlag", 1);
                String channel = b.getString("channel");
                // A named channel is searched for in all lists first. FindData receives its menu
                // and index, and only a failed search falls back to the menuFlag and index extras.
                if (channel != null && !channel.isEmpty()) {
                    Channel.FindData data = new Channel.FindData();
                    Channel ch = manager.FindChannel(channel, data);
                    if (ch != null) {
                        menuIndex = manager.getMenuIndex(data.m_menu);
                        LogUtils.specialLog("processExtraData : "+menuIndex+" - data : "+data+" - data.m_menu : "+data.m_menu);
                        channelIndex = data.m_index;
                        int compressData = manager.chooseChannel(menuIndex, channelIndex);
                        flushData(compressData);

                        channelListPop.setChannelList(mChannelList);
                    } else {
                        int compressData = manager.chooseChannelByFlag(menuFlag, channelIndex);
                        flushData(compressData);
                        channelListPop.setChannelList(mChannelList);
                    }
                } else {
                    int compressData = manager.chooseChannelByFlag(menuFlag, channelIndex);
                    flushData(compressData);
                    channelListPop.setChannelList(mChannelList);
                }
            } else {
                // Without the livetv extra, the stored last channel is resumed if remembering is
                // on. Otherwise the first menu flag is used with the current channelIndex.
                LastChannel last = manager.loadLastChannel(this);
                if (m_isRememLastCh && last != null) {
                    menuIndex = manager.getMenuIndex(last.getType());
                    // favorites menu is empty: fall back to the first channel of the full list
                    if (menuIndex == ChannelManager.FAV_MENU_INDEX && manager.isFavEmpty()) {
                        menuIndex = 1;
                        channelIndex = 0;
                        mChannelList = manager.getListByIndex(menuIndex);
                    } else {
                        channelIndex = last.getIndex();
                        mChannelList = manager.getListByMenuID(last.getType());
                    }
                    LogUtils.specialLog("processExtraData : "+menuIndex+" last.getType() : "+last.getType());
                } else {
                    int compressData = manager.chooseChannelByFlag(1, channelIndex);
                    flushData(compressData);
                    channelListPop.setChannelList(mChannelList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHandler.sendEmptyMessage(ConstantUtil.TV_skip);
    }

    /**
     * Stores the current position together with the source path that reached onPrepared.
     */
    private void saveLastChannel(String url) {
        manager.changeLastChannel(menuIndex, channelIndex, url);
    }

    /**
     * Only records the path and hands it to liveManager. The actual player start happens later in
     * UrlParserEvent, and only if this path is still current.
     */
    public void startTv(String path) {
        this.path = path;
        LogUtils.specialLog("startTv : "+path);
        m_lManager.parser(path);

    }

    /**
     * screen is 0 to 3, as derived in the handler. Cases 1 and 2 fit a fixed ratio into the
     * recorded screen size, case 3 uses the stream's own width and height, and other values leave
     * the scale alone but still refresh the menu.
     */
    public void setVideoScale(int screen) {
        switch (screen) {
            case 0: // full screen
                surfaceView.setVideoScale(screenWidth, screenHeight);
                break;

            case 1: // 16:9
                VideoView.Size f_16_9 = new VideoView.Size(screenWidth, screenHeight, 16, 9);
                surfaceView.setVideoScale(f_16_9.width, f_16_9.height);
                break;

            case 2: // 4:3
                VideoView.Size f_4_3 = new VideoView.Size(screenWidth, screenHeight, 4, 3);
                surfaceView.setVideoScale(f_4_3.width, f_4_3.height);
                break;

            case 3: // original aspect ratio
                VideoView.Size f_ori = new VideoView.Size(screenWidth, screenHeight,
                        surfaceView.getVideoWidth(),
                        surfaceView.getVideoHeight());
                surfaceView.setVideoScale(f_ori.width, f_ori.height);
                break;
            default:
                break;
        }

        // FLAG_FULLSCREEN is added again so the window stays full screen after the popup changes.
        playMenu.refreshScreenView(screen);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void waitingSomething(String msg) {
        mWaitingProgress.show(msg);
    }

    protected void waitingSomething(int Id) {
        mWaitingProgress.show(Id);
    }

    protected void waitingSomething() {
        mWaitingProgress.show(null);
    }

    /**
     * Guarded because onInfo or onPrepared may call it while the progress bar is missing.
     */
    protected void stopWaiting() {
        if (mWaitingProgress != null) {
            mWaitingProgress.dismiss();
        }
    }

    /**
     * Replaces the stored intent so processExtraData reads the new extras and switches channel
     * without recreating the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.e(TAG, "onNewIntent");
        super.onNewIntent(intent);
        setIntent(intent);
        processExtraData();
    }

    /**
     * Playback was stopped in onStop, so the channel is restarted. TV_skip sets tn to -1 anyway,
     * which makes it resume from the channel's remembered source.
     */
    @Override
    protected void onRestart() {
        Log.e(TAG, "onRestart");
        super.onRestart();
        tn = 0;
        mHandler.sendEmptyMessage(ConstantUtil.TV_skip);
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Cancels the pending TV_play retry before stopping playback, so no retry restarts the player
     * in the background.
     */
    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        mHandler.removeMessages(ConstantUtil.TV_play);
        if (surfaceView != null) {
            surfaceView.stopPlayback();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        unRegisterBroadcastReceiver();
        liveTVControl.release();
        surfaceView.stopPlayback();

        super.onDestroy();
    }

    /**
     * Double-press exit. The first press shows a hint and schedules cancelExit after 2000 ms, and
     * a second press before then calls finish.
     */
    private void exit() {
        if (waitExit) {
            waitExit = false;
            Toast.makeText(this, R.string.exit_text, Toast.LENGTH_LONG).show();
            mHandler.postDelayed(cancelExit, 2000);
        } else {
            finish();
        }
    }

    /**
     * Left empty so the framework's back handling does not close the activity. Back presses are
     * handled in onKeyDown through exit().
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * After the normal finish, System.exit(0) ends the whole process, so nothing posted to
     * mHandler or running on worker threads survives the exit.
     */
    @Override
    public void finish() {
        Log.e(TAG, "finish");
        liveTVControl.release();
        super.finish();
        System.exit(0);
    }

    /**
     * Broadcasts the URI now being played. If the player has no URI yet, the exception is caught
     * and nothing is sent.
     */
    private void OnExitEvent() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.sunship.livetv.lastplay.ACTION");
            intent.putExtra("url", surfaceView.getVideoURI().toString());
            sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /* 显示系统提示的字符串 */
    public void toastsomethings(int Id) {
        Toast.makeText(this, getResources().getString(Id), Toast.LENGTH_SHORT).show();
    }

    /**
     * Left and right change source on every key-down event, including repeats. Channel, menu and
     * select keys react only to the first press (repeatCount 0), so holding a key does not race
     * through channels. Digit keys feed the number entry control.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("keyCode:", keyCode + "");
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (!down)
            return super.onKeyDown(keyCode, event);
        int repeatCount = event.getRepeatCount();

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exit();
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT: {
            	mHandler.sendEmptyMessage(ConstantUtil.TV_change_source_lessen);
            	return true;
            }
                
            // A manual step clears canJumpToTnOne so it moves exactly one source forward. obj
            // false makes the sources wrap to 1 after the last one instead of leaving the channel.
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
            	LogUtils.specialLog("KEYCODE_DPAD_RIGHT : "+tn);
            	canJumpToTnOne = false;
                mHandler.removeMessages(ConstantUtil.TV_change_source_add);
                Message msg = new Message();
                msg.what = ConstantUtil.TV_change_source_add;
                msg.obj = false;
                mHandler.sendMessage(msg);
                return true;
            }
        }
        if (repeatCount == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    defaultTurnList = 1;
                    mHandler.sendEmptyMessage(ConstantUtil.TV_play_next);
                    return true;
                }
            	
            	case KeyEvent.KEYCODE_DPAD_DOWN: {
                    defaultTurnList = -1;
                    mHandler.sendEmptyMessage(ConstantUtil.TV_play_prev);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    showMenuBar();
                    return true;
                // The play menu opens only when the current position resolves to a channel.
                case KeyEvent.KEYCODE_MENU: {
                    Channel channel = manager.getChannel(menuIndex, channelIndex);
                    if (channel != null) {
                        playMenu.refreshView(channel, tn);
                        playMenu.showAtLocation(surfaceView, Gravity.CENTER, 0, 0);
                    }
                    return true;
                }
            }
        }

        // keyCode - KEYCODE_0 relies on the digit key codes being consecutive, so KEYCODE_7 gives
        // 7.
        if (down && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            if (!numControl.isShown()) {
                numControl.show();
            }
            numControl.chooseNum(keyCode - KeyEvent.KEYCODE_0);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the channel list at the current position. It also restarts the three-second timer that
     * hides the channel info bar, not the list.
     */
    private void showMenuBar() {
        mHandler.removeMessages(ConstantUtil.TV_HIDE_GUIDE_BAR);
        mHandler.sendEmptyMessageDelayed(ConstantUtil.TV_HIDE_GUIDE_BAR, 3000);
        // An empty favorites menu cannot be shown, so the list opens on menu 1 with the channel
        // index unchanged.
        if (menuIndex == ChannelManager.FAV_MENU_INDEX && manager.isFavEmpty()) {
            menuIndex = 1;
        }
        channelListPop.refreshView(menuIndex, channelIndex);
        channelListPop.setCurrentPos(menuIndex, channelIndex);
        channelListPop.showAtLocation(surfaceView, Gravity.LEFT, 0, 0);
    }

    /**
     * Set in onPrepared and never cleared here. After the first stream has prepared, handlerPlay
     * therefore always replays, even while the player reports it is playing.
     */
    private boolean isBuffering = false;

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.e("PlayingBuffer", percent + "");
    }

    /**
     * Shows a waiting message and the source bar while buffering. On buffering end, if the bar is
     * showing, it schedules the bar to hide after 3 s. Returning false leaves the info unhandled
     * for the player.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                waitingSomething(R.string.change_source);
                // The size check guards against a channelIndex beyond the current list after a
                // list refresh.
                if (!liveTVControl.isShown() && mChannelList.size() > channelIndex) {
                    showSourceWhenChangeChannel(mChannelList.get(channelIndex));
                }
                Log.e("BUFFERING_START", extra + "");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                stopWaiting();
                if (liveTVControl.isShown()) {
                    mHandler.removeMessages(ConstantUtil.TV_HIDE_GUIDE_BAR);
                    mHandler.sendEmptyMessageDelayed(ConstantUtil.TV_HIDE_GUIDE_BAR, 3000);
                    mHandler.sendEmptyMessage(ConstantUtil.TV_onPrepared);
                }
                Log.e("BUFFERING_END", extra + "");
                break;
        }
        return false;
    }

    /**
     * Any player error posts a source change with toNext true, so a channel whose last source
     * fails moves on to the next channel.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("onError", "what:" + what + " extra:" + extra);
        Message msg = new Message();
        msg.what = ConstantUtil.TV_change_source_add;
        msg.obj = true;
        mHandler.sendMessage(msg);
        return false;
    }

    /**
     * When a stream ends, the same channel is restarted from its remembered source through
     * TV_skip.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e(TAG, "onCompletion");
        mHandler.sendEmptyMessage(ConstantUtil.TV_skip);
    }

    /**
     * Cancels the ten-second source fallback that handlerPlay queued, so a stream that starts in
     * time is kept. While the info bar is shown, it also schedules the one-second no-video check
     * for this exact URI.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        stopWaiting();
        // Must run while tn still names the prepared source, because it reads the source at tn -
        // 1.
        saveCurrentOS();
        mHandler.removeMessages(ConstantUtil.TV_change_source_add);
        m_liveManager.StartTimer();
        isBuffering = true;
        if (liveTVControl.isShown()) {
            mHandler.removeMessages(ConstantUtil.TV_HIDE_GUIDE_BAR);
            mHandler.sendEmptyMessageDelayed(ConstantUtil.TV_HIDE_GUIDE_BAR, 4000);
            Message msg = new Message();
            msg.what = ConstantUtil.TV_onPrepared;
            msg.obj = surfaceView.getVideoURI().toString();
            mHandler.sendMessageDelayed(msg, 1000);
            m_liveManager.RemoveLiveMonitor();
            OnExitEvent();
        }
        saveLastChannel(path);
        Log.e(TAG, "mediaPlayer is onPrepared");
    }

    /**
     * Saves the os value of the playing source under the channel's pid, but only when both are
     * non-empty.
     */
    private void saveCurrentOS() {
        Channel channel = manager.getChannel(menuIndex, channelIndex);
        if (!TextUtils.isEmpty(channel.getPid())
        		&& !TextUtils.isEmpty(channel.getSources().get(tn - 1).os)) {
        	FileUtil.saveStringData(this, channel.getPid(), channel.getSources().get(tn - 1).os);
        }
       
    }

    /**
     * Retries the current source after the given delay through TV_play.
     */
    private void handlerPlay(int delayed) {
        mHandler.sendEmptyMessageDelayed(ConstantUtil.TV_play, delayed);
    }

    private boolean loopSource(int sourceStep) {
        return true;
    }
    
    /**
     * Picks the next tn for the current channel and starts it. playMask forces a replay even while
     * playing. In the "what" flow, TV_change_source_lessen steps back and every other code steps
     * forward. toNext decides whether passing the last source moves to the next channel.
     */
    private void handlerPlay(boolean playMask, int what, boolean toNext) {

        Log.e(TAG, "handlerPlay=" + playMask + " what=" + what + " toNext=" + toNext);
        mHandler.removeMessages(what);
        playMask |= isBuffering;
        if (!surfaceView.isPlaying() | playMask) {
            // An empty list or out-of-range index cannot be played, so control moves to the next
            // channel instead.
            if (mChannelList == null || channelIndex >= mChannelList.size()) {

                mHandler.sendEmptyMessage(ConstantUtil.TV_play_next);
                return;
            }
            Channel channel = mChannelList.get(channelIndex);
            if (channel != null) {
                boolean canChange = false;
                // tn is -1 only after TV_skip. The remembered default is loaded here and then
                // incremented in the branch below, so the stored "tn - 1" value lands back on the
                // same source.
                if (tn == -1) {
                    tn = channel.getDefaultTn();
                    canChange = true;
                }

                if (what == ConstantUtil.TV_change_source_lessen) {
                    tn--;
                    // Wraps backwards. For example, with 4 sources, tn 1 becomes 0 and is set to
                    // 4.
                    if (tn < 1) {
                        tn = channel.getTn();
                    }
                    showSourceWhenChangeChannel(channel);
                    play(channel, tn);
                } else {
                    // The first automatic change after starting from a non-first default jumps to
                    // source 1 once. For example, with a default of 2 the channel plays 3, and if
                    // 3 fails tn is 3, which is not 2, so it jumps to 1. After that, each change
                    // steps 1, 2, 3 and so on.
                    if (tn != channel.getDefaultTn() && canJumpToTnOne) {
                        tn = 1;
                        canJumpToTnOne = false;
                    } else {
                        tn++;
                        if (canChange)
                            canJumpToTnOne = true;
                    }
                    // Passing the count wraps tn to 1. For example, with 3 sources, tn 4 becomes
                    // 1, and then the channel changes only when toNext is true.
                    if (tn > channel.getTn()) {
                        tn = 1;
                        if (toNext) {
                            mHandler.sendEmptyMessage(ConstantUtil.TV_play_next);
                        } else {
                            showSourceWhenChangeChannel(channel);
                            play(channel, tn);
                        }
                    } else {
                        showSourceWhenChangeChannel(channel);
                        play(channel, tn);
                    }
                }
                // try the next source if this one does not start in time
                Message msg = new Message();
                // A ten-second watchdog. If onPrepared has not cancelled it by then, the next
                // source is tried with toNext true.
                msg.what = ConstantUtil.TV_change_source_add;
                msg.obj = true;
                mHandler.sendMessageDelayed(msg, 10000);

                // After one second, the chosen source is recorded as this channel's default
                // through TV_SET_DEFAULT_TN. Source changes before then cancel it.
                Message msg2 = new Message();
                msg2.what = ConstantUtil.TV_SET_DEFAULT_TN;
                msg2.obj = channel;
                msg2.arg1 = tn;
                mHandler.sendMessageDelayed(msg2, 1000);
            } else {
                mHandler.sendEmptyMessage(ConstantUtil.TV_play_next);
            }
        }

    }

    /**
     * Puts the info bar into the preparing state and shows the channel with its source number, so
     * both popups show the tn about to be played.
     */
    private void showSourceWhenChangeChannel(Channel channel) {
        liveTVControl.setState(ChannelInfoControl.PREPARING);
        liveTVControl.show(channel, tn);
        playMenu.refreshView(channel, tn);
    }

    /**
     * Resolves the source address on a new thread to keep the lookup off the UI thread. tn is a
     * parameter copy, so later changes to the field do not alter which source is resolved.
     */
    private void play(final Channel channel, final int tn) {
        new Thread() {
            @Override
            public void run() {
                String temp = manager.getSource(LocalAndroidTVActivity.this, channel, tn - 1);
                Message msg = new Message();
                msg.what = ConstantUtil.TV_RedirectUrl;
                msg.obj = temp;
                msg.arg1 = tn - 1;
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Moves the channel by step through the manager and plays the result. The step is skipped
     * while the activity is finishing. what == -1 means there are no pending messages to cancel.
     */
    private void handlerPlayStep(int what, int step, int waitStrId) {
        if (what != -1) {
            mHandler.removeMessages(what);
        }
        if (!isFinishing()) {
            int compressData = manager.stepChannel(menuIndex, channelIndex, step);
            // stepped into the empty favorites menu: wrap around the full lists instead
            if (compressData == 0 && manager.isFavEmpty()) {
                // A packed result of 0 with empty favorites means the step landed in the favorites
                // menu. Going back wraps to the index given by getLastMenuListSize in the last
                // menu, and going forward wraps to the start of menu 1.
                menuIndex = what == ConstantUtil.TV_play_prev ? manager.getAllTypeSize() : 1;
                channelIndex = what == ConstantUtil.TV_play_prev ? manager.getLastMenuListSize() : 0;
                compressData = manager.stepChannel(menuIndex, channelIndex, 0);
            }
            flushData(compressData);
            mHandler.sendEmptyMessage(ConstantUtil.TV_skip);
        }
    }

    /**
     * Fills the info bar with the current channel's number and title and with the neighbours
     * returned by getChannel with true and false. A neighbour's title is skipped when that
     * neighbour is null.
     */
    private void setControlInfo() {
        Channel channel = manager.getChannel(menuIndex, channelIndex);
        if (channel != null) {
            liveTVControl.setChannelId(channel.getNum());
            liveTVControl.setChannelName(channel.getTitle());
            Channel nextChannel = manager.getChannel(menuIndex, channelIndex, true);
            Channel lastChannel = manager.getChannel(menuIndex, channelIndex, false);
            if (nextChannel != null) {
                liveTVControl.setNextChannel(nextChannel.getTitle());
            }
            if (lastChannel != null) {
                liveTVControl.setPrevChannel(lastChannel.getTitle());
            }
        }
    }
    
    /**
     * Offers to download a new version. Each entry of a non-null message array goes on its own
     * line, and null falls back to the default text. Confirming starts the download.
     */
    private void downLoadDialog(String[] message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	if(message != null  && (!"".equals(message)) && !"null".equals(message)){
    		StringBuilder sb = new StringBuilder();
    		int size = message.length;
    		for(int x = 0;x < size;x++){
    			sb.append(message[x])
    			.append("\n");
    		}
    		builder.setMessage(sb.toString());
    	}else{
    		builder.setMessage(R.string.update_message_default);
    	}
    	builder.setTitle(getString(R.string.update_message_title));
    	builder.setPositiveButton(getString(R.string.download_ok),
    			new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			startDownLoadUpdate();
    		}
    	});
    	builder.setNegativeButton(getString(R.string.update_cancel),
    			new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
    	AlertDialog dialog = builder.create();
    	dialog.show();
    }

    /**
     * Marks the update as downloading and downloads on a worker thread. The outcome is reported by
     * broadcast, which updateLiveData handles on the UI thread with its usual state checks.
     */
    private void startDownLoadUpdate() {
    	playMenu.setUpdateState(ChannelPlayPopupWindow.UPDATE_DOWNLOADING_APP);
    	new Thread(new Runnable() {
			@Override
			public void run() {
				UpdateUtils mUpdateUtils = new UpdateUtils();
				mUpdateUtils.setDownloadPrecentListener(LocalAndroidTVActivity.this);
				int result = mUpdateUtils.startDownload(MainTask.downloadAddress,"privinor","privinor_livetv2.apk",MainTask.downloadMd5);
				String path = mUpdateUtils.getFileSavePath();
				// Success requires both result 0 and a non-empty save path. Result 0 with an empty
				// path falls through to the failure broadcast with the "no save path" note.
				if (!TextUtils.isEmpty(path) && result == 0) {
					Intent intent = new Intent("com.privinor.livetv2.APK_INSTALL_ACTION");
					intent.putExtra("apk_path", path);
					sendBroadcast(intent);
				} else {
					 Resources res = LocalAndroidTVActivity.this.getResources();
					Intent intent = new Intent("com.privinor.livetv2.APK_DOWNLOAD_FAILED");
					// Results -1 to -3 are reported as connection failures. Every other result,
					// including 0, gets the "no save path" note.
					switch (result) {
					case -3:
					case -2:
					case -1:
						intent.putExtra("note", res.getString(R.string.download_connect_failed));
						break;

					case 0:
						intent.putExtra("note", res.getString(R.string.download_no_save_path));
						break;

					default:
						intent.putExtra("note", res.getString(R.string.download_no_save_path));
						break;
					}
					sendBroadcast(intent);
				}
			}
		}).start();
    }

    /**
     * Asks the MainTask service to check for updates. isUserCheck records whether a person asked
     * for the check.
     */
    private void startUpdateApk(boolean isUserCheck) {
        Intent intent = new Intent(this, MainTask.class);
        intent.putExtra("intent_msg", "update_apk");
        intent.putExtra("is_user_check", isUserCheck);
        startService(intent);
    }
    
    /**
     * Shows the failure note, or a default title when there is none. Retry restarts the download,
     * and cancel puts the state back to "new version available" so the menu still offers it.
     */
    private void showDownloadError(String note){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(TextUtils.isEmpty(note)){
    		builder.setTitle(getResources().getString(R.string.download_connect_failed));
    	}else{
    		builder.setTitle(note);
    	}
        
        builder.setPositiveButton(getString(R.string.check_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startDownLoadUpdate();
            }
        });
        builder.setNegativeButton(getString(R.string.check_cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	playMenu.setUpdateState(ChannelPlayPopupWindow.UPDATE_HAS_NEW_VERSION);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * A "no update" result appears as a message popup for five seconds with the current version.
     * Any other text is treated as a failure and gets a dialog whose retry starts a user-triggered
     * check.
     */
    private void showCheckFailDialog(String updateInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!updateInfo.equals(getResources().getString(R.string.update_no_message_title))) {
            builder.setTitle(updateInfo);
            builder.setPositiveButton(getString(R.string.check_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	playMenu.setUpdateState(ChannelPlayPopupWindow.UPDATE_CHECKING);
                    dialog.dismiss();
                    startUpdateApk(true);
                }
            });
            builder.setNegativeButton(getString(R.string.check_cancle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
        	// Removes an earlier pending dismissal so the new message gets its full five seconds.
        	mHandler.removeMessages(ConstantUtil.TV_UPDATE_MSG_DISMIS);
        	mMsgPopWindow.show();
        	mMsgPopWindow.setMsgInfo(updateInfo+"\n("+MainTask.nowVersion+")");
        	mHandler.sendEmptyMessageDelayed(ConstantUtil.TV_UPDATE_MSG_DISMIS, 5*1000);
        }
    }
    
    /**
     * Builds the message the same way as downLoadDialog. Confirming opens the package installer on
     * the downloaded file.
     */
    private void installDialog(String[] message, final String path) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	if (message != null && !"".equals(message) && !"null".equals(message)) {
    		StringBuilder sb = new StringBuilder();
    		int size = message.length;
    		for (int x = 0; x < size; x++) {
    			sb.append(message[x]).append("\n");
    		}
    		builder.setMessage(sb.toString());
    	} else {
    		builder.setMessage(R.string.update_message_default);
    	}
    	builder.setTitle(getString(R.string.install_message_title));
    	final Context activity = this;
    	builder.setPositiveButton(getString(R.string.update_ok), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			final Intent intent = new Intent(Intent.ACTION_VIEW);
    			// NEW_TASK lets the installer run in its own task.
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
    			activity.startActivity(intent);
    		}
    	});
    	builder.setNegativeButton(getString(R.string.update_cancel), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
    	AlertDialog dialog = builder.create();
    	dialog.show();
    }

    /**
     * Called by liveManager with the playable url for expectedPath. It returns -1 and does nothing
     * if the user has moved to another source since startTv, so a late result cannot override the
     * current one. It returns 0 once the path is given to the player.
     */
    @Override
    public int UrlParserEvent(String url, String expectedPath) {
    	LogUtils.specialLog("UrlParserEvent");
        if (!expectedPath.equals(path)) {
            return -1;
        }
        if (m_liveManager != null) {
            m_liveManager.StopTimer();
        }
        m_liveManager.SetLiveMonitor();

        if (surfaceView != null) {
        	LogUtils.specialLog(" 3 : "+url);
            surfaceView.setVideoPath(url);
        }
        return 0;
    }

    /**
     * A parse failure is handled like a player error: the next source is tried with toNext true.
     */
    @Override
    public void UrlParserFailed() {
        Message msg = new Message();
        msg.what = ConstantUtil.TV_change_source_add;
        msg.obj = true;
        mHandler.sendMessage(msg);
    }

	/**
	 * The download listener methods below can be called off the UI thread, so each one switches to
	 * it with runOnUiThread before touching views.
	 */
	@Override
	public void startDownload() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMsgPopWindow.show();
				mMsgPopWindow.setMsgInfo(getResources().getString(R.string.download_start));
			}
		});
	}

	@Override
	public void downloadSuccess() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMsgPopWindow.setMsgInfo(getResources().getString(R.string.download_success));
				// The success message stays for five seconds before TV_UPDATE_MSG_DISMIS closes
				// the popup.
				mHandler.sendEmptyMessageDelayed(ConstantUtil.TV_UPDATE_MSG_DISMIS, 5*1000);
			}
		});
	}

	@Override
	public void setDownloadedSize(final int downloaded, final int total, float speed) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The percentage comes from DownloadUtil.getProgress with the downloaded and total
				// byte counts.
				mMsgPopWindow.setMsgInfo(getResources().getString(R.string.download_msg_info)+
						DownloadUtil.getProgress(downloaded, total)+" % ");
			}
		});
	}

	/**
	 * The observer callbacks below update the status text of the recommended app at index in the
	 * channel list popup.
	 */
	@Override
	public void start(final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView v = channelListPop.getRecomDownloadText(index);
				v.setText(getResources().getString(R.string.download_start));
			}
		});
	}

	@Override
	public void step(final int step,final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView v = channelListPop.getRecomDownloadText(index);
				v.setText(String.format(getResources().getString(R.string.download_info),step+" %"));
			}
		});
	}
	
	@Override
	public void downloadSuccess(final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView v = channelListPop.getRecomDownloadText(index);
				v.setText(getResources().getString(R.string.download_success));
			}
		});
	}

	@Override
	public void downloadError(final int index,final int result) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				TextView v = channelListPop.getRecomDownloadText(index);
				int stringId;
				// "File exists" and "failed" results have their own text, and any other result
				// code is shown as a storage problem.
				switch (result) {
				case DownloadUtil.DOWNLOAD_FILE_EXIST:
					stringId = R.string.download_file_exist;
					break;

				case DownloadUtil.DOWNLOAD_FAILED:
					stringId = R.string.download_failed;
					break;

				default:
					stringId = R.string.download_check_sdcard;
					break;
				}
				v.setText(getResources().getString(stringId));
			}
		});
	}
}
