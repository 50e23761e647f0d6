/*
 * Owns the app's single XMPP connection as static state, along with the global Smack settings it
 * runs with. initialize stores the context and server settings and configures Smack. login then
 * connects and authenticates on a background thread, replaces the stored connection only after
 * success, starts the keep-alive service, and reports back on the main thread. reconnect,
 * disconnect and logout act on whichever connection is stored when they run, and LifeService reads
 * that connection through getConnection.
 */
package com.dortevex.life.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortevex.life.user.User;
import com.dortevex.life.util.Async;

import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.debugger.SmackDebuggerFactory;
import org.jivesoftware.smack.sasl.provided.SASLDigestMD5Mechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jivesoftware.smack.util.stringencoder.Base64UrlSafeEncoder;
import org.jivesoftware.smack.util.stringencoder.android.AndroidBase64Encoder;
import org.jivesoftware.smack.util.stringencoder.android.AndroidBase64UrlSafeEncoder;
import org.jivesoftware.smackx.debugger.android.AndroidDebugger;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.util.XmppStringUtils;

public class LifeKit {

	public interface OnLoginListener {
		void logined(String resource);

		void failure(Exception e);
	}

	/**
	 * version
	 */
	private static final String VERSION = "2.0.0";

	/**
	 * Set only by the five-argument initialize; startKeepAlive and logout use it rather than the
	 * Context passed to login.
	 */
	private static Context sContext;
	public static String sHost = "203.0.113.10";
	public static String sServiceName = "life.example";
	private static int sPort = 5222;
	private static String sResource = "mobile";
	private static XMPPConnection sConnection;
	private static boolean isMultable = false;
	private static boolean mIsOnline = false;
	/**
	 * Seconds between automatic reconnection attempts, handed to
	 * ReconnectionManager.setDefaultFixedDelay.
	 */
	private static final int FIXED_DELAY_TIME = 1;
	private static Handler mHandler = new Handler(Looper.getMainLooper());
	private static final int REPLY_TIMEOUT = 10 * 1000;

	/**
	 * xmpp api initialize
	 */
	public static void initialize(Context context, String host, int port, String serviceName, boolean multable) {
		// Must run before login or logout, since both reach sContext.
		sContext = context;
		sHost = host;
		sPort = port;
		sServiceName = serviceName;
		isMultable = multable;
		Log.e("传入的参数", "传入的参数=" + sHost + " " + sPort + " " + sServiceName);
		initialize(context);
	}

	private static void initialize(Context context) {
		// These Smack settings are global and apply to connections created afterwards, so they
		// need to be in place before login builds one.
		SmackConfiguration.setDefaultPacketReplyTimeout(REPLY_TIMEOUT);
		SmackConfiguration.setDebuggerFactory(androidDebuggerFactory);
		SmackConfiguration.setDefaultHostnameVerifier(new StrictHostnameVerifier());
		Base64.setEncoder(AndroidBase64Encoder.getInstance());
		Base64UrlSafeEncoder.setEncoder(AndroidBase64UrlSafeEncoder.getInstance());
		ReconnectionManager.setDefaultFixedDelay(FIXED_DELAY_TIME);
		ServerPingWithAlarmManager.onCreate(context);
	}

	public static void setDebug(boolean debug) {
		SmackConfiguration.DEBUG = debug;
	}

	public static boolean isDebug() {
		return SmackConfiguration.DEBUG;
	}

	/**
	 * get client version (Type:String)
	 *
	 * @return version
	 */
	public static String getVersion() {
		return VERSION;
	}

	public static XMPPConnection getConnection() {
		return sConnection;
	}

	public static boolean isOnline() {
		return mIsOnline;
	}

	public static void setOnline(boolean isOnline) {
		mIsOnline = isOnline;
	}

	public static String getHost() {
		return sHost;
	}

	public static int getPort() {
		return sPort;
	}

	public static String getServiceName() {
		return sServiceName;
	}

	/**
	 * True whenever a connection object is stored, even while it is disconnected or
	 * unauthenticated.
	 */
	public static boolean isAlive() {
		return sConnection != null;
	}

	/**
	 * Created when the class loads, so it already exists when initialize hands it to Smack, which
	 * builds one AndroidDebugger per connection when debugging is on.
	 */
	private static SmackDebuggerFactory androidDebuggerFactory = new SmackDebuggerFactory() {

		@Override
		public SmackDebugger create(XMPPConnection connection, Writer writer, Reader reader) throws IllegalArgumentException {
			return new AndroidDebugger(connection, writer, reader);
		}
	};

