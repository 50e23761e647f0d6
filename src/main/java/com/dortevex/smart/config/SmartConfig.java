/*
 * Picks a Wi-Fi provisioning protocol by version code and runs it with the SSID and password, plus
 * the BSSID and hidden flag for the second EspTouch variant. Settings sit in fields until start().
 * That call stops the current instance, builds a fresh one from the fields, and starts it on a new
 * thread. The listener is handed over at construction, so it must be set before start() to receive
 * callbacks. stop() and isRunning() act on the last instance built.
 */
package com.dortevex.smart.config;

import com.dortevex.airkiss.AirKiss;
import com.dortevex.esptouch.EspTouch_V_1_0;
import com.dortevex.esptouch.EspTouch_V_2_0;

import java.net.InetAddress;

public class SmartConfig implements ISmartConfig{
	/**
	 * Version codes that start() recognises; with any other value, config stays as it was.
	 */
	public static final int AIR_KISS = 1;
	public static final int ESP_TOUCH_V_1_0 = 2;
	public static final int ESP_TOUCH_V_2_0 = 3;
	
	private OnSmartConfig onSmartConfig;
	private ISmartConfig config;
	
	private String ssid;
	private String bssid;
	private String password;
	private boolean hidden;
	private int version;
	
	public SmartConfig(String ssid, String password, int version) {
		// The BSSID defaults to the SSID string, and hidden defaults to false.
		this(ssid, password, ssid, false, version);
	}
	
	public SmartConfig(String ssid, String password, String bssid, boolean hidden, int version) {
		// A null password becomes the empty string, here and in the setter, so the protocol
		// classes get a non-null value.
		if (password == null) {
			this.password = "";
		} else {
			this.password = password;
		}
		this.ssid = ssid;
		this.bssid = bssid;
		this.hidden = hidden;
		this.version = version;
	}
	
	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		if (password == null) {
			this.password = "";
		} else {
			this.password = password;
		}
	}
	
	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public OnSmartConfig getOnSmartConfig() {
		return onSmartConfig;
	}

	public void setOnSmartConfig(OnSmartConfig onSmartConfig) {
		this.onSmartConfig = onSmartConfig;
	}
	
	@Override
	public void start() {
		// Stops the previous instance before it is replaced, because after reassignment this
		// object can no longer reach it.
		stop();
		switch (version) {
		case AIR_KISS:
			config = new AirKiss(ssid, password, onSmartConfig);
			break;
		case ESP_TOUCH_V_1_0:
			config = new EspTouch_V_1_0(ssid, password, onSmartConfig);
			break;
		case ESP_TOUCH_V_2_0:
			config = new EspTouch_V_2_0(ssid, bssid, password, hidden, onSmartConfig);
			break;
		default:
			break;
		}
		
		// The thread reads the field when it runs, so start() returns without waiting for the
		// protocol's own start().
		new Thread(new Runnable() {
			@Override
			public void run() {
				config.start();
			}
		}).start();
	}
	
	@Override
	public boolean isRunning() {
		// False before the first start() or once the current instance reports it is not running.
		return config != null && config.isRunning();
	}

	@Override
	public void stop() {
		if (config != null) {
			config.stop();
		}
	}
	
	/**
	 * Demo: runs EspTouch v2 for 120 × 1000 ms (two minutes), printing each callback, then stops.
	 */
	public static void main(String[] args) {
		String ssid = "www.vendor.example";
		String bssid = "02:01:41:40:5b:39";
		String password = "YOUR_WIFI_PASSWORD";
		boolean hidden = false;
		SmartConfig config = new SmartConfig(ssid, password, bssid, hidden, ESP_TOUCH_V_2_0);
		config.setOnSmartConfig(new OnSmartConfig() {
			@Override
			public void onTransfer(String ssid, String password) {
				System.out.println("onTransfer:" + ssid + "," + password);
			}
			
			@Override
			public void onStop() {
				System.out.println("onStop");
			}
			
			@Override
			public void onStartFail(Exception e) {
				System.out.println("onStartFail");
			}
			
			@Override
			public void onStart() {
				System.out.println("onStart");
			}
			
			@Override
			public void onTransferComplate(int index, String ssid, String password) {
				System.out.println("onTransferComplate : " + index);
			}
			
			@Override
			public void onResult(InetAddress address) {
				System.out.println("find ip : " + address.getHostName());
			}
		});
		config.start();
		try {
			Thread.sleep(120 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		config.stop();
	}
}
