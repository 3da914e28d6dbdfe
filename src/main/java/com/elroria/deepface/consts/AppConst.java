/*
 * Holds the app's shared file paths, update settings and category lists. Every path sits in a
 * DeepFace folder at the root of external storage and is computed once, when the class loads.
 */
package com.elroria.deepface.consts;

import android.os.Environment;

import java.io.File;

public class AppConst {

    /**
     * Built from the external storage directory at class load, so a later change to that directory
     * is not seen.
     */
    public static final String MAIN_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DeepFace";
    public static final String UPDATE_DIR_PATH = MAIN_DIR + File.separator + "contents" + File.separator;
    public static final String DEFAULT_IMAGE_PATH = MAIN_DIR + File.separator + "profile.jpg";
    public static final String CAMERA_TMP_IMAGE_PATH = MAIN_DIR + File.separator + "camera.jpg";
    public static final String TMP_IMAGE_PATH = MAIN_DIR + File.separator + "deepface.jpg";
    public static final String GIF_TMP_IMAGE_PATH = MAIN_DIR + File.separator + "deepface.gif";

    /** Content update server: a setting, on this machine. */
    public static String UPDATE_SERVER_URL = "http://localhost:8080/contents.zip";
    /**
     * Six hours in milliseconds: 6*60*60*1000 = 21,600,000.
     */
    public static long UPDATE_INTERVAL = 6 * 60 * 60 * 1000L;

    /** "name,count": files 0..count-1 of each category are in assets/img/name and assets/gif/name */
    public static final String[] IMG_MENUS = {"celebrity,2", "movie,2", "sport,2", "music,2", "history,2", "fantasy,2"};
    /**
     * Same name,count form as IMG_MENUS, but for GIF folders.
     */
    public static final String[] GIF_MENUS = {"funny,2", "dance,2", "movie,2", "love,2", "sport,2", "cartoon,2"};
}
