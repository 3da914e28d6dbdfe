package com.elroria.deepface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elroria.deepface.api.FaceNN;
import com.elroria.deepface.consts.AppConst;
import com.elroria.deepface.consts.Session;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: a clean app folder and session, test pictures, taps, swipes, picks and waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final File DATA = new File("src/test/resources/data");

    @Before
    public void cleanApp() throws IOException {
        // Must happen before AppConst is first used, because its paths are fixed at class load.
        ShadowEnvironment.setExternalStorageDirectory(new File("target/external").getAbsoluteFile().toPath());
        delete(new File(AppConst.MAIN_DIR));
        // Points updates at a local port, so no test reaches a real server.
        AppConst.UPDATE_SERVER_URL = "http://localhost:9/contents.zip";
        Session.EDIT_TYPE = 0;
        Session.CATEGORY_ID = -1;
        Session.CONTENT_SRC = 0;
        Session.CONTENT_SRC_PATH = "";
        Session.CONTENT_SRC_SIZE = 0;
        // DeepGifActivity.INPUT_SOURCE is static, so a test setting it for the camera would
        // otherwise leak into later tests.
        DeepGifActivity.INPUT_SOURCE = 256;
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    static void copy(String name, String to) throws IOException {
        new File(to).getParentFile().mkdirs();
        Files.copy(new File(DATA, name).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** A downloaded pack: promo.jpg and the file given under each number from 0 to last. */
    static String pack(String folder, String name, int last) throws IOException {
        String dir = AppConst.UPDATE_DIR_PATH + folder + File.separator;
        copy("face2.jpg", dir + "promo.jpg");
        // For face.gif with last 2 this gives 0.gif, 1.gif and 2.gif.
        for (int i = 0; i <= last; i++) copy(name, dir + i + name.substring(name.lastIndexOf('.')));
        return dir;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after about 1500 × 20 ms = 30 s, then fails the assert.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Moves (dx, dy) in 80 ms. For 300 px that is about 3750 px/s, well over the swipe
        // thresholds of 100 px and 100 px/s.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 10 + dx / 2, 10 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the picker or camera the activity asked for with the given request code. */
    static void pick(Activity activity, int requestCode, String name) {
        answer(activity, requestCode, name);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As pick, but leaves what the activity posts to the main looper waiting. */
    static void answer(Activity activity, int requestCode, String name) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        // A null name sends a result with no data, as the camera does.
        Intent result = name == null ? null : new Intent().setData(Uri.fromFile(new File(DATA, name)));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
    }

    /** Pixels changed from before to after: [0] near the face found in before, [1] far from it. */
    static int[] changed(Bitmap before, Bitmap after) {
        FaceNN faceNN = new FaceNN();
        faceNN.initialize(RuntimeEnvironment.getApplication());
        // Assumes before holds a face. Otherwise [0] fails.
        Rect face = new Rect(faceNN.getDetectionReport(before)[0].rect);
        // Grows the face box by half its size on each side, so a 40×40 face covers 80×80.
        face.inset(-face.width() / 2, -face.height() / 2);
        int[] counts = new int[2];
        for (int y = 0; y < before.getHeight(); y++)
            for (int x = 0; x < before.getWidth(); x++)
                if (Math.abs((before.getPixel(x, y) & 0xff) - (after.getPixel(x, y) & 0xff)) > 40)
                    counts[face.contains(x, y) ? 0 : 1]++;
        return counts;
    }

    /** after is before with a face put in: many pixels changed near before's face, next to none far from it. */
    static void assertSwapped(Bitmap before, Bitmap after) {
        int[] counts = changed(before, after);
        assertTrue(counts[0] > 500 && counts[1] < 50);
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** MainActivity's editor tab button tapped: the DeepEditorActivity it starts. */
    static DeepEditorActivity editor(int button) {
        MainActivity main = main();
        click(main, button);
        return open(main, DeepEditorActivity.class);
    }

    /** An entry of one of MainActivity's category lists tapped: the activity it starts. */
    static <T extends Activity> T fromList(int list, int index, Class<T> type) {
        MainActivity main = main();
        ((ViewGroup) main.findViewById(list)).getChildAt(index).performClick();
        return open(main, type);
    }

    /** Builds the activity `from` started last, which must be of the given type. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The GIF made from in: every frame swapped (Glide has shown in's frame 0), the ad shown, save publishes it. */
    static void assertGifPublished(Activity activity, List<Bitmap> in) throws IOException {
        List<Bitmap> out = frames(AppConst.GIF_TMP_IMAGE_PATH);
        assertEquals(in.size(), out.size());
        // Output frame i is compared with input frame i+1, and the last wraps round. With 3
        // frames: out 0 with in 1, out 2 with in 0.
        for (int i = 0; i < out.size(); i++) assertSwapped(in.get((i + 1) % in.size()), out.get(i));
        // Expects the interstitial to have been shown twice.
        assertEquals(2, logged("InterstitialAd", "show interstitial"));
        click(activity, R.id.save);
        assertEquals(AppConst.GIF_TMP_IMAGE_PATH, open(activity, PublishActivity.class).getIntent().getStringExtra("PATH_KEY"));
    }

    /** The frames of a GIF file, read with javax.imageio. */
    static List<Bitmap> frames(String path) throws IOException {
        // Each frame is read as javax.imageio decodes it and copied into an ARGB_8888 Bitmap.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(path)));
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < reader.getNumImages(true); i++) {
            BufferedImage image = reader.read(i);
            int w = image.getWidth(), h = image.getHeight();
            frames.add(Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888));
        }
        return frames;
    }

    /** Taps "Yes" in the dialog shown last. */
    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many times tag logged a message containing text. */
    static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }
}
