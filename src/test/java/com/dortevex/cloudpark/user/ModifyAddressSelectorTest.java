package com.dortevex.cloudpark.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J9 Edit the profile, address: in the selector each pick loads the next level from the backend,
 * and picking the street closes the selector and shows province, city, county and street.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyAddressSelectorTest {

    @Test
    public void pickingEveryLevelShowsTheWholeAddress() {
        Harness.start();
        ModifyAddressActivity activity = Robolectric.buildActivity(ModifyAddressActivity.class).setup().get();
        activity.findViewById(R.id.addressRelativeLayout).performClick();
        Dialog selector = ShadowDialog.getLatestDialog();
        ListView list = (ListView) selector.findViewById(R.id.widget_address_list);

        StringBuilder picked = new StringBuilder();
        for (int level = 0; level < 4; level++) { // province, city, county, street
            Harness.settle();
            picked.append(((JSONObject) list.getAdapter().getItem(0)).optString("areaname"));
            list.performItemClick(null, 0, 0);
        }

        assertFalse(selector.isShowing());
        assertEquals(picked.toString(), ((TextView) activity.findViewById(R.id.addressTextView)).getText().toString());
    }
}
