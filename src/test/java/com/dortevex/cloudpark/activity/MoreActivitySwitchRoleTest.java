/*
 * Drives a role switch end to end. The second test account, shown as 运营用户, picks 切换为普通用户 from the
 * action sheet on MoreActivity. The test then reads the stub backend's roles records and the
 * activity the app started. The restart intent is built into a SplashActivity to check that it
 * routes on to NormalMainActivity.
 */
package com.dortevex.cloudpark.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Switch role: an investor who also holds the driver role switches to it from the "me" page;
 * the server makes it current and the app restarts from the splash into the driver's map.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreActivitySwitchRoleTest {

    @Test
    public void switchingToTheDriverRoleRestartsIntoTheMap() throws Exception {
        Harness.start();
        Harness.signIn("13800000002");
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        Harness.settle();
        assertEquals("运营用户", ((TextView) more.findViewById(R.id.userTypeTextView)).getText().toString());

        more.findViewById(R.id.switchLinearLayout).performClick();
        // The latest dialog is the action sheet just opened by the switch row; its items are
        // matched by text rather than by position.
        LinearLayout items = ShadowDialog.getLatestDialog().findViewById(R.id.widget_action_sheet_items);
        View lease = null;
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (item instanceof TextView && "切换为普通用户".contentEquals(((TextView) item).getText())) lease = item;
        }
        lease.performClick();
        Harness.settle();
        // Advances the main looper's clock by one second, so work posted with a delay also runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Rows are read by index, so indexes 1 and 2 depend on the order in which the backend
        // seeded the roles.
        JSONArray roles = Backend.start().records("roles");
        assertEquals("0", roles.getJSONObject(1).getString("iscurrent")); // 60002 investor
        assertEquals("1", roles.getJSONObject(2).getString("iscurrent")); // 60003 driver
        // The restart goes to SplashActivity rather than straight to the map, so the splash is run
        // next to see where it routes.
        Intent restart = shadowOf(more).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        Harness.settle();
        assertEquals(NormalMainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
