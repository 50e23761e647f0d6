/*
 * Lets a user find a parking space either by scanning a QR code or by typing a six-character lock
 * code, then opens the order screen for that space. A scan result is turned into an id and looked
 * up on the server; a successful reply is cached in mInfoJson and its lock code is written into
 * the edit box. The text watcher mirrors the typed characters into six boxes and drops the cached
 * reply once the text no longer matches it. The lease button uses the cached reply when there is
 * one, and otherwise looks the code up by city code. The server callbacks arrive off the UI thread
 * and switch back to it before touching any view.
 */
package com.dortevex.cloudpark.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.order.NormalOrderActivity;
import com.dortevex.cloudpark.util.EmailUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 停车操作
 */
public class ParkingFragment extends Fragment implements View.OnClickListener {
    /**
     * The request code passed to the scanner, checked again in onActivityResult so that only
     * results from the scanner are handled.
     */
    private static final int REQUEST_MAC_CODE = 880;
    private ImageView            mScanImageView;   //扫一扫
    private EditText             mCodeEditText;    //编码
    private TextView             mCodeTextView1;
    private TextView             mCodeTextView2;
    private TextView             mCodeTextView3;
    private TextView             mCodeTextView4;
    private TextView             mCodeTextView5;
    private TextView             mCodeTextView6;
    private Button               mAvailableButton; //视频巡察
    private Button               mLeaseButton;     //租赁
    /**
     * The last successful scan lookup. It is cleared on short or changed input and by each
     * city-code lookup, so when it is not null it matches the code shown in the box.
     */
    private JSONObject           mInfoJson;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parking, container, false);
        mScanImageView = (ImageView) view.findViewById(R.id.scanImageView);
        mCodeEditText  = (EditText) view.findViewById(R.id.codeEditText);
        mCodeTextView1  = (TextView) view.findViewById(R.id.codeTextView1);
        mCodeTextView2  = (TextView) view.findViewById(R.id.codeTextView2);
        mCodeTextView3  = (TextView) view.findViewById(R.id.codeTextView3);
        mCodeTextView4  = (TextView) view.findViewById(R.id.codeTextView4);
        mCodeTextView5  = (TextView) view.findViewById(R.id.codeTextView5);
        mCodeTextView6  = (TextView) view.findViewById(R.id.codeTextView6);
        mAvailableButton = (Button) view.findViewById(R.id.availableButton);
        mLeaseButton   = (Button) view.findViewById(R.id.leaseButton);
        mScanImageView.setOnClickListener(this);
        mAvailableButton.setOnClickListener(this);
        mLeaseButton.setOnClickListener(this);
        mCodeEditText.addTextChangedListener(mTextWatcher);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode==Activity.RESULT_OK&&requestCode==REQUEST_MAC_CODE){
            // Any other result code, such as a cancelled scan, is ignored here.
            String result = data.getStringExtra("result").trim();
            try{
                // The id is the part after the last "/"; for "a/b/XYZ" that is "XYZ", and text
                // with no "/" is used whole.
                String[] vals = result.split("/");
                String wexinid = vals[vals.length - 1];
                getParkingInfoOnWexin(wexinid);
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(getActivity(),R.string.fragment_parking_scan_err,Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scanImageView:  //扫一扫
                Intent intent = new Intent(getActivity(),ScanQRActivity.class);
                startActivityForResult(intent, REQUEST_MAC_CODE);
                break;
            case R.id.leaseButton:    //租赁
                String num = mCodeEditText.getText().toString().trim();
                // Empty input and input shorter than 6 both show the same tip and drop any cached
                // scan.
                if(TextUtils.isEmpty(num)){
                    Toast.makeText(getActivity(),R.string.fragment_parking_code_tip,Toast.LENGTH_SHORT).show();
                    mInfoJson = null;
                }else{
                    if(num.length() < 6){
                        mInfoJson = null;
                        Toast.makeText(getActivity(),R.string.fragment_parking_code_tip,Toast.LENGTH_SHORT).show();
                    }else{
                        // A cached scan is used without a new request; otherwise the typed code is
                        // looked up together with the city code held statically by MainFragment.
                        if(mInfoJson != null){
                            Intent it = new Intent(getActivity(), NormalOrderActivity.class);
                            it.putExtra("com.dortevex.EXTRA_PARKING_ID",mInfoJson.optJSONObject("record").optString("parkingspaceid"));
                            startActivity(it);
                        }else{
                            getParkingInfoOnCityCode(MainFragment.mCityCode,num);
                        }
                    }
                }
                break;
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit, including the setText done by a scan lookup. That lookup sets
            // mInfoJson first, so the check below sees the new text equal to the cached lock code
            // and keeps it, unless that code is shorter than 6.
            setTextValue(s.toString());
            // Editing below 6 characters, or away from the scanned code, drops the scan result, so
            // a partly retyped or different code cannot reuse it.
            if(s.length() < 6 || (mInfoJson != null && !s.toString().equals(
                    mInfoJson.optJSONObject("record").optString("parkinglockcode")))){
                mInfoJson = null;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Puts one character into each box for lengths 0 to 6. A longer text matches no case, so the
     * boxes keep whatever they showed before.
     */
    private void setTextValue(String text){
        if(text != null){
            try{
                switch (text.length()){
                    case 0:
                        mCodeTextView1.setText("");
                        mCodeTextView2.setText("");
                        mCodeTextView3.setText("");
                        mCodeTextView4.setText("");
                        mCodeTextView5.setText("");
                        mCodeTextView6.setText("");
                        break;
                    case 1:
                        mCodeTextView1.setText(""+text.charAt(0));
                        mCodeTextView2.setText("");
                        mCodeTextView3.setText("");
                        mCodeTextView4.setText("");
                        mCodeTextView5.setText("");
                        mCodeTextView6.setText("");
                        break;
                    case 2:
                        mCodeTextView1.setText(""+text.charAt(0));
                        mCodeTextView2.setText(""+text.charAt(1));
                        mCodeTextView3.setText("");
                        mCodeTextView4.setText("");
                        mCodeTextView5.setText("");
                        mCodeTextView6.setText("");
                        break;
                    case 3:
                        mCodeTextView1.setText(""+text.charAt(0));
                        mCodeTextView2.setText(""+text.charAt(1));
                        mCodeTextView3.setText(""+text.charAt(2));
                        mCodeTextView4.setText("");
                        mCodeTextView5.setText("");
                        mCodeTextView6.setText("");
                        break;
                    case 4:
                        mCodeTextView1.setText(""+text.charAt(0));
                        mCodeTextView2.setText(""+text.charAt(1));
                        mCodeTextView3.setText(""+text.charAt(2));
                        mCodeTextView4.setText(""+text.charAt(3));
                        mCodeTextView5.setText("");
                        mCodeTextView6.setText("");
                        break;
                    case 5:
                        mCodeTextView1.setText(""+text.charAt(0));
                        mCodeTextView2.setText(""+text.charAt(1));
                        mCodeTextView3.setText(""+text.charAt(2));
                        mCodeTextView4.setText(""+text.charAt(3));
                        mCodeTextView5.setText(""+text.charAt(4));
                        mCodeTextView6.setText("");
                        break;
                    case 6:
                        mCodeTextView1.setText(""+text.charAt(0));
                        mCodeTextView2.setText(""+text.charAt(1));
                        mCodeTextView3.setText(""+text.charAt(2));
                        mCodeTextView4.setText(""+text.charAt(3));
                        mCodeTextView5.setText(""+text.charAt(4));
                        mCodeTextView6.setText(""+text.charAt(5));
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void getParkingInfoOnWexin(String wexinid){
        // Both callbacks return early when the fragment is no longer attached, because they need
        // the activity to post to the UI thread and show toasts.
        ServiceApi.getParkingInfoOnWEXIN(wexinid, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,R.string.fragment_parking_get_ercode_error,Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                try{
                    final JSONObject json = new JSONObject(response.body().string());
                    Log.e("微信查询信息","微信查询信息="+json.toString());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only code 200 counts as success. mInfoJson is set before setText so
                            // that the text watcher keeps it.
                            if(json.optInt("code") == 200){
                                mInfoJson = json;
                                mCodeEditText.setText(json.optJSONObject("record").optString("parkinglockcode"));
                                setTextValue(mCodeEditText.getText().toString());
                            }else{
                                Toast.makeText(activity,json.optString("message"),Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception e){
                    // If the body can't be parsed or read, the exception is also sent by email,
                    // and the user gets a generic failure toast.
                    e.printStackTrace();
                    //发送邮件
                    EmailUtil.sendEmailException("查询微信信息",e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,R.string.fragment_parking_get_ercode_fail,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void getParkingInfoOnCityCode(String cityCode,String parkingCode){
        // Cleared before the request so that a failed or rejected lookup leaves no cached record
        // behind.
        mInfoJson = null;
        ServiceApi.getParkingInfoOnCityCode(cityCode, parkingCode, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,"查询失败101",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                try{
                    final JSONObject json = new JSONObject(response.body().string());
                    Log.e("编码查询信息","编码查询信息="+json.toString());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success the order screen opens straight away; this reply is not
                            // cached in mInfoJson, so the next tap looks the code up again.
                            if(json.optInt("code") == 200){
                                Intent it = new Intent(activity, NormalOrderActivity.class);
                                it.putExtra("com.dortevex.EXTRA_PARKING_ID",json.optJSONObject("record").optString("parkingspaceid"));
                                startActivity(it);
                            }else{
                                Toast.makeText(activity,json.optString("message"),Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }catch (Exception e){
                    // Parse or read failures are reported by email as in getParkingInfoOnWexin.
                    // The failure toasts carry different numbers so a request failure can be told
                    // apart from a parse failure.
                    e.printStackTrace();
                    //发送邮件
                    EmailUtil.sendEmailException("通过城市编码和地锁ID查询信息",e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,"查询失败102",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
