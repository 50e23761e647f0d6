/*
 * Base activity that screens extend to get portrait orientation, a shared toolbar above their own
 * layout, slide transitions and a static record of open activities. onCreate records the activity
 * in mActivitys and rebuilds the content area as a vertical LinearLayout holding the toolbar
 * layout. It then binds the toolbar's views and click handlers, and a subclass's setContentView
 * inflates below the toolbar, so subclasses must call super.onCreate first. The toolbar setters
 * act on the views found in initToolBar. The stack methods finish activities by position in
 * mActivitys, and finish and onDestroy drop those entries again.
 */
package com.dortevex.life.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortevex.life.widget.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * title 所有Activity的基类
 */

public class BaseActivity extends AppCompatActivity{
    /**
     * 记录处于栈中的activity，最后一个元素是位于栈顶的activity，也就是当前activity
     */
    public static final List<Activity> mActivitys = new ArrayList<>();
    /**
     * Created only when another activity is already recorded, so the first activity opened keeps
     * this null and gets no swipe-back root.
     */
    private SwipeBackLayout mSwipeBackLayout;
    private Toolbar mToolbar;
    private TextView mLeftText;
    private ImageView mLeftImageView;
    private TextView mTitle;
    private TextView mRightText;
    private ImageView mRightIcon;
    private ImageView mRight2Icon;
    private TextView mRight2Text;
    private RelativeLayout mLeftRelativeLayout;
    private RelativeLayout mRightRelativeLayout;
    private RelativeLayout mRight2RelativeLayout;


    /**
     * Gates the left toolbar button: initToolBar sets it to true, and setIsBack(false) makes
     * onBlackClick ignore taps.
     */
    private boolean isBack;

