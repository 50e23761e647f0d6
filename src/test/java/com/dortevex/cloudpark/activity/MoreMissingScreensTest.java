package com.dortevex.cloudpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.more.IntegralActivity;
import com.dortevex.cloudpark.more.UserExplainActivity;
import com.dortevex.cloudpark.movecar.MoveCarListActivity;
import com.dortevex.cloudpark.operator.OperatorHelpActivity;
import com.dortevex.cloudpark.setting.ApplyInfoActivity;
import com.dortevex.cloudpark.setting.LatelyLoginActivity;
import com.dortevex.cloudpark.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Features whose screens were missing: each row of the "more" menu opens its screen, which
 * shows its title; the settings screen leads on to the recent logins and the application info.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreMissingScreensTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000001"); // one role, so the help row shows instead of the role switch
    }

    @Test
    public void eachRowOpensItsScreen() {
        Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        Harness.settle();
        opens(more, R.id.helpLinearLayout, OperatorHelpActivity.class, "帮助");
        opens(more, R.id.integralLinearLayout, IntegralActivity.class, "我的积分");
        opens(more, R.id.instructionsLinearLayout, UserExplainActivity.class, "使用说明");
        opens(more, R.id.moveCarLinearLayout, MoveCarListActivity.class, "挪车");
        Activity setting = opens(more, R.id.settingLinearLayout, SettingActivity.class, "设置");
        opens(setting, R.id.latelyLoginTextView, LatelyLoginActivity.class, null);
        opens(setting, R.id.applyInfoTextView, ApplyInfoActivity.class, null);
    }

    /** Taps the row and starts the screen it asks for; checks the screen's title when given. */
    private static Activity opens(Activity from, int row, Class<? extends Activity> screen, String title) {
        shadowOf(from).clearNextStartedActivities();
        assertTrue(from.findViewById(row).isShown());
        from.findViewById(row).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, next).setup().get();
        Harness.settle();
        if (title != null) {
            assertEquals(title, ((TextView) opened.findViewById(R.id.title)).getText().toString());
        }
        return opened;
    }
}
