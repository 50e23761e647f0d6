/*
 * Start, stop and running-state contract shared by SmartConfig and the protocol classes it
 * delegates to.
 */
package com.dortevex.smart.config;

public interface ISmartConfig {
	
	public void start();
	
	public boolean isRunning();
	
	public void stop();
}
