package com.privinor.util.live;

import com.privinor.util.HttpUtil;
import com.privinor.util.MD5Util;

public class taobao extends liveBase {
	@Override
	public boolean isFactory(String url) {
		return url.startsWith("wasu_p2p://");
	}

	@Override
	public boolean parser(String url) {
		String id = url.substring(11);
		long tm = System.currentTimeMillis()/1000;
		String signature = MD5Util.getMD5String("tm=" + tm + "id=" + id);
		m_url = HttpUtil.getString(GetServer() + "live/taobao.php?tm=" + tm + "&id=" + id + "&key=" + signature, 30000);
		return !m_url.isEmpty();
	}

}
