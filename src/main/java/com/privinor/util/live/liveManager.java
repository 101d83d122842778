package com.privinor.util.live;

import android.os.Handler;
import android.os.Looper;

/**
 * 选出能解析该地址的解析器, 在后台线程解析, 结果在 UI 线程交给 LiveEvent
 */
public class liveManager {
	private liveBase[] m_lives = new liveBase[] { new forceTV(), new letv(), new taobao() };
	private LiveEvent m_listener = null;
	private Handler m_handler = new Handler(Looper.getMainLooper());

	public void SetListener(LiveEvent listener) {
		m_listener = listener;
	}

	public void parser(final String path) {
		for (final liveBase live : m_lives) {
			if (live.isFactory(path)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String url = null;
						try {
							// one parse at a time per parser, since m_url is shared
							synchronized (live) {
								if (live.parser(path))
									url = live.m_url;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						final String found = url;
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								if (found != null)
									m_listener.UrlParserEvent(found, path);
								else
									m_listener.UrlParserFailed();
							}
						});
					}
				}).start();
				return;
			}
		}
		// no parser claims it: played as it is
		m_listener.UrlParserEvent(path, path);
	}
}
