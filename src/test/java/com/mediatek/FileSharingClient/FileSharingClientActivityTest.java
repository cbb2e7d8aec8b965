/*
 * Drives FileSharingClientActivity under Robolectric against a real pyftpdlib server that runs on
 * a free port over a temporary folder. It then checks what the path text and item list show after
 * browsing, downloading, deleting, uploading and cancelling. Every test keeps one order:
 * startServer builds the tree and the server, start launches the activity with the login extras
 * and settles, a helper acts on the UI and settles again, and stopServer stops the server and
 * removes what the tests left under /sdcard. Rows are compared as "name|size" strings, where a
 * folder's size text is empty.
 */
package com.mediatek.FileSharingClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The client's jobs against pyftpdlib over a temporary folder: a/inner.txt, a/b/deep.txt, one.txt, two.bin. */
@RunWith(RobolectricTestRunner.class)
public class FileSharingClientActivityTest {
    /**
     * Context-menu ids for a row. They reuse Menu.FIRST, so DOWNLOAD equals UPLOAD and DELETE
     * equals EXIT in value; the call path, onContextItemSelected or clickMenuItem, decides which
     * menu is meant.
     */
    private static final int DOWNLOAD = Menu.FIRST, DELETE = Menu.FIRST + 1;
    private static final int UPLOAD = Menu.FIRST, EXIT = Menu.FIRST + 1;
    /**
     * The activity's download target. It lies outside the TemporaryFolder, so stopServer deletes
     * by hand each name the tests download.
     */
    private static final File DOWNLOADS = new File("/sdcard/FileSharingDownloads");
    /**
     * Local source tree for uploads, handed to the activity as the picker's parent folder.
     */
    private static final File LOCAL = new File("/sdcard/FileSharingClientActivityTest");

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File root;
    private FtpServer server;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        root = folder.getRoot();
        // mkdirs creates both a and a/b before the files inside them are written.
        new File(root, "a/b").mkdirs();
        write(new File(root, "a/inner.txt"), 3);
        write(new File(root, "a/b/deep.txt"), 4);
        write(new File(root, "one.txt"), 5);
        // 2000 bytes is listed as "1.95KB": 2000 / 1024 = 1.953…, truncated to two decimals.
        write(new File(root, "two.bin"), 2000);
        // The constructor returns only once the port accepts connections, so start can connect at
        // once.
        server = new FtpServer(root, FtpServer.freePort(), "user", "secret");
        // Downloads and uploads check this state; one test switches it to removed after
        // connecting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // delete recurses, so removing "a" also removes a/b and its files.
        delete(new File(DOWNLOADS, "two.bin"));
        delete(new File(DOWNLOADS, "one.txt"));
        delete(new File(DOWNLOADS, "a"));
        delete(LOCAL);
    }

    @Test
    public void connectsAndListsTheRootFoldersFirst() throws Exception {
        start("secret");
        assertEquals("/", path());
        // Folders come before files, and sizes go through fileSizeToString: one.txt holds 5 bytes,
        // so "5B".
        assertEquals(List.of("a|", "one.txt|5B", "two.bin|1.95KB"), rows());
    }

    @Test
    public void cannotConnectShowsToastAndFinishes() throws Exception {
        // A wrong password fails the login, so the activity shows the toast and finishes.
        start("wrong");
        assertEquals(activity.getString(R.string.dialog_cannot_connect), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // With the server stopped, the connection itself fails, and the activity finishes as well.
        server.stop();
        start("secret");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browsesIntoFoldersAndBack() throws Exception {
        start("secret");
        click("a");
        assertEquals("/a", path());
        assertEquals(List.of("b|", "inner.txt|3B"), rows());
        click("b");
        assertEquals("/a/b", path());
        assertEquals(List.of("deep.txt|4B"), rows());
        // Back goes up one level while the path is below "/"; at "/" it finishes the activity
        // instead.
        back();
        assertEquals("/a", path());
        back();
        assertEquals("/", path());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** While a browse or an upload has its result and the main looper has not taken it, the list still holds what it shows. */
    @Test
    public void theListKeepsItsRowsUntilABrowseOrAnUploadFinishes() throws Exception {
        // An empty local folder, uploaded later as the folder row "up".
        new File(LOCAL, "up").mkdirs();
        start("secret");
        ListView list = activity.findViewById(R.id.lv_itemlist);
        // Clears earlier log lines so awaitLog sees only those written by this browse.
        ShadowLog.reset();
        list.performItemClick(null, position("a"), 0);
        // awaitLog does not run the main looper, so the browse's result is still queued. Equal
        // counts show the adapter's data was not changed from the worker thread before the main
        // thread applies it.
        FtpServer.awaitLog("<<< BrowseThread.run");
        assertEquals(list.getAdapter().getCount(), list.getCount());
        FtpServer.settle();
        assertEquals(List.of("b|", "inner.txt|3B"), rows());
        pick(new String[] {"up"}, new boolean[] {true});
        FtpServer.awaitLog("<<< UploadThread.run");
        assertEquals(list.getAdapter().getCount(), list.getCount());
        FtpServer.settle();
        // The uploaded folder is listed among the folders, after "b" and before the files.
        assertEquals(List.of("b|", "up|", "inner.txt|3B"), rows());
    }

    @Test
    public void downloadsAFileAndAFolder() throws Exception {
        start("secret");
        // contextItem settles, so the download has finished before the bytes are compared.
        contextItem(DOWNLOAD, "two.bin");
        assertArrayEquals(Files.readAllBytes(new File(root, "two.bin").toPath()),
                Files.readAllBytes(new File(DOWNLOADS, "two.bin").toPath()));
        // Downloading a folder copies its whole tree, down to the nested b/deep.txt.
        contextItem(DOWNLOAD, "a");
        assertEquals(3, new File(DOWNLOADS, "a/inner.txt").length());
        assertEquals(4, new File(DOWNLOADS, "a/b/deep.txt").length());
    }

    @Test
    public void withoutSdCardDownloadAndUploadOnlyShowAToast() throws Exception {
        start("secret");
        // Set after start, so connecting and listing run while storage is mounted and only the
        // later actions see it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(DOWNLOAD, "two.bin");
        assertEquals(activity.getString(R.string.toast_sdcard_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(DOWNLOADS, "two.bin").exists());
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(UPLOAD);
        assertEquals(activity.getString(R.string.toast_sdcard_unavailable), ShadowToast.getTextOfLatestToast());
        // No picker was started, so upload stopped at the toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deletesAFileAndAFolderAfterYes() throws Exception {
        start("secret");
        contextItem(DELETE, "one.txt");
        // The negative button keeps the file; only the positive one sends the delete.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(root, "one.txt").exists());
        contextItem(DELETE, "one.txt");
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(root, "one.txt").exists());
        contextItem(DELETE, "a");
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(root, "a").exists());
        // After both deletes, only two.bin remains listed.
        assertEquals(List.of("two.bin|1.95KB"), rows());
    }

    @Test
    public void deleteRefusedByTheServerKeepsTheRow() throws Exception {
        start("secret");
        // The file is removed behind the server's back while its row stays listed, so the server's
        // delete fails: the toast shows and the list is unchanged.
        new File(root, "one.txt").delete();
        contextItem(DELETE, "one.txt");
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.toast_cannot_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("a|", "one.txt|5B", "two.bin|1.95KB"), rows());
    }

    @Test
    public void uploadsPickedFilesAndFoldersIntoTheCurrentFolder() throws Exception {
        new File(LOCAL, "up/sub").mkdirs();
        write(new File(LOCAL, "up/sub/z.txt"), 7);
        // one.txt already exists on the server at 5 bytes. The 10-byte upload replaces it, as the
        // "one.txt|10B" row shows.
        write(new File(LOCAL, "one.txt"), 10);
        write(new File(LOCAL, "new.txt"), 6);
        start("secret");
        // The folders array runs parallel to names: only "up" is a folder.
        pick(new String[] {"up", "one.txt", "new.txt"}, new boolean[] {true, false, false});
        FtpServer.settle();
        assertEquals(7, new File(root, "up/sub/z.txt").length());
        assertEquals(10, new File(root, "one.txt").length());
        assertEquals(6, new File(root, "new.txt").length());
        // Folders a and up come first, one.txt and two.bin keep their places, and the new file
        // new.txt is listed last.
        assertEquals(List.of("a|", "up|", "one.txt|10B", "two.bin|1.95KB", "new.txt|6B"), rows());
    }

    /** Back on the progress dialog before the main looper runs: the download's first commands, the upload's STOR. */
    @Test
    public void backOnTheProgressDialogCancelsADownloadAndAnUpload() throws Exception {
        // 1 << 22 = 4194304 bytes, listed at the end as "4.00MB".
        write(new File(root, "large.bin"), 1 << 22);
        LOCAL.mkdirs();
        // 1 << 23 = 8388608 bytes.
        write(new File(LOCAL, "upload.bin"), 1 << 23);
        write(new File(LOCAL, "new.txt"), 6);
        start("secret");
        // chooseContextItem does not settle, so the progress dialog is still showing when cancel
        // presses back.
        chooseContextItem(DOWNLOAD, "large.bin");
        cancel();
        assertFalse(new File(DOWNLOADS, "large.bin").exists());
        // A download after the cancel still completes.
        contextItem(DOWNLOAD, "one.txt");
        assertEquals(5, new File(DOWNLOADS, "one.txt").length());

        pick(new String[] {"upload.bin"}, new boolean[] {false});
        File stored = new File(root, "upload.bin");
        // Spins for up to 10 s until the server has created the file, meaning the STOR has begun;
        // the cancel then falls mid-transfer.
        for (long end = System.nanoTime() + 10_000_000_000L; !stored.exists() && System.nanoTime() < end; ) Thread.onSpinWait();
        assertTrue(stored.exists());
        cancel();
        // After the cancel, the partly stored upload.bin is gone from the server.
        assertFalse(stored.exists());
        pick(new String[] {"new.txt"}, new boolean[] {false});
        FtpServer.settle();
        assertEquals(6, new File(root, "new.txt").length());
        // large.bin stays on the server and no upload.bin row appears.
        assertEquals(List.of("a|", "large.bin|4.00MB", "one.txt|5B", "two.bin|1.95KB", "new.txt|6B"), rows());
    }

    @Test
    public void exitFinishes() throws Exception {
        start("secret");
        // EXIT shares its value with DELETE but is clicked through the options menu.
        shadowOf(activity).clickMenuItem(EXIT);
        assertTrue(activity.isFinishing());
    }

    private void start(String password) throws Exception {
        // setup takes the activity through its start-up lifecycle; the connection work then runs
        // on threads, so settle waits until the progress dialog closes.
        activity = Robolectric.buildActivity(FileSharingClientActivity.class, server.intent("user", password)).setup().get();
        FtpServer.settle();
    }

    private String path() {
        return ((TextView) activity.findViewById(R.id.tv_path)).getText().toString();
    }

    private List<String> rows() {
        return FtpServer.rows(activity.findViewById(R.id.lv_itemlist), R.id.lv_item_name, R.id.lv_item_size);
    }

    private int position(String name) {
        List<String> rows = rows();
        // Matching on name + "|" keeps a name from matching a longer name that starts with it, for
        // example "one" against "one.txt".
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(name + "|")) return i;
        throw new AssertionError(name + " is not listed");
    }

    private void click(String name) throws Exception {
        ListView list = activity.findViewById(R.id.lv_itemlist);
        // The view is null and the id is 0; the tests rely on the position alone.
        list.performItemClick(null, position(name), 0);
        FtpServer.settle();
    }

    private void back() throws Exception {
        activity.onBackPressed();
        FtpServer.settle();
    }

    private void contextItem(int id, String name) throws Exception {
        chooseContextItem(id, name);
        FtpServer.settle();
    }

    /** The context menu's item on a row, as a long press on it gives it. */
    private void chooseContextItem(int id, String name) {
        // The position is read first so the anonymous menu item can capture it.
        int position = position(name);
        // getMenuInfo is overridden to hand the activity an AdapterContextMenuInfo carrying the
        // row position, which is where it looks for the chosen item.
        activity.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
    }

    /** Upload in the options menu, and the picker's result: the local items checked in LOCAL. */
    private void pick(String[] names, boolean[] folders) {
        // Checks that Upload starts the picker activity, then feeds back its result without
        // running it.
        shadowOf(activity).clickMenuItem(UPLOAD);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileSharingClientUpload.class.getName(), picker.getComponent().getClassName());
        // The result carries the parent path, the names, and a boolean array parallel to the names
        // that marks folders.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(FileSharingClientUtility.ACTIVITY_RESULT_PARENT, LOCAL.getPath())
                .putExtra(FileSharingClientUtility.ACTIVITY_RESULT_NAMES, names)
                .putExtra(FileSharingClientUtility.ACTIVITY_RESULT_TYPES, folders));
    }

    private void cancel() throws Exception {
        // Back on the progress dialog cancels the running job.
        ShadowDialog.getLatestDialog().onBackPressed();
        FtpServer.settle();
    }

    private void confirm(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        FtpServer.settle();
    }

    static void write(File file, int size) throws Exception {
        // The bytes are zero-filled, so only a file's length matters; the upload test uses this
        // helper as well.
        Files.write(file.toPath(), new byte[size]);
    }

    static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there; delete on a missing path only returns false.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
