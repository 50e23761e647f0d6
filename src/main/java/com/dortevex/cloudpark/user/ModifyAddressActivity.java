/*
 * Tapping the address row opens a new selector dialog and requests the top level with code "0".
 * Each level the user picks fires a change callback that stores the picked name and requests that
 * area's children by its "areacode". Each reply is parsed into the shared list and handed, on the
 * UI thread, to the selector level named by the type string. The displayed text is built only from
 * the stored names, not from the objects passed to onAddressSelected. Saving does not require a
 * selection: it sends whatever text is shown, followed by the detail field.
 */
package com.dortevex.cloudpark.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.address.address.AddressSelectorDialog;
import com.dortevex.address.address.OnAddressSelectedListener;
import com.dortevex.address.address.OnAddressSelectorChangeListener;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user pick province, city, county and street one level at a time in a selector dialog,
 * and shows the joined names. Each pick loads the next level's choices from the server. Saving
 * sends the names followed by the typed detail under the "address" key.
 */
public class ModifyAddressActivity extends BaseActivity implements View.OnClickListener, OnAddressSelectorChangeListener, OnAddressSelectedListener {

    private RelativeLayout mAddressRelativeLayout;
    private TextView mAddressTextView;
    private EditText mEditText;

    /**
     * Names of the levels picked so far; each stays null until its matching change callback runs.
     */
    private String mProvince;
    private String mCity;
    private String mCounty;
    private String mStreet;

    /**
     * Choices from the latest area reply; cleared and refilled for every reply and passed to the
     * selector as the same instance.
     */
    private List<JSONObject> list = new ArrayList<>();

    /**
     * Replaced on each tap of the address row; null before the first tap, which the callbacks
     * check before using it.
     */
    private AddressSelectorDialog mAddressSelectorDialog;
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_address);
        setToolBarTitle(R.string.modify_address_title);
        mAddressRelativeLayout = (RelativeLayout) findViewById(R.id.addressRelativeLayout);
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);
        mEditText = (EditText) findViewById(R.id.editText);
        mAddressRelativeLayout.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a save dialog that is still showing when the activity goes away.
        disDialog();
    }

    public void onKeepClick(View v) {
        // The shown names and the trimmed detail are joined with no separator, so "AB" shown plus
        // " 12 " typed gives "AB12".
        String address = mAddressTextView.getText().toString() + mEditText.getText().toString().trim();
        // Must run before keep, which receives the dialog this creates.
        showDialog();
        UserInfoKeeper.keep(this, mMyProgressDialog, "address", address);
    }

    private void showDialog() {
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.modify_keeping));
    }

    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.addressRelativeLayout:

                mAddressSelectorDialog = new AddressSelectorDialog(this);
                mAddressSelectorDialog.setOnAddressSelectorChangeListener(this);
                mAddressSelectorDialog.setOnAddressSelectedListener(this);
                mAddressSelectorDialog.show();
                // The selector is shown before any choices arrive; the province level is filled in
                // when the reply comes back.
                queryAllArea("0", "province");

                break;
        }
    }

    /**
     * Requests the children of the area with code id and routes them by type; a type matching none
     * of the four names drops the reply.
     */
    private void queryAllArea(String id, final String type) {
        ServiceApi.queryALLArea(id, new Callback() {
            // A failed request does nothing here, so no choices are delivered for that level.
            @Override
            public void onFailure(Call call, IOException exception) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Any read or JSON error is caught below and only logged, so the selector gets
                    // nothing for that reply.
                    JSONObject object = new JSONObject(response.body().string());
                    final JSONArray array = object.optJSONArray("records");
                    list.clear();
                    // A missing or empty records array leaves the list empty, and the empty list
                    // is still delivered.
                    if (array != null && array.length() > 0) {
                        int len = array.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject object1 = array.optJSONObject(i);
                            // Overwrites any "id" with the record's position in the reply, so the
                            // third record gets id 2.
                            object1.put("id",i);
                            list.add(object1);
                        }
                    }
                    // Views may be touched only on the UI thread, so the selector is updated
                    // through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mAddressSelectorDialog != null) {
                                if (type.equalsIgnoreCase("province")) {
                                    mAddressSelectorDialog.getAddressSelector().retrieveProvinces(list);
                                } else if (type.equalsIgnoreCase("city")) {
                                    mAddressSelectorDialog.getAddressSelector().retrieveCitiesWith(list);
                                } else if (type.equalsIgnoreCase("county")) {
                                    mAddressSelectorDialog.getAddressSelector().retrieveCountiesWith(list);
                                } else if (type.equalsIgnoreCase("street")) {
                                    mAddressSelectorDialog.getAddressSelector().retrieveStreetsWith(list);
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onAddressSelected(JSONObject province, JSONObject city, JSONObject county, JSONObject street) {
        if (mAddressSelectorDialog != null) {
            mAddressSelectorDialog.dismiss();
        }
        // Built from the names stored by the change callbacks, not from the parameters passed in.
        mAddressTextView.setText(mProvince + mCity + mCounty + mStreet);
    }

    @Override
    public void onProvincesChange(JSONObject province, boolean isSelected) {
        // The picked area's code becomes the parent id of the next query.
        String id = province.optString("areacode");
        mProvince = province.optString("areaname");
        queryAllArea(id, "city");
    }

    @Override
    public void onCitiesChange(JSONObject city, boolean isSelected) {
        String id = city.optString("areacode");
        mCity = city.optString("areaname");
        queryAllArea(id, "county");

    }

    @Override
    public void onCountiesChange(JSONObject county, boolean isSelected) {
        String id = county.optString("areacode");
        mCounty = county.optString("areaname");
        queryAllArea(id, "street");
        // Shows the three known levels at once while the street list is still loading.
        mAddressTextView.setText(mProvince + mCity + mCounty);
    }

    @Override
    public void onStreetsChange(JSONObject street) {
        String id = street.optString("areacode");
        mStreet = street.optString("areaname");
        // Picking a street closes the selector itself and shows all four names.
        if (mAddressSelectorDialog != null) {
            mAddressSelectorDialog.dismiss();
        }
        mAddressTextView.setText(mProvince + mCity + mCounty + mStreet);
    }
}
