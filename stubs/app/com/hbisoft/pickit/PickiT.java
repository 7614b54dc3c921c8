// Stand-in for PickiT (com.hbisoft:PickiT, not served): resolves a Uri to a local file path. A file
// Uri gives its own path; any other (content) Uri is copied, on a worker thread, into a temporary
// file in the app's cache dir (Temp/, named as the provider names it). Callbacks run on the main
// thread.
package com.hbisoft.pickit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PickiT {

    private final Context context;
    private final PickiTCallbacks listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private File temporaryFile;

    public PickiT(Context context, PickiTCallbacks listener) {
        this.context = context;
        this.listener = listener;
    }

    public void getPath(final Uri uri, int apiLevel) {
        listener.PickiTonStartListener();
        if ("file".equals(uri.getScheme())) {
            listener.PickiTonCompleteListener(uri.getPath(), false, false, true, "");
            return;
        }
        new Thread(() -> copy(uri), "PickiT").start();
    }

    /** Deletes the last temporary copy, if any. */
    public void deleteTemporaryFile() {
        if (temporaryFile != null) {
            temporaryFile.delete();
            temporaryFile = null;
        }
    }

    private void copy(Uri uri) {
        File dir = new File(context.getCacheDir(), "Temp");
        dir.mkdirs();
        File file = new File(dir, displayName(uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("no stream for " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            final String reason = e.getMessage();
            main.post(() -> listener.PickiTonCompleteListener(null, false, true, false, reason));
            return;
        }
        main.post(() -> {
            temporaryFile = file;
            listener.PickiTonCompleteListener(file.getPath(), false, true, true, "");
        });
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return new File(cursor.getString(0)).getName();
            }
        }
        String segment = uri.getLastPathSegment();
        return segment != null ? new File(segment).getName() : "picked";
    }
}
