/*
 * Downloads an APK with xUtils HttpUtils to a fixed path on external storage and shows progress in
 * a custom notification. If the downloaded archive matches the running app's package and
 * signatures, it hands the file to the system installer. connectDownLoad saves the URL and the
 * NotificationManager in fields and starts the download. The callback drives the rest: onStart
 * creates the notification, onLoading updates it, and onSuccess or onFailure finish it. The
 * mNotification field is created only in onStart, so the later callbacks depend on onStart having
 * run first.
 */
package com.dortevex.cloudpark.downapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.widget.RemoteViews;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.dortevex.cloudpark.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class HttpConnectService {

	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Every notify and cancel call uses this same id, so each update replaces the one progress
	 * notification instead of adding a new one.
	 */
	private static final int NOTIFY_ID = 0;
	private String apkUrl;
	/**
	 * Every download writes to this one path, so a new download replaces the previous file.
	 */
	private static final String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/apk/"+ "云契有停.apk";

	public void connectDownLoad(final Context context, final String packageName,String downLoadUrl) {
		apkUrl = downLoadUrl;
		mNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
		final HttpUtils http = new HttpUtils();
		 	// 30*1000 gives 30000 ms for both the connect timeout and the socket read timeout.
		 	http.configTimeout(30*1000);
		 	http.configSoTimeout(30*1000);

		http.download(apkUrl, savePath, false, false, new RequestCallBack<File>() {

			@Override
			public void onStart() {
				setUpNotification(packageName,context);
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

				// Multiplying before dividing keeps integer precision. For example, current 512
				// and total 2048 gives 51200 / 2048 = 25. The long arithmetic holds large byte
				// counts before the cast, and total is assumed to be positive.
				int progress = (int) (current * 100 / total);
				RemoteViews contentview = mNotification.contentView;
				contentview.setTextViewText(R.id.tv_progress, progress + "%");
				contentview.setProgressBar(R.id.progressbar, 100, progress, false);
				mNotificationManager.notify(NOTIFY_ID, mNotification);

			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {

				File apk = responseInfo.result;
				// A null result or a signature mismatch both delete any file and leave a
				// non-ongoing failure notification, so an APK that fails verification never
				// reaches the installer.
				if (apk == null || !isSignedAsInstalledApp(apk, context)) {
					if (apk != null) {
						apk.delete();
					}
					RemoteViews contentview = mNotification.contentView;
					contentview.setTextViewText(R.id.tv_progress, "下载失败");
					contentview.setProgressBar(R.id.progressbar, 100, 0, false);
					mNotification.flags &= ~Notification.FLAG_ONGOING_EVENT;
					mNotificationManager.notify(NOTIFY_ID, mNotification);
					return;
				}
				// The progress notification is removed before the installer opens, because it has
				// no further use.
				mNotificationManager.cancel(NOTIFY_ID);
				installAPK(apk, context);
			}

			@Override
			public void onFailure(HttpException error, String msg) {

				error.printStackTrace();
				RemoteViews contentview = mNotification.contentView;
				contentview.setTextViewText(R.id.tv_progress, "下载失败");
				contentview.setProgressBar(R.id.progressbar, 100, 0, false);
				mNotification.flags &= ~Notification.FLAG_ONGOING_EVENT;
				mNotificationManager.notify(NOTIFY_ID, mNotification);
			}
		});
	}

	// 设置Notification
	private void setUpNotification(String packageName, Context context) {

		// 设置通知栏显示内容
		mNotification = new Notification(R.drawable.ic_launcher, "正在下载", System.currentTimeMillis());
		// FLAG_ONGOING_EVENT stops the user from clearing this notification during the download. The
		// cancel on success removes it, and the failure paths drop the flag so the user can dismiss it.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentView = new RemoteViews(packageName, R.layout.download_notification_layout);
		mNotification.contentView = contentView;

		// 发起通知
		mNotificationManager.notify(NOTIFY_ID, mNotification);
	}

	/**
	 * Returns true only when the archive parses, carries at least one signature, and declares the
	 * same package name as the running app, and when the installed app's signature set equals the
	 * archive's. A missing installed package is caught as NameNotFoundException and also gives
	 * false.
	 */
	private boolean isSignedAsInstalledApp(File apk, Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Comparing the signatures as sets ignores their order, so archive [A, B] matches
			// installed [B, A], but [A] does not match [A, B].
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the file with ACTION_VIEW and the package-archive MIME type, which routes it to the
	 * system package installer.
	 */
	private void installAPK(File t, Context context) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(t), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
