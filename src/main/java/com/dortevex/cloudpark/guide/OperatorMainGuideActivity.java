/*
 * Shows a step-by-step overlay guide on the main screen, one highlighted area and its tip at a
 * time, and stores each finished step as a flag on the current User so the guide can pick up at
 * the first unfinished step. A boolean intent extra chooses the sequence: for operators the steps
 * are selector, lease/money, fault, user; otherwise selector, lease/money, user. onCreate finds
 * the views, initView shows the first step whose flag is unset, and onClick hides the current
 * step, shows the next one and sets the flag. The user step, or a click on the user area, closes
 * the guide.
 */
package com.dortevex.cloudpark.guide;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortevex.cloudpark.R;
import com.dortevex.life.user.User;

public class OperatorMainGuideActivity extends Activity implements
        View.OnClickListener {

    /**
     * Holds the per-step guide flags; initView reads them and onClick reads and writes them.
     */
    private User mUser;
    /**
     * Taken from the intent extra, and false when the extra is absent, which selects the shorter
     * field sequence.
     */
    private boolean mIsOperator;

    /**
     * Clicking this area moves one step forward from whichever step is showing.
     */
    private RelativeLayout mBreakRelativeLayout;

    /**
     * Last step of both sequences; clicking it ends the guide.
     */
    private RelativeLayout mUserRelativeLayout;
    private ImageView mUserTipImageView;
    /**
     * Background is chosen once in initView to match the sequence.
     */
    private ImageView mUserIconImageView;

    /**
     * The fault views are only made visible in the operator sequence.
     */
    private ImageView mFaultTipImageView;
    private RelativeLayout mFaultRelativeLayout;

    /**
     * First step of both sequences.
     */
    private RelativeLayout mSelectorParkingTipRelativeLayout;
    private ImageView mSelectorTipImageView;

    /**
     * Together with mLeaseImageRelativeLayout, forms the second step of both sequences.
     */
    private ImageView mMoneyTipImageView;

    private RelativeLayout mLeaseImageRelativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_main_guide);
        // Must be set before initView, which reads its flags.
        mUser = User.get(this);
        mIsOperator = getIntent().getBooleanExtra(
                "com.dortevex.EXTRA_HAS_OPERATOR", false);
        mUserRelativeLayout = (RelativeLayout) findViewById(R.id.userRelativeLayout);
        mUserTipImageView = (ImageView) findViewById(R.id.userTipImageView);
        mUserIconImageView = (ImageView) findViewById(R.id.userIconImageView);
        mBreakRelativeLayout = (RelativeLayout) findViewById(R.id.breakRelativeLayout);
        mFaultRelativeLayout = (RelativeLayout) findViewById(R.id.faultRelativeLayout);
        mFaultTipImageView = (ImageView) findViewById(R.id.faultTipImageView);
        mSelectorParkingTipRelativeLayout = (RelativeLayout) findViewById(R.id.selectorParkingTipRelativeLayout);
        mSelectorTipImageView = (ImageView) findViewById(R.id.selectorTipImageView);
        mMoneyTipImageView = (ImageView) findViewById(R.id.moneyTipImageView);
        mLeaseImageRelativeLayout = (RelativeLayout) findViewById(R.id.leaseImageRelativeLayout);

        // Needs every view above and mIsOperator already set. If all steps are done it calls
        // finish(), but the rest of onCreate still runs and attaches the listeners.
        initView();

        mBreakRelativeLayout.setOnClickListener(this);

        // Both the highlighted area and its tip image get this listener, so a click on either one
        // has the same effect.
        mUserRelativeLayout.setOnClickListener(this);
        mUserTipImageView.setOnClickListener(this);

        mFaultRelativeLayout.setOnClickListener(this);
        mFaultTipImageView.setOnClickListener(this);

        mSelectorParkingTipRelativeLayout.setOnClickListener(this);
        mSelectorTipImageView.setOnClickListener(this);

        mMoneyTipImageView.setOnClickListener(this);
        mLeaseImageRelativeLayout.setOnClickListener(this);
    }

    /**
     * With no call to super, the guide closes only through the finish() calls in onClick and
     * initView.
     */
    @Override
    public void onBackPressed() {
        // Back key is ignored while the guide is shown
    }

    @Override
    public void onClick(View v) {
        // Each case hides the views of the current step, shows the next step and then sets that
        // step's flag. Because of this, the next check in the chain finds the following step.
        switch (v.getId()) {
            case R.id.breakRelativeLayout:
                // The flags are checked in sequence order, and the first unset one is the step on
                // screen. Example: manager is true and money is false, so the lease/money step is
                // showing; a click hides it, shows the fault step and sets money to true.
                if (mIsOperator) {
                    if (!mUser.isOperatorManager()) {
                        mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                        mSelectorTipImageView.setVisibility(View.GONE);
                        mLeaseImageRelativeLayout.setVisibility(View.VISIBLE);
                        mMoneyTipImageView.setVisibility(View.VISIBLE);
                        mUser.setOperatorManager(true);
                    } else if (!mUser.isOperatorMoney()) {
                        mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                        mSelectorTipImageView.setVisibility(View.GONE);
                        mLeaseImageRelativeLayout.setVisibility(View.GONE);
                        mMoneyTipImageView.setVisibility(View.GONE);
                        mFaultRelativeLayout.setVisibility(View.VISIBLE);
                        mFaultTipImageView.setVisibility(View.VISIBLE);
                        mUser.setOperatorMoney(true);
                    } else if (!mUser.isOperatorFault()) {
                        mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                        mSelectorTipImageView.setVisibility(View.GONE);
                        mLeaseImageRelativeLayout.setVisibility(View.GONE);
                        mMoneyTipImageView.setVisibility(View.GONE);
                        mFaultRelativeLayout.setVisibility(View.GONE);
                        mFaultTipImageView.setVisibility(View.GONE);
                        mUserRelativeLayout.setVisibility(View.VISIBLE);
                        mUserTipImageView.setVisibility(View.VISIBLE);
                        mUser.setOperatorFault(true);
                    } else if (!mUser.isOperatorUser()) {
                        mUser.setOperatorUser(true);
                        mUser.setOperatorMainFirst(true);
                        mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                        mSelectorTipImageView.setVisibility(View.GONE);
                        mLeaseImageRelativeLayout.setVisibility(View.GONE);
                        mMoneyTipImageView.setVisibility(View.GONE);
                        mFaultRelativeLayout.setVisibility(View.GONE);
                        mFaultTipImageView.setVisibility(View.GONE);
                        mUserRelativeLayout.setVisibility(View.GONE);
                        mUserTipImageView.setVisibility(View.GONE);
                        finish();
                    }
                } else {
                    // The field sequence has no fault step, so after lease/money it goes straight
                    // to the user step.
                    if (!mUser.isFieldManager()) {
                        mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                        mSelectorTipImageView.setVisibility(View.GONE);
                        mLeaseImageRelativeLayout.setVisibility(View.VISIBLE);
                        mMoneyTipImageView.setVisibility(View.VISIBLE);
                        mUser.setFieldManager(true);
                    } else if (!mUser.isFieldMoney()) {
                        mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                        mSelectorTipImageView.setVisibility(View.GONE);
                        mLeaseImageRelativeLayout.setVisibility(View.GONE);
                        mMoneyTipImageView.setVisibility(View.GONE);
                        mUserRelativeLayout.setVisibility(View.VISIBLE);
                        mUserTipImageView.setVisibility(View.VISIBLE);
                        mUser.setFieldMoney(true);
                    } else if (!mUser.isFieldUser()) {
                        mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                        mSelectorTipImageView.setVisibility(View.GONE);
                        mLeaseImageRelativeLayout.setVisibility(View.GONE);
                        mMoneyTipImageView.setVisibility(View.GONE);
                        mUserRelativeLayout.setVisibility(View.GONE);
                        mUserTipImageView.setVisibility(View.GONE);
                        // Same closing as the operator branch, using the field versions of the
                        // user and main-first flags.
                        mUser.setFieldUser(true);
                        mUser.setFieldMainFirst(true);
                        finish();
                    }
                }
                break;
            // Ends the guide from any step. It hides every step, marks user and main-first for the
            // active sequence, then finishes, and the flags of earlier steps are left unchanged.
            case R.id.userRelativeLayout:
            case R.id.userTipImageView:
                if (mIsOperator) {
                    mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                    mSelectorTipImageView.setVisibility(View.GONE);
                    mLeaseImageRelativeLayout.setVisibility(View.GONE);
                    mMoneyTipImageView.setVisibility(View.GONE);
                    mFaultRelativeLayout.setVisibility(View.GONE);
                    mFaultTipImageView.setVisibility(View.GONE);
                    mUserRelativeLayout.setVisibility(View.GONE);
                    mUserTipImageView.setVisibility(View.GONE);
                    mUser.setOperatorUser(true);
                    mUser.setOperatorMainFirst(true);
                } else {
                    mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                    mSelectorTipImageView.setVisibility(View.GONE);
                    mLeaseImageRelativeLayout.setVisibility(View.GONE);
                    mMoneyTipImageView.setVisibility(View.GONE);
                    mFaultRelativeLayout.setVisibility(View.GONE);
                    mFaultTipImageView.setVisibility(View.GONE);
                    mUserRelativeLayout.setVisibility(View.GONE);
                    mUserTipImageView.setVisibility(View.GONE);
                    mUser.setFieldUser(true);
                    mUser.setFieldMainFirst(true);
                }
                finish();
                break;
            // Acts only while the manager flag is unset, that is, while the selector step is the
            // current one. Otherwise the click is ignored.
            case R.id.selectorTipImageView:
            case R.id.selectorParkingTipRelativeLayout:
                if (mIsOperator) {
                    if (!mUser.isOperatorManager()) {
                        mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                        mSelectorTipImageView.setVisibility(View.GONE);
                        mLeaseImageRelativeLayout.setVisibility(View.VISIBLE);
                        mMoneyTipImageView.setVisibility(View.VISIBLE);
                        mUser.setOperatorManager(true);
                    }
                } else {
                    if (!mUser.isFieldManager()) {
                        mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                        mSelectorTipImageView.setVisibility(View.GONE);
                        mLeaseImageRelativeLayout.setVisibility(View.VISIBLE);
                        mMoneyTipImageView.setVisibility(View.VISIBLE);
                        mUser.setFieldManager(true);
                    }
                }
                break;
            // For operators it acts only while the money flag is unset. The field branch always
            // hides lease/money, shows the user step and sets the field money flag.
            case R.id.leaseImageRelativeLayout:
            case R.id.moneyTipImageView:
                if (mIsOperator) {
                    if (!mUser.isOperatorMoney()) {
                        mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                        mSelectorTipImageView.setVisibility(View.GONE);
                        mLeaseImageRelativeLayout.setVisibility(View.GONE);
                        mMoneyTipImageView.setVisibility(View.GONE);
                        mFaultRelativeLayout.setVisibility(View.VISIBLE);
                        mFaultTipImageView.setVisibility(View.VISIBLE);
                        mUser.setOperatorMoney(true);
                    }
                } else {
                    mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                    mSelectorTipImageView.setVisibility(View.GONE);
                    mLeaseImageRelativeLayout.setVisibility(View.GONE);
                    mMoneyTipImageView.setVisibility(View.GONE);
                    mUserRelativeLayout.setVisibility(View.VISIBLE);
                    mUserTipImageView.setVisibility(View.VISIBLE);
                    mUser.setFieldMoney(true);
                }
                break;
            // Only the operator sequence has a fault step; in the field sequence this click falls
            // through with no change.
            case R.id.faultRelativeLayout:
            case R.id.faultTipImageView:
                if (mIsOperator) {
                    mSelectorParkingTipRelativeLayout.setVisibility(View.GONE);
                    mSelectorTipImageView.setVisibility(View.GONE);
                    mLeaseImageRelativeLayout.setVisibility(View.GONE);
                    mMoneyTipImageView.setVisibility(View.GONE);
                    mFaultRelativeLayout.setVisibility(View.GONE);
                    mFaultTipImageView.setVisibility(View.GONE);
                    mUserRelativeLayout.setVisibility(View.VISIBLE);
                    mUserTipImageView.setVisibility(View.VISIBLE);
                    mUser.setOperatorFault(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the user icon for the sequence, then makes visible only the views of the first step
     * whose flag is unset.
     */
    private void initView() {
        if (mIsOperator) {
            mUserIconImageView.setBackgroundResource(R.drawable.ic_guide_operator_user_icon);
            if (!mUser.isOperatorManager()) {
                mSelectorParkingTipRelativeLayout.setVisibility(View.VISIBLE);
                mSelectorTipImageView.setVisibility(View.VISIBLE);
            } else if (!mUser.isOperatorMoney()) {
                mLeaseImageRelativeLayout.setVisibility(View.VISIBLE);
                mMoneyTipImageView.setVisibility(View.VISIBLE);
            } else if (!mUser.isOperatorFault()) {
                mFaultTipImageView.setVisibility(View.VISIBLE);
                mFaultRelativeLayout.setVisibility(View.VISIBLE);
            } else if (!mUser.isOperatorUser()) {
                mUserRelativeLayout.setVisibility(View.VISIBLE);
                mUserTipImageView.setVisibility(View.VISIBLE);
            } else {
                // All four operator flags are already true, so there is nothing to show.
                finish();
            }
        } else {
            mUserIconImageView.setBackgroundResource(R.drawable.ic_guide_filed_user_icon);
            if (!mUser.isFieldManager()) {
                mSelectorParkingTipRelativeLayout.setVisibility(View.VISIBLE);
                mSelectorTipImageView.setVisibility(View.VISIBLE);
            } else if (!mUser.isFieldMoney()) {
                mLeaseImageRelativeLayout.setVisibility(View.VISIBLE);
                mMoneyTipImageView.setVisibility(View.VISIBLE);
            } else if (!mUser.isFieldUser()) {
                mUserRelativeLayout.setVisibility(View.VISIBLE);
                mUserTipImageView.setVisibility(View.VISIBLE);
            } else {
                // All three field flags are already true.
                finish();
            }
        }
    }
}
