/*
 * Tests sending feedback: a signed-in user types a text and taps send, and then the stored server
 * record and the page's finishing state are checked.
 */
package com.dortevex.cloudpark.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Send feedback: the text goes to the server under the user's id and phone, then the page closes. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void feedbackIsStoredAndThePageCloses() throws Exception {
        Harness.start();
        Harness.signIn("13800000001");
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedbackEditText)).setText("希望增加夜间停车优惠");
        activity.findViewById(R.id.feedbackButton).performClick();
        Harness.settle();
        // A second of main looper time passes before isFinishing is read, so a close posted with a
        // delay is counted too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        JSONObject feedback = Backend.start().records("feedback").getJSONObject(0);
        // The record ties the feedback to the user's id, 10001 for this sign-in, and the signed-in
        // phone is stored in the title field.
        assertEquals("10001", feedback.getString("feedbackuserid"));
        assertEquals("13800000001", feedback.getString("title"));
        assertEquals("希望增加夜间停车优惠", feedback.getString("content"));
        assertTrue(activity.isFinishing());
    }
}
