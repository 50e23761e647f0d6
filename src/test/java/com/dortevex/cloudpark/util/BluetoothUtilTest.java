/*
 * Seeds one phone holder row into the device content provider before each test, then reads it back
 * through two screens. The list test checks how the stored colon-separated MAC is displayed. The
 * navigation test installs a Gaode package and opens the holder screen by its jid. It then picks
 * the Gaode entry from the navigation sheet and reads the destination from the query of the
 * started intent's URI.
 */
package com.dortevex.cloudpark.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.phoneholder.PhoneholderActivity;
import com.dortevex.cloudpark.phoneholder.PhoneholderListActivity;
import com.dortevex.life.user.User;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Phone holders: the device table keys a holder by its MAC in colon form; the list shows it
 * without colons, and "navigate to my car" hands Gaode the holder's stored Baidu (BD-09) position
 * converted to Gaode's GCJ-02.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilTest {
    /**
     * The colon form is both the table key and the value the holder screen is opened with.
     */
    private static final String JID = "A1:B2:C3:D4:E5:F6";
    private static final double BD_LNG = 114.057868;
    private static final double BD_LAT = 22.543099;
    private Application mApp;

    @Before
    public void addHolder() {
        mApp = RuntimeEnvironment.getApplication();
        // The same number is written as add_user below, which ties the seeded holder to the
        // current user.
        User.get(mApp).setUsername("13800138000");
        ContentValues values = new ContentValues();
        values.put("jid", JID);
        values.put("name", "我的支架");
        values.put("type", "ym");
        values.put("model", "m2");
        values.put("owner", 0);
        values.put("online", 0);
        values.put("add_user", "13800138000");
        // The coordinates are stored as strings in BD-09; the navigation test expects them
        // converted before they reach Gaode.
        values.put("longitude", "" + BD_LNG);
        values.put("latitude", "" + BD_LAT);
        mApp.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
    }

    @Test
    public void holderListShowsMacWithoutColons() {
        PhoneholderListActivity activity = Robolectric.buildActivity(PhoneholderListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        // Position 0 reads the single seeded holder.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("A1B2C3D4E5F6", ((TextView) row.findViewById(R.id.macTextView)).getText().toString());
    }

    @Test
    public void gaodeNavigationGetsTheHolderPositionInGcj02() {
        // Both location permissions are granted and Gaode is installed before the screen is built,
        // so the sheet is shown with that setup in place.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        PackageInfo gaode = new PackageInfo();
        gaode.packageName = "com.autonavi.minimap";
        gaode.applicationInfo = new ApplicationInfo();
        gaode.applicationInfo.packageName = gaode.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(gaode);

        Intent intent = new Intent(mApp, PhoneholderActivity.class);
        intent.putExtra("com.dortevex.EXTRA_JID", JID);
        PhoneholderActivity activity = Robolectric.buildActivity(PhoneholderActivity.class, intent).setup().get();
        // onNavigationClick is called directly with a null view, and the sheet it shows is picked
        // up as the latest dialog.
        activity.onNavigationClick(null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The Gaode entry is found by its visible string rather than by an id, using findText over
        // the sheet's whole view tree.
        findText(sheet.getWindow().getDecorView(), activity.getString(R.string.bespeak_order_bespeak_gad_map)).performClick();
        // The main looper gets three seconds so the work posted by the sheet click can start the
        // navigation intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        Uri uri = started.getData();
        // GCJ-02 lies about 0.0065 deg west and 0.006 deg south of BD-09 here.
        assertEquals(BD_LNG - 0.0065, Double.parseDouble(uri.getQueryParameter("dlon")), 0.001);
        // A tolerance of 0.001 degrees allows for the exact conversion. With these inputs the
        // expected values are about 114.051368 and 22.537099.
        assertEquals(BD_LAT - 0.006, Double.parseDouble(uri.getQueryParameter("dlat")), 0.001);
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals the string. A view is
     * checked before its children, and children in index order. If nothing matches it returns
     * null, and the caller's performClick would then throw a NullPointerException.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
