/*
 * Downloads the zip at UPDATE_SERVER_URL on a new thread and unpacks it entry by entry into
 * UPDATE_DIR_PATH. update returns at once and reports only through log lines.
 */
package com.elroria.deepface.service;

import android.content.Context;
import android.util.Log;

import com.elroria.deepface.consts.AppConst;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Fetches the content packs (one zip archive of folders such as Funny_Faces_img_/) into AppConst.UPDATE_DIR_PATH. */
public class UpdateAPI {
    private static final String TAG = "UpdateAPI";

    public static void update(Context context) {
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(AppConst.UPDATE_SERVER_URL).openConnection();
                    ZipInputStream zip = new ZipInputStream(connection.getInputStream());
                    byte[] buffer = new byte[8192];
                    // The canonical form ends in a separator, so the prefix test below matches
                    // paths inside the folder but not a sibling such as contents2.
                    String contentsDir = new File(AppConst.UPDATE_DIR_PATH).getCanonicalPath() + File.separator;
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        File file = new File(AppConst.UPDATE_DIR_PATH, entry.getName());
                        // Entries whose resolved path falls outside the folder, such as names
                        // containing ../, are skipped.
                        if (!file.getCanonicalPath().startsWith(contentsDir)) continue;
                        if (entry.isDirectory()) {
                            file.mkdirs();
                            continue;
                        }
                        // Parent folders are made here too, for files whose folder entry is
                        // missing or comes later in the archive.
                        file.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // zip.read returns only the current entry's bytes and stops at that
                            // entry's end.
                            int count;
                            while ((count = zip.read(buffer)) > 0) out.write(buffer, 0, count);
                        }
                    }
                    // An exception anywhere ends the whole update, and files already written are
                    // kept.
                    zip.close();
                    Log.e(TAG, "Contents updated in " + AppConst.UPDATE_DIR_PATH);
                } catch (Exception ex) {
                    Log.e(TAG, "Update failed from " + AppConst.UPDATE_SERVER_URL + " : " + ex);
                    Log.e(TAG, Log.getStackTraceString(ex));
                } finally {
                    // Runs on success and on failure.
                    if (connection != null) connection.disconnect();
                }
            }
        }.start();
    }
}
