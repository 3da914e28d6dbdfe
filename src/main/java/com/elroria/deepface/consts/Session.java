/*
 * Mutable static fields holding state shared between screens in this process; nothing here saves
 * them.
 */
package com.elroria.deepface.consts;

public class Session {
    public static int EDIT_TYPE = 0;
    public static int CATEGORY_ID = -1;
    public static int CONTENT_SRC = 0;
    public static String CONTENT_SRC_PATH = "";
    public static int CONTENT_SRC_SIZE = 0;
    public static boolean SUB_MONTH_ACTIVE = false;
}
