/*
 * A bar anchored to the bottom of the screen and added straight to the WindowManager, showing the
 * current channel's name, number, neighbours, source index, two EPG lines and a live download
 * rate. show() cancels any pending fade, restores alpha and visibility, fills the source and EPG
 * text, starts the speed sampler on the owner's handler and attaches the view if it has no parent.
 * dismiss() fades alpha from 1 to 0.5, and the end or cancel of that fade calls removeThisView,
 * which hides the view, detaches it and stops sampling. release() closes the image cache and stops
 * the buffering animation.
 */
package com.privinor.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.net.TrafficStats;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privinor.activity.EpgLoader;
import com.privinor.bean.Channel;
import com.privinor.bitmapcache.ImageCache;
import com.privinor.bitmapcache.ImageFetcher;
import com.privinor.livetv2.R;
import com.privinor.util.ConstantUtil;
import com.privinor.util.FileUtil;
import com.privinor.util.StringUtil;

import java.text.DecimalFormat;

/**
 * The view is only ever built in code from a Context and a Handler, so it lacks the XML
 * constructors that lint expects of a View.
 */
@SuppressLint("ViewConstructor")
public class ChannelInfoControl extends LinearLayout implements Animator.AnimatorListener
{
    private TextView channelName, channelId, nextChannel, prevChannel;

    private Context mContext;

    private WindowManager wm;

    /**
     * Used for every addView. FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE let key and touch input
     * pass to the window underneath, so the bar never takes input from the player.
     */
    private WindowManager.LayoutParams mDecorLayoutParams;

    /**
     * Supplied by the owner and used only to schedule the speed Runnable, so the speed text is
     * updated on that handler's thread.
     */
    private Handler mHandler;

    private ProgressBar prog;

    private AnimationDrawable anim;

    private ImageView buffImg;
    private TextView channelSource,speedText;
    /**
     * States accepted by setState. Any other value leaves both indicators as they are.
     */
    public static final int PREPARING = 0;
    public static final int PREPARED = 1;

    private ImageFetcher mImageFetcher;

    private ImageCache.ImageCacheParams cacheParams = null;
    private static final String IMAGE_CACHE_DIR = "PrivinorTVIcon";

    private AlwaysMarqueeTextView noteText;

    private TextView epg1, epg2;
    private EpgLoader epgLoader;
    /**
     * The latest fade started by dismiss(), kept so that show() can cancel it.
     */
    private AnimatorSet dismissSet;

    public ChannelInfoControl(Context context, Handler handler)
    {
        super(context);
        mContext = context;
        mHandler = handler;
        init();
    }

    private void initFloatingWindowLayout()
    {
        wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mDecorLayoutParams = new WindowManager.LayoutParams();

        WindowManager.LayoutParams p = mDecorLayoutParams;
        p.gravity = Gravity.BOTTOM;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.format = PixelFormat.TRANSLUCENT;
        p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }

