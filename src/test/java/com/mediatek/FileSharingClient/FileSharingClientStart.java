/*
 * Starts pyftpdlib from the system properties ftp.folder, ftp.port, ftp.user and ftp.password. It
 * then opens FileSharingClientActivity under Robolectric with login.password, which may differ
 * from ftp.password to show a failed login. It prints either that failure's toast or the path and
 * one line per row. Integer.getInteger gives null when ftp.port is unset, and unboxing that null
 * into the int parameter throws.
 */
package com.mediatek.FileSharingClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (see README): pyftpdlib over -Dftp.folder, then FileSharingClientActivity under
 * Robolectric with the four extras pointing at it; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSharingClientStart {
    @Test
    public void start() throws Exception {
        String user = System.getProperty("ftp.user"), password = System.getProperty("ftp.password");
        FtpServer server = new FtpServer(new File(System.getProperty("ftp.folder")),
                Integer.getInteger("ftp.port"), user, password);
        try {
            Activity activity = Robolectric.buildActivity(FileSharingClientActivity.class,
                    server.intent(user, System.getProperty("login.password"))).setup().get();
            FtpServer.settle();
            // A finishing activity means the connection or login failed, so only the toast is
            // printed.
            if (activity.isFinishing()) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            System.out.println("Path: " + ((TextView) activity.findViewById(R.id.tv_path)).getText());
            ListView list = activity.findViewById(R.id.lv_itemlist);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // Folder or file is told by the drawable resource the row's image background was
                // created from.
                int image = shadowOf(row.findViewById(R.id.lv_item_image).getBackground()).getCreatedFromResId();
                System.out.println((image == R.drawable.folder ? "folder " : "file   ")
                        + ((TextView) row.findViewById(R.id.lv_item_name)).getText() + "  "
                        + ((TextView) row.findViewById(R.id.lv_item_size)).getText());
            }
        } finally {
            // The server is stopped even when building the activity or printing throws.
            server.stop();
        }
    }
}
