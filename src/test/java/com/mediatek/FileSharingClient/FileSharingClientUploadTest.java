/*
 * Exercises the FileSharingClientUpload picker on local storage. The picker starts at /sdcard and
 * the setup clicks into LOCAL; the tests then check browsing, the checkboxes, the Upload button's
 * state and the result intent. The result holds the parent folder plus names and folder flags in
 * list order, the same extras FileSharingClientActivityTest feeds back by hand. File helpers come
 * from that test class.
 */
package com.mediatek.FileSharingClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The picker over /sdcard/FileSharingClientUploadTest: sub/g.txt and a.txt. */
@RunWith(RobolectricTestRunner.class)
public class FileSharingClientUploadTest {
    /**
     * Created by startPicker and removed by removeLocal around each test.
     */
    private static final File LOCAL = new File("/sdcard/FileSharingClientUploadTest");
    private Activity picker;
    private ListView list;

    @Before
    public void startPicker() throws Exception {
        new File(LOCAL, "sub").mkdirs();
        FileSharingClientActivityTest.write(new File(LOCAL, "sub/g.txt"), 1);
        FileSharingClientActivityTest.write(new File(LOCAL, "a.txt"), 3);
        picker = Robolectric.buildActivity(FileSharingClientUpload.class).setup().get();
        list = picker.findViewById(R.id.upload_lv_itemlist);
        // The picker opens at /sdcard; clicking LOCAL's folder row enters it.
        assertEquals("/sdcard", path());
        click(LOCAL.getName());
    }

    @After
    public void removeLocal() {
        FileSharingClientActivityTest.delete(LOCAL);
    }

    @Test
    public void returnsTheFolderAndTheCheckedItems() {
        assertEquals(LOCAL.getPath(), path());
        assertEquals(List.of("sub|", "a.txt|3B"), rows());
        Button upload = picker.findViewById(R.id.upload_btn_upload);
        // Disabled while nothing is checked. Checking a.txt enables it and checking it again
        // disables it.
        assertFalse(upload.isEnabled());
        check(1);
        assertTrue(upload.isEnabled());
        check(1);
        assertFalse(upload.isEnabled());
        // The test browses into sub and back to LOCAL, then checks both rows, so both appear in
        // the result in list order.
        click("sub");
        assertEquals(List.of("g.txt|1B"), rows());
        picker.onBackPressed();
        assertEquals(LOCAL.getPath(), path());
        check(0);
        check(1);
        upload.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(LOCAL.getPath(), result.getStringExtra(FileSharingClientUtility.ACTIVITY_RESULT_PARENT));
        assertArrayEquals(new String[] {"sub", "a.txt"}, result.getStringArrayExtra(FileSharingClientUtility.ACTIVITY_RESULT_NAMES));
        // sub is a folder and a.txt is not.
        assertArrayEquals(new boolean[] {true, false}, result.getBooleanArrayExtra(FileSharingClientUtility.ACTIVITY_RESULT_TYPES));
    }

    @Test
    public void backAtSdcardClosesWithNoResult() {
        // From LOCAL, the first back goes up to /sdcard; only a back at /sdcard finishes with
        // RESULT_CANCELED and no intent.
        picker.onBackPressed();
        assertEquals("/sdcard", path());
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
    }

    @Test
    public void aFolderThatCannotBeListedShowsNoRows() {
        // sub is deleted after LOCAL was listed, so listing it fails. The picker still enters it
        // and shows its path, with an empty list whose count matches its adapter.
        FileSharingClientActivityTest.delete(new File(LOCAL, "sub"));
        click("sub");
        assertEquals(list.getAdapter().getCount(), list.getCount());
        assertEquals(LOCAL.getPath() + "/sub", path());
        assertEquals(List.of(), rows());
    }

    private String path() {
        return ((TextView) picker.findViewById(R.id.upload_tv_path)).getText().toString();
    }

    private List<String> rows() {
        return FtpServer.rows(list, R.id.upload_lv_item_name, R.id.upload_lv_item_size);
    }

    private void click(String name) {
        // The text "name|" equals only a folder row, whose size text is empty; for a file row,
        // indexOf would give -1.
        list.performItemClick(null, rows().indexOf(name + "|"), 0);
    }

    /**
     * Each call clicks the checkbox on a freshly built view. Since the next getView builds
     * another, checking twice to uncheck shows the state is kept by the adapter, not the view.
     */
    private void check(int position) {
        ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.upload_lv_item_state)).performClick();
    }
}
