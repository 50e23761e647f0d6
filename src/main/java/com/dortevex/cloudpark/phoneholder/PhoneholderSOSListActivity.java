/*
 * Shows the SOS contacts the server stores for the device whose jid arrives in the intent extra.
 * The right toolbar button opens a form that adds a contact, and tapping a row offers to delete
 * that contact. The list lives only in memory, as the JSONObjects of the server's "records" array,
 * and getSOSList replaces it whole. Add and delete each call ServiceApi, and on code 200 they
 * fetch the list again. Network callbacks arrive off the main thread and post their UI work
 * through runOnUiThread. A progress dialog covers the add request and is closed by disDialog in
 * the callbacks and in onDestroy.
 */
package com.dortevex.cloudpark.phoneholder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.util.Util;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhoneholderSOSListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {
    /**
     * Jid from the intent extra. With its colons stripped, it names the device in every SOS
     * request: fetch, add and delete.
     */
    private String mJid;

    /**
     * Progress dialog for the add request. showDialog(String) replaces it each time, so disDialog
     * only ever sees the latest one.
     */
    private MyProgressDialog mMyProgressDialog;

    private ListView mListView;

    /**
     * One server record per row. getView reads platenumber, contactname, contact and myname from
     * each.
     */
    private List<JSONObject> mSOSList = new ArrayList<>();
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mSOSList.size();
        }

        @Override
        public Object getItem(int position) {
            return mSOSList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_sos_list, null);
                holder = new ViewHolder();
                holder.myNameTextView = (TextView) convertView.findViewById(R.id.myNameTextView);
                holder.carNumberTextView = (TextView) convertView.findViewById(R.id.carNumberTextView);
                holder.friendNameTextView = (TextView) convertView.findViewById(R.id.friendNameTextView);
                holder.friendPhoneTextView = (TextView) convertView.findViewById(R.id.friendPhoneTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // optString returns "" for a missing key, so an absent field shows as an empty text
            // rather than failing.
            JSONObject item = mSOSList.get(position);
            holder.carNumberTextView.setText(item.optString("platenumber"));
            holder.friendNameTextView.setText(item.optString("contactname"));
            holder.friendPhoneTextView.setText(item.optString("contact"));
            holder.myNameTextView.setText(item.optString("myname"));
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phoneholder_sos_list);
        setToolBarTitle(R.string.phoneholder_sos_list_title);
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        // The icon's tap arrives in onRightButtonClick, which opens the add form.
        setRightButtonResource(R.drawable.ic_add_icon);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        getSOSList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog that is still showing when the activity goes away.
        disDialog();
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        showDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The contact's phone is the key removeSOS sends, and nothing is sent until the user
        // confirms. Two entries with the same phone share that key.
        final String phone = ((JSONObject) parent.getAdapter().getItem(
                position)).optString("contact");
        new AlertDialog.Builder(this)
                .setTitle(R.string.phoneholder_sos_delete_contact)
                .setMessage(R.string.phoneholder_sos_delete_contact_msg)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                removeSOS(phone);
                            }
                        }).setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Builds the add form. The buttons get null listeners in the builder, and the real ones are
     * set in onShow. A click therefore does not auto-dismiss the dialog, and it stays open while a
     * field fails validation.
     */
    private void showDialog() {
        View myview = LayoutInflater.from(this).inflate(R.layout.layout_phoneholder_edit_sosuser, null);
        final EditText nameEdit = (EditText) myview.findViewById(R.id.nameEdit);
        final EditText carEdit = (EditText) myview.findViewById(R.id.carEdit);
        final EditText frindnameEdit = (EditText) myview.findViewById(R.id.frindnameEdit);
        final EditText frindphoneEdit = (EditText) myview.findViewById(R.id.frindphoneEdit);
        final AlertDialog mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.phoneholder_sos_edit_contact).setView(myview)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the buttons only once the dialog exists, which is why they are
                // looked up when it is shown.
                Button positionButton = mDialog
                        .getButton(DialogInterface.BUTTON_POSITIVE);
                Button negativeButton = mDialog
                        .getButton(DialogInterface.BUTTON_NEGATIVE);
                positionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = nameEdit.getText().toString().trim();
                        String card = carEdit.getText().toString().trim();
                        String frindphone = frindphoneEdit.getText().toString()
                                .trim();
                        String frindname = frindnameEdit.getText().toString()
                                .trim();

                        // Fields are checked in order: own name, plate number, friend name, friend
                        // phone, then the phone's format through Util.validationPhoneNumber. The
                        // first failure shows its toast and leaves the form open with the input
                        // intact. All values are trimmed first, so input made only of spaces
                        // counts as empty.
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(
                                    getApplication(),
                                    R.string.phoneholder_sos_edit_input_owen_name,
                                    Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.isEmpty(card)) {
                            Toast.makeText(
                                    getApplication(),
                                    R.string.phoneholder_sos_edit_input_car_number,
                                    Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.isEmpty(frindname)) {
                            Toast.makeText(
                                    getApplication(),
                                    R.string.phoneholder_sos_edit_input_friend_name,
                                    Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.isEmpty(frindphone)) {
                            Toast.makeText(
                                    getApplication(),
                                    R.string.phoneholder_sos_edit_input_friend_phone,
                                    Toast.LENGTH_SHORT).show();
                        } else if (!Util.validationPhoneNumber(frindphone)) {
                            Toast.makeText(
                                    getApplication(),
                                    R.string.phoneholder_sos_edit_input_right_friend_phone,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("sosid", "-1");
                                jsonObj.put("mac",
                                        BluetoothUtil.deleteMacColon(mJid));
                                jsonObj.put("name", name);
                                jsonObj.put("platenumber", card);
                                jsonObj.put("contactname", frindname);
                                jsonObj.put("contact", frindphone);
                                // The form closes and the progress dialog opens before the
                                // request. The addSOS callbacks are what close the progress dialog
                                // again.
                                mDialog.dismiss();
                                showDialog(getString(R.string.phoneholder_sos_adding));
                                // Argument order is own name, friend phone, friend name, plate
                                // number, which differs from the order of the form fields.
                                addSOS(name, frindphone, frindname, card);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
            }
        });
        mDialog.show();
    }

    class ViewHolder {
        TextView carNumberTextView;
        TextView friendNameTextView;
        TextView friendPhoneTextView;
        TextView myNameTextView;
    }

    /**
     * Fetches the device's records and replaces mSOSList with them. A response with no "records"
     * array, or an empty one, leaves the list empty. A network failure changes nothing, so the
     * list keeps its last contents.
     */
    private void getSOSList() {
        ServiceApi.getSOSList(BluetoothUtil.deleteMacColon(mJid),
                new okhttp3.Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        try {
                            final JSONObject json = new JSONObject(response
                                    .body().string());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing first means a fetch after an add or delete shows
                                    // the server's list exactly, without repeating earlier rows.
                                    mSOSList.clear();
                                    JSONArray array = json
                                            .optJSONArray("records");
                                    if (array != null && array.length() > 0) {
                                        for (int i = 0; i < array.length(); i++) {
                                            mSOSList.add(array.optJSONObject(i));
                                        }
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Reported under a fixed label. The list keeps its old contents and no
                            // toast is shown.
                            EmailUtil.sendEmailException("获取SOS联系人", e);
                        }

                    }
                });
    }

    /**
     * Sends the device id, the current username and the form values. Every outcome closes the
     * progress dialog, and only code 200 triggers a new fetch.
     */
    private void addSOS(String myname, String friendphone, String friendname,
                        String catnumber) {
        ServiceApi.addSOSUser(BluetoothUtil.deleteMacColon(mJid),
                User.get(this).getUsername(), myname, friendphone, friendname,
                catnumber, new okhttp3.Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(),
                                        R.string.phoneholder_sos_add_fail_network,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        try {
                            final JSONObject json = new JSONObject(response
                                    .body().string());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Closed first, whatever the outcome, so the progress dialog
                                    // never stays up after an answer arrives.
                                    disDialog();
                                    // Any code other than 200 shows the server's own message, and
                                    // the list is left as it was.
                                    if (json.optInt("code") == 200) {
                                        getSOSList();
                                    } else {
                                        Toast.makeText(getApplication(),
                                                json.optString("message"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Body not parseable as JSON: reported under a fixed label, then the
                            // progress dialog is closed and a generic failure toast is shown.
                            EmailUtil.sendEmailException("添加SOS联系人", e);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    disDialog();
                                    Toast.makeText(getApplication(),
                                            R.string.phoneholder_sos_add_fail_value,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                        }

                    }
                });
    }

    /**
     * Deletes the SOS entry of this device whose contact phone matches. No progress dialog opens
     * for a delete, so the disDialog calls below do nothing unless one is still showing. Code 200
     * fetches the list again, and any other code shows the server's message.
     */
    private void removeSOS(String phone) {
        ServiceApi.removeSOSUser(BluetoothUtil.deleteMacColon(mJid), phone,
                new okhttp3.Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(),
                                        R.string.phoneholder_sos_add_fail_network,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        try {
                            final JSONObject json = new JSONObject(response
                                    .body().string());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    disDialog();
                                    if (json.optInt("code") == 200) {
                                        getSOSList();
                                    } else {
                                        Toast.makeText(getApplication(),
                                                json.optString("message"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            EmailUtil.sendEmailException("删除SOS联系人", e);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    disDialog();
                                    Toast.makeText(getApplication(),
                                            R.string.phoneholder_sos_add_fail_value,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                        }

                    }
                });
    }

    /**
     * Starts a new progress dialog showing msg and keeps it in the field so disDialog can close it
     * later.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Does nothing when no dialog was ever created or it is already closed, so each callback and
     * onDestroy can call it without checking first.
     */
    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }

    }
}
