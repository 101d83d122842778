/*
 * A playback options popup for a D-pad remote, with rows for source, screen mode, favorite,
 * boot-up, EPG notes and update checking. Clicks and left/right/center keys go to private helpers.
 * Source, screen mode and favorite changes are sent as messages to the owner's Handler. Boot-up
 * and EPG are flipped as booleans stored through FileUtil, with a label change and a Toast. The
 * update row is a small state machine whose state is pushed in from outside through setUpdateState
 * and read by clickUpdate and changeUpdateText. refreshView must be called with the current
 * channel to resync every label with stored preferences and local state.
 */
package com.privinor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privinor.activity.LocalAndroidTVActivity;
import com.privinor.activity.MainTask;
import com.privinor.bean.Channel;
import com.privinor.livetv2.R;
import com.privinor.util.ConstantUtil;
import com.privinor.util.FileUtil;
import com.privinor.util.LogUtils;

//播放界面菜单
@SuppressLint("ViewConstructor")
public class ChannelPlayPopupWindow extends PopupWindow implements View.OnKeyListener, View.OnClickListener {

    /**
     * Used for resources, stored preferences, starting the service and activity, broadcasts and
     * toasts.
     */
    private Context mContext;
    /**
     * Owner's handler: it receives every menu command, and hideTask is removed from it on show and
     * dismiss.
     */
    private Handler mHandler;
    /**
     * Number of screen modes; refreshScreenView has a label for each index 0..3, so the two must
     * stay in step.
     */
    private final static int SCREEN_COUNT = 4;
    /**
     * Current screen mode index, kept in 0..SCREEN_COUNT-1 by changeScreen; starts at 0 and is not
     * stored between instances.
     */
    private int mScreensize = 0;

    private LinearLayout sourcesLayout, screenLayout;
    private LinearLayout bootUpLayout, epgShowLayout;
    private RelativeLayout lCheckUpdateLayout, favoriteLayout;

    private TextView sourceNum, screenSize;
    private ImageView leftSource, rightSource;
    private ImageView leftScreen, rightScreen;
    private ImageView leftBoot, rightBoot, leftShowEpg, rightShowEpg;
    private TextView tvBootState, tvEpgNote, tvUpdateText;
    private TextView favoriteText;
    private ImageView ivUpdateLogo;


    /**
     * Update row states: CHECK is idle and the rest are negative. clickUpdate and changeUpdateText
     * branch on them, and any other value shows the idle label.
     */
    public static final int UPDATE_CHECK = 0;
    public static final int UPDATE_CHECKING = -1;
    public static final int UPDATE_HAS_NEW_VERSION = -2;
    public static final int UPDATE_DOWNLOADING_APP = -3;
    public static final int UPDATE_DOWNLOAD_SUCCESS = -4;
    private int mUpdateState = UPDATE_CHECK;
    /**
     * In-memory copy of the stored boot-up flag; reloaded in refreshView with default false.
     */
    private boolean isAlreadyBootUp = false;
    /**
     * Preference key for the boot-up flag; public, so other code can read the same stored value.
     */
    public static final String isBootUp = "orange_tv_is_boot_up";
    /**
     * In-memory copy of the stored EPG flag, default true; exposed through canShowEpg().
     */
    private boolean isCanShowEpg = true;
    public static final String canShowEpg = "orange_tv_can_show_epg";

    private String installPath = null;

    @SuppressWarnings("deprecation")
    public ChannelPlayPopupWindow(Context context, Handler handler) {
        super(context);
        mContext = context;
        mHandler = handler;
        // init builds and attaches the content view; the animation style controls the window's
        // show and hide transitions.
        init();
        setAnimationStyle(R.style.MenuAnimation);
    }

    /**
     * Loaded once in init and reused as the update logo animation while in UPDATE_CHECKING.
     */
    private Animation mAnimation;

