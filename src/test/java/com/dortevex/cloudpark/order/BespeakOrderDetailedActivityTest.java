/*
 * Opens the finished-reservation details screen twice, from a JSON order string such as the order
 * history passes. An order with orderprocess 8 must be labelled "预约+租赁". An order with
 * orderprocess 6 must be labelled "预约", and its appointmentfee "1" must show as "1元".
 */
package com.dortevex.cloudpark.order;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.dortevex.cloudpark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A finished reservation's details, as the order history opens them: a reservation followed by a
 * lease that the server settled (state 8) is labelled as both; a reservation alone (state 6) shows its fee in yuan.
 */
@RunWith(RobolectricTestRunner.class)
public class BespeakOrderDetailedActivityTest {

    /**
     * Builds the screen with a fixed parking id and the order as a JSON string under
     * EXTRA_ORDER_INFO, then runs it through setup.
     */
    private static BespeakOrderDetailedActivity open(String order) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), BespeakOrderDetailedActivity.class)
                .putExtra("com.dortevex.EXTRA_PARKING_ID", "50001")
                .putExtra("com.dortevex.EXTRA_ORDER_INFO", order);
        return Robolectric.buildActivity(BespeakOrderDetailedActivity.class, it).setup().get();
    }

    @Test
    public void theLabelAndFeeFollowTheOrderState() {
        // The times are epoch milliseconds: the rent starts 300000 ms (5 minutes) after the
        // reservation and runs 3600000 ms, matching rentduration 60.
        BespeakOrderDetailedActivity leased = open("{\"orderprocess\":8,\"appointmentfee\":\"1\",\"actualtotalcost\":\"3\","
                + "\"appointmentstarttime\":1765000000000,\"rentstarttime\":1765000300000,\"rentendtime\":1765003900000,\"rentduration\":60}");
        assertEquals("预约+租赁", ((TextView) leased.findViewById(R.id.typeTextView)).getText().toString());

        // Unlike the leased order, this one carries appointmentduration and no rent fields.
        BespeakOrderDetailedActivity reserved = open("{\"orderprocess\":6,\"appointmentfee\":\"1\",\"actualtotalcost\":\"1\","
                + "\"appointmentstarttime\":1765000000000,\"appointmentduration\":15}");
        assertEquals("预约", ((TextView) reserved.findViewById(R.id.typeTextView)).getText().toString());
        // The fee string "1" is shown with "元" appended and no decimal part added.
        assertEquals("1元", ((TextView) reserved.findViewById(R.id.bespeakMonetTextView)).getText().toString());
    }
}
