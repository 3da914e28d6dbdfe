/*
 * Robolectric tests of DeepGifActivity opened from MainActivity's GIF list: swapping a downloaded
 * pack's GIF, wrapping within a bundled category, taking the face from the camera, and the
 * start-up checks.
 */
package com.elroria.deepface;

import static org.junit.Assert.*;

import android.view.View;

import com.elroria.deepface.consts.AppConst;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DeepGifActivityTest extends AppTest {

    /**
     * Entry 1 opens the downloaded pack when one exists, and the funny category otherwise.
     */
    static DeepGifActivity fromGifList(int index) {
        return fromList(R.id.scrollGifSubWrapper, index, DeepGifActivity.class);
    }

    // swipe the GIF, wait till it is made
    static void next(DeepGifActivity gif, float dx, float dy) throws Exception {
        // The progress panel must show as soon as the swipe lands, and the test waits until it
        // hides.
        View progress = gif.findViewById(R.id.progressDialog);
        swipe(gif.findViewById(R.id.img_output), dx, dy);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void packGifGetsTheFaceInEveryFrameAndIsPublished() throws Exception {
        // The pack holds promo.jpg plus face.gif saved as 0.gif, 1.gif and 2.gif.
        String dir = pack("Faces_gif_", "face.gif", 2);
        DeepGifActivity gif = fromGifList(1);
        pick(gif, 256, "face.jpg");
        // A right swipe moves from 0 to 1, so the output is compared with 1.gif's frames.
        next(gif, 300, 0);
        assertGifPublished(gif, frames(dir + "1.gif"));
    }

    @Test
    public void categoryWrapsBothWays() throws Exception {
        copy("face.jpg", AppConst.DEFAULT_IMAGE_PATH);
        DeepGifActivity gif = fromGifList(1);
        // Starting at GIF 0 of funny's two, a left swipe wraps back to 1, and an up swipe from 1
        // wraps to 0, as the log lines show.
        next(gif, -300, 0);
        assertEquals(1, logged("DeepGifActivity", "gif/funny/1.gif numberOfGifs :2 menuID :1"));
        next(gif, 0, -300);
        assertEquals(1, logged("DeepGifActivity", "gif/funny/0.gif numberOfGifs :2 menuID :0"));
    }

    @Test
    public void cameraPhotoIsTheUsersFace() throws Exception {
        // Set before building so the activity starts the camera instead of the picker; cleanApp
        // resets it.
        DeepGifActivity.INPUT_SOURCE = 258;
        DeepGifActivity gif = Robolectric.buildActivity(DeepGifActivity.class).setup().get();
        // The camera's picture is read from CAMERA_TMP_IMAGE_PATH, so the file goes there and the
        // result carries no data.
        copy("face.jpg", AppConst.CAMERA_TMP_IMAGE_PATH);
        pick(gif, 258, null);
        assertTrue(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
    }

    @Test
    public void startAsksForAFaceAndKeepsTheRules() throws Exception {
        DeepGifActivity gif = Robolectric.buildActivity(DeepGifActivity.class).setup().get();
        pick(gif, 256, "face.mp4"); // no picture
        assertEquals("Face is not be detected !", ShadowToast.getTextOfLatestToast());
        pick(gif, 256, "noface.jpg");
        assertEquals("Face is not be detected !", ShadowToast.getTextOfLatestToast());
        pick(gif, 256, "face.jpg");
        assertTrue(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
        click(gif, R.id.save);
        assertEquals("Please generate deep fake photo first !", ShadowToast.getTextOfLatestToast());
        click(gif, R.id.subs_btn);
        assertEquals("Payment processed with error!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, logged("DeepGifActivity", "payment got error"));
        assertEquals(View.VISIBLE, gif.findViewById(R.id.wizardDialog).getVisibility());
        click(gif, R.id.wizardNot);
        click(gif, R.id.back);
        // Back only asks, and the activity finishes after Yes.
        assertFalse(gif.isFinishing());
        yes();
        assertTrue(gif.isFinishing());
        // wizardNot stored the choice, so a new instance keeps the help panel hidden.
        gif = Robolectric.buildActivity(DeepGifActivity.class).setup().get();
        assertEquals(View.GONE, gif.findViewById(R.id.wizardDialog).getVisibility());
    }
}
