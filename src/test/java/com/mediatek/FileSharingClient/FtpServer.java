package com.mediatek.FileSharingClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: Debian's pyftpdlib, a real FTP server, on 127.0.0.1 over a folder, and the means to
 * start the app against it and read its screen.
 */
final class FtpServer {
    final int port;
    private final Process process;

    FtpServer(File folder, int port, String user, String password) throws Exception {
        this.port = port;
        // Output and errors are merged and discarded, so the server never fills a pipe and never
        // reaches the test output.
        process = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1",
                "-p", String.valueOf(port), "-d", folder.getPath(), "-u", user, "-P", password, "-w")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls every 100 ms for up to 101 tries, about 10 s. A process that has died fails at
        // once instead of waiting.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (i == 100 || !process.isAlive()) throw new IllegalStateException("pyftpdlib did not start", e);
                Thread.sleep(100);
            }
        }
    }

    /**
     * Port 0 lets the system pick a free port; the socket closes before the port number is
     * returned.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The intent that the app handing over the login starts the client with. */
    Intent intent(String user, String password) {
        // The port goes in as an int extra; address, user and password go in as strings.
        return new Intent(RuntimeEnvironment.getApplication(), FileSharingClientActivity.class)
                .putExtra("ftp_address", "127.0.0.1").putExtra("ftp_port", port)
                .putExtra("ftp_username", user).putExtra("ftp_password", password);
    }

    void stop() throws Exception {
        process.destroy();
        // waitFor blocks until the process has exited, so it is gone before the next server
        // starts.
        process.waitFor();
    }

    /** Runs the main looper while the app's threads work, until no progress dialog shows (10 s at most). */
    static void settle() throws Exception {
        // When no dialog exists, or the latest is not a ProgressDialog, the condition is true and
        // the wait ends after one idle.
        idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    static void idleUntil(BooleanSupplier done) throws Exception {
        // 1000 rounds of idle plus a 10 ms sleep come to about 10 s. idle runs the tasks already
        // queued, so results posted by worker threads are handled while waiting.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Waits, with the main looper held, until the app logs a line that ends with text (10 s at most). */
    static void awaitLog(String text) throws Exception {
        for (int i = 0; i < 1000; i++) {
            // Matches by suffix on messages under FileSharingClientUtility.TAG. Earlier lines
            // still count unless ShadowLog.reset was called first.
            if (ShadowLog.getLogsForTag(FileSharingClientUtility.TAG).stream().anyMatch(item -> item.msg.endsWith(text))) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Each row as the list shows it: its texts, joined by '|'. */
    static List<String> rows(ListView list, int... textIds) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With no recycled view, getView builds a fresh row, so the texts come from the
            // adapter's current data.
            android.view.View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            // The separator is added only once the builder holds text, so an empty first text
            // leaves no "|" before the second.
            for (int id : textIds) text.append(text.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
            rows.add(text.toString());
        }
        return rows;
    }
}
