/*
 * Walks through the message screen for driver 13800000001. The test checks that the first list row
 * shows the welcome message with its unread marker. Clicking the row must set the server's
 * readstatus to "1" and start MessageDetailsActivity. The test builds that screen from the started
 * intent and checks its type and text. It then switches to the read tab, deletes the one row there
 * through the confirm dialog, and checks that the server and the list both lose the message.
 */
package com.dortevex.cloudpark.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Read messages: the driver's unread message is listed; opening it marks it read and shows its
 * details; it then sits under "已读", from where it can be deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {

    /**
     * Reads the text of the TextView under id inside the given view; it throws if the id names no
     * TextView there.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void readingAMessageMarksItReadAndItCanBeDeleted() throws Exception {
        Harness.start();
        Harness.signIn("13800000001");
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        Harness.settle();
        ListView list = ((PullToRefreshListView) messages.findViewById(R.id.listview)).getRefreshableView();
        // Robolectric does not lay out the list by itself; populateItems creates the child views
        // that getChildAt reads.
        shadowOf(list).populateItems();
        // Headers come before data rows, so with one pull header the first message sits at child
        // and position 1.
        int first = list.getHeaderViewsCount();
        assertEquals("欢迎使用云停车", text(list.getChildAt(first), R.id.msgTextView));
        assertEquals(View.VISIBLE, list.getChildAt(first).findViewById(R.id.noReadIconRelativeLayout).getVisibility());

        // The position and id both equal first, the adapter index of the first message row.
        list.performItemClick(list.getChildAt(first), first, first);
        Harness.settle();
        assertEquals("1", Backend.start().records("messages").getJSONObject(0).getString("readstatus"));
        Intent open = shadowOf(messages).getNextStartedActivity();
        // The details screen is built from the exact intent the list started, so it sees the same
        // extras.
        MessageDetailsActivity details = Robolectric.buildActivity(MessageDetailsActivity.class, open).setup().get();
        assertEquals("消息", text(details.findViewById(android.R.id.content), R.id.typeTextView));
        assertEquals("欢迎使用云停车", text(details.findViewById(android.R.id.content), R.id.msgTextView));

        messages.findViewById(R.id.hasReadRelativeLayout).performClick();
        Harness.settle();
        shadowOf(list).populateItems();
        // Rows are the adapter count minus headers and footers; a count of 3 with one header and
        // one footer gives 1.
        assertEquals(1, list.getAdapter().getCount() - first - list.getFooterViewsCount());
        list.getChildAt(first).findViewById(R.id.removeRelativeLayout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();
        assertEquals(1, Backend.start().records("messages").length()); // only the investor's is left
        // The list refreshes after the delete, so its data rows drop from 1 to 0.
        assertEquals(0, list.getAdapter().getCount() - first - list.getFooterViewsCount());
    }
}
