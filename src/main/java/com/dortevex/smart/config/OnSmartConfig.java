/*
 * Callbacks reporting a provisioning run: start or start failure, each SSID and password transfer,
 * the address of a found device, and stop.
 */
package com.dortevex.smart.config;

import java.net.InetAddress;

public interface OnSmartConfig {

	/**
	 * onStart 启动成功
	 */
	public void onStart();

	/**
	 * onStartFail 启动失败
	 */
	public void onStartFail(Exception e);

	public void onStop();

	public void onResult(InetAddress address);

	/**
	 * onTransfer 开始传输
	 */
	public void onTransfer(String ssid, String password);

	/**
	 * onTransferComplate 传输完成
	 */
	public void onTransferComplate(int index, String ssid, String password);
}
