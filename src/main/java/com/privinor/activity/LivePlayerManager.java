package com.privinor.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.privinor.util.ConstantUtil;
import com.privinor.widget.VideoView;

/**
 * Watches a VideoView by posting delayed messages to its own handler and reports problems to the
 * system handler given in the constructor. TIMER ticks every 2 s once started; a stalled tick
 * counts toward a redirect that carries the current URI, and a playing stream that is too short
 * asks for a source change. MONITOR is a single 10-minute (600000 ms) check that sends TV_skip if
 * the view is still not prepared. Each start method first removes pending messages of its kind, so
 * only one of each stays queued.
 */
public class LivePlayerManager {

	private static final int TIMER = 9;

	private static final int MONITOR = 0x10;

	private Handler m_systemHandle = null;

	/**
	 * Stalled ticks since the last StopTimer.
	 */
	private int m_timerflag = 0;

	private VideoView m_surfaceView = null;

	public LivePlayerManager(Handler sys, VideoView view) {
		m_systemHandle = sys;
		m_surfaceView = view;
	}

	public void StartTimer() {
		// Clearing first stops a restart from queuing a second chain of ticks, and it resets the
		// stall counter.
		StopTimer();
		m_timerhandler.sendEmptyMessageDelayed(TIMER, 2000);
	}

	public void StopTimer() {
		if (m_timerhandler != null) {
			m_timerhandler.removeMessages(TIMER);
		}
		m_timerflag = 0;
	}

	public void SetLiveMonitor() {
		RemoveLiveMonitor();

		m_timerhandler.sendEmptyMessageDelayed(MONITOR, 600000);
	}

	public void RemoveLiveMonitor() {
		if (m_timerhandler != null) {
			m_timerhandler.removeMessages(MONITOR);
		}
	}

	/**
	 * Bound to the looper of the thread that builds this object, so the VideoView calls below run
	 * on that thread.
	 */
	final Handler m_timerhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMER:
				if (m_surfaceView.isPrepared()) {
					if (!m_surfaceView.isPlaying()) {
						// Only StopTimer resets the counter, not resumed playback. After five
						// stalled ticks (about 10 s), TV_RedirectUrl is sent on every stalled
						// tick that follows.
						if (m_timerflag >= 5) {
							Message m = new Message();
							m.what = ConstantUtil.TV_RedirectUrl;
							m.obj = m_surfaceView.getVideoURI().toString();
							m_systemHandle.sendMessage(m);
						}
						Log.e("player", "media is not playing.");
						m_timerflag++;
					} else {
						if (m_surfaceView.getDuration() > 0) {
							// Duration is in milliseconds. Streams shorter than 120 s send
							// TV_change_source_add on every tick.
							if (m_surfaceView.getDuration() / 1000 < 120) { // small
																			// than
																			// 2min
																			// discard
								m_systemHandle
										.sendEmptyMessage(ConstantUtil.TV_change_source_add);
							}
						}
					}
				}
				// The tick reschedules itself in every state, so the timer runs until StopTimer
				// removes the pending tick.
				m_timerhandler.sendEmptyMessageDelayed(TIMER, 2000);
				break;
			case MONITOR:
				if (!m_surfaceView.isPrepared()) {
					m_systemHandle.sendEmptyMessage(ConstantUtil.TV_skip);
				}
				break;

			}
			super.handleMessage(msg);
		}
	};

}