	private static void startKeepAlive() {
		try {
			Intent it = new Intent(IntentConstant.ACTION_KEEP_ALIVE);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Limiting the Intent to the app's own package lets startService accept it, because
			// current Android rejects implicit service Intents.
			it.setPackage(sContext.getPackageName());
			sContext.startService(it);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void logout() {
		try {
			// If initialize never ran, sContext is null, so the exception is caught here and
			// disconnect below is not reached.
			Intent it = new Intent(IntentConstant.ACTION_KEEP_ALIVE);
			it.setPackage(sContext.getPackageName());
			sContext.stopService(it);
			disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void login(final Context context, final String username, final String password,
							 final OnLoginListener listener) {
		login(context, username, password, sHost, sPort, sServiceName, listener);
	}

	public static void login(final Context context, final String username, final String password,
							 final String host, final int port, final String serviceName, final OnLoginListener listener) {
		// Stored before the background work starts, so the getters report these values even if
		// this login then fails.
		sHost = host;
		sPort = port;
		sServiceName = serviceName;
		Log.e("服务名", "服务名=" + serviceName);
		Log.e("登录的资源", "登录的资源=" + sResource);
		Log.e("主机名", "主机名=" + host);
		Log.e("端口号", "端口号=" + port);
		Async.run(new Runnable() {

			@Override
			public void run() {
				XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
				builder.setHost(host);
				builder.setPort(port);
				try {
					builder.setXmppDomain(serviceName);
					builder.setResource(sResource);
					InetAddress address = InetAddress.getByName(host);
					Log.e("IP地址", "IP地址=" + address);
					builder.setHostAddress(address);
				} catch (final Exception ex) {
					ex.printStackTrace();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.failure(ex);
						}
					});
					return;
				}
				builder.setSendPresence(true);
				builder.setUsernameAndPassword(XmppStringUtils.escapeLocalpart(username), password);
				builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
				// Removes DIGEST-MD5 from Smack's global mechanism list, so this connection and
				// later ones negotiate another SASL mechanism.
				SASLAuthentication.unregisterSASLMechanism(SASLDigestMD5Mechanism.class.getName());
				final XMPPTCPConnection connection = new XMPPTCPConnection(builder.build());
				try {
					connection.connect();
					Log.e("登录的资源1", "登录的资源1=" + connection.getStreamId());
					// The server's stream ID becomes the login resource and is what logined
					// receives, so it replaces the fixed sResource set on the builder for each
					// session.
					final String resoure = connection.getStreamId();
					connection.login(XmppStringUtils.escapeLocalpart(username), password, Resourcepart.from(resoure));
					ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
					ServerPingWithAlarmManager.getInstanceFor(connection).setEnabled(true);
					User user = User.get(context);
					user.setUserId(username);
					user.setPassword(password);
					// The previous connection is closed only after the new one has authenticated.
					// disconnect clears sConnection just before the assignment below stores the
					// new one.
					disconnect();
					sConnection = connection;
					mIsOnline = true;
					startKeepAlive();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							context.sendBroadcast(new Intent(LifeService.UPDATA_USER_ONLINE));
							listener.logined(resoure);
						}
					});
				} catch (final Exception e) {
					// A failure from connect onward ends here: the new connection is closed and
					// the stored reference is cleared, so isAlive then returns false.
					connection.disconnect();
					sConnection = null;
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.failure(e);
						}
					});
				}
			}
		});
	}

	public static void reconnect() {
		// Captures the connection stored now; if login or disconnect replaces it later, this task
		// still acts on the old object.
		final AbstractXMPPConnection connection = (AbstractXMPPConnection) sConnection;
		if (connection != null) {
			Async.run(new Runnable() {

				@Override
				public void run() {
					Log.e("进入重连", "进入重连");
					// Connect must come before login because authentication needs an open stream,
					// and the no-argument login reuses the credentials set on the configuration.
					// Failures are only printed, so callers must check the state again, as
					// LifeService does every ten seconds.
					if (!connection.isConnected() || !connection.isAuthenticated()) {
						try {
							if (!connection.isConnected()) {
								Log.e("没有连接重连", "没有连接重连");
								connection.connect();
							}
							if (!connection.isAuthenticated()) {
								Log.e("没有认证重连", "没有认证重连");
								connection.login();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			});
		}
	}

	public static void disconnect() {
		final AbstractXMPPConnection connection = (AbstractXMPPConnection) sConnection;
		if (connection != null) {
			// The reference is cleared first, and automatic reconnection and alarm pings are
			// turned off before closing, so neither reopens this deliberately closed connection; a
			// second call finds null and does nothing.
			sConnection = null;
			ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
			ServerPingWithAlarmManager.getInstanceFor(connection).setEnabled(false);
			connection.disconnect();
		}
	}

}
