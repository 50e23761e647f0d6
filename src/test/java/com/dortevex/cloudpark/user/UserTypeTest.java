/*
 * Builds an operator-side user and an order directly, without the harness, then opens the order
 * details screen to see which profit pair it shows. Two role entries are stored: the operator role
 * with iscurrent 0 and the field role with iscurrent 1. The order carries both an operator and an
 * owner profit pair, so only a choice based on the current role yields 8.00 and 40%.
 */
package com.dortevex.cloudpark.user;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.order.OperatorOrderDetailedActivity;
import com.dortevex.life.user.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J: an operator-side account reads an order's details. The profit shown is the share of the
 * account's current role (the stored role entry with iscurrent 1), not of another role it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTypeTest {

    @Test
    public void orderDetailsShowTheCurrentRolesProfit() throws Exception {
        JSONArray roles = new JSONArray()
                .put(new JSONObject().put("roleid", UserType.TYPE_OPERATOR).put("iscurrent", 0).put("userroleid", "r1"))
                .put(new JSONObject().put("roleid", UserType.TYPE_FIELD).put("iscurrent", 1).put("userroleid", "r2"));
        // The roles are stored as a JSON array string through setUserInfo. The non-current role
        // comes first, so a screen that just took the first entry would show the operator's 2.00
        // and 10%.
        User.get(RuntimeEnvironment.getApplication()).setUserInfo(roles.toString());

        JSONObject order = new JSONObject()
                .put("type", 0)
                .put("parkinglotname", "科技园停车场")
                .put("operatorprofit", "2.00").put("operatorprofitsharing", "10")
                .put("ownerprofit", "8.00").put("ownerprofitsharing", "40")
                .put("appointmentduration", 15).put("appointmentstarttime", 0L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OperatorOrderDetailedActivity.class);
        intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", order.toString());
        OperatorOrderDetailedActivity activity =
                Robolectric.buildActivity(OperatorOrderDetailedActivity.class, intent).setup().get();

        // 8.00 and 40 come from ownerprofit and ownerprofitsharing, and the screen adds the % sign
        // to the sharing value.
        assertEquals("8.00", ((TextView) activity.findViewById(R.id.moneyImageView)).getText().toString());
        assertEquals("40%", ((TextView) activity.findViewById(R.id.proportionTextView)).getText().toString());
    }
}
