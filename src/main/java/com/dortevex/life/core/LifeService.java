/*
 * Watches the shared LifeKit connection while the app runs, turning connection events and a
 * 30-second ping check into app broadcasts. When a ping fails, it closes the connection and polls
 * every ten seconds, calling LifeKit.reconnect until the connection is connected and
 * authenticated, then re-arms ping checking. It stops itself at creation if LifeKit holds no
 * connection, and on destroy it closes that connection.
 */
package com.dortevex.life.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dortevex.life.user.User;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

public class LifeService extends Service implements ConnectionListener {

	public static final String UPDATA_USER_ONLINE = "updata_user_online";
	public static final String UPDATA_USER_OFFLINE = "updata_user_offline";

	/**
	 * Starts true, so reconnectionFailed stays silent until a connected event clears it; after
	 * that, one connect-fail broadcast is sent and the flag is set again, giving at most one
	 * broadcast per connected event.
	 */
	private boolean isConnected = true;

	private User mUser;
	public XMPPConnection mConnection;
	private PingManager mPingManager;
	private Handler mHandler = new Handler();
	private PingFailedListener mPingFailedListener = new PingFailedListener() {

		@Override
		public void pingFailed() {
			AbstractXMPPConnection connection = (AbstractXMPPConnection) mConnection;
			if (connection != null) {
				sendBroadcast(new Intent("com.dortevex.life.ACTION_NETWORK_RECONNECTION"));
				connection.disconnect();

				mPingManager.unregisterPingFailedListener(this);
				mPingManager = null;
				// Ping checking is re-armed by mConnectionRunnable only after the connection is
				// authenticated again.
				mHandler.postDelayed(mConnectionRunnable, 1000);
			}
		}
	};
	private Runnable mConnectionRunnable = new Runnable() {

		@Override
		public void run() {
			// Polling stops without reposting once LifeKit no longer holds a connection, for
			// example after logout or onDestroy.
			if (LifeKit.getConnection() != null) {

				AbstractXMPPConnection connection = (AbstractXMPPConnection) mConnection;
				if (connection != null && (!connection.isConnected() || !connection.isAuthenticated())) {
					LifeKit.reconnect();
					// Retries every 10000 ms; reconnect runs on its own thread, so a later pass
					// sees its outcome.
					mHandler.postDelayed(this, 10000);
				} else if (connection != null && connection.isConnected() && connection.isAuthenticated()) {

					sendBroadcast(new Intent("com.dortevex.life.ACTION_NETWORK_CONNECTION_SUCCESSFUL"));
					mPingManager = PingManager.getInstanceFor(mConnection);
					mPingManager.setPingInterval(30);
					mPingManager.registerPingFailedListener(mPingFailedListener);
					mHandler.removeCallbacks(this);
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mUser = User.get(this);
		mConnection = LifeKit.getConnection();
		if (mConnection == null) {
			// START_STICKY lets the system recreate this service, and if LifeKit has no connection
			// at that point the service ends here.
			stopSelf();
		} else {
			// Removing before adding keeps a single registration of this listener when the same
			// connection is seen again.
			mConnection.removeConnectionListener(this);
			mConnection.addConnectionListener(this);
			mPingManager = PingManager.getInstanceFor(mConnection);
			mPingManager.setPingInterval(30);

			mPingManager.registerPingFailedListener(mPingFailedListener);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mConnection != null) {
			mConnection.removeConnectionListener(this);
			// Destroying the service also closes the shared connection and clears LifeKit's
			// reference to it.
			LifeKit.disconnect();
			mConnection = null;
		}
		mHandler.removeCallbacks(mConnectionRunnable);
	}

	@Override
	public void connected(XMPPConnection xmppConnection) {
		isConnected = false;
		Log.e("连接着", "连接着");
	}

	@Override
	public void authenticated(XMPPConnection xmppConnection, boolean auth) {
		Log.e("连接认证", "连接认证=" + auth);
		if(auth){
			sendBroadcast(new Intent("com.dortevex.life.ACTION_NETWORK_CONNECTION_SUCCESSFUL"));
		}else{
			sendBroadcast(new Intent("com.dortevex.life.ACTION_CONDITION_CONNECTFAIL"));
			sendBroadcast(new Intent(LifeService.UPDATA_USER_OFFLINE));
		}
	}

	@Override
	public void connectionClosed() {
		Log.e("连接关闭", "连接关闭");
		LifeKit.reconnect();
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		e.printStackTrace();
		Log.e("连接错误", "连接错误");
		if (e instanceof XMPPException.StreamErrorException) {
			XMPPException.StreamErrorException xmppEx = ((XMPPException.StreamErrorException) e);
			StreamError error = xmppEx.getStreamError();
			// Only the conflict condition is reported; other stream errors send no broadcast.
			if (StreamError.Condition.conflict == error.getCondition()) {
				sendBroadcast(new Intent("com.dortevex.life.ACTION_CONDITION_CONFLICT"));
			}
		} else {

			sendBroadcast(new Intent("com.dortevex.life.ACTION_NETWORK_RECONNECTION"));
		}
	}

	@Override
	public void reconnectionSuccessful() {
		Log.e("连接成功", "连接成功");

	}

	@Override
	public void reconnectingIn(int seconds) {
		Log.e("重连中...", "重连中..." + seconds);
		// Called before each automatic retry, so the user is marked offline on every attempt.
		LifeKit.setOnline(false);
		sendBroadcast(new Intent(LifeService.UPDATA_USER_OFFLINE));
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.e("重连失败", "重连失败");

		if(!isConnected){
			isConnected = true;
			sendBroadcast(new Intent("com.dortevex.life.ACTION_CONDITION_CONNECTFAIL"));
		}
	}
}
