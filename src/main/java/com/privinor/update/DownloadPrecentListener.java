package com.privinor.update;

/**
 * 升级包下载进度的回调
 */
public interface DownloadPrecentListener {
	public void startDownload();

	public void downloadSuccess();

	/**
	 * @param downloaded 已下载字节数
	 * @param total 总字节数（未知时为-1）
	 * @param speed 平均速度，KB/s
	 */
	public void setDownloadedSize(int downloaded, int total, float speed);
}
