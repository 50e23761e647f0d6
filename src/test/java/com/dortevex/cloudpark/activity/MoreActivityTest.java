/*
 * Walks the driver account through MoreActivity. On the first visit, the page starts
 * MoreGuideActivity and shows the phone number, the role and the balance. The order and feedback
 * rows each start their own screen. Tapping breakRelativeLayout twice finishes the guide and sets
 * isMoreFirst, after which a new MoreActivity starts nothing.
 */
package com.dortevex.cloudpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.guide.MoreGuideActivity;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.order.OrderListActivity;
import com.dortevex.cloudpark.setting.FeedbackActivity;
import com.dortevex.life.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The "me" page: the driver sees name, role and balance, the rows open the driver's screens,
 * and the coach marks show over it until they have been tapped through once.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

    /**
     * Pops the oldest started intent that has not been read yet and returns its class name.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Reads the view's text as a plain String so it can be compared with assertEquals.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theDriversPageShowsTheAccountAndOpensItsScreens() {
        Harness.start();
        Harness.signIn("13800000001");
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        Harness.settle();
        // The guide intent is popped first, so the later next() calls return the screens opened by
        // the row clicks, in order.
        Intent guide = shadowOf(more).getNextStartedActivity();
        assertEquals(MoreGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("13800000001", text(more, R.id.userNameTextView));
        assertEquals("普通用户", text(more, R.id.userTypeTextView));
        // The balance shows as "100.0" for this seeded account.
        assertEquals("100.0", text(more, R.id.balanceTextView));

        more.findViewById(R.id.orderLinearLayout).performClick();
        assertEquals(OrderListActivity.class.getName(), next(more));
        more.findViewById(R.id.feedbackLinearLayout).performClick();
        assertEquals(FeedbackActivity.class.getName(), next(more));

        // The guide is built from the intent MoreActivity started, the same way the system would
        // launch it.
        MoreGuideActivity marks = Robolectric.buildActivity(MoreGuideActivity.class, guide).setup().get();
        marks.findViewById(R.id.breakRelativeLayout).performClick(); // switch-role tip
        marks.findViewById(R.id.breakRelativeLayout).performClick(); // OAD tip
        // The second tap ends the guide, so there are exactly two tips.
        assertTrue(marks.isFinishing());
        // The flag is read from the stored User through the page's context, so a new page sees it
        // too.
        assertTrue(User.get(more).isMoreFirst());
        MoreActivity again = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // No intent at all shows the guide is skipped once the flag is set.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
