/*
 * Screen for reporting a parking-lock fault. Submission needs three photos, a parking number, and
 * a bound parking space id, and it sends a light colour, an occupied flag, and an optional
 * description and order id. Tapping a photo slot sets ImageType and opens a camera-or-album
 * chooser. onActivityResult passes the result to showPhoto, which decodes a preview; saveBitmap
 * then writes a compressed copy into that slot's own file (mFile1..3) before the slot's path is
 * recorded. Scanning a QR code looks up the parking number and space id through ServiceApi. The
 * submit button validates the inputs and then uploads the map and the three files through
 * ServiceApi.upDataFault.
 */
package com.dortevex.cloudpark.fault;

import android.Manifest;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.PhotoSmallUtil;
import com.dortevex.cloudpark.util.Util;
import com.dortevex.cloudpark.widget.ActionSheet;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class FaultActivity extends BaseActivity implements View.OnClickListener {
	private ImageView mImage1;
	private ImageView mImage2;
	private ImageView mImage3;
	private RelativeLayout mImage1RelativeLayout;
	private RelativeLayout mImage2RelativeLayout;
	private RelativeLayout mImage3RelativeLayout;
	private RadioGroup mColorRadioGroup;
	private RadioButton mRedRadioButton;
	private RadioButton mBlueRadioButton;
	private CheckBox mOccupyCheckBox;
	private EditText mParkingNumberEditText;
	private RelativeLayout mScanRelativeLayout;
	private EditText mDescEditText;
	private Button mFailureButton;
	/**
	 * These names are used both as the temporary capture file base name (with ".png") and as the
	 * per-slot saved file names.
	 */
	private String failureImage1 = "image1";
	private String failureImage2 = "image2";
	private String failureImage3 = "image3";
	private boolean mIsOccupy;
	private String mDesc;
	private String mParkingNumber;
	private boolean mIsColorRed;
	/**
	 * This is the camera's output target while capturing. After saveBitmap it points at the saved
	 * slot file, and showPhoto treats null as a failed save.
	 */
	private File mTempFile;
	private String imageUri1;
	private String imageUri2;
	private String imageUri3;
	/**
	 * Holds 1, 2 or 3 for the slot being filled. It is set in onClick before the chooser opens and
	 * read later by showPhoto, saveBitmap and clearSlotFile, so a result always lands in the last
	 * slot tapped.
	 */
	private int ImageType;
	/**
	 * These request codes tell onActivityResult which launched screen a result comes from.
	 */
	private static final int REQUEST_CODE_SELECT_PICTURE = 200;
	private static final int REQUEST_CODE_CLIP_PHOTO = 300;
	private static final int REQUEST_CODE_TAKING_PICTURE = 100;
	private static final int REQUEST_MAC_CODE = 880;
	private MyProgressDialog mMyProgressDialog;
	private String mParkingId;
	/**
	 * These three files are the images uploaded on submit; saveBitmap sets them and clearSlotFile
	 * resets them.
	 */
	private File mFile3;
	private File mFile2;
	private File mFile1;
	private String mOrderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_failure);
		setToolBarTitle(R.string.failure_title);
		setRightButtonText("历史");
		mImage1RelativeLayout = (RelativeLayout) findViewById(R.id.image1RelativeLayout);
		mImage2RelativeLayout = (RelativeLayout) findViewById(R.id.image2RelativeLayout);
		mImage3RelativeLayout = (RelativeLayout) findViewById(R.id.image3RelativeLayout);
		mImage1 = (ImageView) findViewById(R.id.image1);
		mImage2 = (ImageView) findViewById(R.id.image2);
		mImage3 = (ImageView) findViewById(R.id.image3);
		mColorRadioGroup = (RadioGroup) findViewById(R.id.colorRadioGroup);
		mRedRadioButton = (RadioButton) findViewById(R.id.redRadioButton);
		mBlueRadioButton = (RadioButton) findViewById(R.id.blueRadioButton);
		mOccupyCheckBox = (CheckBox) findViewById(R.id.occupyCheckBox);
		mParkingNumberEditText = (EditText) findViewById(R.id.parkingNumberEditText);
		mScanRelativeLayout = (RelativeLayout) findViewById(R.id.scanRelativeLayout);
		mDescEditText = (EditText) findViewById(R.id.descEditText);
		mFailureButton = (Button) findViewById(R.id.failureButton);
		mImage1RelativeLayout.setOnClickListener(this);
		mImage2RelativeLayout.setOnClickListener(this);
		mImage3RelativeLayout.setOnClickListener(this);
		mFailureButton.setOnClickListener(this);
		mImage1.setOnClickListener(this);
		mImage2.setOnClickListener(this);
		mImage3.setOnClickListener(this);
		mScanRelativeLayout.setOnClickListener(this);
		mColorRadioGroup.setOnCheckedChangeListener(onColorGroupChangeListener);
		mOccupyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mIsOccupy = isChecked;
			}
		});
		// The defaults are the non-red colour (sent as "2") and not occupied, until the user
		// changes the radio group or the checkbox.
		mIsOccupy = false;
		mIsColorRed = false;
		// The parking number pre-fills the field, the lot id is required for submission, and the
		// order id is sent only when present.
		try {
			if (getIntent().hasExtra("com.dortevex.EXTRA_PARKING_ID")) {
				mParkingNumber = getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_ID");
				mParkingNumberEditText.setText(mParkingNumber);
			}
			if (getIntent().hasExtra("com.dortevex.EXTRA_PARKING_LOTID")) {
				mParkingId = getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_LOTID");
			}
			if (getIntent().hasExtra("com.dortevex.EXTRA_ORDER_ID")) {
				mOrderId = getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mParkingNumber != null) {
			mParkingNumberEditText.setText(mParkingNumber);
		}

	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scanRelativeLayout:
			onScanClick();
			break;

		// Both the image and its surrounding layout open the chooser for the same slot.
		case R.id.image1:
		case R.id.image1RelativeLayout:
			ImageType = 1;
			onChooseMyAvaterClick(failureImage1);
			break;
		case R.id.image2:
		case R.id.image2RelativeLayout:
			ImageType = 2;
			onChooseMyAvaterClick(failureImage2);
			break;

		case R.id.image3:
		case R.id.image3RelativeLayout:
			ImageType = 3;
			onChooseMyAvaterClick(failureImage3);
			break;
		case R.id.failureButton:
			// The checks run in order and only the first missing item is reported. For example,
			// with all three photos and a number set but no parking id, only the not-bound message
			// appears and nothing is sent.
			mDesc = mDescEditText.getText().toString().trim();
			mParkingNumber = mParkingNumberEditText.getText().toString().trim();
			if (imageUri1 == null) {
				Toast.makeText(getApplication(), R.string.failure_image_one_null, Toast.LENGTH_SHORT).show();
			} else if (imageUri2 == null) {
				Toast.makeText(getApplication(), R.string.failure_image_teo_null, Toast.LENGTH_SHORT).show();
			} else if (imageUri3 == null) {
				Toast.makeText(getApplication(), R.string.failure_image_three_null, Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(mParkingNumber)) {
				Toast.makeText(getApplication(), R.string.failure_input_parking_number, Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(mParkingId)) {
				Toast.makeText(getApplication(), "该车位锁未绑定车位，暂不支持上报故障", Toast.LENGTH_SHORT).show();
			} else {
				Map<String, String> args = new HashMap<>();
				args.put("declareuserid", User.get(this).getUserId());
				args.put("parkingspaceid", mParkingId);
				args.put("contactmobile", User.get(this).getUsername());
				// Red maps to "1" and anything else to "2"; occupied maps to "1" or "0".
				args.put("indicatorlightcolor", mIsColorRed ? "1" : "2");
				args.put("occupied", mIsOccupy ? "1" : "0");
				args.put("contactname", "故障人");
				// The optional fields are added only when non-empty, so the server never receives
				// empty description or order id keys.
				if (!TextUtils.isEmpty(mDesc)) {
					args.put("description", mDesc);
				}
				if (!TextUtils.isEmpty(mOrderId)) {
					args.put("parkingspaceorderid", mOrderId);
				}
				upDataFault(args);
			}
			break;
		}
	}

	@Override protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
		Intent it = new Intent(this, FaultNormalHistoryActivity.class);
		startActivity(it);
	}

	/**
	 * Keeps the two buttons exclusive and records whether red is chosen. An unmatched id checks
	 * red but leaves mIsColorRed false.
	 */
	private RadioGroup.OnCheckedChangeListener onColorGroupChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == mRedRadioButton.getId()) {
				mRedRadioButton.setChecked(true);
				mBlueRadioButton.setChecked(false);
				mIsColorRed = true;
			} else if (checkedId == mBlueRadioButton.getId()) {
				mRedRadioButton.setChecked(false);
				mBlueRadioButton.setChecked(true);
				mIsColorRed = false;
			} else {
				mRedRadioButton.setChecked(true);
				mBlueRadioButton.setChecked(false);
				mIsColorRed = false;
			}
		}
	};

	private void onScanClick() {
		Intent intent = new Intent(this, ScanQRActivity.class);
		startActivityForResult(intent, REQUEST_MAC_CODE);
	}

	public void onChooseMyAvaterClick(String name) {

		// The temporary file is deleted first, so the exists() check in onActivityResult is true
		// only if the camera actually wrote a new capture.
		mTempFile = new File(Util.getSDPath(), name + ".png");
		if (mTempFile.exists()) {
			mTempFile.delete();
		}

		ActionSheet actionSheet = new ActionSheet(this);

		actionSheet.addMenuItem(R.string.failure_taking_picture, new View.OnClickListener() {
			@Override public void onClick(View v) {

				if (hasCarema()) {
					// On API 23 and later, a missing CAMERA permission triggers a request with
					// code 0. The capture is then relaunched from onRequestPermissionsResult
					// instead of here.
					if (Build.VERSION.SDK_INT >= 23) {
						// 首先判断权限
						if (ActivityCompat.checkSelfPermission(FaultActivity.this, Manifest.permission.CAMERA)
								!= PackageManager.PERMISSION_GRANTED) {
							// Both branches request the permission in the same way; the rationale
							// result does not change the flow.
							if (ActivityCompat
									.shouldShowRequestPermissionRationale(FaultActivity.this, Manifest.permission.CAMERA)) {

								ActivityCompat.requestPermissions(FaultActivity.this, new String[] { Manifest.permission.CAMERA }, 0);
							} else {
								ActivityCompat.requestPermissions(FaultActivity.this, new String[] { Manifest.permission.CAMERA }, 0);
							}
						} else {

							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// On API 23 and later, the output file is shared through the
							// FileProvider authority with a read grant. Older versions pass a file
							// Uri.
							if (Build.VERSION.SDK_INT >= 23) {
								Uri uri = FileProvider
										.getUriForFile(FaultActivity.this, "com.dortevex.cloudpark.fileprovider", mTempFile);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //设置Uri读权限
								intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
							} else {
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
							}

							startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
						}

					} else {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
						startActivityForResult(intent, REQUEST_CODE_TAKING_PICTURE);
					}

				}

			}
		});

		actionSheet.addMenuItem(R.string.failure_photo_album, new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The album returns a content Uri, which onActivityResult turns into a file path
				// with getRealPathFromURI.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);
			}
		});
		actionSheet.setCancelButton(R.string.button_cancel, null);
		actionSheet.show();
	}

	/**
	 * Accepts either a back or a front camera. If neither exists, a toast is shown and the
	 * take-picture item does nothing.
	 */
	private boolean hasCarema() {
		PackageManager pm = getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			return true;
		}
		Toast.makeText(this, "No camera found", Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Only the first result is checked, because the only request made is for CAMERA. On grant, the
	 * capture uses the mTempFile prepared by the last onChooseMyAvaterClick.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				Toast.makeText(getApplication(), R.string.failure_open_camera_failure, Toast.LENGTH_SHORT).show();
				return;
			} else {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (Build.VERSION.SDK_INT >= 23) {
					Uri uri = FileProvider.getUriForFile(this, "com.dortevex.cloudpark.fileprovider", mTempFile);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //设置Uri读权限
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

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_TAKING_PICTURE://拍照获取

			// The absolute path is wrapped as a plain Uri string, so showPhoto treats it as a path
			// rather than resolving it as content.
			if (resultCode == RESULT_OK && mTempFile.exists()) {
				if (Build.VERSION.SDK_INT >= 26) {
					showPhoto(Uri.parse(mTempFile.getAbsolutePath()));
				} else {
					showPhoto(Uri.parse(mTempFile.getAbsolutePath()));
				}
			}
			break;

		case REQUEST_CODE_SELECT_PICTURE://相册获取

			if (resultCode == RESULT_OK) {
				// A missing result intent clears mTempFile and leaves every slot unchanged.
				if (data != null) {
					showPhoto(Uri.parse(getRealPathFromURI(data.getData())));
				} else {
					mTempFile = null;
				}
			}
			break;
		case REQUEST_CODE_CLIP_PHOTO:
			if (resultCode == RESULT_OK && mTempFile.exists()) {
				BitmapFactory.decodeFile(mTempFile.getAbsolutePath());
			}
			break;
		case REQUEST_MAC_CODE:
			try {
				// The scanned text is trimmed and split on "/", and the last segment is used. For
				// example, "a/b/ABC123 " becomes "ABC123". A cancelled scan with null data, or a
				// missing extra, throws and is caught, which shows the scan-error toast.
				String code = data.getStringExtra("result").trim();
				String[] strs = code.split("/");
				String wexinid = strs[strs.length - 1];
				getParkingInfoOnWexin(wexinid);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplication(), R.string.fragment_parking_scan_err, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * 展示照片
	 *
	 * @param uri
	 */
	private void showPhoto(Uri uri) {
		// Content Uris are resolved to a file path through MediaStore; any other Uri string is
		// used directly as the path.
		String path;
		if (uri.toString().contains("content://")) {
			//用通知相册方式时返回的不是真实路径
			path = getRealPathFromURI(uri);
		} else {
			path = uri.toString();
		}
		// A null bitmap means the image could not be loaded. mTempFile is cleared and the slot
		// keeps its previous photo.
		Bitmap bitmap = PhotoSmallUtil.compressBySize(path, 720, 1280, 80);//调用压缩图片方法直接生成bitmap

		if (bitmap == null) {
			mTempFile = null;
			return;
		}

		// saveBitmap may set mTempFile to null through clearSlotFile when writing fails, so this
		// check stops the slot from being filled with an unsaved image.
		saveBitmap(path);
		if (mTempFile == null) {
			return;
		}
		// The slot stores the source path, which submit only checks for null, while the uploaded
		// data comes from the mFile fields set in saveBitmap.
		if (ImageType == 1) {
			imageUri1 = path;
			mImage1.setImageBitmap(bitmap);
		} else if (ImageType == 2) {
			imageUri2 = path;
			mImage2.setImageBitmap(bitmap);
		} else if (ImageType == 3) {
			imageUri3 = path;
			mImage3.setImageBitmap(bitmap);
		}
	}

	public void saveBitmap(String path) {
		// Saved images go into a "Cloudpark" folder under the SD path, created with a single-level
		// mkdir.
		File appDir = new File(Util.getSDPath(), "Cloudpark");
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		String name = null;
		if (ImageType == 1) {
			name = failureImage1;
		} else if (ImageType == 2) {
			name = failureImage2;
		} else if (ImageType == 3) {
			name = failureImage3;
		}
		if (name != null) {
			File file = new File(appDir, name);
			// Each slot writes its own file, so the three photos never overwrite each other, while
			// picking again for the same slot replaces its file.
			mTempFile = file;//每张图片单独保存到自己的文件
			if (ImageType == 1) {
				mFile1 = mTempFile;
			} else if (ImageType == 2) {
				mFile2 = mTempFile;
			} else if (ImageType == 3) {
				mFile3 = mTempFile;
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				// The compressed bytes are written with arguments 700, 1280, 80, which differ from
				// the 720, 1280, 80 used for the preview bitmap.
				fos.write(PhotoSmallUtil.compressSize(path, 700, 1280, 80));//图片压缩后写入sd卡
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				clearSlotFile();
			} catch (IOException e) {
				e.printStackTrace();
				clearSlotFile();
			} finally {
				// closeQuietly runs on every path, including the exception branches where the
				// explicit close was skipped.
				Util.closeQuietly(fos);
			}
		}

	}

	/**
	 * Clears the current slot's file and path so submit validation asks for that photo again, and
	 * sets mTempFile to null so showPhoto stops before updating the slot.
	 */
	private void clearSlotFile() {
		if (ImageType == 1) {
			mFile1 = null;
			imageUri1 = null;
		} else if (ImageType == 2) {
			mFile2 = null;
			imageUri2 = null;
		} else if (ImageType == 3) {
			mFile3 = null;
			imageUri3 = null;
		}
		mTempFile = null;
	}

	/**
	 * Reads the DATA column of the first row of the query. The cursor is closed in finally even
	 * when the column lookup throws.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
		Cursor cursor = loader.loadInBackground();
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			cursor.close();
		}
	}

	private void showDialog() {
		// Each call replaces the reference with a newly shown dialog, and disDialog dismisses only
		// the dialog currently referenced, if it is showing.
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(getString(R.string.failure_up_data_ing));
	}

	private void disDialog() {
		if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
			mMyProgressDialog.dismiss();
		}
	}

	/**
	 * OkHttp calls these callbacks off the main thread, so every view and toast update is posted
	 * with runOnUiThread. A code of 200 fills the parking number and mParkingId from "record";
	 * otherwise the server message is shown, and a parse error shows the fetch-failed toast.
	 */
	private void getParkingInfoOnWexin(String wexinid) {
		ServiceApi.getParkingInfoOnWEXIN(wexinid, new Callback() {
			@Override public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						Toast.makeText(getApplication(), R.string.fragment_parking_get_ercode_error, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override public void onResponse(Call call, Response response) throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						@Override public void run() {
							if (json.optInt("code") == 200) {
								mParkingNumber = json.optJSONObject("record").optString("parkinglockcode");
								mParkingNumberEditText.setText(mParkingNumber);
								mParkingId = json.optJSONObject("record").optString("parkingspaceid");
							} else {
								Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override public void run() {
							Toast.makeText(getApplication(), R.string.fragment_parking_get_ercode_fail, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * The progress dialog is dismissed on every outcome: network failure, any parsed server reply
	 * whose message is shown whatever its code, or an unreadable body. The screen stays open
	 * afterwards.
	 */
	private void upDataFault(Map<String, String> agrs) {
		showDialog();
		ServiceApi.upDataFault(agrs, mFile1, mFile2, mFile3, new Callback() {
			@Override public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						disDialog();
						Toast.makeText(getApplication(), R.string.failure_up_data_fail_network, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override public void onResponse(Call call, Response response) throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						@Override public void run() {
							try {
								disDialog();
								Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override public void run() {
							disDialog();
							Toast.makeText(getApplication(), R.string.failure_up_data_fail_value, Toast.LENGTH_SHORT).show();
						}
					});
				}

			}
		});
	}
}