    public void init()
    {
        initFloatingWindowLayout();
        initFetcher();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.live_control_main, this);
       channelName = (TextView) view.findViewById(R.id.live_control_main_channelname_txt);
        channelId = (TextView) view.findViewById(R.id.live_control_main_channelid_txt);
        nextChannel = (TextView) view.findViewById(R.id.live_control_main_nextchannel_txt);
        prevChannel = (TextView) view.findViewById(R.id.live_control_main_prevtchannel_txt);
        prog = (ProgressBar) view.findViewById(R.id.live_control_main_channelprogress_prgbar);
        buffImg = (ImageView) view.findViewById(R.id.live_control_main_bufgif_img);
        // The cast requires the layout's drawable to be an AnimationDrawable. The animation is
        // started once here and runs until release().
        anim = (AnimationDrawable) buffImg.getDrawable();
        anim.start();
        //信号源
        channelSource = (TextView)view.findViewById(R.id.source_text);
        speedText = (TextView)view.findViewById(R.id.speed_text);
        noteText = (AlwaysMarqueeTextView) view.findViewById(R.id.live_control_main_disclaimers);
        epg1 = (TextView) view.findViewById(R.id.live_control_main_channelepg1_txt);
        epg2 = (TextView) view.findViewById(R.id.live_control_main_channelepg2_txt);
        epgLoader = new EpgLoader(mContext);
        //说明
        if(TextUtils.isEmpty(ConstantUtil.noteTextFromNet)) {
        	noteText.setText(getResources().getString(R.string.disclaimers));
		}else {
			noteText.setText(StringUtil.getSpannable(ConstantUtil.noteTextFromNet,
					getResources().getColor(R.color.theme),ConstantUtil.qqNum));

		}
    }

    public void release()
    {
        mImageFetcher.closeCache();
        anim.stop();
        // isShown() is false once removeThisView has set GONE, so release() detaches the view and
        // stops sampling only while the bar is visible.
        if (isShown())
        {
            removeThisView();
        }

    }

    public void setChannelId(String channelId)
    {
        this.channelId.setText(channelId);
    }

    public void setNextChannel(String nextChannel)
    {
        String nex = mContext.getString(R.string.next_channel);
        // The resource string is used as the format pattern, and its placeholder receives the
        // channel text.
        nex = String.format(nex, nextChannel);
        this.nextChannel.setText(nex);
    }

    public void setPrevChannel(String prevChannel)
    {
        String prev = mContext.getString(R.string.prev_channel);
        prev = String.format(prev, prevChannel);
        this.prevChannel.setText(prev);
    }

    public void setChannelName(String channelName)
    {
        this.channelName.setText(channelName);
    }

    public void setState(int state)
    {
        switch (state)
        {
            case PREPARING:
                buffImg.setVisibility(View.VISIBLE);
                prog.setVisibility(View.INVISIBLE);
                break;
            case PREPARED:
                buffImg.setVisibility(View.INVISIBLE);
                prog.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void show(Channel channel,int tn)
    {
    	//说明
    	if(noteText != null) {
    		if(!TextUtils.isEmpty(ConstantUtil.noteTextFromNet)) {
    			noteText.setText(StringUtil.getSpannable(ConstantUtil.noteTextFromNet,
    					getResources().getColor(R.color.theme),ConstantUtil.qqNum));
    		}
    	}
        // a dismiss still fading would remove the bar shown now: it ends here, before the bar is added again
        if (dismissSet != null)
            dismissSet.cancel();
        // Cancelling the fade above runs removeThisView, which calls stopTestSpeed. Sampling
        // therefore has to start after the cancel, or the new chain would be removed at once.
        startTestSpeed();
        // A cancelled fade leaves alpha between 1 and 0.5 and the view GONE, so both are reset
        // before the bar is shown.
        setAlpha(1.0f);
        setVisibility(View.VISIBLE);
        String msg = mContext.getString(R.string.show_channel_source);
        // The pattern receives the caller's tn first and channel.getTn() second.
        msg = String.format(msg,tn,channel.getTn());
        channelSource.setText(msg);
        // EPG switch of the play menu: on fills the current and next programme, off leaves both lines empty.
        epg1.setText("");
        epg2.setText("");
        // When no EPG setting is stored, the default true shows EPG. Clearing both lines first
        // keeps a channel without EPG from showing the previous channel's programmes.
        if (FileUtil.parseBooleanData(mContext, ChannelPlayPopupWindow.canShowEpg, true) && !TextUtils.isEmpty(channel.getEpg()))
            epgLoader.loadEpg(channel.getEpg(), epg1, epg2);
        // A view can be added to the WindowManager only once, so it is added only when it has no
        // parent.
        if (getParent() == null)
        {
            wm.addView(ChannelInfoControl.this, mDecorLayoutParams);
        }

    }

    /**
     * Each call replaces dismissSet with a new set. The fade runs for 200 ms and stops at half
     * opacity, and the view is then removed outright rather than faded further.
     */
    public void dismiss()
    {
        AnimatorSet set = dismissSet = new AnimatorSet();
        set.addListener(this);
        ObjectAnimator controlDismiss = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.5f);
        controlDismiss.setDuration(200);
        set.play(controlDismiss);
        set.start();
    }

    @Override
    public void onAnimationStart(Animator animation)
    {

    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        removeThisView();
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
        // A cancelled set also reports onAnimationEnd, so removeThisView can run twice. The second
        // run only sets GONE again and removes the callbacks again.
        removeThisView();
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }

    /**
     * removeView is called only while attached, because the WindowManager rejects removing a view
     * it does not hold.
     */
    private void removeThisView()
    {
        setVisibility(View.GONE);
        if (getParent() != null)
            wm.removeView(ChannelInfoControl.this);
        stopTestSpeed();
    }

    /**
     * Builds an ImageFetcher over an ImageCache in IMAGE_CACHE_DIR, with a quarter of memory given
     * to the in-memory cache and basic_img as the loading image. release() closes it.
     */
    private void initFetcher()
    {
        cacheParams = new ImageCache.ImageCacheParams(mContext, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(mContext, 0.25f);
        mImageFetcher = new ImageFetcher(mContext, 60);
        mImageFetcher.setExitTasksEarly(false);
        mImageFetcher.flushCache();
        mImageFetcher.addImageCache(cacheParams);
        mImageFetcher.setImageFadeIn(false);
        mImageFetcher.setLoadingImage(R.drawable.basic_img);
    }

    public void startTestSpeed()
    {
    	// These baselines are not moved by later samples, so each reading is the average rate
    	// since this call. The first reading comes one second later.
    	rxByte = TrafficStats.getTotalRxBytes();
    	currentTime = System.currentTimeMillis();
    	mHandler.postDelayed(speed, 1000);
    	speedText.setText("0 KB/S");
    }
    
    public void stopTestSpeed()
    {
    	mHandler.removeCallbacks(speed);
    }
	private long currentTime = 0;
	private long rxByte = 0;
	Runnable speed = new Runnable() {
		
		@Override
		public void run() {
			// A zero baseline means sampling was never started, and the update is skipped.
			if(rxByte != 0 && currentTime != 0) {
				long tempTime = System.currentTimeMillis();
				long tempRxByte = TrafficStats.getTotalRxBytes();
				
				// When no new bytes or no time has passed, the previous text stays as it is.
				if(tempRxByte - rxByte == 0 || tempTime - currentTime == 0) {
					
				}else {
					// The integer division truncates to whole bytes per ms. Example: 2,048,000
					// bytes over 4,000 ms gives 512, then 512,000 / 1024 = 500, shown as "500
					// KB/S". 5,120,000 bytes over 5,000 ms gives 1000, shown as ".98 MB/S".
					long result = (tempRxByte - rxByte) / (tempTime - currentTime) * 1000 / 1024;
					String str = "";
					if(result >= 1000) {
						//换算成MB
						DecimalFormat df = new DecimalFormat(".00");
						str = df.format(result/1024.0) + " MB/S";
					}else {
						str = result + " KB/S";
					}
					speedText.setText(str);
				}
			}
			// The Runnable reposts itself every second whether or not it updated the text. Only
			// stopTestSpeed ends the chain.
			mHandler.postDelayed(this, 1000);
		}
	};

}