    @SuppressWarnings("deprecation")
    @SuppressLint("ResourceType")
    private void init() {
        // Read here as well as in refreshView, so canShowEpg() returns the stored value even
        // before the menu is first refreshed.
        isCanShowEpg = FileUtil.parseBooleanData(mContext, canShowEpg, true);
        mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.update_logo);
        setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.play_menu_bg_normal));
        // A focusable popup takes key input, which lets the row key listeners below receive D-pad
        // events.
        setFocusable(true);
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupMenuLayout = mInflater.inflate(R.layout.play_menu, null);

        sourcesLayout = (LinearLayout) popupMenuLayout.findViewById(R.id.play_menu_sources);
        leftSource = (ImageView) sourcesLayout.findViewById(R.id.player_menu_source_left);
        rightSource = (ImageView) sourcesLayout.findViewById(R.id.player_menu_source_right);
        sourceNum = (TextView) sourcesLayout.findViewById(R.id.player_menu_source_num);

        screenLayout = (LinearLayout) popupMenuLayout.findViewById(R.id.play_menu_screen);
        screenSize = (TextView) screenLayout.findViewById(R.id.player_menu_screen_size);
        leftScreen = (ImageView) screenLayout.findViewById(R.id.player_menu_screen_left);
        rightScreen = (ImageView) screenLayout.findViewById(R.id.player_menu_screen_right);
        //收藏按钮
        favoriteLayout = (RelativeLayout) popupMenuLayout.findViewById(R.id.player_menu_favorite);
        favoriteText = (TextView) favoriteLayout.findViewById(R.id.player_menu_favorite_text);


        bootUpLayout = (LinearLayout) popupMenuLayout.findViewById(R.id.play_menu_boot_up);
        tvBootState = (TextView) bootUpLayout.findViewById(R.id.player_menu_boot_size);
        leftBoot = (ImageView) bootUpLayout.findViewById(R.id.player_menu_boot_left);
        rightBoot = (ImageView) bootUpLayout.findViewById(R.id.player_menu_boot_right);

        epgShowLayout = (LinearLayout) popupMenuLayout.findViewById(R.id.play_menu_epg_note);
        leftShowEpg = (ImageView) epgShowLayout.findViewById(R.id.player_menu_epg_show_left);
        rightShowEpg = (ImageView) epgShowLayout.findViewById(R.id.player_menu_epg_show_right);
        tvEpgNote = (TextView) epgShowLayout.findViewById(R.id.player_menu_epg_show_num);

        lCheckUpdateLayout = (RelativeLayout) popupMenuLayout.findViewById(R.id.check_update);
        tvUpdateText = (TextView) popupMenuLayout.findViewById(R.id.update_state);
        ivUpdateLogo = (ImageView) popupMenuLayout.findViewById(R.id.update_logo);


        // Key listeners go on five rows only; the update row gets a click listener but no key
        // listener, so left/right there are not handled by onKey.
        epgShowLayout.setOnKeyListener(this);
        bootUpLayout.setOnKeyListener(this);
        sourcesLayout.setOnKeyListener(this);
        favoriteLayout.setOnKeyListener(this);
        screenLayout.setOnKeyListener(this);

        epgShowLayout.setOnClickListener(this);
        bootUpLayout.setOnClickListener(this);
        sourcesLayout.setOnClickListener(this);
        screenLayout.setOnClickListener(this);
        lCheckUpdateLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);

        // Arrow icons handle clicks separately from their rows, so a pointer click on an arrow
        // picks a direction.
        leftSource.setOnClickListener(this);
        rightSource.setOnClickListener(this);
        leftShowEpg.setOnClickListener(this);
        rightShowEpg.setOnClickListener(this);
        leftScreen.setOnClickListener(this);
        rightScreen.setOnClickListener(this);
        leftBoot.setOnClickListener(this);
        rightBoot.setOnClickListener(this);
        setContentView(popupMenuLayout);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // Source and screen arrows choose a direction. Any click on the boot-up or EPG row or its
        // arrows just toggles, since each has only two states.
        switch (v.getId()) {
            case R.id.play_menu_sources:
                // Drop any pending TV_change_source_add first, so repeated clicks leave at most one
                // list request queued.
                mHandler.removeMessages(ConstantUtil.TV_change_source_add);
                Message message = new Message();
                message.what = ConstantUtil.TV_change_source_add;
                // The Boolean false rides in obj for the handler to read with
                // TV_change_source_add; each source-list request here sets it the same way.
                message.obj = false;
                mHandler.sendMessage(message);//显示 列表
                break;
            case R.id.player_menu_source_left:
                // Left sends TV_change_source_lessen, while right opens the list, the same split as
                // in changeSource.
                mHandler.sendEmptyMessage(ConstantUtil.TV_change_source_lessen);//切换源
                break;
            case R.id.player_menu_source_right:
                LogUtils.specialLog(" player_menu_source_right ");
                // Same as the row click: clear a pending request and queue a single list request.
                mHandler.removeMessages(ConstantUtil.TV_change_source_add);
                Message message1 = new Message();
                message1.what = ConstantUtil.TV_change_source_add;
                message1.obj = false;
                mHandler.sendMessage(message1);//显示 列表
                break;
            case R.id.play_menu_screen:
            // Clicking the screen row itself steps forward like the right arrow, e.g. mode 3 wraps
            // to 0.
            case R.id.player_menu_screen_right:
                changeScreen(false);
                break;
            case R.id.player_menu_screen_left:
                changeScreen(true);
                break;
            case R.id.play_menu_boot_up:
            case R.id.player_menu_boot_left:
            case R.id.player_menu_boot_right:
                changeBootUpState();
                break;
            case R.id.play_menu_epg_note:
            case R.id.player_menu_epg_show_left:
            case R.id.player_menu_epg_show_right:
                clickEpgShow();
                break;
            case R.id.player_menu_favorite:
                mHandler.sendEmptyMessage(ConstantUtil.TV_change_favorite);
                break;
            case R.id.check_update:
                clickUpdate();
                break;
            default:
                break;
        }
    }

    // screen mode messages are offset by TV_screen_full (256)
    public void SendScreenMessage(int value) {
        // Example: mode 2 sends message id TV_screen_full + 2; the handler subtracts nothing here,
        // so the ids for modes 0..3 must stay consecutive from TV_screen_full.
        mHandler.sendEmptyMessage(value + ConstantUtil.TV_screen_full);
    }


    @SuppressWarnings("deprecation")
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.e("View:", v.getId() + "");
        boolean up = false, action_down = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            action_down = true;
        else
            action_down = false;
        // Only repeat count 0 acts, so holding a key changes a value once per press instead of
        // cycling on auto-repeat.
        int repeat = event.getRepeatCount();

        // Left on the source row sends the decrease message. On the boot-up and EPG rows, left and
        // right both just toggle.
        if (action_down && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && repeat == 0) {
            switch (v.getId()) {
                case R.id.play_menu_sources:
                    changeSource(true);
                    up = true;
                    break;
                case R.id.play_menu_screen:
                    changeScreen(true);
                    up = true;
                    break;
                case R.id.play_menu_boot_up:
                    changeBootUpState();
                    up = true;
                    break;
                case R.id.play_menu_epg_note:
                    clickEpgShow();
                    up = true;
                    break;
                default:
                    break;
            }

        }
        // Right on the source row opens the source list through changeSource(false) instead of
        // stepping forward.
        if (action_down && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && repeat == 0) {
            switch (v.getId()) {
                case R.id.play_menu_sources:
                    changeSource(false);
                    up = true;
                    break;
                case R.id.play_menu_screen:
                    changeScreen(false);
                    up = true;
                    break;
                case R.id.play_menu_boot_up:
                    changeBootUpState();

                    up = true;
                    break;
                case R.id.play_menu_epg_note:
                    clickEpgShow();
                    up = true;
                    break;
                default:
                    break;
            }
        }

        // Favorite is toggled by TV_change_favorite. The label is changed only when changeFavText
        // is called.
        if (action_down && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && repeat == 0) {
            switch (v.getId()) {
                case R.id.player_menu_favorite:
                    mHandler.sendEmptyMessage(ConstantUtil.TV_change_favorite);
                    up = true;
                    break;
                default:
                    break;
            }

        }
        // True consumes the key. Other keys, key-up events and repeats return false, so focus
        // movement and back handling carry on normally.
        return up;
    }

    private void clickEpgShow() {
        // Flip, store, then update the label and toast; the stored value is what refreshView and
        // init read back.
        isCanShowEpg = !isCanShowEpg;
        FileUtil.saveBooleanData(mContext, canShowEpg, isCanShowEpg);
        String str = null;
        if (isCanShowEpg)
            str = mContext.getResources().getString(R.string.show_epg_set_success);
        else
            str = mContext.getResources().getString(R.string.show_epg_set_cancle);
        // The row label shows the on/off state, while the toast text reports the change just made.
        tvEpgNote.setText(mContext.getResources().getString(isCanShowEpg ? R.string.function_up_open : R.string.function_up_close));

        Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();

    }

    private void clickUpdate() {
        // Idle: ask MainTask to check for an update as a user-started check, then show the
        // checking state. The result arrives later through setUpdateState.
        if (mUpdateState == UPDATE_CHECK) {
            Intent intent = new Intent(mContext, MainTask.class);
            intent.putExtra("intent_msg",
                    "update_apk");
            intent.putExtra("is_user_check", true);
            mContext.startService(intent);
            setUpdateState(UPDATE_CHECKING);
        } else if (mUpdateState == UPDATE_HAS_NEW_VERSION) {

            Intent intent = new Intent(
                    "com.privinor.livetv2.APK_HAS_UPDATE_ACTION");
            mContext.sendBroadcast(intent);
            setUpdateState(UPDATE_DOWNLOADING_APP);
        } else if (mUpdateState == UPDATE_DOWNLOADING_APP) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.update_downloading_warming), Toast.LENGTH_SHORT).show();
        } else if (mUpdateState == UPDATE_DOWNLOAD_SUCCESS) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the installer activity start even when mContext is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + installPath),
                    "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        } else if (mUpdateState == UPDATE_CHECKING) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.update_checking_warming), Toast.LENGTH_SHORT).show();
        }
    }

    private void changeSource(boolean left) {
        if (left)
            mHandler.sendEmptyMessage(ConstantUtil.TV_change_source_lessen);//切换源
        else {
            LogUtils.specialLog(" play_menu_sources ");
            // Only this right-key path clears LocalAndroidTVActivity.canJumpToTnOne before
            // requesting the list; the click paths in onClick send the same message without
            // touching it.
            LocalAndroidTVActivity.canJumpToTnOne = false;
            mHandler.removeMessages(ConstantUtil.TV_change_source_add);
            Message message = new Message();
            message.what = ConstantUtil.TV_change_source_add;
            message.obj = false;
            mHandler.sendMessage(message);//显示 列表
        }
    }

    /**
     * true左 false 右
     *
     * @param left
     */
    private void changeScreen(boolean left) {
        // Wraps both ways: left from 0 gives -1, which becomes 3; right from 3 gives 4 % 4 = 0.
        if (left) {
            mScreensize--;
            if (mScreensize < 0) {
                mScreensize = SCREEN_COUNT - 1;
            }
            // Only the message is sent; the screenSize label changes when refreshScreenView is
            // called.
            SendScreenMessage(mScreensize);
        } else {
            mScreensize++;
            mScreensize = mScreensize % SCREEN_COUNT;
            SendScreenMessage(mScreensize);
        }
    }

    private void changeBootUpState() {
        // Same toggle, store, label and toast sequence as clickEpgShow, for the boot-up key.
        isAlreadyBootUp = !isAlreadyBootUp;
        FileUtil.saveBooleanData(mContext, isBootUp, isAlreadyBootUp);
        String str = null;
        if (isAlreadyBootUp)
            str = mContext.getResources().getString(R.string.boot_up_set_success);
        else
            str = mContext.getResources().getString(R.string.boot_up_set_cancle);
        tvBootState.setText(mContext.getResources().getString(isAlreadyBootUp ? R.string.function_up_open : R.string.function_up_close));
        Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
    }

    public void refreshView(Channel channel, int tn) {
        // A null channel leaves every label as it was.
        if (channel != null) {
            isAlreadyBootUp = FileUtil.parseBooleanData(mContext, isBootUp, false);
            tvBootState.setText(mContext.getResources().getString(isAlreadyBootUp ? R.string.function_up_open : R.string.function_up_close));

            isCanShowEpg = FileUtil.parseBooleanData(mContext, canShowEpg, true);
            tvEpgNote.setText(mContext.getResources().getString(isCanShowEpg ? R.string.function_up_open : R.string.function_up_close));

            // Needed because setUpdateState redraws only while the popup is showing, so a state
            // set while hidden shows up here.
            changeUpdateText();

            // The tn argument and channel.getTn() fill the two placeholders of tv_source_num, in
            // that order.
            sourceNum.setText(mContext.getApplicationContext().getString(R.string.tv_source_num, tn, channel.getTn()));

            changeFavText(channel);
            // Shows this window's own mode index, not one read from the channel.
            refreshScreenView(mScreensize);
        }
    }

    public boolean canShowEpg() {
        return isCanShowEpg;
    }

    public void changeFavText(Channel channel) {
        // The label offers the opposite action: delete when the channel is a favorite, add when it
        // is not. channel must be non-null.
        if (channel.isFav())
            favoriteText.setText(mContext.getApplicationContext().getString(R.string.favorite_delete));
        else
            favoriteText.setText(mContext.getApplicationContext().getString(R.string.favorite_add));
    }

    private void changeUpdateText() {
        Resources res = mContext.getResources();
        String str = "";
        // Clearing first means the logo animates only in UPDATE_CHECKING; every other state leaves
        // it still.
        ivUpdateLogo.clearAnimation();
        switch (mUpdateState) {
            case UPDATE_CHECKING:
                str = res.getString(R.string.update_checking);
                ivUpdateLogo.startAnimation(mAnimation);
                break;
            case UPDATE_HAS_NEW_VERSION:
                str = res.getString(R.string.update_has_new_version);
                break;
            case UPDATE_DOWNLOADING_APP:
                str = res.getString(R.string.update_download_note);
                break;
            case UPDATE_DOWNLOAD_SUCCESS:
                str = res.getString(R.string.update_install_note);
                break;
            default:
                // Covers UPDATE_CHECK and any unknown state value.
                mAnimation.cancel();
                str = res.getString(R.string.update_check_app);
                break;
        }
        tvUpdateText.setText(str);
    }

    public void setUpdateState(int state) {
        mUpdateState = state;
        // While hidden, only the field changes; the label catches up at the next refreshView.
        if (isShowing()) {
            changeUpdateText();
        }
    }

    public int getUpdateState() {
        return mUpdateState;
    }

    public void setInstallPath(String path) {
        installPath = path;
    }

    /**
     * Maps mode 0..3 to its label; any other value leaves the text unchanged.
     */
    public void refreshScreenView(int screen_type) {
        switch (screen_type) {

            case 0:
                screenSize.setText(mContext.getApplicationContext().getString(R.string.screen_fullscreen));
                break;
            case 1:
                screenSize.setText(mContext.getApplicationContext().getString(R.string.screen_16x9));
                break;
            case 2:
                screenSize.setText(mContext.getApplicationContext().getString(R.string.screen_4x3));
                break;
            case 3:
                screenSize.setText(mContext.getApplicationContext().getString(R.string.screen_default));
                break;

            default:
                break;
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Cancels a pending hideTask so an earlier post cannot close the menu right after it
        // opens.
        mHandler.removeCallbacks(hideTask);
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Closes the menu when run on mHandler; both showAtLocation and dismiss remove it, so a queued
     * run only fires during the current showing.
     */
    private Runnable hideTask = new Runnable() {

        @Override
        public void run() {
            dismiss();
        }
    };

    @Override
    public void dismiss() {
        // Removing first stops a queued hideTask from calling dismiss again after the window is
        // already closed.
        mHandler.removeCallbacks(hideTask);
        super.dismiss();
    }

}
