/*
 * Displays a single message passed in as a JSON string. onCreate parses the extra and fills the
 * type, time and content views, and getMessage turns the numeric type into a label.
 */
package com.dortevex.cloudpark.message;

import android.os.Bundle;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

import org.json.JSONObject;

/**
 * Shows one message handed over by MessageListActivity as a JSON string in the
 * "com.dortevex.EXTRA_ORDER_INFO" extra.
 */
public class MessageDetailsActivity extends BaseActivity {

	private TextView mTypeTextView, mTimeTextView, mMsgTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBarTitle("消息详情");
		setContentView(R.layout.activity_message_details);

		mTypeTextView = (TextView) findViewById(R.id.typeTextView);
		mTimeTextView = (TextView) findViewById(R.id.timeTextView);
		mMsgTextView = (TextView) findViewById(R.id.msgTextView);

		// A missing or malformed extra throws inside this block and is only logged, so the views
		// keep whatever text the layout gives them.
		try {
			JSONObject item = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
			mTypeTextView.setText(getMessage(item.optInt("type")));
			mTimeTextView.setText(item.optString("creationDate"));
			mMsgTextView.setText(item.optString("content"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Types 1 to 7 each get their own label. 0 (what optInt returns for a missing type) and any
	 * other value fall back to the starting label, which case 5 also uses.
	 */
	private String getMessage(int type) {
		String msg = "消息";
		switch (type) {
		case 1:
			msg = "收益";
			break;
		case 2:
			msg = "扣费";
			break;
		case 3:
			msg = "转账";
			break;
		case 4:
			msg = "现金提取";
			break;
		case 5:
			msg = "消息";
			break;
		case 6:
			msg = "车位锁报警";
			break;
		case 7:
			msg = "停车位状态更新";
			break;
		}
		return msg;
	}
}
