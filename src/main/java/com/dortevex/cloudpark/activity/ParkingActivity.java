/*
 * Lets the user find a parking space by typing its six-character lock code or by scanning a QR
 * code, and opens NormalOrderActivity with the space id the server returns. A scan looks the space
 * up by the last segment of the scanned text and stores the reply in mInfoJson. The lease button
 * then uses that stored reply if there is one, or otherwise queries by city code and lock code. A
 * text watcher copies the typed code into six single-character cells and drops mInfoJson once the
 * code is shorter than six. Each request opens a progress dialog that every callback path closes.
 */
package com.dortevex.cloudpark.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.order.NormalOrderActivity;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ParkingActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Request code that links the scanner's result back to onActivityResult.
     */
    private static final int REQUEST_MAC_CODE = 880;

    private ImageView mParkingImageView;
    private ImageView mScanImageView;
    private EditText mCodeEditText;
    private TextView mCodeTextView1;
    private TextView mCodeTextView2;
    private TextView mCodeTextView3;
    private TextView mCodeTextView4;
    private TextView mCodeTextView5;
    private TextView mCodeTextView6;
    private Button mAvailableButton;
    private Button mLeaseButton;

    private MyProgressDialog mMyProgressDialog;

    /**
     * Reply from a successful scan lookup (code 200) and the only cache the lease button reads. It
     * is cleared when the code drops below six characters, when the lease input is rejected, and
     * at the start of each city-code query, so a stale space id is not reused after the code is
     * edited.
     */
    private JSONObject mInfoJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking);

        setToolBarTitle(R.string.fragment_parking_title);
        mParkingImageView = (ImageView)findViewById(R.id.parkingImageView);
        mScanImageView = (ImageView)findViewById(R.id.scanImageView);
        mCodeEditText = (EditText)findViewById(R.id.codeEditText);
        mCodeTextView1 = (TextView)findViewById(R.id.codeTextView1);
        mCodeTextView2 = (TextView)findViewById(R.id.codeTextView2);
        mCodeTextView3 = (TextView)findViewById(R.id.codeTextView3);
        mCodeTextView4 = (TextView)findViewById(R.id.codeTextView4);
        mCodeTextView5 = (TextView)findViewById(R.id.codeTextView5);
        mCodeTextView6 = (TextView)findViewById(R.id.codeTextView6);
        mAvailableButton = (Button)findViewById(R.id.availableButton);
        mLeaseButton = (Button)findViewById(R.id.leaseButton);

        mScanImageView.setOnClickListener(this);
        mAvailableButton.setOnClickListener(this);
        mLeaseButton.setOnClickListener(this);

        mCodeEditText.addTextChangedListener(mTextWatcher);

        // Callers can pass this extra as true to open the scanner as soon as the screen appears,
        // without a tap on the scan icon.
        boolean scan = getIntent().getBooleanExtra("com.dortevex.EXTRA_SCAN",false);
        if (scan) {
            Intent intent = new Intent(ParkingActivity.this, ScanQRActivity.class);
            startActivityForResult(intent, REQUEST_MAC_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_MAC_CODE) {
            try {
                // The id is taken to be the last '/'-separated segment of the trimmed scan text.
                // For example "a/b/K7" gives "K7", and text with no slash is used whole.
                String[] strs = data.getStringExtra("result").trim().split("/");
                String wexinid = strs[strs.length-1];
                // The dialog is shown only after the id is extracted. A missing intent or extra
                // throws first and reaches the catch, which shows a toast without leaving a dialog
                // open.
                showDialog(getString(R.string.fragment_parking_get_info_tip));
                getParkingInfoOnWexin(wexinid);
            }catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplication(),R.string.fragment_parking_scan_err,Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scanImageView:
                Intent intent = new Intent(ParkingActivity.this, ScanQRActivity.class);
                startActivityForResult(intent, REQUEST_MAC_CODE);
                break;
            case R.id.leaseButton:
                // Input is trimmed before both checks, so surrounding spaces do not count toward
                // the six characters.
                String num = mCodeEditText.getText().toString().trim();
                if (TextUtils.isEmpty(num)) {
                    Toast.makeText(getApplication(), R.string.fragment_parking_code_tip, Toast.LENGTH_SHORT).show();
                    // Invalid input also discards any cached scan reply, so the next valid press
                    // runs a fresh query.
                    mInfoJson = null;
                    break;
                }
                if (num.length() < 6) {
                    mInfoJson = null;
                    Toast.makeText(getApplication(), R.string.fragment_parking_code_tip, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (mInfoJson != null) {
                    // A space counts as not open when parkingspaceid is JSON null, an empty
                    // string, or the text "null". In each case the user gets a toast and no order
                    // screen opens.
                    if (mInfoJson.optJSONObject("record").isNull("parkingspaceid") || mInfoJson.optJSONObject("record").optString("parkingspaceid").equalsIgnoreCase("") || mInfoJson.optJSONObject("record").optString("parkingspaceid").equalsIgnoreCase("null")) {
                        Toast.makeText(getApplication(), R.string.fragment_parking_has_no_open, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Intent it = new Intent(ParkingActivity.this,NormalOrderActivity.class);
                    it.putExtra("com.dortevex.EXTRA_PARKING_ID",mInfoJson.optJSONObject("record").optString("parkingspaceid"));
                    startActivity(it);
                }else {
                    showDialog(getString(R.string.fragment_parking_query_tip));
                    // The city code is read from the static NormalMainActivity.mCityCode.
                    getParkingInfoOnCityCode(NormalMainActivity.mCityCode,num);
                }
                break;
            default:
                break;
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Upper-casing affects only the six display cells. The EditText keeps the text exactly
            // as typed.
            setTextValue(s.toString().toUpperCase());

            // Six characters is the threshold for the "open" icon. Typing "abc12" shows A, B, C,
            // 1, 2 and a blank sixth cell, keeps the normal icon, and clears mInfoJson.
            if (s.length() < 6) {
                mParkingImageView.setBackgroundResource(R.drawable.ic_fragment_parking_normal_icon);
                mInfoJson = null;
            }else {
                mParkingImageView.setBackgroundResource(R.drawable.ic_fragment_parking_open_icon);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Writes the first n characters into the first n cells and blanks the rest, where n is the
     * string's length. Lengths above six match no case, so the cells keep whatever they showed
     * before.
     */
    private void setTextValue(String s) {
        if (s == null) {
            return;
        }
        try {
            int numValue = s.length();
            switch (numValue) {
                case 0:
                    mCodeTextView1.setText("");
                    mCodeTextView2.setText("");
                    mCodeTextView3.setText("");
                    mCodeTextView4.setText("");
                    mCodeTextView5.setText("");
                    mCodeTextView6.setText("");
                    break;
                case 1:
                    mCodeTextView1.setText(s.charAt(0)+"");
                    mCodeTextView2.setText("");
                    mCodeTextView3.setText("");
                    mCodeTextView4.setText("");
                    mCodeTextView5.setText("");
                    mCodeTextView6.setText("");
                    break;
                case 2:
                    mCodeTextView1.setText(s.charAt(0)+"");
                    mCodeTextView2.setText(s.charAt(1)+"");
                    mCodeTextView3.setText("");
                    mCodeTextView4.setText("");
                    mCodeTextView5.setText("");
                    mCodeTextView6.setText("");
                    break;
                case 3:
                    mCodeTextView1.setText(s.charAt(0)+"");
                    mCodeTextView2.setText(s.charAt(1)+"");
                    mCodeTextView3.setText(s.charAt(2)+"");
                    mCodeTextView4.setText("");
                    mCodeTextView5.setText("");
                    mCodeTextView6.setText("");
                    break;
                case 4:
                    mCodeTextView1.setText(s.charAt(0)+"");
                    mCodeTextView2.setText(s.charAt(1)+"");
                    mCodeTextView3.setText(s.charAt(2)+"");
                    mCodeTextView4.setText(s.charAt(3)+"");
                    mCodeTextView5.setText("");
                    mCodeTextView6.setText("");
                    break;
                case 5:
                    mCodeTextView1.setText(s.charAt(0)+"");
                    mCodeTextView2.setText(s.charAt(1)+"");
                    mCodeTextView3.setText(s.charAt(2)+"");
                    mCodeTextView4.setText(s.charAt(3)+"");
                    mCodeTextView5.setText(s.charAt(4)+"");
                    mCodeTextView6.setText("");
                    break;
                case 6:
                    mCodeTextView1.setText(s.charAt(0)+"");
                    mCodeTextView2.setText(s.charAt(1)+"");
                    mCodeTextView3.setText(s.charAt(2)+"");
                    mCodeTextView4.setText(s.charAt(3)+"");
                    mCodeTextView5.setText(s.charAt(4)+"");
                    mCodeTextView6.setText(s.charAt(5)+"");
                    break;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks a space up by the scanned id. A code-200 reply fills the code field from
     * record.parkinglockcode but does not open the order screen; the user confirms with the lease
     * button, which reads the cached reply.
     */
    private void getParkingInfoOnWexin(String wexinid) {
        ServiceApi.getParkingInfoOnWEXIN(wexinid, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // UI work is handed to the main thread with runOnUiThread, because views and
                // toasts are changed here from the HTTP callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(),R.string.fragment_parking_get_ercode_error,Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Reading or parsing the body can throw. The catch below closes the dialog and
                    // shows a different toast from the network-failure path.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {
                                // The reply is cached before setText, and setText runs the text
                                // watcher. If the returned lock code is shorter than six
                                // characters, the watcher clears mInfoJson again and the lease
                                // button will query by city code instead.
                                mInfoJson = json;
                                mParkingImageView.setBackgroundResource(R.drawable.ic_fragment_parking_open_icon);
                                mCodeEditText.setText(json.optJSONObject("record").optString("parkinglockcode"));
                                setTextValue(mCodeEditText.getText().toString());
                                // The toast warns right after the scan that the space has no open
                                // id. The same check runs again when the lease button is pressed.
                                if (json.optJSONObject("record").isNull("parkingspaceid") || json.optJSONObject("record").optString("parkingspaceid").equalsIgnoreCase("") || json.optJSONObject("record").optString("parkingspaceid").equalsIgnoreCase("null")) {
                                    Toast.makeText(getApplication(), R.string.fragment_parking_has_no_open, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }else {
                                // Any code other than 200 shows the server's own "message" text.
                                Toast.makeText(getApplication(),json.optString("message"),Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),R.string.fragment_parking_get_ercode_fail,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks a space up by city and lock code and, on success with an open space id, starts the
     * order screen directly. mInfoJson is cleared first so a half-finished or failed query cannot
     * leave an old reply for the lease button.
     */
    private void getParkingInfoOnCityCode(String cityCode,String parkingLockCode) {
        mInfoJson = null;
        ServiceApi.getParkingInfoOnCityCode(cityCode, parkingLockCode, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.fragment_parking_query_network_error, Toast.LENGTH_SHORT).show();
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
                            disDialog();
                            if (json.optInt("code") == 200) {
                                if (json.optJSONObject("record").isNull("parkingspaceid") || json.optJSONObject("record").optString("parkingspaceid").equalsIgnoreCase("") || json.optJSONObject("record").optString("parkingspaceid").equalsIgnoreCase("null")) {
                                    Toast.makeText(getApplication(), R.string.fragment_parking_has_no_open, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The space id is passed under the same extra key the cached-reply
                                // path uses, so NormalOrderActivity receives it the same way from
                                // both routes.
                                Intent it = new Intent(ParkingActivity.this,NormalOrderActivity.class);
                                it.putExtra("com.dortevex.EXTRA_PARKING_ID",json.optJSONObject("record").optString("parkingspaceid"));
                                startActivity(it);
                            }else {
                                Toast.makeText(getApplication(),json.optString("message"),Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // Parse failures get their own message, separate from network errors.
                            Toast.makeText(getApplication(), R.string.fragment_parking_query_error, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }

    /**
     * Only the newest dialog is kept in mMyProgressDialog, and that is the one disDialog closes.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void disDialog() {
        // The null and isShowing checks let every callback call this even when no dialog is up.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }
}
