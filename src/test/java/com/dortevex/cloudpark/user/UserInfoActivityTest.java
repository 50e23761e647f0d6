/*
 * Exercises the profile screen against the seeded account 13800000001; each test starts the
 * harness and signs in on its own. Every change goes through a screen or intent the profile
 * starts. The nickname editor is built from the started intent, the album and crop steps are
 * answered with receiveResult, and the dialogs are reached through ShadowDialog. Each test ends by
 * reading the first users record, so the stored field, not only the view, proves the change.
 */
package com.dortevex.cloudpark.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Edit my profile: the profile shows the stored record; the nickname row opens its editor with
 * the current value, saving stores the new one and the profile shows it on return; a picture
 * picked from the album and cropped is uploaded as the avatar; the car type picker opens on the
 * first type when none is stored, and confirming it stores that type.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    @Test
    public void aNewNicknameIsStoredAndShown() throws Exception {
        Harness.start();
        Harness.signIn("13800000001");
        ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class).setup();
        UserInfoActivity profile = controller.get();
        Harness.settle();
        // The same view reference is checked again after resume, so the test relies on the profile
        // updating this view in place.
        TextView nick = profile.findViewById(R.id.nickTextView);
        assertEquals("张司机", nick.getText().toString());
        assertEquals("粤B12345", ((TextView) profile.findViewById(R.id.catNumberTextView)).getText().toString());

        profile.findViewById(R.id.nickRelativeLayout).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivity();
        ModifyNickNameActivity editor = Robolectric.buildActivity(ModifyNickNameActivity.class, edit).setup().get();
        EditText field = editor.findViewById(R.id.editText);
        assertEquals("张司机", field.getText().toString());
        field.setText("老张");
        editor.findViewById(R.id.keepButton).performClick();
        Harness.settle();
        // The main looper gets one more second beyond settle, and the editor is expected to be
        // finishing only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(editor.isFinishing());
        assertEquals("老张", Backend.start().records("users").getJSONObject(0).getString("nickname"));

        // pause().resume() stands in for coming back from the editor. No result is delivered to
        // the profile, so it must refresh the nickname when it resumes.
        controller.pause().resume();
        Harness.settle();
        assertEquals("老张", nick.getText().toString());
    }

    @Test
    public void theCarTypePickerStoresTheTypeItShows() throws Exception {
        Harness.start();
        Harness.signIn("13800000001");
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        Harness.settle();
        profile.findViewById(R.id.catTypeRelativeLayout).performClick();
        // OK is pressed without turning the wheel. With no car type stored, the wheel starts on
        // the first type, 轿车, and that is what gets saved.
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick(); // the wheel shows 轿车
        Harness.settle();
        assertEquals("轿车", Backend.start().records("users").getJSONObject(0).getString("carmodel"));
    }

    @Test
    public void aCroppedPictureFromTheAlbumBecomesTheAvatar() throws Exception {
        Harness.start();
        Harness.signIn("13800000001");
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        profile.findViewById(R.id.userIconRelativeLayout).performClick();
        LinearLayout items = ShadowDialog.getLatestDialog().findViewById(R.id.widget_action_sheet_items);
        // The album entry is the last child of the action sheet's items, so getChildCount() - 1
        // picks it however many entries come before it.
        items.getChildAt(items.getChildCount() - 1).performClick(); // 相册
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answering the pick with a content URI and RESULT_OK leads the profile to start the crop
        // step next.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop intent names its output file. No crop app runs, so the test writes three bytes
        // there itself, then returns RESULT_OK with no data.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), new byte[]{1, 2, 3}); // the crop app writes the picture
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);
        Harness.settle();

        // The upload is judged by the stored avatar URL. Only the "/files/avatar/10001-" prefix is
        // fixed; the rest of the file name varies, so only the prefix is checked.
        assertTrue(Backend.start().records("users").getJSONObject(0).getString("avatarurl").contains("/files/avatar/10001-"));
    }
}
