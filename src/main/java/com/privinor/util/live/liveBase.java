package com.privinor.util.live;

import com.privinor.activity.ChannelManager;
import com.privinor.application.MyApplication;

/**
 * 直播地址解析的基类
 */
public abstract class liveBase {
	// the address the parser found
	protected String m_url;

	// true when this parser handles the address
	public abstract boolean isFactory(String url);

	// true when m_url holds the parsed address
	public abstract boolean parser(String url);

	// the channel list's server
	public String GetServer() {
		return ChannelManager.instance(MyApplication.getAppInstance()).getServer();
	}
}
