/*
 * Plays one address at a time with a MediaPlayer drawn on this SurfaceView. setVideoPath releases
 * any old player, builds a new one and prepares it asynchronously. onPrepared then starts playback
 * and tells the caller's listener. The surface callbacks attach or detach the display whenever the
 * surface appears or goes, so setVideoPath may run before or after the surface exists. Size picks
 * the largest frame of a given ratio that fits the screen, for use with setVideoScale.
 */
package com.privinor.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 播放一个地址的 SurfaceView (android.media.MediaPlayer)
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private MediaPlayer mPlayer = null;
	private SurfaceHolder mHolder = null;
	private Uri mUri = null;
	/**
	 * True only between onPrepared and the next stopPlayback or setVideoPath, which is when
	 * getDuration can ask the player.
	 */
	private boolean mPrepared = false;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	/**
	 * 停止当前播放, 立即准备新地址, 准备好后开始播放
	 */
	public void setVideoPath(String path) {
		// The old player is released first, so its late callbacks cannot reach the new state.
		stopPlayback();
		mUri = Uri.parse(path);
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnErrorListener(this);
		// The info and completion listeners are read now. Setting them after this call affects
		// only the next setVideoPath, while the prepared and error listeners go through this view
		// and take effect at once.
		mPlayer.setOnInfoListener(mOnInfoListener);
		mPlayer.setOnCompletionListener(mOnCompletionListener);
		// The display is attached now if the surface already exists, else in surfaceCreated.
		if (mHolder != null)
			mPlayer.setDisplay(mHolder);
		try {
			mPlayer.setDataSource(path);
			// Returns at once; playback starts later in onPrepared.
			mPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// A bad path is reported through the same error listener, with extra 0. The failed
			// player stays set until the next stopPlayback.
			onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public Uri getVideoURI() {
		return mUri;
	}

	public boolean isPrepared() {
		return mPrepared;
	}

	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public int getDuration() {
		// -1 while not prepared.
		return mPrepared ? mPlayer.getDuration() : -1;
	}

	public int getVideoWidth() {
		return mPlayer != null ? mPlayer.getVideoWidth() : 0;
	}

	public int getVideoHeight() {
		return mPlayer != null ? mPlayer.getVideoHeight() : 0;
	}

	public void stopPlayback() {
		mPrepared = false;
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * 画面改为 width x height, 居中
	 */
	public void setVideoScale(int width, int height) {
		// The layout params must be MarginLayoutParams and the parent a View, or the casts throw.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
		View parent = (View) getParent();
		lp.width = width;
		lp.height = height;
		// For example, a parent 1920 wide and width 1440 give a left margin of 240, which centres
		// the picture.
		lp.leftMargin = (parent.getWidth() - width) / 2;
		lp.topMargin = (parent.getHeight() - height) / 2;
		setLayoutParams(lp);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		// Playback starts before the caller's listener runs, so the listener sees a playing
		// player.
		mp.start();
		if (mOnPreparedListener != null)
			mOnPreparedListener.onPrepared(mp);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mOnErrorListener != null)
			mOnErrorListener.onError(mp, what, extra);
		// Handled here, as android.widget.VideoView does, so an error never goes on to onCompletion.
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (mPlayer != null)
			mPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		// Detached so the player does not keep drawing to a released surface.
		if (mPlayer != null)
			mPlayer.setDisplay(null);
	}

	/**
	 * 在屏幕内能放下的该比例的最大尺寸
	 */
	public static class Size {
		public int width;
		public int height;

		public Size(int screenWidth, int screenHeight, int ratioWidth, int ratioHeight) {
			if (ratioWidth <= 0 || ratioHeight <= 0) {
				// the video's size is not known yet: the whole screen
				width = screenWidth;
				height = screenHeight;
			} else if (screenWidth * ratioHeight > screenHeight * ratioWidth) {
				height = screenHeight;
				// Screen is wider than the ratio. For example, 1920x1080 at 4:3 gives 1080 high
				// and 1080*4/3 = 1440 wide.
				width = screenHeight * ratioWidth / ratioHeight;
			} else {
				width = screenWidth;
				// Screen is narrower or equal. For example, 1920x1080 at 21:9 gives 1920 wide and
				// 1920*9/21 = 822 high, since integer division drops the fraction.
				height = screenWidth * ratioHeight / ratioWidth;
			}
		}
	}
}
