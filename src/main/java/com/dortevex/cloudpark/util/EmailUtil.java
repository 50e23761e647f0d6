package com.dortevex.cloudpark.util;

import com.dortevex.life.util.Async;
import com.dortevex.life.util.MyUncaughtExceptionHandler;

/**
 * Mails a caught exception to the debug account, like the crash report of
 * MyUncaughtExceptionHandler but without ending the app.
 */
public class EmailUtil {

    /**
     * Builds the report (what was being done, the exception and its own frames) and sends it on a
     * pool thread, so the caller returns at once. A failed send is only printed.
     *
     * @param title what the app was doing, e.g. "查询周边停车场"
     */
    public static void sendEmailException(final String title, final Exception e) {
        Async.run(new Runnable() {
            @Override
            public void run() {
                StringBuilder msg = new StringBuilder();
                msg.append(title).append("\n\n");
                msg.append("product.model:").append(android.os.Build.MODEL).append("\n");
                msg.append("osVersion:").append(android.os.Build.VERSION.RELEASE).append("\n\n");
                msg.append(e.toString()).append("\n");
                for (StackTraceElement element : e.getStackTrace()) {
                    msg.append(element.toString()).append("\n");
                }
                MyUncaughtExceptionHandler.sendMyEmail("异常:" + title, msg.toString());
            }
        });
    }
}
