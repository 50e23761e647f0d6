/*
 * Startup screen that decides where the app goes first and then closes itself. It starts a
 * one-time city load, then sends first-run users to WelcomeActivity. Otherwise it reuses a stored
 * certificate while getTimeLong reports more than 5, or gets a new one with the saved username and
 * password. Once a user id is known, the user's info is fetched and the user type selects
 * NormalMainActivity or OperatorMainActivity. Any network, parse or non-200 failure along the way
 * leads to LoginActivity. The overridden startActivity finishes the splash after each navigation,
 * so it never stays on the back stack.
 */
package com.dortevex.cloudpark.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.city.CityProvider;
import com.dortevex.cloudpark.login.LoginActivity;
import com.dortevex.cloudpark.login.LoginApi;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    private static final boolean DEBUG = false;

    private static final String TAG = SplashActivity.class.getSimpleName();

    private static final long DELAY_TIME = 600;

    private Handler mHandler;

    private long startTime;

    private User mUser;

    public SplashActivity(){
        mHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUser = User.get(this);
        // The flag is set to 1 before queryAllCity is called, so the city query is started only
        // while the stored value is zero or below.
        if (mUser.getCityLoad() <= 0) {
           mUser.setCityLoad(1);
           CityProvider.queryAllCity(this);
        }
        startTime = System.currentTimeMillis();

        if (User.get(this).isWelcome()) {
            // 判断证书
            if (User.get(this).getCertificate() != null) {
                // 证书失效时间
                long endTime = System.currentTimeMillis();
                // The stored certificate is reused only when getTimeLong returns more than 5.
                // Otherwise it is treated as expiring and replaced.
                long timeLong = LoginApi.getTimeLong(this, endTime);
                if (timeLong > 5) {
                    startMainActivity(User.get(this).getUserId());
                }else {

                    // The old certificate is cleared before a new one is requested, so a failed
                    // renewal leaves none stored.
                    User.get(this).setCertificate(null);

                    String username = mUser.getUsername();
                    String password = mUser.getPassword();

                    // Both saved values must be present to log in again silently. If either is
                    // null, the user goes to the login screen.
                    if (username != null && password != null) {
                        getCertificateOnPassword(username,password);
                    }else {
                        startLoginActivity();
                    }
                }
            }else {
                // 登录信息
                String username = mUser.getUsername();
                String password = mUser.getPassword();

                if (username != null && password != null) {
                    getCertificateOnPassword(username,password);
                }else {
                    startLoginActivity();
                }
            }
        }else {
            Intent it = new Intent(this,WelcomeActivity.class);
            startActivity(it);
        }

    }

    /**
     * Logs in through ServiceApi.login with "mobile" as the first argument. On code 200 it saves
     * record.userid and continues to the user-info query. Any other code, a parse error or a
     * network failure opens the login screen.
     */
    public void login(String username , String password) {
        ServiceApi.login("mobile",username,password,new Callback(){

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    if (json.optInt("code") == 200) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String userid = json.optJSONObject("record").optString("userid");
                                mUser.setUserId(userid);
                                startMainActivity(userid);
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startLoginActivity();
                            }
                        });
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startLoginActivity();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startLoginActivity();
                    }
                });
            }
        });
    }

    /**
     * Requests a certificate with "account" and "password" arguments.
     */
    private void getCertificateOnPassword(final String username , final String password) {
        Map<String, String> args = new HashMap<String, String>();
        args.put("account",username);
        args.put("password",password);

        ServiceApi.getCertificateOnPassword(args,new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startLoginActivity();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {
                                // Credentials, user id and token are saved only after the server
                                // accepts them. A failed attempt does not overwrite what is
                                // stored.
                                mUser.setUsername(username);
                                mUser.setPassword(password);
                                // On this endpoint the user id comes from the "user" object, while
                                // login reads it from "record".
                                mUser.setUserId(json.optJSONObject("user").optString("userid"));
                                mUser.setCertificate(json.optString("token"));
                                startMainActivity(json.optJSONObject("user").optString("userid"));
                            }else {
                                startLoginActivity();
                            }
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startLoginActivity();
                        }
                    });
                }
            }
        });
    }

    private void startLoginActivity() {
        long l = System.currentTimeMillis() - startTime;

        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Does not start a main screen directly. The user's info is fetched first, because that info
     * decides which main screen to open.
     */
    private void startMainActivity(String userid) {
        queryUserInfo(userid);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // finish() follows each start, so every navigation, including to the welcome and login
        // screens, removes the splash from the back stack.
        overridePendingTransition(R.anim.abc_slide_in_right,R.anim.abc_slide_out_left);
        finish();
    }

    private void queryUserInfo(String userid) {
        ServiceApi.queryUserInfo(userid, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startLoginActivity();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {
                                // A code-200 reply still needs a non-empty "records" array. If it
                                // is missing, null or empty, the user goes to login.
                                if (!json.has("records") || json.isNull("records") || json.optJSONArray("records").length() <= 0) {
                                    startLoginActivity();
                                }else {
                                    JSONArray array = json.optJSONArray("records");
                                    // The raw records array is stored as a string before routing,
                                    // so the next screen can read the user's info from User.
                                    User.get(SplashActivity.this).setUserInfo(array.toString());

                                    // A lease type opens NormalMainActivity. Operator, field,
                                    // property and partner types all open OperatorMainActivity.
                                    if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_LEASE)) {
                                        Intent intent = new Intent(SplashActivity.this, NormalMainActivity.class);
                                        startActivity(intent);
                                        // The type is saved after startActivity. finish() only
                                        // schedules closing the activity, so this line still runs.
                                        mUser.setUserType("normal");
                                    }else if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_OPERATOR) || UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_FIELD) || UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_PROPERTY) || UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_PARTNER)){
                                        Intent intent = new Intent(SplashActivity.this, OperatorMainActivity.class);
                                        startActivity(intent);
                                        mUser.setUserType("operator");
                                    }
                                }
                            }else {
                                startLoginActivity();
                            }
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startLoginActivity();
                        }
                    });
                }
            }
        });
    }
}
