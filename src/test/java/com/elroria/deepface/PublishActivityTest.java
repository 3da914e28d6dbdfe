/*
 * Follows an editor result into PublishActivity and checks that sharing offers a chooser around an
 * ACTION_SEND whose stream is a content URI serving the same bytes as the file at TMP_IMAGE_PATH.
 */
package com.elroria.deepface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.elroria.deepface.consts.AppConst;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class PublishActivityTest extends AppTest {

    @Test
    public void showsAndSharesTheSavedPhoto() throws Exception {
        copy("face.jpg", AppConst.DEFAULT_IMAGE_PATH);
        DeepEditorActivity editor = editor(R.id.tab4_21);
        click(editor, R.id.sourceImgWrapper);
        pick(editor, 256, "face2.jpg");
        click(editor, R.id.make);
        click(editor, R.id.save);
        PublishActivity publish = open(editor, PublishActivity.class);
        ImageView img = publish.findViewById(R.id.img_output);
        // Polls until the output view holds a drawable, since the image may not be set yet when
        // open returns.
        waitFor(() -> img.getDrawable() != null);
        click(publish, R.id.save);
        Intent chooser = shadowOf(publish).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is read back through the content resolver and must match the saved file byte
        // for byte.
        assertEquals("content", uri.getScheme());
        try (InputStream in = publish.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(Paths.get(AppConst.TMP_IMAGE_PATH)), in.readAllBytes());
        }
    }
}
