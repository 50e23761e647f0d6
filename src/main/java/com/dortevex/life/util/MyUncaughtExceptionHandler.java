/*
 * Handles an uncaught exception by building a plain-text report and passing it to a mail sender,
 * then ending the process. The report holds the app label, package and version, device and OS
 * details, and the exception with its stack frames. All of this runs inside an Async.run task, not
 * on the crashing thread. After trying to send, the task waits three seconds and calls
 * System.exit(0), so the process ends only when that task reaches the exit.
 */
package com.dortevex.life.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import javax.mail.MessagingException;

public class MyUncaughtExceptionHandler  implements Thread.UncaughtExceptionHandler {  
    
    private Context mContext;
    public MyUncaughtExceptionHandler(Context context) {  
    	mContext = context;
    } 
    
	@Override
	public void uncaughtException(Thread thread, final Throwable ex) {
		Async.run(new Runnable() {
			
			@Override
			public void run() {
				try {
					String packageName = mContext.getPackageName();
					PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
					CharSequence applicationLabel = mContext.getPackageManager().getApplicationLabel(pinfo.applicationInfo);
					// The mail title joins the app label, package name and version name with
					// colons.
					String title = applicationLabel + ":" + packageName + ":" + pinfo.versionName;
					StringBuffer msg = new StringBuffer();
					msg.append("AppInfo:\n");
					msg.append("versionCode:").append(pinfo.versionCode).append("\n");
					msg.append("versionName:").append(pinfo.versionName).append("\n");
					msg.append("System Information:\n");
					msg.append("product.name:").append(android.os.Build.PRODUCT).append("\n");
					msg.append("product.device:").append(android.os.Build.DEVICE).append("\n");
					msg.append("product.model:").append(android.os.Build.MODEL).append("\n");
					msg.append("osVersion:").append(android.os.Build.VERSION.RELEASE).append("\n");
					msg.append("SDK:").append(android.os.Build.VERSION.SDK_INT).append("\n");
					msg.append("\n\n");
					msg.append(ex.toString()).append("\n");
					// Only the frames of ex itself are appended, and its cause chain is not
					// walked.
					StackTraceElement[] sta = ex.getStackTrace();
					for (int i = 0; i < sta.length; i++) {
						msg.append(sta[i].toString()).append("\n");
					}
					sendMyEmail(title, msg.toString());
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The exit status is 0 whatever the exception was.
				System.exit(0);
			}
		});
	}

	/**
	 * Static, so it can be called without a handler instance. A MessagingException is printed
	 * rather than passed to the caller.
	 */
	public static void sendMyEmail(String titile, String message) {
		MailSender mailSender = new MailSender("appdebug@mail.example", "YOUR_MAIL_PASSWORD");
		try {
			mailSender.sendMail(titile, message, "appdebug@mail.example", "appdebug@mail.example");
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}
	
}
