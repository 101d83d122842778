package com.privinor.util.live;

import com.drarilin.android.ForceTV;

public class forceTV extends liveBase {
	private ForceTV force = new ForceTV();

	public forceTV() {
		ForceTV.StartForceServer();
	}
	@Override
	public boolean isFactory(String url) {
		return url.startsWith("p2p://") || url.startsWith("forcetv://");
	}

	@Override
	public boolean parser(String url) {
		m_url = ForceTV.parser(url);
		return true;
	}

}
