/*
 * Shows the signed-in user's profile and lets the user edit it and replace the avatar. Each resume
 * reloads the profile from the server and fills the text views on the UI thread. Tapping a row
 * either opens an editor screen, passing it the current value, or, for the car model, opens a
 * picker dialog whose choice is posted straight to the server. Replacing the avatar runs through a
 * chain of activity results: camera or gallery, then a crop, then an upload of the cropped file,
 * with every step sharing mTempFile, which is saved across activity recreation. A successful
 * update or upload triggers another profile reload, so the screen ends up showing what the server
 * holds.
 */
package com.dortevex.cloudpark.user;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.util.ImageLoaderUtil;
import com.dortevex.cloudpark.util.Util;
import com.dortevex.cloudpark.widget.ActionSheet;
import com.dortevex.cloudpark.widget.UserInfoCatTypeDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These request codes tell apart the three results that reach onActivityResult: photo taken,
     * picture picked and crop finished. The camera permission request uses code 0 instead and
     * arrives in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_TAKING_PICTURE = 100;
    private static final int REQUEST_CODE_SELECT_PICTURE = 200;
    private static final int REQUEST_CODE_CLIP_PHOTO = 300;

    private RelativeLayout mUserIconRelativeLayout;
    private RelativeLayout mNickRelativeLayout;
    private RelativeLayout mPhoneIconRelativeLayout;
    private RelativeLayout mDrivingRelativeLayout;
    private RelativeLayout mCatNumberRelativeLayout;
    private RelativeLayout mCatTypeRelativeLayout;
    private RelativeLayout mCatcolorRelativeLayout;
    private RelativeLayout mCatSizeRelativeLayout;
    private RelativeLayout mNameRelativeLayout;
    private RelativeLayout mAddressRelativeLayout;

    private ImageView mUserIconImageView;
    private TextView mNickTextView;
    private TextView mDrivingTextView;
    private TextView mPhoneTextView;
    private TextView mCatNumberTextView;
    private TextView mCatTypeTextView;
    private TextView mCatColorTextView;
    private TextView mCatSizeTextView;
    private TextView mNameTextView;
    private TextView mAddressTextView;

    /**
     * The camera writes to this file and the crop writes to it too. It is read across separate
     * activity results, so onSaveInstanceState stores its path and onCreate restores it. It is
     * null until the avatar row is first tapped, unless it was restored.
     */
    private File mTempFile;
    /**
     * Holds the plate number last loaded from the server and sent to the plate editor. It stays
     * null until a load returns a non-null "platenumber".
     */
    private String mCatNumber;
    /**
     * Holds the car model last loaded from the server and used as the picker's starting value. It
     * starts empty rather than null, so the dialog gets a string even before the first load.
     */
    private String mCatType = "";

    private UserInfoCatTypeDialog mUserInfoCatTypeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is restored before anything else, because the camera or crop app may have run
        // while this activity was destroyed, and onActivityResult must find the same file.
        if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
            mTempFile = new File(savedInstanceState.getString("tempFile"));
        }
        setContentView(R.layout.activity_user_info);
        setToolBarTitle(R.string.user_info_title);

        mUserIconRelativeLayout = (RelativeLayout) findViewById(R.id.userIconRelativeLayout);
        mNickRelativeLayout = (RelativeLayout) findViewById(R.id.nickRelativeLayout);
        mPhoneIconRelativeLayout = (RelativeLayout) findViewById(R.id.phoneIconRelativeLayout);
        mDrivingRelativeLayout = (RelativeLayout) findViewById(R.id.drivingRelativeLayout);
        mCatNumberRelativeLayout = (RelativeLayout) findViewById(R.id.catNumberRelativeLayout);
        mCatTypeRelativeLayout = (RelativeLayout) findViewById(R.id.catTypeRelativeLayout);
        mCatcolorRelativeLayout = (RelativeLayout) findViewById(R.id.catcolorRelativeLayout);
        mCatSizeRelativeLayout = (RelativeLayout) findViewById(R.id.catSizeRelativeLayout);
        mNameRelativeLayout = (RelativeLayout) findViewById(R.id.nameRelativeLayout);
        mAddressRelativeLayout = (RelativeLayout) findViewById(R.id.addressRelativeLayout);
        mUserIconImageView = (ImageView) findViewById(R.id.userIconImageView);
        mNickTextView = (TextView) findViewById(R.id.nickTextView);
        mDrivingTextView = (TextView) findViewById(R.id.drivingTextView);
        mPhoneTextView = (TextView) findViewById(R.id.phoneTextView);
        mCatNumberTextView = (TextView) findViewById(R.id.catNumberTextView);
        mCatTypeTextView = (TextView) findViewById(R.id.catTypeTextView);
        mCatColorTextView = (TextView) findViewById(R.id.catColorTextView);
        mCatSizeTextView = (TextView) findViewById(R.id.catSizeTextView);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);

        // All ten rows share this listener, and onClick switches on the view id. A row whose id
        // has no case in that switch does nothing when tapped.
        mUserIconRelativeLayout.setOnClickListener(this);
        mNickRelativeLayout.setOnClickListener(this);
        mPhoneIconRelativeLayout.setOnClickListener(this);
        mDrivingRelativeLayout.setOnClickListener(this);
        mCatNumberRelativeLayout.setOnClickListener(this);
        mCatTypeRelativeLayout.setOnClickListener(this);
        mCatcolorRelativeLayout.setOnClickListener(this);
        mCatSizeRelativeLayout.setOnClickListener(this);
        mNameRelativeLayout.setOnClickListener(this);
        mAddressRelativeLayout.setOnClickListener(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTempFile != null) {
            outState.putString("tempFile", mTempFile.getAbsolutePath());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getUserInfo();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userIconRelativeLayout:
                onChooseMyAvaterClick();
                break;
            case R.id.nickRelativeLayout:
                Intent it = new Intent(UserInfoActivity.this, ModifyNickNameActivity.class);
                // The nickname, phone and name editors each get the current text, trimmed, under
                // the same extra key. The plate editor gets mCatNumber instead, and the address
                // editor gets no extra at all.
                it.putExtra("com.dortevex.EXTRA_NAME", mNickTextView.getText().toString().trim());
                startActivity(it);
                break;
            case R.id.phoneIconRelativeLayout:
                Intent phone = new Intent(UserInfoActivity.this, ModifyPhoneActivity.class);
                phone.putExtra("com.dortevex.EXTRA_NAME", mPhoneTextView.getText().toString().trim());
                startActivity(phone);
                break;
            case R.id.catNumberRelativeLayout:
                Intent num = new Intent(UserInfoActivity.this, ModifyCatNumberActivity.class);
                num.putExtra("com.dortevex.EXTRA_NAME",mCatNumber);
                startActivity(num);
                break;
            case R.id.catTypeRelativeLayout:
                // The dialog is kept in a field so onDestroy can dismiss it if it is still
                // showing. It opens on mCatType, and either button closes it.
                mUserInfoCatTypeDialog = new UserInfoCatTypeDialog(UserInfoActivity.this, mCatType, new UserInfoCatTypeDialog.DialogListener() {
                    @Override
                    public void cancelListener(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void okListener(Dialog dialog,String type) {
                        dialog.dismiss();
                        // Only a non-empty choice is sent, as "carmodel". On success,
                        // upDataUserInfo reloads the profile, which also refreshes mCatType.
                        if(type != null &&!type.equalsIgnoreCase("")){
                            Map<String,String> args = new HashMap<String, String>();
                            args.put("carmodel",type);
                            upDataUserInfo(args);
                        }
                    }
                });
                mUserInfoCatTypeDialog.show();
                break;
            case R.id.nameRelativeLayout:
                Intent name = new Intent(UserInfoActivity.this, ModifyNameActivity.class);
                name.putExtra("com.dortevex.EXTRA_NAME", mNameTextView.getText().toString().trim());
                startActivity(name);
                break;
            case R.id.addressRelativeLayout:
                startActivity(new Intent(UserInfoActivity.this, ModifyAddressActivity.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An open dialog is dismissed when the activity goes away, so its window does not outlive
        // the activity.
        if(mUserInfoCatTypeDialog != null && mUserInfoCatTypeDialog.isShowing()) {
            mUserInfoCatTypeDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length > 0) {
            if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                Toast.makeText(getApplication(), R.string.failure_open_camera_failure, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // From M up, the camera is handed a FileProvider content URI together with a read
                // grant; below M, it gets a plain file URI. The authority string has to match the
                // provider the app declares, or getUriForFile throws.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Uri uri = FileProvider.getUriForFile(this, "com.dortevex.cloudpark.fileprovider", mTempFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                }
                startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Fetches the profile for the stored user id. A network failure is ignored, which leaves
     * whatever values are already shown. The body is parsed on the OkHttp callback thread, and the
     * views are touched only inside runOnUiThread.
     */
    private void getUserInfo() {
        ServiceApi.queryBaseUserInfo(User.get(this).getUserId(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Only the "record" object is used. If it is absent, obj is null and the
                    // runnable changes nothing. A body that is not JSON throws, and the catch
                    // below handles it.
                    final JSONObject obj = new JSONObject(response.body().string()).optJSONObject("record");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Every field update sits inside this avatar check, so a record
                            // without "avatarurl" leaves all the text views unchanged. Each field
                            // also needs has and not isNull, because optString on a JSON null
                            // returns the text "null", which would then be displayed.
                            if(obj != null && obj.has("avatarurl")) {
                                // Strip escape backslashes and point the avatar at the file server
                                String url = obj.optString("avatarurl").replaceAll("\\\\","").replace("https://api-server.example:8443/service/","http://file-server.example/files/");
                                // Both image caches are cleared before loading, so an avatar
                                // re-uploaded to the same URL is fetched again instead of being
                                // served stale from cache.
                                ImageLoaderUtil.imageLoader.clearDiskCache();
                                ImageLoaderUtil.imageLoader.clearMemoryCache();
                                ImageLoaderUtil.getInstance().disCircularIcon(UserInfoActivity.this, url, mUserIconImageView);

                                if (obj.has("nickname") && !obj.isNull("nickname")) {
                                    mNickTextView.setText(obj.optString("nickname"));
                                }

                                if (obj.has("mobile") && !obj.isNull("mobile")) {
                                    mPhoneTextView.setText(obj.optString("mobile"));
                                }

                                if (obj.has("drivingexperience") && !obj.isNull("drivingexperience")) {
                                    mDrivingTextView.setText(obj.optString("drivingexperience"));
                                }

                                if (obj.has("carmodel") && !obj.isNull("carmodel")) {
                                    // mCatType and mCatNumber are updated along with their views,
                                    // so the picker and the plate editor start from the server's
                                    // current values.
                                    mCatType = obj.optString("carmodel");
                                    mCatTypeTextView.setText(obj.optString("carmodel"));
                                }

                                if (obj.has("platenumber") && !obj.isNull("platenumber")) {
                                    mCatNumber = obj.optString("platenumber");
                                    mCatNumberTextView.setText(obj.optString("platenumber"));
                                }

                                if (obj.has("carcolor") && !obj.isNull("carcolor")) {
                                    mCatColorTextView.setText(obj.optString("carcolor"));
                                }

                                if (obj.has("realname") && !obj.isNull("realname")) {
                                    mNameTextView.setText(obj.optString("realname"));
                                }

                                if (obj.has("address") && !obj.isNull("address")) {
                                    mAddressTextView.setText(obj.optString("address"));
                                }

                            }
                        }
                    });
                } catch (Exception e) {
                    // Any error in reading or parsing the body is printed and reported through
                    // EmailUtil, with a label naming the operation. The screen shows nothing for
                    // it.
                    e.printStackTrace();
                    EmailUtil.sendEmailException("查询用户资料", e);
                }
            }
        });

    }

    /**
     * Posts the changed fields to the server. "userid" is added to the caller's own map and
     * replaces any existing entry under that key.
     */
    private void upDataUserInfo(Map<String,String> args) {
        args.put("userid", User.get(this).getUserId());
        ServiceApi.upDataUserInfo(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), R.string.user_info_updata_fail_network, Toast.LENGTH_SHORT).show();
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
                            // optInt gives 0 when "code" is missing, so a body without it counts
                            // as a failure and shows "message", which is empty if that key is
                            // absent. A code of 200 leads to a full reload instead of a local
                            // update.
                            if(json.optInt("code") == 200) {
                                getUserInfo();
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // If the body cannot be read or parsed, the error is reported and a fixed
                    // toast is shown, separate from the network-failure toast.
                    e.printStackTrace();
                    EmailUtil.sendEmailException("设置用户信息", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), R.string.user_info_updata_fail_value, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }

    /**
     * Uploads the cropped avatar file and handles the result the same way as upDataUserInfo. A
     * code of 200 leads to getUserInfo, which clears the image caches and draws the new avatar.
     */
    private void upDataHeadPortrait(File file) {
        ServiceApi.upDataHeadPortrait(User.get(this).getUserId(), file, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), R.string.user_info_updata_fail_network, Toast.LENGTH_SHORT).show();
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
                            if(json.optInt("code") == 200) {
                                getUserInfo();
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("上传头像", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), R.string.user_info_updata_fail_value, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

    }

    /**
     * Uses a fixed file name under Util.getSDPath and deletes any old copy first. That way, the
     * exists checks in onActivityResult fail when no app has written to the file since this tap.
     */
    public void onChooseMyAvaterClick() {
        mTempFile = new File(Util.getSDPath(), "userIcon.jpg");
        if (mTempFile.exists()){
            mTempFile.delete();
        }
        ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.addMenuItem(R.string.failure_taking_picture, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When there is no camera, hasCarema shows its own toast and the tap ends there.
                // On M and up without camera permission, both branches send the same request with
                // code 0, and the capture then starts from onRequestPermissionsResult. In every
                // other case, the capture starts right here.
                if(hasCarema()) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(UserInfoActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if(ActivityCompat.shouldShowRequestPermissionRationale(UserInfoActivity.this, Manifest.permission.CAMERA)) {
                            ActivityCompat.requestPermissions(UserInfoActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
                        } else {
                            ActivityCompat.requestPermissions(UserInfoActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
                        }
                    } else {
                        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        // This uses the same M cutoff and provider authority as
                        // onRequestPermissionsResult, so both paths give the camera the same kind
                        // of URI for mTempFile.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Uri uri = FileProvider.getUriForFile(UserInfoActivity.this, "com.dortevex.cloudpark.fileprovider", mTempFile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
                        }
                        startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
                    }
                }
            }
        });

        actionSheet.addMenuItem(R.string.failure_photo_album, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gallery pick returns the picked image's URI in the result intent, and
                // onActivityResult crops it into mTempFile.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);
            }
        });
        actionSheet.setCancelButton(R.string.button_cancel, null);
        actionSheet.show();
    }

    private boolean hasCarema() {
        // Returns true when the device reports either a back or a front camera feature.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return true;
        } else {
            Toast.makeText(this, "No camera found", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The results form a chain: a taken or picked photo leads to a crop, and a successful crop
        // leads to an upload. Any result other than RESULT_OK stops the chain without a message.
        switch (requestCode) {
            case REQUEST_CODE_TAKING_PICTURE:
                // This checks that the camera reported OK and actually left the file, which was
                // deleted when the menu opened.
                if(resultCode == RESULT_OK && mTempFile.exists()) {
                    // From N up the crop app is given content URIs. Input and output are the same
                    // file, so the crop overwrites the photo.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri uri = FileProvider.getUriForFile(this, "com.dortevex.cloudpark.fileprovider", mTempFile);
                        cropImage(uri, uri);
                    } else {
                        // Below N, both the crop input and the crop output are plain file URIs to
                        // mTempFile.
                        cropImage(Uri.fromFile(mTempFile), Uri.fromFile(mTempFile));
                    }
                }
                break;
            case REQUEST_CODE_SELECT_PICTURE:
                if(resultCode == RESULT_OK) {
                    // The input is the gallery's URI from data, while the output is always a file
                    // URI to mTempFile, whatever the SDK level. data is read only after RESULT_OK
                    // is checked.
                    cropImage(data.getData(), Uri.fromFile(mTempFile));
                }
                break;
            case REQUEST_CODE_CLIP_PHOTO:
                // The file is uploaded only when the crop reports OK and mTempFile is still
                // present. In the camera path, the file already existed before the crop ran.
                if(resultCode == RESULT_OK && mTempFile.exists()) {
                    upDataHeadPortrait(mTempFile);
                }

                break;
        }
    }

    private void uploadPhotoImage(Bitmap bitmap) {
        // Shows the bitmap in the avatar view, then compresses it as PNG at quality 100 into an
        // in-memory buffer.
        mUserIconImageView.setImageBitmap(bitmap);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        baos.toByteArray();

    }

    private void cropImage(Uri tempUri, Uri outputUri){
        // Sends the crop action with extras asking for a square 1:1 crop scaled to 256 by 256,
        // written to outputUri. The read and write grant flags let the crop app open content URIs
        // for both the input and the output. Its result comes back as REQUEST_CODE_CLIP_PHOTO.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(tempUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_CLIP_PHOTO);
    }

}
