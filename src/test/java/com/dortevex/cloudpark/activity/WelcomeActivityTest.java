/*
 * Walks the welcome tour page by page and checks the dots, the experience button and the screen
 * its click opens.
 */
package com.dortevex.cloudpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.login.LoginActivity;
import com.dortevex.life.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * First-run welcome tour: four pages with dots; the last page offers "立即体验", which marks the
 * tour seen and opens the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void swipingToTheLastPageAndExperiencingOpensLogin() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        LinearLayout dots = activity.findViewById(R.id.viewGroup);
        View experience = activity.findViewById(R.id.experienceTextView);
        assertEquals(4, dots.getChildCount());

        // Starts at page 1 because page 0 is current after setup; each step checks that the dot
        // for the new page is enabled.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            assertTrue(dots.getChildAt(page).isEnabled());
        }
        // After page 3, the last of the four, the experience view shows and the dot row is hidden.
        assertEquals(View.VISIBLE, experience.getVisibility());
        assertEquals(View.GONE, dots.getVisibility());

        experience.performClick();
        // The click must store the seen flag, so a later splash start goes to login instead of the
        // tour.
        assertTrue(User.get(activity).isWelcome());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
