/*
 * Saving checks that the trimmed name is not empty, shows a progress dialog and hands that dialog,
 * together with the "realname" key and value, to UserInfoKeeper.keep.
 */
package com.dortevex.cloudpark.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.util.Util;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

/**
 * Edits the user's name. The field is prefilled from the "com.dortevex.EXTRA_NAME" extra, and the
 * value is saved under the "realname" key.
 */
public class ModifyNameActivity extends BaseActivity {

    private EditText mEditText;
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_name);
        setToolBarTitle(R.string.modify_name_title);
        // A missing extra gives null and leaves the field empty.
        String name = getIntent().getStringExtra("com.dortevex.EXTRA_NAME");
        mEditText = (EditText) findViewById(R.id.editText);
        mEditText.setText(name);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a save dialog that is still showing when the screen is destroyed.
        disDialog();
    }

    public void onKeepClick(View v) {
        String name = mEditText.getText().toString().trim();
        // A name made only of spaces trims to empty and is refused with a toast.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getApplication(), R.string.modify_input_name, Toast.LENGTH_SHORT).show();
        } else {
            String number = User.get(this).getUsername();
            if (Util.validationPhoneNumber(number)) {
            } else if (Util.validationEmail(number)) {
            }
            // Shown before keep so that the dialog passed to it is the one just created.
            showDialog();
            UserInfoKeeper.keep(this, mMyProgressDialog, "realname", name);
        }

    }

    private void showDialog() {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.modify_keeping));
    }

    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

}
