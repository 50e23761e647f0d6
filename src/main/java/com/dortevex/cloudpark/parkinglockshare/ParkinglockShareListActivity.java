/*
 * Shows the people a parking lock is shared with, and lets the user add, switch on or off, and
 * delete those shares through ServiceApi calls. getShareList fills mShareList, which backs the
 * list adapter, and each row's switch and delete button read their record from the view tag.
 * Adding a share takes two requests: queryUserId turns the typed phone number or email into a user
 * id, then addShare saves the share with status "1". OkHttp runs the callbacks off the main
 * thread, so every change to views, dialogs or mShareList goes through runOnUiThread. A successful
 * add, toggle or delete reloads the whole list instead of editing rows in place.
 */
package com.dortevex.cloudpark.parkinglockshare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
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
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkinglockShareListActivity extends BaseActivity {

    /**
     * Rows shown by mAdapter, one JSON record per share with the keys "guestaccount", "nickname",
     * "status", "guest" and "sid". Only the UI-thread runnable in getShareList replaces its
     * contents, so the adapter never sees it change between binds.
     */
    private List<JSONObject> mShareList = new ArrayList<>();
    /**
     * Lock id from the launching intent. It passes through BluetoothUtil.deleteMacColon before it
     * goes into the list and add requests; removeShare needs only the share's sid.
     */
    private String mMac;
    private ListView mListView;
    /**
     * Latest progress dialog opened by showMyProgressDialog. disDialog closes it, and a successful
     * addShare turns it into a success message first.
     */
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parkinglock_share_list);
        setToolBarTitle(R.string.parkinglock_share_list_title);

        mMac = getIntent().getStringExtra("com.dortevex.EXTRA_JID");


        setRightButtonResource(R.drawable.ic_add_icon);
        mListView = (ListView) findViewById(R.id.listview);

        // The adapter is attached before the first load, so the notifyDataSetChanged call that
        // getShareList makes later redraws this ListView.
        mListView.setAdapter(mAdapter);
        getShareList();
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        // The right toolbar button, which onCreate gives the add icon, opens the dialog that adds
        // a share.
        showDialog();
    }

    private void showMyProgressDialog(String msg) {
        // Only the newest dialog is kept, and disDialog and addShare act on that one.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void disDialog() {
        // Calling this when no dialog was ever shown, or when it has already closed, does nothing,
        // so every result path can call it without checks.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    private void showDialog() {
        // Builds the add dialog with a name field and a phone-or-email field. Its OK button checks
        // the input and only closes the dialog once the input is valid.
        View myview = LayoutInflater.from(this).inflate(R.layout.layout_parkinglock_share_edit, null);
        final EditText phoneEdit = (EditText) myview.findViewById(R.id.phoneEdit);
        final EditText nameEdit = (EditText) myview.findViewById(R.id.nameEdit);

        final AlertDialog mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.parkinglock_share_list_add_tip)
                .setView(myview)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // AlertDialog returns its buttons only once it has been shown, which is why the
                // listeners are attached in onShow.
                Button positionButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button negativeButton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                positionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = nameEdit.getText().toString().trim();
                        final String frindphone = phoneEdit.getText().toString().trim();

                        // The name is checked before the contact. Both are trimmed, so input made
                        // only of spaces counts as empty and gets its own toast.
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(getApplication(),
                                    R.string.parkinglock_share_list_add_input_name,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        } else if (TextUtils.isEmpty(frindphone)) {
                            Toast.makeText(getApplication(),
                                    R.string.parkinglock_share_list_add_input_phone,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String usertype;
                        // The phone check runs first, so input that both validators accept is sent
                        // as "mobile". Input that neither accepts shows a toast, and the dialog
                        // stays open with the text still in it.
                        if (Util.validationPhoneNumber(frindphone)) {
                            usertype = "mobile";
                        } else if (Util.validationEmail(frindphone)) {
                            usertype = "email";
                        } else {
                            Toast.makeText(getApplication(),
                                    R.string.parkinglock_share_list_add_input,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The dialog closes only after all checks pass; queryUserId then shows its
                        // own progress dialog.
                        mDialog.dismiss();
                        queryUserId(usertype, frindphone, name);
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

    /**
     * Binds mShareList to rows. Positions index straight into the list, so every row is rebound
     * after each notifyDataSetChanged.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mShareList.size();
        }

        @Override
        public Object getItem(int position) {
            return mShareList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids follow the current order of the list and are not tied
            // to a share.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no view to reuse. Its child views are
            // cached in a ViewHolder on the row's tag so that reused rows skip findViewById.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_share_list, null);
                holder = new ViewHolder();
                holder.phoneTextView = (TextView) convertView.findViewById(R.id.phoneTextView);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.shareSwitch = (CheckBox) convertView.findViewById(R.id.shareSwitch);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject item = mShareList.get(position);
            holder.phoneTextView.setText(item.optString("guestaccount"));
            holder.nameTextView.setText(item.optString("nickname"));
            // Detach the listener so binding a recycled row does not send a share update
            holder.shareSwitch.setOnCheckedChangeListener(null);
            // Only status 1 shows as shared. A missing status reads as 0 through optInt, so the
            // switch is off.
            holder.shareSwitch.setChecked(item.optInt("status") == 1);
            // Both the switch and the delete button carry the row's record as their tag. This lets
            // one shared listener of each kind work out which share was touched.
            holder.shareSwitch.setTag(item);
            holder.shareSwitch.setOnCheckedChangeListener(onChangeShareClickListener);
            holder.deleteButton.setTag(item);

            holder.deleteButton.setOnClickListener(mDeleteClick);

            return convertView;
        }
    };

    /**
     * Sends the new switch state for the share in the row. It reuses addShare with the guest id
     * and nickname already in the record.
     */
    private CompoundButton.OnCheckedChangeListener onChangeShareClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            JSONObject item = (JSONObject) buttonView.getTag();
            String userid = item.optString("guest");
            String name = item.optString("nickname");
            // No progress dialog is opened for a toggle. The record's status is not changed here,
            // so if addShare fails its rebind puts the switch back to the listed state, while a
            // success reloads the list.
            addShare(userid, name, isChecked ? "1" : "0");
        }
    };

    private View.OnClickListener mDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject item = (JSONObject) v.getTag();
            // Only the sid is needed to delete a share; the user must confirm it first.
            final String sid = item.optString("sid");

            new AlertDialog.Builder(ParkinglockShareListActivity.this)
                    .setTitle(R.string.prakinglock_share_list_delete_tip)
                    .setMessage(R.string.prakinglock_share_list_delete_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Runs only when OK is pressed; Cancel just closes the confirmation.
                            removeShare(sid);

                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
    };

    /**
     * Caches one row's views so that getView does not look them up again for reused rows.
     */
    class ViewHolder {
        TextView phoneTextView;
        TextView nameTextView;
        CheckBox shareSwitch;
        ImageButton deleteButton;
    }

    /**
     * Loads the share records for this lock and current user into mShareList. A missing or empty
     * "records" array leaves the list empty. A network failure or a malformed response leaves the
     * current list unchanged.
     */
    private void getShareList() {
        // The list is requested for this lock and the signed-in user, so it holds only the shares
        // this user made for this lock.
        ServiceApi.queryParkinglockShareUser(BluetoothUtil.deleteMacColon(mMac),
                User.get(this).getUserId(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // The records are parsed into their own list, so a malformed response
                            // leaves the current list unchanged.
                            final List<JSONObject> shareList = new ArrayList<>();
                            JSONObject json = new JSONObject(response.body().string());
                            JSONArray array = json.optJSONArray("records");
                            if (array != null && array.length() > 0) {
                                int len = array.length();
                                for (int i = 0; i < len; ++i) {
                                    shareList.add(array.optJSONObject(i));
                                }
                            }

                            // OkHttp runs this callback off the main thread; the adapter's list is
                            // changed and the adapter notified on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mShareList.clear();
                                    mShareList.addAll(shareList);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                            // The error is only logged and reported through
                            // EmailUtil.sendEmailException. The user sees no message.
                            EmailUtil.sendEmailException("查询地锁分享用户", e);
                        }
                    }
                });
    }

    /**
     * Looks up the user id for the typed phone number or email, then creates the share under the
     * entered name with status "1". The progress dialog opened here stays open through both
     * requests, and addShare's callbacks close it.
     */
    private void queryUserId(String userType, String username, final String name) {
        showMyProgressDialog(getString(R.string.parkinglock_share_list_add));
        ServiceApi.getUserId(userType, username, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string
                                        .prakinglock_share_list_get_user_network_error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The parsed response is final because the runnable below reads its "message"
                    // on the UI thread.
                    final JSONObject json = new JSONObject(response.body().string());
                    // Any other code, including a missing one that optInt reads as 0, shows the
                    // server's "message" and ends the add.
                    if (json.optInt("code") == 200) {
                        final String userid = json.optString("record");
                        // The returned "record" is taken as the user id. addShare is called from
                        // this callback's thread, but its own callbacks move their UI work to the
                        // UI thread.
                        addShare(userid, name, "1");

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(),
                                        json.optString("message"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // The response body could not be parsed. The dialog is closed and a lookup
                    // error is shown.
                    e.printStackTrace();
                    EmailUtil.sendEmailException("查询用户ID", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(),
                                    R.string.prakinglock_share_list_get_user_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }

    /**
     * Creates or updates a share: status "1" is shared and "0" is not. On code 200 the list is
     * reloaded and any progress dialog shows a success state for 1000 ms before closing. On any
     * failure the rows are bound again, so a toggled switch shows the share's state as listed.
     */
    private void addShare(String shareUserId, String name, String status) {

        // The same request serves new shares and switch toggles; the status argument carries the
        // state.
        ServiceApi.addParkinglockShare(BluetoothUtil.deleteMacColon(mMac),
                User.get(this).getUserId(),
                shareUserId, name, status, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                mAdapter.notifyDataSetChanged();
                                Toast.makeText(getApplication(),
                                        R.string.parkinglock_share_list_add_fail_network, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            final JSONObject json = new JSONObject(response.body().string());
                            if (json.optInt("code") == 200) {

                                // The reload is started before the success message is shown, and
                                // the two run on their own; the list shows once the reload's
                                // response arrives.
                                getShareList();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // mMyProgressDialog is still null only when no add or
                                        // delete has run yet, for example when a switch is toggled
                                        // first; then there is nothing to show the success message
                                        // on.
                                        if(mMyProgressDialog!=null){
                                            mMyProgressDialog.setMessageRunnable(false);
                                            mMyProgressDialog.setIcon(R.drawable.ic_reset_success_icon);
                                            mMyProgressDialog.setMessage(
                                                    getString(R.string.parkinglock_share_list_add_success));
                                            // The Handler is created inside the UI-thread
                                            // runnable, so it posts to the main looper. The
                                            // success state stays visible for 1000 ms before
                                            // disDialog closes it.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    disDialog();
                                                }
                                            }, 1000L);
                                        }
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        disDialog();
                                        mAdapter.notifyDataSetChanged();
                                        Toast.makeText(getApplication(),
                                                json.optString("message"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            EmailUtil.sendEmailException("添加地锁分享", e);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    disDialog();
                                    mAdapter.notifyDataSetChanged();
                                    Toast.makeText(getApplication(),
                                            R.string.parkinglock_share_list_add_fail,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });

    }

    /**
     * Deletes a share by its sid behind a progress dialog. Only a response with code 200 reloads
     * the list; on every failure the rows stay as they are and a toast explains why.
     */
    private void removeShare(String sid) {
        showMyProgressDialog(getString(R.string.prakinglock_share_list_deleting));
        ServiceApi.removeParkinglockShare(sid,
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(),
                                        R.string.prakinglock_share_list_delete_fail_network, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            final JSONObject json = new JSONObject(response.body().string());
                            if (json.optInt("code") == 200) {

                                // On success the dialog closes with no message, and the reloaded
                                // list no longer shows the share.
                                getShareList();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        disDialog();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        disDialog();
                                        Toast.makeText(getApplication(),
                                                json.optString("message"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The response body could not be parsed; the dialog closes and a
                            // delete error is shown.
                            EmailUtil.sendEmailException("删除地锁分享用户", e);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    disDialog();
                                    Toast.makeText(getApplication(),
                                            R.string.prakinglock_share_list_delete_fail_value, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
    }


}
