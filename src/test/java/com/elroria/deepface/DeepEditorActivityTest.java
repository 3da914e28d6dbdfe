/*
 * Robolectric tests of DeepEditorActivity's photo, GIF and video modes, opened from MainActivity's
 * editor tabs, plus its start-up checks.
 */
package com.elroria.deepface;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.elroria.deepface.consts.AppConst;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class DeepEditorActivityTest extends AppTest {

    /**
     * Opens an editor tab, taps the source area and answers with the file; request is the code the
     * editor must have asked with.
     */
    static DeepEditorActivity withSource(int button, int request, String name) {
        DeepEditorActivity editor = editor(button);
        click(editor, R.id.sourceImgWrapper);
        pick(editor, request, name);
        return editor;
    }

    // make, then back while it works; the GIF's frames
    static List<Bitmap> make(DeepEditorActivity editor) throws Exception {
        // Pressing back while the progress panel shows must only warn. When the panel hides, the
        // GIF file is written.
        View progress = editor.findViewById(R.id.progressDialog);
        click(editor, R.id.make);
        editor.onBackPressed();
        assertEquals("Please wait till AI process end !", ShadowToast.getTextOfLatestToast());
        waitFor(() -> progress.getVisibility() == View.GONE);
        return frames(AppConst.GIF_TMP_IMAGE_PATH);
    }

    @Test
    public void photoSwapIsStampedAndPublished() throws Exception {
        DeepEditorActivity editor = editor(R.id.tab4_21);
        // With no saved profile, the editor asks for the user's face on start; the second pick
        // answers the source tap.
        pick(editor, 256, "face.jpg");
        click(editor, R.id.sourceImgWrapper);
        pick(editor, 256, "face2.jpg");
        click(editor, R.id.make);
        click(editor, R.id.save);
        assertEquals(AppConst.TMP_IMAGE_PATH, open(editor, PublishActivity.class).getIntent().getStringExtra("PATH_KEY"));
        // face2 is scaled to 90x90 so changed can compare it pixel by pixel with the saved result.
        Bitmap before = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(DATA + "/face2.jpg"), 90, 90, true);
        int[] c = changed(before, BitmapFactory.decodeFile(AppConst.TMP_IMAGE_PATH));
        assertTrue(c[0] > 150 && c[1] > 50); // far from the face only the stamp
    }

    @Test
    public void gifSwapIsPublished() throws Exception {
        // A saved profile means no face request on start, so the only pick is the source GIF.
        copy("face.jpg", AppConst.DEFAULT_IMAGE_PATH);
        DeepEditorActivity editor = withSource(R.id.tab4_11, 256, "face.gif");
        ImageView source = editor.findViewById(R.id.sourceImg);
        // The GIF loads asynchronously, so make is tapped only once the source view shows it.
        waitFor(() -> source.getDrawable() != null);
        make(editor);
        assertGifPublished(editor, frames(DATA + "/face.gif"));
    }

    @Test
    public void videoSwapTakesAFrameASecondAndBackAsks() throws Exception {
        copy("face.jpg", AppConst.DEFAULT_IMAGE_PATH);
        DeepEditorActivity editor = editor(R.id.tab4_31);
        ImageView output = editor.findViewById(R.id.img_output), source = editor.findViewById(R.id.sourceImg);
        Drawable face = output.getDrawable();
        click(editor, R.id.sourceImgWrapper);
        // Request 259 is the video picker.
        answer(editor, 259, "face.mp4");
        assertSame(face, output.getDrawable()); // the frames are read off the main thread
        waitFor(() -> source.getDrawable() != null);
        List<Bitmap> out = make(editor);
        assertEquals(3, out.size());
        FFmpegMediaMetadataRetriever video = new FFmpegMediaMetadataRetriever();
        video.setDataSource(DATA + "/face.mp4");
        // Output frame i is compared with the video frame at i seconds; getFrameAtTime takes
        // microseconds.
        for (int i = 0; i < 3; i++) assertSwapped(video.getFrameAtTime(i * 1000000L, 3), out.get(i));
        // Once a result is made, back asks first, and the editor finishes only after Yes.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        yes();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void startAsksForAFaceAndKeepsTheRules() throws Exception {
        DeepEditorActivity editor = Robolectric.buildActivity(DeepEditorActivity.class).setup().get();
        click(editor, R.id.save);
        assertEquals("Please generate deep fake photo first !", ShadowToast.getTextOfLatestToast());
        pick(editor, 256, "face.mp4"); // no picture
        assertEquals("Face is not be detected !", ShadowToast.getTextOfLatestToast());
        pick(editor, 256, "noface.jpg");
        assertEquals("Face is not be detected !", ShadowToast.getTextOfLatestToast());
        pick(editor, 256, "face.jpg");
        assertTrue(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
        // subs_btn must end in the error toast and exactly one matching log line.
        click(editor, R.id.subs_btn);
        assertEquals("Payment processed with error!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, logged("DeepEditorActivity", "payment got error"));
    }
}
