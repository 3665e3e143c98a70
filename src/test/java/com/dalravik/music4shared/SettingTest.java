/*
 * A Robolectric test for the save folder setting. The path starts as the public Downloads
 * directory. The change button asks for a folder with ACTION_OPEN_DOCUMENT_TREE, and the returned
 * tree URI is stored as the save path, the tree-URI flag is set, and the URI is shown. Reset
 * restores the Downloads path, clears the flag and shows the path again.
 */
package com.dalravik.music4shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void folderPickedThroughTheSystemPickerThenResetToDefault() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        Preference preference = new Preference(setting);
        TextView savePath = setting.findViewById(R.id.savePath);
        String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        assertEquals(downloads, savePath.getText().toString());

        setting.findViewById(R.id.change).performClick();
        // The picker is started for a result, so the request can be read back and answered below.
        ShadowActivity.IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        String tree = "content://com.android.externalstorage.documents/tree/primary%3AMusic";
        // receiveResult hands RESULT_OK and the tree URI to the screen, as if the picker had
        // answered.
        shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
        assertEquals(tree, preference.getSavePath());
        assertTrue(preference.getTreeUri());
        assertEquals(tree, savePath.getText().toString());

        // Reset has to undo both the stored path and the tree-URI flag, and also the text on
        // screen.
        setting.findViewById(R.id.reset).performClick();
        assertEquals(downloads, preference.getSavePath());
        assertFalse(preference.getTreeUri());
        assertEquals(downloads, savePath.getText().toString());
    }
}
