/*
 * Shows the account screen and routes each menu row to another screen, with some rows and labels
 * depending on which role the signed-in user has active. The stored role list is parsed into
 * mUserArray once in onCreate. After that, the three role lookups (hasCurrentUserId,
 * hasUserTypeExit, getUserId) read it to choose labels, click targets and the switch-role menu.
 * Balance and avatar are fetched again on every onResume through asynchronous HTTP callbacks. Each
 * callback parses the body on the network thread and then touches views only inside runOnUiThread.
 * Switching role posts the chosen role id, shows progress in mMyProgressDialog, and on success
 * tears down the Bluetooth link and restarts from SplashActivity.
 */
package com.dortevex.cloudpark.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.fault.FaultActivity;
import com.dortevex.cloudpark.fault.FaultListActivity;
import com.dortevex.cloudpark.fingerstart.FingerCarListActivity;
import com.dortevex.cloudpark.guide.MoreGuideActivity;
import com.dortevex.cloudpark.more.IntegralActivity;
import com.dortevex.cloudpark.more.UserExplainActivity;
import com.dortevex.cloudpark.movecar.MoveCarListActivity;
import com.dortevex.cloudpark.operator.OperatorHelpActivity;
import com.dortevex.cloudpark.order.OperatorOrderListActivity;
import com.dortevex.cloudpark.order.OrderListActivity;
import com.dortevex.cloudpark.parkinglock.ParkinglockListActivity;
import com.dortevex.cloudpark.parkinglot.OperatorParkingListActivity;
import com.dortevex.cloudpark.parkinglot.ParkingLotTotalListActivity;
import com.dortevex.cloudpark.phoneholder.PhoneholderListActivity;
import com.dortevex.cloudpark.pressure.PressureCarListActivity;
import com.dortevex.cloudpark.setting.FeedbackActivity;
import com.dortevex.cloudpark.setting.OADActivity;
import com.dortevex.cloudpark.setting.SettingActivity;
import com.dortevex.cloudpark.user.UserInfoActivity;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.util.ImageLoaderUtil;
import com.dortevex.cloudpark.wallet.WalletActivity;
import com.dortevex.cloudpark.widget.ActionSheet;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles every row click itself as the shared OnClickListener, dispatching on view id in onClick.
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout mUserInfoLinearLayout;
    private LinearLayout mSwitchLinearLayout, mOrderLinearLayout, mIntegralLinearLayout;
    private LinearLayout mParkingLinearLayout, mParkinglockLinearLayout;
    private LinearLayout mFailureLinearLayout, mInstructionsLinearLayout, mFeedbackLinearLayout;
    private LinearLayout mSettingLinearLayout, mWalletLinearLayout;
    private LinearLayout mOadLinearLayout, mPhoneHolderLinearLayout;
    private LinearLayout mHelpLinearLayout;
    private LinearLayout mTirePressureLinearLayout, mMoveCarLinearLayout;
    private LinearLayout mOneStartLinearLayout;
    private RelativeLayout mFriendRelativeLayout;

    private ImageView mUserIconImageView;
    private ImageView mFeedbackImageView;
    private TextView mUserNameTextView, mUserTypeTextView;
    private TextView mBalanceTextView, mOrderTextView, mFaultTipTextView, mFeedbackTextView;

    /**
     * Parsed role list. Entries are read for the keys roleid, iscurrent (1 marks the active role)
     * and userroleid. It stays null if parsing fails in initData, and then every lookup below
     * reports no match.
     */
    private JSONArray mUserArray;
    /**
     * Set by initData only when the current role is the operator role. onClick reads it to send
     * the feedback row to the operator parking list instead of the feedback form.
     */
    private boolean mIsOperator;
    /**
     * Kept so that disDialog and the switch-success branch can reach the dialog shown by
     * showDialog.
     */
    private MyProgressDialog mMyProgressDialog;

    /**
     * Set by the switch-role menu items when one is chosen.
     */
    boolean isLease = false;
    boolean isOperator = false;
    boolean isField = false;
    boolean isProperty = false;
    boolean isPartner = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The three init calls must run in this order: initData and initListener use the views
        // that initView looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        setToolBarTitle(R.string.fragment_setting_title);
        initView();
        initData();
        initListener();
        // The guide opens on top of this screen whenever the stored flag is false, so it can
        // appear on every creation until something else sets that flag.
        if (!User.get(this).isMoreFirst()) {
            Intent it = new Intent(this, MoreGuideActivity.class);
            startActivity(it);
        }
    }

    @Override
    public void onResume() {
        // Both requests run again each time the screen returns to the front, so a balance or
        // avatar changed on another screen is picked up here.
        super.onResume();
        getBalanceInfo();
        getUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any progress dialog still showing. This covers the case where the activity ends
        // before a switch-role request answers.
        disDialog();
    }

    /**
     * Looks up the views and caches them in fields for the rest of the class. It must run before
     * anything that sets text or listeners.
     */
    private void initView() {
        mUserIconImageView = findViewById(R.id.userIconImageView);
        mUserNameTextView = findViewById(R.id.userNameTextView);
        mUserTypeTextView = findViewById(R.id.userTypeTextView);
        mBalanceTextView = findViewById(R.id.balanceTextView);
        mOrderTextView = findViewById(R.id.orderTextView);
        mFaultTipTextView = findViewById(R.id.faultTipTextView);
        mUserInfoLinearLayout = findViewById(R.id.userInfoLinearLayout);
        mSwitchLinearLayout = findViewById(R.id.switchLinearLayout);
        mHelpLinearLayout = findViewById(R.id.helpLinearLayout);
        mOrderLinearLayout = findViewById(R.id.orderLinearLayout);
        mWalletLinearLayout = findViewById(R.id.walletLinearLayout);
        mParkingLinearLayout = findViewById(R.id.parkingLinearLayout);
        mParkinglockLinearLayout = findViewById(R.id.parkinglockLinearLayout);
        mIntegralLinearLayout = findViewById(R.id.integralLinearLayout);
        mPhoneHolderLinearLayout = findViewById(R.id.phoneHolderLinearLayout);
        mFailureLinearLayout = findViewById(R.id.failureLinearLayout);
        mInstructionsLinearLayout = findViewById(R.id.instructionsLinearLayout);
        mFeedbackLinearLayout = findViewById(R.id.feedbackLinearLayout);
        mSettingLinearLayout = findViewById(R.id.settingLinearLayout);
        mOadLinearLayout = findViewById(R.id.oadLinearLayout);
        mTirePressureLinearLayout = findViewById(R.id.tirePressureLinearLayout);
        mMoveCarLinearLayout = findViewById(R.id.moveCarLinearLayout);
        mOneStartLinearLayout = findViewById(R.id.oneStartLinearLayout);
        mFriendRelativeLayout = findViewById(R.id.friendRelativeLayout);
        mFeedbackImageView = findViewById(R.id.feedbackImageView);
        mFeedbackTextView = findViewById(R.id.feedbackTextView);
    }

    /**
     * Fills the header and picks role-specific labels from the stored role JSON. Any parse error
     * is caught, which leaves the layout defaults and mIsOperator false.
     */
    private void initData() {
        mUserNameTextView.setText(User.get(this).getUsername());
        mIsOperator = false;
        try {
            mUserArray = new JSONArray(User.get(this).getUserInfo());
            // With two or more roles the switch row replaces the help row. With zero or one role
            // the help row is shown instead, leading to the role application screen.
            if (mUserArray.length() >= 2) {
                mSwitchLinearLayout.setVisibility(View.VISIBLE);
                mHelpLinearLayout.setVisibility(View.GONE);
            } else {
                mSwitchLinearLayout.setVisibility(View.GONE);
                mHelpLinearLayout.setVisibility(View.VISIBLE);
            }
            // Only the first branch whose role is marked current applies, checked in the order
            // lease, operator, field, property, partner. If no entry is current, the labels keep
            // their layout values.
            if (hasCurrentUserId(UserType.TYPE_LEASE)) {
                mUserTypeTextView.setText(getString(R.string.fragment_settings_normal_user));
                mOrderTextView.setText(R.string.fragment_setting_order);
                mFaultTipTextView.setText(R.string.fragment_setting_failure_declaration);
                mIsOperator = false;
            } else if (hasCurrentUserId(UserType.TYPE_OPERATOR)) {
                mUserTypeTextView.setText(getString(R.string.fragment_settings_operator_user));
                mOrderTextView.setText(R.string.fragment_setting_order_detailed);
                mFaultTipTextView.setText(R.string.fragment_setting_failure_record);
                // For operators the feedback row is reused as a parking-lock entry: a hard-coded
                // label and icon here, and a different target in onClick.
                mFeedbackTextView.setText("投资车位锁");
                mIsOperator = true;
                mFeedbackImageView.setBackgroundResource(R.drawable.ic_parkinglock_icon);
            } else if (hasCurrentUserId(UserType.TYPE_FIELD)) {
                mUserTypeTextView.setText(getString(R.string.fragment_settings_field_user));
                mOrderTextView.setText(R.string.fragment_setting_order_detailed);
                mFaultTipTextView.setText(R.string.fragment_setting_failure_record);
                mIsOperator = false;
            } else if (hasCurrentUserId(UserType.TYPE_PROPERTY)) {
                mUserTypeTextView.setText(getString(R.string.fragment_settings_property_user));
                mOrderTextView.setText(R.string.fragment_setting_order_detailed);
                mFaultTipTextView.setText(R.string.fragment_setting_failure_record);
                mIsOperator = false;
            } else if (hasCurrentUserId(UserType.TYPE_PARTNER)) {
                mUserTypeTextView.setText(getString(R.string.fragment_settings_partner_user));
                mOrderTextView.setText(R.string.fragment_setting_order_detailed);
                mFaultTipTextView.setText(R.string.fragment_setting_failure_record);
                mIsOperator = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this activity as the click handler on each row. That works only because initView
     * has already filled these fields.
     */
    private void initListener() {
        mUserInfoLinearLayout.setOnClickListener(this);
        mSwitchLinearLayout.setOnClickListener(this);
        mHelpLinearLayout.setOnClickListener(this);
        mOrderLinearLayout.setOnClickListener(this);
        mWalletLinearLayout.setOnClickListener(this);
        mParkingLinearLayout.setOnClickListener(this);
        mParkinglockLinearLayout.setOnClickListener(this);
        mIntegralLinearLayout.setOnClickListener(this);
        mPhoneHolderLinearLayout.setOnClickListener(this);
        mFailureLinearLayout.setOnClickListener(this);
        mInstructionsLinearLayout.setOnClickListener(this);
        mFeedbackLinearLayout.setOnClickListener(this);
        mSettingLinearLayout.setOnClickListener(this);
        mOadLinearLayout.setOnClickListener(this);
        mTirePressureLinearLayout.setOnClickListener(this);
        mMoveCarLinearLayout.setOnClickListener(this);
        mOneStartLinearLayout.setOnClickListener(this);
        mFriendRelativeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userInfoLinearLayout:
                startActivity(new Intent(this, UserInfoActivity.class));
                break;
            case R.id.switchLinearLayout:
                switchUserTypeDialog();
                break;
            case R.id.helpLinearLayout:
                startActivity(new Intent(this, OperatorHelpActivity.class));
                break;
            case R.id.orderLinearLayout:
                // Only the lease role gets the personal order list. Every other case goes to the
                // operator order list, including a list with no current role.
                if (hasCurrentUserId(UserType.TYPE_LEASE)) {
                    startActivity(new Intent(this, OrderListActivity.class));
                } else {
                    startActivity(new Intent(this, OperatorOrderListActivity.class));
                }
                break;
            case R.id.walletLinearLayout:
                startActivity(new Intent(this, WalletActivity.class));
                break;
            case R.id.parkingLinearLayout:
                startActivity(new Intent(this, ParkingLotTotalListActivity.class));
                break;
            case R.id.parkinglockLinearLayout:
                startActivity(new Intent(this, ParkinglockListActivity.class));
                break;
            case R.id.integralLinearLayout:
                startActivity(new Intent(this, IntegralActivity.class));
                break;
            case R.id.phoneHolderLinearLayout:
                startActivity(new Intent(this, PhoneholderListActivity.class));
                break;
            case R.id.failureLinearLayout:
                // The lease role files a new fault report, while the other four roles browse the
                // fault list. If no role is current, the tap does nothing.
                if (hasCurrentUserId(UserType.TYPE_LEASE)) {
                    startActivity(new Intent(this, FaultActivity.class));
                } else if (hasCurrentUserId(UserType.TYPE_OPERATOR)) {
                    startActivity(new Intent(this, FaultListActivity.class));
                } else if (hasCurrentUserId(UserType.TYPE_FIELD)) {
                    startActivity(new Intent(this, FaultListActivity.class));
                } else if (hasCurrentUserId(UserType.TYPE_PROPERTY)) {
                    startActivity(new Intent(this, FaultListActivity.class));
                } else if (hasCurrentUserId(UserType.TYPE_PARTNER)) {
                    startActivity(new Intent(this, FaultListActivity.class));
                }
                break;
            case R.id.instructionsLinearLayout:
                startActivity(new Intent(this, UserExplainActivity.class));
                break;
            case R.id.feedbackLinearLayout:
                // Follows the mIsOperator flag set in initData, so the target matches the label
                // and icon chosen there.
                if (mIsOperator) {
                    startActivity(new Intent(this, OperatorParkingListActivity.class));
                } else {
                    startActivity(new Intent(this, FeedbackActivity.class));
                }
                break;
            case R.id.settingLinearLayout:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.oadLinearLayout:
                startActivity(new Intent(this, OADActivity.class));
                break;
            case R.id.tirePressureLinearLayout:
                startActivity(new Intent(this, PressureCarListActivity.class));
                break;
            case R.id.moveCarLinearLayout:
                startActivity(new Intent(this, MoveCarListActivity.class));
                break;
            case R.id.oneStartLinearLayout:
                startActivity(new Intent(this, FingerCarListActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses a dialog that is already showing before creating a new one, so repeated switches
     * never stack two overlays. The new dialog's message says a switch is in progress.
     */
    private void showDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.fragment_settings_switching));
    }

    /**
     * The catch absorbs the null case when no dialog was ever shown, which makes this call
     * harmless from onDestroy.
     */
    private void disDialog() {
        try {
            mMyProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an action sheet with one entry for each role the user holds but is not currently
     * using. Example: roles lease (current) and operator give an operator entry plus the apply
     * entry, because field, property and partner are missing.
     */
    private void switchUserTypeDialog() {
        ActionSheet actionSheet = new ActionSheet(this);
        if (!hasCurrentUserId(UserType.TYPE_LEASE) && hasUserTypeExit(UserType.TYPE_LEASE)) {
            actionSheet.addMenuItem(R.string.fragment_settings_switch_user_type_lease, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before the request starts. Nothing in this class clears it
                    // again.
                    isLease = true;
                    switchUerType(getUserId(UserType.TYPE_LEASE));
                }
            });
        }
        if (!hasCurrentUserId(UserType.TYPE_OPERATOR) && hasUserTypeExit(UserType.TYPE_OPERATOR)) {
            actionSheet.addMenuItem(R.string.fragment_settings_switch_user_type_operate, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isOperator = true;
                    switchUerType(getUserId(UserType.TYPE_OPERATOR));
                }
            });
        }
        if (!hasCurrentUserId(UserType.TYPE_FIELD) && hasUserTypeExit(UserType.TYPE_FIELD)) {
            actionSheet.addMenuItem(R.string.fragment_settings_switch_user_type_field, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isField = true;
                    switchUerType(getUserId(UserType.TYPE_FIELD));
                }
            });
        }
        if (!hasCurrentUserId(UserType.TYPE_PROPERTY) && hasUserTypeExit(UserType.TYPE_PROPERTY)) {
            // The property and partner entries reuse the same string resources that initData shows
            // as the user-type label.
            actionSheet.addMenuItem(R.string.fragment_settings_property_user, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isProperty = true;
                    switchUerType(getUserId(UserType.TYPE_PROPERTY));
                }
            });
        }
        if (!hasCurrentUserId(UserType.TYPE_PARTNER) && hasUserTypeExit(UserType.TYPE_PARTNER)) {
            actionSheet.addMenuItem(R.string.fragment_settings_partner_user, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isPartner = true;
                    switchUerType(getUserId(UserType.TYPE_PARTNER));
                }
            });
        }
        // The apply entry appears whenever at least one of the five roles is absent from the list.
        // It leads to the same help screen as the help row.
        if (!hasUserTypeExit(UserType.TYPE_LEASE)
                || !hasUserTypeExit(UserType.TYPE_OPERATOR)
                || !hasUserTypeExit(UserType.TYPE_FIELD)
                || !hasUserTypeExit(UserType.TYPE_PROPERTY)
                || !hasUserTypeExit(UserType.TYPE_PARTNER)) {
            actionSheet.addMenuItem(R.string.fragment_settings_application_user, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MoreActivity.this, OperatorHelpActivity.class));
                }
            });
        }
        actionSheet.show();
    }

    /**
     * Returns true on the first entry whose roleid matches typeid, ignoring case, and whose
     * iscurrent is 1. Otherwise it returns the untouched false, including when mUserArray is null
     * or empty.
     */
    private boolean hasCurrentUserId(String typeid) {
        boolean has = false;
        if (mUserArray != null && mUserArray.length() > 0) {
            for (int i = 0; i < mUserArray.length(); i++) {
                // optJSONObject gives null for an entry that is not an object. The next line
                // expects each entry to be one.
                JSONObject object = mUserArray.optJSONObject(i);
                if (object.optString("roleid").equalsIgnoreCase(typeid) && object.optInt("iscurrent") == 1) {
                    return true;
                }
            }
        }
        return has;
    }

    /**
     * Same scan as hasCurrentUserId but ignoring iscurrent, so it answers whether the user holds
     * the role at all.
     */
    private boolean hasUserTypeExit(String typeid) {
        boolean has = false;
        if (mUserArray != null && mUserArray.length() > 0) {
            for (int i = 0; i < mUserArray.length(); i++) {
                JSONObject object = mUserArray.optJSONObject(i);
                if (object.optString("roleid").equalsIgnoreCase(typeid)) {
                    return true;
                }
            }
        }
        return has;
    }

    /**
     * Returns the userroleid of the first entry whose roleid matches, or null if none does.
     * optString yields an empty string when a matching entry lacks userroleid, and that empty id
     * would be sent to the switch request as is.
     */
    private String getUserId(String typeid) {
        String userid = null;
        if (mUserArray != null && mUserArray.length() > 0) {
            for (int i = 0; i < mUserArray.length(); i++) {
                JSONObject object = mUserArray.optJSONObject(i);
                if (object.optString("roleid").equalsIgnoreCase(typeid)) {
                    userid = object.optString("userroleid");
                    return userid;
                }
            }
        }
        return userid;
    }

    /**
     * Fetches the wallet balance for the stored user id. Network failures are ignored, so the text
     * keeps whatever it showed before.
     */
    private void getBalanceInfo() {
        ServiceApi.getBalanceInfo(User.get(this).getUserId(), new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // The body is read and parsed here on OkHttp's background thread. Only
                            // the view update is posted to the UI thread, because views may only
                            // be changed there.
                            JSONObject json = new JSONObject(response.body().string());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject record = json.optJSONObject("record");
                                    if (record != null) {
                                        // optDouble returns NaN when the key is missing, which
                                        // would be shown as the text NaN. String concatenation
                                        // prints doubles in Java's style, so a balance of 10 shows
                                        // as 10.0 and 12.5 as 12.5.
                                        double balance = record.optDouble("balance");
                                        mBalanceTextView.setText("" + balance);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Fetches the profile record and loads the avatar as a circular image. There is no change when
     * the record or avatarurl is absent, or when the request fails.
     */
    private void getUserInfo() {
        ServiceApi.queryBaseUserInfo(User.get(this).getUserId(), new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            JSONObject obj = new JSONObject(response.body().string()).optJSONObject("record");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (obj != null && obj.has("avatarurl")) {
                                            String url = obj.optString("avatarurl");
                                            url = url.replaceAll("\\\\","");
                                            // Point the avatar at the file server host
                                            url = url.replace("https://api.example:8443/app/", "http://files.example/appfile/");
                                            ImageLoaderUtil.getInstance().disCircularIcon(MoreActivity.this, url, mUserIconImageView);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Shows the progress dialog first so that every callback path can dismiss it. Then it posts
     * the role id to the switch endpoint.
     */
    private void switchUerType(String userid) {
        showDialog();
        ServiceApi.switchUserType(userid, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls onFailure off the main thread, so the dialog and toast are handed
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.fragment_settings_switch_user_type_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only code 200 counts as success. Any other code, including a missing
                            // one (optInt gives 0), takes the else branch.
                            if (json.optInt("code") == 200) {
                                if (mMyProgressDialog != null) {
                                    // Reuses the progress dialog as a success notice by stopping
                                    // its progress and swapping in a success icon and message.
                                    mMyProgressDialog.setMessageRunnable(false);
                                    mMyProgressDialog.setIcon(R.drawable.ic_reset_success_icon);
                                    mMyProgressDialog.setMessage(getString(R.string.fragment_settings_switch_success));
                                }
                                // This Handler is built inside the runOnUiThread block, so it
                                // binds to the main looper. The one-second delay leaves the
                                // success notice visible before the app restarts.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            // The Bluetooth service is stopped and unbound only if
                                            // it exists. Any error is caught so the restart still
                                            // happens.
                                            if (BluetoothControl.getInstance().getApplicationService() != null) {
                                                BluetoothControl.getInstance().getApplicationService().stopConnection();
                                                BluetoothControl.getInstance().unBine();
                                                LeProxy.getInstance().unInitBluetoothControl(getApplicationContext());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Restarts from the splash screen, presumably so that
                                        // every screen reloads under the newly current role.
                                        stopApp();
                                        startActivity(new Intent(getApplication(), SplashActivity.class));
                                    }
                                }, 1000);
                            } else {
                                disDialog();
                                // A non-200 answer gets a hard-coded toast. The literal text is
                                // left exactly as written.
                                Toast.makeText(getApplication(), "已经是当前用户,请关闭App重新打开", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // A body that cannot be read or parsed as JSON ends up here. The dialog is
                    // still dismissed on the UI thread, so it does not stay up.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.fragment_settings_switch_user_type_fail_value, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
