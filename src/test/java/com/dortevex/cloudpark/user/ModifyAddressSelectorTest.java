package com.dortevex.cloudpark.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Edit the profile, address: in the selector each pick loads the next level from the backend,
 * and picking the street closes the selector and shows province, city, county and street; saving
 * stores them with the typed detail as the profile's address.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyAddressSelectorTest {

    @Test
    public void pickingEveryLevelShowsTheWholeAddressAndSavingStoresIt() throws Exception {
        Harness.start();
        Harness.signIn("13800000001");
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

        ((EditText) activity.findViewById(R.id.editText)).setText("宝源路1号");
        activity.findViewById(R.id.keepButton).performClick();
        Harness.settle();
        assertEquals(picked + "宝源路1号", Backend.start().records("users").getJSONObject(0).getString("address"));
    }
}
