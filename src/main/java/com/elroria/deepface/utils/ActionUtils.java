/*
 * Launches system pickers whose results return to the activity's onActivityResult with the given
 * request code. Three content pickers differ only in MIME type. The camera capture writes its
 * photo to AppConst.CAMERA_TMP_IMAGE_PATH rather than returning it in the result.
 */
package com.elroria.deepface.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.elroria.deepface.consts.AppConst;

import java.io.File;

public class ActionUtils {

    public static void startImageContentAction(Activity activity, int requestCode) {
        startContentAction(activity, "image/*", requestCode);
    }

    public static void startGIFContentAction(Activity activity, int requestCode) {
        startContentAction(activity, "image/gif", requestCode);
    }

    public static void startVideoContentAction(Activity activity, int requestCode) {
        startContentAction(activity, "video/*", requestCode);
    }

    private static void startContentAction(Activity activity, String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startCamera(Activity activity, int requestCode) {
        File file = new File(AppConst.CAMERA_TMP_IMAGE_PATH);
        // The parent folder is created first because the camera app writes straight to this file
        // through the URI.
        file.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is built from the package name and must match the manifest's FileProvider,
        // with the path under its configured paths, or getUriForFile throws.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }
}
