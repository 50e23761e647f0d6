/*
 * Sends a user-profile update and reports the outcome on the calling screen's progress dialog.
 * keep builds the request and handles the reply. Both failure paths, a network error and a non-200
 * code or bad reply, go through fail, which hops to the UI thread.
 */
package com.dortevex.cloudpark.user;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Saves one field of the user's profile for ModifyNameActivity and ModifyAddressActivity, as
 * ModifyNickNameActivity saves the nickname: the request carries only userid and the field. On
 * success the screen's progress dialog shows the success icon and text for 1000 ms, then the dialog
 * and the screen close; on any failure the dialog closes and a toast tells why.
 */
final class UserInfoKeeper {

    private UserInfoKeeper() {
    }

    /**
     * The caller is expected to show the dialog before calling, because both outcomes dismiss it.
     */
    static void keep(final Activity screen, final MyProgressDialog dialog, String field, String value) {
        Map<String, String> map = new HashMap<>();
        map.put("userid", User.get(screen).getUserId());
        map.put(field, value);
        // OkHttp calls back on a worker thread, so every UI change below is posted with
        // runOnUiThread.
        ServiceApi.upDataUserInfo(map, new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                fail(screen, dialog, screen.getString(R.string.modify_nick_keep_fail_network));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Body text that is not JSON throws and is handled like a bad value in the
                    // catch below.
                    final JSONObject json = new JSONObject(response.body().string());
                    // optInt gives 0 for a missing code, so a reply without one counts as a
                    // failure, and a missing message shows an empty toast.
                    if (json.optInt("code") != 200) {
                        fail(screen, dialog, json.optString("message"));
                        return;
                    }
                    screen.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setMessageRunnable(false);
                            dialog.setIcon(R.drawable.ic_reset_success_icon);
                            dialog.setMessage(screen.getString(R.string.modify_nick_keep_success));
                            // This Handler is created inside the UI-thread runnable, so the
                            // delayed close also runs on the main thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog may already be gone after the one-second wait, so
                                    // it is dismissed only if still showing.
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    screen.finish();
                                }
                            }, 1000);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception is mailed in the background before the user sees the
                    // value-failure toast.
                    EmailUtil.sendEmailException("设置用户信息", e);
                    fail(screen, dialog, screen.getString(R.string.modify_nick_keep_fail_value));
                }
            }
        });
    }

    private static void fail(final Activity screen, final MyProgressDialog dialog, final String message) {
        screen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The toast uses the application context, so it can still show after the screen is
                // gone.
                Toast.makeText(screen.getApplication(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