    /**
     * Built in initContentView with the toolbar layout as its first child; every later
     * setContentView call appends below it.
     */
    private LinearLayout parentLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks every subclass to portrait before any views are created.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The check runs before this activity is added, so an empty list means no other activity
        // is currently recorded.
        if(!mActivitys.isEmpty()){
            //非首个Activity加载滑动返回的根布局
            mSwipeBackLayout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.swipe_back_base, null);
            //将滑动返回的root绑定到activity
            mSwipeBackLayout.attachToActivity(this);
        }
        // Appending keeps the list in launch order, so the last element is the current activity
        // that getTopActivity returns.
        mActivitys.add(this);
        // The toolbar layout must be inflated before initToolBar looks up its views by id.
        initContentView(R.layout.toolbar_layout);
        initToolBar();
    }

    @Override
    public void finish() {
        super.finish();
        // Removing on finish keeps the stack methods from seeing an activity that is already
        // closing; the second removal in onDestroy finds nothing and does nothing.
        mActivitys.remove(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivitys.remove(this);
    }

    //将setContentView（）这个过程以自定义view的形式，显示到LinearLayout当中
    private void initContentView(@LayoutRes int layoutResID) {
        ViewGroup mContentView = (ViewGroup) findViewById(android.R.id.content);
        // Everything already in the content frame is discarded so the wrapper LinearLayout becomes
        // its only child.
        mContentView.removeAllViews();
        //建一个线性布局将原布局包裹起来
        parentLinearLayout = new LinearLayout(this);
        parentLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mContentView.addView(parentLinearLayout);
        LayoutInflater.from(this).inflate(layoutResID,parentLinearLayout,true);
    }

    /**
     * 子类的布局加载到toolbar下方的线性布局中
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Appends rather than replaces, so calling this twice stacks both layouts under the
        // toolbar; it relies on parentLinearLayout, which exists only after super.onCreate.
        LayoutInflater.from(this).inflate(layoutResID,parentLinearLayout,true);
    }

    /**
     * Runs for taps on the left toolbar area; with isBack true it acts like the back key,
     * including the reverse slide from onBackPressed.
     */
    protected void onBlackClick(View v){
        if (isBack){
            onBackPressed();
        }

    }

    protected  void onRightClick(View v){
        // 空实现，留给子类响应点击事件
    }
    /**
     * Both the single right slot and the icon-with-text right slot call this, so an override can
     * tell them apart only through the clicked view v.
     */
    protected  void onRightButtonClick(View v){
        // 空实现，留给子类响应点击事件
    }


    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Applied right after every start so each forward navigation slides the new screen in from
        // the right.
        overridePendingTransition(R.anim.abc_slide_in_right, R.anim.abc_slide_out_left);    //第一个是启动的activity的动画，第二个是退出的activity的动画
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Mirrors startActivity: the closing screen leaves to the right while the one below
        // returns from the left.
        overridePendingTransition(R.anim.abc_slide_in_left, R.anim.abc_slide_out_right);
    }



    private void initToolBar(){
        //关联初始化控件
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mLeftText = (TextView) findViewById(R.id.leftText);
        mLeftImageView=(ImageView)findViewById(R.id.blackIcon);
        mTitle = (TextView) findViewById(R.id.title);
        mRightText = (TextView) findViewById(R.id.rightText);
        mRightIcon = (ImageView) findViewById(R.id.rightIcon);
        mRight2Icon = (ImageView) findViewById(R.id.right2Icon);
        mRight2Text = (TextView) findViewById(R.id.right2TextView);
        mLeftRelativeLayout = (RelativeLayout) findViewById(R.id.leftRelativeLayout);
        mRightRelativeLayout = (RelativeLayout) findViewById(R.id.rightRelativeLayout);
        mRight2RelativeLayout = (RelativeLayout) findViewById(R.id.right2RelativeLayout);

        //是否显示标题
        mToolbar.setTitle("");
        //设置actionBar
        setSupportActionBar(mToolbar);

        isBack = true;
        mLeftRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBlackClick(v);
            }
        });
        mRightRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightButtonClick(v);
            }
        });
        mRight2RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightButtonClick(v);
            }
        });
    }

    /**
     * 隐藏头部的ToolBar
     */
    public void hideToolBar(){
        if (mToolbar != null){
            mToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * @param text 设置左键文本
     */
    public void setLeftButtonText(CharSequence text) {
        if (text != null) {
            mLeftText.setVisibility(View.VISIBLE);
            mLeftText.setText(text);
            // Clearing compound drawables leaves the left slot as plain text; a null text leaves
            // the current state untouched.
            mLeftText.setCompoundDrawables(null, null, null, null);
        }
    }

    public void setLeftButtonText(int resId) {
        // Zero is treated as no resource, so setLeftButtonText(0) changes nothing.
        if (resId != 0) {
            mLeftText.setVisibility(View.VISIBLE);
            mLeftText.setText(resId);
            mLeftText.setCompoundDrawables(null, null, null, null);
        }
    }

    public void setLeftButtonHide() {
        if (mLeftText != null) {
            mLeftText.setVisibility(View.GONE);
        }
        if(mLeftImageView !=null){
            mLeftImageView.setVisibility(View.GONE);
        }
    }
    public void setLeftButtonBackground(int resId) {
        if (resId != 0) {
            mLeftText.setVisibility(View.VISIBLE);
            mLeftText.setBackgroundResource(resId);
        }
    }

    /**
     * 主要设置“黑色返回按钮”
     */
    public void setLeftButtonResource(int resId) {
        if (resId != 0) {
            mLeftImageView.setVisibility(View.VISIBLE);
            mLeftImageView.setImageResource(resId);
        }
    }
    /**
     * @param text 设置右键文本
     */
    public void setRightButtonText(CharSequence text) {
        if (text != null) {
            mRightText.setVisibility(View.VISIBLE);
            // 隐藏右键图标
            mRightRelativeLayout.setVisibility(View.VISIBLE);
            mRightIcon.setVisibility(View.GONE);
            mRightText.setText(text);
            mRightText.setCompoundDrawables(null, null, null, null);
        }
    }

    public void setRightButtonText(int resId) {
        if (resId != 0) {
            mRightText.setVisibility(View.VISIBLE);
            // 隐藏右键图标
            mRightRelativeLayout.setVisibility(View.VISIBLE);
            mRightIcon.setVisibility(View.GONE);
            mRightText.setText(resId);
            mRightText.setCompoundDrawables(null, null, null, null);
        }
    }


    private void setRightButtonBackground(int resId) {
        if (resId != 0) {
            mRightIcon.setVisibility(View.VISIBLE);
            // 隐藏右键文本
            mRightRelativeLayout.setVisibility(View.VISIBLE);
            mRightText.setVisibility(View.GONE);
            mRightIcon.setBackgroundResource(resId);
        }
    }

    public void setRightButtonResource(int resId) {
        if (resId != 0) {
            mRightIcon.setVisibility(View.VISIBLE);
            // 隐藏右键文本
            mRightRelativeLayout.setVisibility(View.VISIBLE);
            mRightText.setVisibility(View.GONE);
            mRightIcon.setImageResource(resId);

        }
    }

    public void setRightButtonImageAndText(int resIcon,int resText){
        // Both ids must be non-zero: two valid ids hide the single right slot and show the
        // icon-with-text slot, while a zero in either hides only the second slot and leaves the
        // first as it was.
        if (resIcon != 0&&resText!= 0) {
            mRightRelativeLayout.setVisibility(View.GONE);
            mRight2RelativeLayout.setVisibility(View.VISIBLE);
            mRight2Icon.setBackgroundResource(resIcon);
            mRight2Text.setText(resText);
        }
        else{
            mRight2RelativeLayout.setVisibility(View.GONE);
        }
    }
    /**
     * 获取mTitle控件,可设置标题，颜色，大小等属性
     */
    public TextView getToolbarTitle() {
        return mTitle;
    }

    public TextView getRightTitle(){
        return mRightText;
    }

    /**
     * 设置标题
     */
    public void setToolBarTitle(CharSequence text) {
        // When the layout has no title TextView, the text goes on the Toolbar itself and the
        // Toolbar is installed again as the action bar.
        if (mTitle != null) {
            mTitle.setText(text);
        } else {
            getToolbar().setTitle(text);
            setSupportActionBar(getToolbar());
        }
    }


    public void setToolBarTitle(int resId) {
        if (mTitle != null) {
            mTitle.setText(resId);
        } else {
            getToolbar().setTitle(resId);
            setSupportActionBar(getToolbar());
        }
    }

    /**
     * 设置ToolBar的背景色
     */
    public void setToolBarColor(int color) {
        if (mToolbar != null) {
            mToolbar.setBackgroundColor(color);
        }
    }

    public Toolbar getToolbar() {
        // Looks the Toolbar up by id on each call rather than returning mToolbar.
        return (Toolbar) findViewById(R.id.toolbar);
    }

    public void setIsBack(boolean isBack) {
        this.isBack = isBack;
    }
    /*****************下面是一套activity的管控方式************************/

    /**
     * 关闭除栈顶以外的所有activity。
     * 先将mActivitys内所有元素添加到一个新的队列tmpActivitys，再按顺序
     * 将tmpActivitys的前size-1个全部finish，
     * 因为finish后元素会从mActivitys中被删除，所以遍历的是副本。
     */
    public void clearTask() {
        // Example: with [A, B, C] recorded, size is 3, so A and B are finished and only C, the
        // top, remains.
        List<Activity> tmpActivitys = new ArrayList<Activity>(mActivitys);
        int i = 0, size = tmpActivitys.size();
        if (size > 1) {
            for (; i < size - 1; i++) {
                Activity a = tmpActivitys.get(i); a.finish();
            }
        }
    }

    public static void stopApp() {
        List<Activity> tmpActivitys = new ArrayList<Activity>(mActivitys);
        for (Activity activity : tmpActivitys) {
            activity.finish();
        }
        // Clearing after the finish calls empties the list at once, even for activities whose
        // finish does not remove them from it.
        mActivitys.clear();
    }

    /**
     * remove top activity
     */
    public void removeTopActivity() {
        // The sole remaining activity is never finished by this method.
        if (mActivitys.size() > 1) {
            Activity aActivity = mActivitys.get(mActivitys.size() - 1);
            aActivity.finish();
        }
    }

    /**
     * go back to root activity
     */
    public void backToRootActivity() {
        List<Activity> tmpActivitys = new ArrayList<Activity>(mActivitys);
        // Starting at index 1 spares the root: with [A, B, C], B and C are finished and A stays.
        int i = 1, size = tmpActivitys.size();
        if (size > 1) {
            for (; i < size; i++) {
                Activity a = tmpActivitys.get(i);
                a.finish();
            }
            //将根activity的标题放入当前Intent
            Intent intent = getIntent();
            // Written only when something was finished; index 0 is still the root because finish
            // removed only later entries.
            intent.putExtra("com.dortevex.EXTRA_TITLE", mActivitys.get(0).getTitle());
        }
    }

    /**
     * 获取栈顶Activity对象，如果不存在，则返回null
     */
    public Activity getTopActivity() {
        return mActivitys.size() > 0 ?  mActivitys.get(mActivitys.size() - 1) : null;
    }

    /**
     * 获取栈顶下面的那个activity，如果不存在，则返回null
     */
    public Activity getPreviousActivity() {
        return mActivitys.size() > 1 ? mActivitys.get(mActivitys.size() - 2) : null;
    }



}
