/*
 * Shows a swipeable intro of four banner images, with a row of dot indicators and a button on the
 * last page that leads to login. onCreate wires the page listener and the button, then calls
 * setImage. setImage fills mImages, and setIndicator builds one page view and one dot per image,
 * before the adapter is attached. The listener and the adapter both read these lists, so the lists
 * must be filled before paging starts. Tapping the button marks the welcome as seen on User, opens
 * LoginActivity and finishes this screen.
 */
package com.dortevex.cloudpark.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.login.LoginActivity;
import com.dortevex.life.user.User;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {

    private TextView mExperienceTextView;
    private ViewPager mViewPager;
    private LinearLayout mViewGroup;

    /**
     * Index of the dot that is currently enabled; it starts at 0 to match setIndicator, which
     * enables only the first dot.
     */
    private int lastIndex = 0; // 上个点的索引

    /**
     * One reusable page view per image, created in setIndicator and handed out by the adapter by
     * position.
     */
    private List<ImageView> viewPagerImageviews = new ArrayList<ImageView>();

    private List<Integer> mImages = new ArrayList<Integer>(); // 广告页集合

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        mExperienceTextView = (TextView) findViewById(R.id.experienceTextView);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewGroup = (LinearLayout) findViewById(R.id.viewGroup);


        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // On the last page (index 3 with four images) the button replaces the dot row; any
                // other page hides the button and shows the dots.
                if(position == (mImages.size() - 1)){//最后一页
                    mExperienceTextView.setVisibility(View.VISIBLE);
                    mViewGroup.setVisibility(View.GONE);
                }else{
                    mExperienceTextView.setVisibility(View.GONE);
                    mViewGroup.setVisibility(View.VISIBLE);
                }
                // The ViewPager only reports positions 0 to size-1, so the modulo leaves the
                // position unchanged; for example, position 2 of 4 gives dot 2.
                int indexPosition = (position % mImages.size());// 设置小圆点是否可用ui提示

                // Enables the new dot and disables the previous one, then records the new index
                // for the next page change.
                mViewGroup.getChildAt(indexPosition).setEnabled(true);
                mViewGroup.getChildAt(lastIndex).setEnabled(false);

                lastIndex = indexPosition;

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        mExperienceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag is stored before leaving; finish() then removes this screen from the
                // back stack, so Back does not return to it.
                User.get(WelcomeActivity.this).setIsWelcome(true);

                Intent it = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(it);
                finish();
            }
        });

        // Runs after the listeners are set but before any paging, because getCount and
        // onPageSelected depend on mImages being filled.
        setImage();

    }

    /**
     * 设置页面<br>
     */
    private void setImage() {

        mImages.add(R.drawable.ic_banner_1);
        mImages.add(R.drawable.ic_banner_2);
        mImages.add(R.drawable.ic_banner_3);
        mImages.add(R.drawable.ic_banner_4);

        // Must run before setAdapter: instantiateItem takes a modulo of
        // viewPagerImageviews.size(), which would divide by zero on an empty list.
        setIndicator();

        mViewPager.setAdapter(mAdapter);
    }

    /**
     * 设置广告页点切换
     */
    private void setIndicator() {

        for (int i = 0; i < mImages.size(); i++) {
            ImageView imgPager = new ImageView(this);
            viewPagerImageviews.add(imgPager);

            ImageView iv_point = new ImageView(this);
            iv_point.setBackgroundResource(R.drawable.point_selector);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.welcome_point_margin);


            iv_point.setLayoutParams(params);
            mViewGroup.addView(iv_point);

            // Only the first dot starts enabled, which matches the initial page 0 and lastIndex =
            // 0.
            if (i == 0) {
                iv_point.setEnabled(true);
            } else {
                iv_point.setEnabled(false);
            }
        }
    }

    /**
     * ViewPager的适配器
     */
    private PagerAdapter mAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        // Leaves the view in the container; instantiateItem detaches a reused view from any parent
        // before adding it again.
        @Override
        public void destroyItem(View container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(View container, int position) {

            final ImageView img_pager = viewPagerImageviews.get(position
                    % viewPagerImageviews.size());
            ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            img_pager.setLayoutParams(params);
            img_pager.setScaleType(scaleType);

            img_pager.setBackgroundResource(mImages.get(position));

            // A View can have only one parent, so a page view that is still attached is removed
            // first; otherwise addView would throw IllegalStateException.
            ViewParent vp = img_pager.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(img_pager);
            }
            ((ViewGroup) container).addView(img_pager);

            return img_pager;
        }
    };
}
