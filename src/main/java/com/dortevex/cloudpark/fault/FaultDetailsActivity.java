/*
 * Shows one reported parking-space fault, read from a JSON string in the starting intent, and lets
 * an operator close it. onCreate fills the fault fields and three images from that JSON and
 * decides from the stored user info whether the user is an operator. It then requests the parking
 * space's own details, which a network callback writes back on the UI thread. Tapping an image
 * opens an enlarged view of its stored URL, and the right toolbar button opens the linked order
 * when one exists. Closing runs finishFaultOrder first and, if its reply code is not 200,
 * finishFault; one progress dialog spans both requests and each outcome dismisses it.
 */
package com.dortevex.cloudpark.fault;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.util.ImageLoaderUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaultDetailsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mImage1, mImage2, mImage3;
    private Button mFinishFaultButton;
    private TextView mAddressTextView, mNameTextView, mPositionTextView, mNumberTextView, mPhoneTextView, mTimeTextView, mLightTextView, mOccupyTextView, mDescTextView;
    /**
     * Formats the fault's creation time, given in epoch milliseconds, as year-month-day
     * hour:minute; it is used only from onCreate.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Holds an image URL after rewriting in its load method; onClick hands the tapped one to the
     * enlarge screen, so it stays null if onCreate failed before that load ran.
     */
    private String mImageUrl1;
    private String mImageUrl2;
    private String mImageUrl3;
    private JSONObject mJson;
    /**
     * Stays null only when the intent JSON could not be parsed, because optString gives an empty
     * string for a missing key; onCreate skips the parking lookup in that case.
     */
    private String mParkingId;
    private String mFaultId;
    /**
     * True when the stored user info names the operator type; it keeps its default false if that
     * info cannot be parsed.
     */
    private boolean mIsOperator;
    private RelativeLayout mFinishFaultRelativeLayout;
    /**
     * Replaced on each showDialog call; disDialog acts only on the dialog held here.
     */
    private MyProgressDialog mMyProgressDialog;
    /**
     * Set only when the fault carries a non-empty order id, which is also the only case in which
     * the right toolbar button is added.
     */
    private String mOrderId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failure_details);

        setToolBarTitle(R.string.failure_details_title);
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mPositionTextView = (TextView) findViewById(R.id.positionTextView);
        mNumberTextView = (TextView) findViewById(R.id.numberTextView);
        mPhoneTextView = (TextView) findViewById(R.id.phoneTextView);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mLightTextView = (TextView) findViewById(R.id.lightTextView);
        mOccupyTextView = (TextView) findViewById(R.id.occupyTextView);
        mDescTextView = (TextView) findViewById(R.id.descTextView);
        mImage1 = (ImageView) findViewById(R.id.image1);
        mImage2 = (ImageView) findViewById(R.id.image2);
        mImage3 = (ImageView) findViewById(R.id.image3);
        mFinishFaultRelativeLayout = (RelativeLayout) findViewById(R.id.finishFaultRelativeLayout);
        mFinishFaultButton = (Button) findViewById(R.id.finishFaultButton);

        mImage1.setOnClickListener(this);
        mImage2.setOnClickListener(this);
        mImage3.setOnClickListener(this);
        mFinishFaultButton.setOnClickListener(mFinishFaultClick);

        // A parse error is only logged, so mIsOperator stays false and the finish area is later
        // hidden.
        try {
            JSONArray json = new JSONArray(User.get(this).getUserInfo());
            if (UserType.getUserTypeId(json).equalsIgnoreCase(UserType.TYPE_OPERATOR)) {
                mIsOperator = true;
            } else {
                mIsOperator = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // FaultHistoryActivity writes this extra from one list record; a missing or malformed
            // extra throws here and skips the rest of this block.
            mJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_PROPERTY_INFO"));
            mParkingId = mJson.optString("parkingspaceid");
            mPhoneTextView.setText(mJson.optString("contactmobile"));
            // optLong yields 0 for a missing field, which formats as the start of the epoch.
            mTimeTextView.setText(mFormat.format(mJson.optLong("creationtime")));
            // Only the value 1 selects the red-light text; any other value, including a missing
            // field, shows green.
            mLightTextView.setText(mJson.optInt("indicatorlightcolor") == 1 ? getString(R.string.failure_details_light_ren) : getString(R.string.failure_details_light_green));
            mOccupyTextView.setText(mJson.optInt("occupied") == 1 ? getString(R.string.failure_list_occupy_yes) : getString(R.string.failure_list_occupy_no));
            mDescTextView.setText(mJson.optString("description"));
            mFaultId = mJson.optString("parkingspacefaultid");

            // The finish area appears only for an unprocessed fault (dealprocess 0) viewed by an
            // operator; in every other case it is hidden.
            if (mJson.optInt("dealprocess") == 0 && mIsOperator) {
                mFinishFaultRelativeLayout.setVisibility(View.VISIBLE);

                // The order button is added only inside the visible finish case and only when the
                // order id is present and not empty.
                if (mJson.has("parkingspaceorderid") && mJson.optString("parkingspaceorderid") != null && !mJson.optString("parkingspaceorderid").equalsIgnoreCase("")) {
                    mOrderId = mJson.optString("parkingspaceorderid");
                    this.setRightButtonImageAndText(R.drawable.ic_failure_declaration_icon, R.string.failure_details_order_details);
                }
            } else {
                mFinishFaultRelativeLayout.setVisibility(View.GONE);
            }


            // The regex matches a single backslash, so every backslash is removed; an escaped
            // value such as a\/b.jpg becomes a/b.jpg before loading.
            loadImage1(mJson.optString("pic1sturl").replaceAll("\\\\", ""));
            loadImage2(mJson.optString("pic2ndurl").replaceAll("\\\\", ""));
            loadImage3(mJson.optString("pic3rdurl").replaceAll("\\\\", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != mParkingId) {
            getParkingOnId();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog still showing so it does not outlive this activity's window.
        disDialog();
    }


    @Override
    public void onClick(View v) {
        // Only the three image views are routed here; each case attaches the URL stored for that
        // slot before the enlarge screen starts.
        Intent it = new Intent(this, FaultImageEnlargeActivity.class);
        switch (v.getId()) {
            case R.id.image1:
                it.putExtra("com.dortevex.EXTRA_NAME", mImageUrl1);
                break;
            case R.id.image2:
                it.putExtra("com.dortevex.EXTRA_NAME", mImageUrl2);
                break;
            case R.id.image3:
                it.putExtra("com.dortevex.EXTRA_NAME", mImageUrl3);
                break;
        }
        startActivity(it);
    }


    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);

        // mOrderId holds a value whenever onCreate added the right button.
        Intent it = new Intent(this, FaultOrderDetailsActivity.class);
        it.putExtra("com.dortevex.EXTRA_ORDER_ID", mOrderId);
        startActivity(it);
    }


    /**
     * 加载图片
     */
    private void loadImage1(String image) {
        // Rewrites one fixed server prefix into a file-server prefix; a URL without that prefix,
        // including an empty one, reaches the loader unchanged.
        mImageUrl1 = image.replace("https://api-host.example:8443/app/", "http://files-host.example/appfile/");
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mImageUrl1, mImage1);
    }

    /**
     * 加载图片
     */
    private void loadImage2(String image) {
        // Same prefix rewrite as the first slot, for the second image view.
        mImageUrl2 = image.replace("https://api-host.example:8443/app/", "http://files-host.example/appfile/");
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mImageUrl2, mImage2);
    }

    /**
     * 加载图片
     */
    private void loadImage3(String image) {
        // Same prefix rewrite as the first slot, for the third image view.
        mImageUrl3 = image.replace("https://api-host.example:8443/app/", "http://files-host.example/appfile/");
        ImageLoaderUtil.getInstance().disPlayCustomIcon(this, mImageUrl3, mImage3);
    }


    /**
     * 弹出等待框
     */
    private void showDialog() {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        // The message is set on the dialog just created and shown.
        mMyProgressDialog.setMessage(getString(R.string.failure_details_finish_ing));
    }

    /**
     * 关闭等待框
     */
    private void disDialog() {
        // Does nothing when no dialog was created or it is already closed, so onDestroy and every
        // request outcome can call it.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }


    /**
     * 根据车位ID查询车位信息
     */
    public void getParkingOnId() {
        // The reply is parsed on the HTTP callback thread; only the view updates are posted to the
        // UI thread.
        ServiceApi.getParkingInfoOnId(mParkingId, new okhttp3.Callback() {

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    // A missing record gives null; the exception it causes inside run is caught
                    // there and leaves these four fields unchanged.
                    final JSONObject parkingObject = json.optJSONObject("record");
                    FaultDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mAddressTextView.setText(parkingObject.optString("address"));
                                mNameTextView.setText(parkingObject.optString("parkinglotname"));
                                mNumberTextView.setText(parkingObject.optString("parkinglockcode"));
                                mPositionTextView.setText(parkingObject.optString("serialnumber"));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }


    /**
     * Bound to the finish button in onCreate; each click starts a close request.
     */
    private View.OnClickListener mFinishFaultClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finishFaultOrder();
        }
    };


    /**
     * 发起关闭订单请求
     */
    private void finishFaultOrder() {
        // The dialog opened here stays up across the fallback to finishFault; every outcome of
        // either request dismisses it.
        showDialog();

        // Sends the current user's id together with the fault id.
        ServiceApi.finishFaultParkList(User.get(this).getUserId(), mFaultId, new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    FaultDetailsActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Any code other than 200 falls through to the second close request
                            // instead of reporting failure, and finishFault's callbacks then
                            // dismiss the dialog.
                            if (json.optInt("code") == 200) {
                                disDialog();
                                mFinishFaultRelativeLayout.setVisibility(View.GONE);
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                finishFault();
                            }
                        }
                    });
                } catch (Exception e) {
                    // An unreadable reply body counts as a bad value rather than a network error
                    // and shows a different toast.
                    e.printStackTrace();

                    FaultDetailsActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.failure_details_finish_fail_value, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                FaultDetailsActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.failure_details_finish_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }


    /**
     * 关闭车位
     */
    private void finishFault() {
        // The second close request sends only the fault id.
        Map<String, String> pairs = new HashMap<>();
        pairs.put("parkingspacefaultid", mFaultId);

        ServiceApi.finishFault(pairs, new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    FaultDetailsActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The dialog closes before the code is checked; the finish area is
                            // hidden only on 200, but the server's message is shown in both cases.
                            disDialog();
                            if (json.optInt("code") == 200) {
                                mFinishFaultRelativeLayout.setVisibility(View.GONE);
                            }

                            Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure here is also reported through EmailUtil with a fixed label,
                    // which finishFaultOrder does not do.
                    EmailUtil.sendEmailException("关闭故障车位", e);

                    FaultDetailsActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.failure_details_finish_fail_value, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                FaultDetailsActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.failure_details_finish_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
