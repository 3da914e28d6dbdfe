/*
 * Runs DeepPhotoActivity, opened from the photo category list, through its face swap, save and
 * wrap-around paths. One test places the profile face and a one-picture pack first, and the other
 * starts without a face and supplies one by a pick.
 */
package com.elroria.deepface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elroria.deepface.consts.AppConst;
import com.elroria.deepface.consts.Session;
import com.elroria.deepface.utils.BitmapCustomUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class DeepPhotoActivityTest extends AppTest {

    static DeepPhotoActivity fromPhotoList() {
        // Child 1 is the first category: the list holds one extra child ahead of the categories,
        // and the second test reads CATEGORY_ID 0 after this open.
        return fromList(R.id.scrollImgSubWrapper, 1, DeepPhotoActivity.class);
    }

    static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void packPhotosGetTheUserFaceAndSaveStamped() throws Exception {
        copy("face.jpg", AppConst.DEFAULT_IMAGE_PATH);
        String dir = pack("Faces_img_", "face2.jpg", 1);
        DeepPhotoActivity photo = fromPhotoList();
        ImageView output = photo.findViewById(R.id.img_output);
        swipe(output, 300, 0);
        Bitmap result = shown(output);
        // Frame 1 of the pack, resized as the app resizes its inputs, is compared with what the
        // view shows after the swipe.
        int[] changed = changed(BitmapCustomUtils.getResizedBitmap(BitmapFactory.decodeFile(dir + "1.jpg")), result);
        assertTrue(changed[0] > 500);
        assertEquals(0, changed[1]);
        click(photo, R.id.save);
        Intent publish = shadowOf(photo).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals(AppConst.TMP_IMAGE_PATH, publish.getStringExtra("PATH_KEY"));
        Bitmap saved = BitmapFactory.decodeFile(AppConst.TMP_IMAGE_PATH);
        // Counts pixels in the bottom eighth and right half whose blue byte differs by more than
        // 60 between the saved file and the shown bitmap. On a 512 by 512 image that spans rows
        // 448 to 511 and columns 256 to 511.
        int stamp = 0;
        for (int y = saved.getHeight() * 7 / 8; y < saved.getHeight(); y++)
            for (int x = saved.getWidth() / 2; x < saved.getWidth(); x++)
                if (Math.abs((saved.getPixel(x, y) & 0xff) - (result.getPixel(x, y) & 0xff)) > 60) stamp++;
        assertTrue(stamp > 20);
    }

    @Test
    public void categoryPhotosWrapAndTheFaceIsAskedFirst() throws Exception {
        DeepPhotoActivity photo = fromPhotoList();
        assertEquals(0, Session.CATEGORY_ID);
        click(photo, R.id.save);
        assertEquals("Please generate deep fake photo first !", ShadowToast.getTextOfLatestToast());
        pick(photo, 256, "noface.jpg");
        assertEquals("Face is not be detected !", ShadowToast.getTextOfLatestToast());
        pick(photo, 256, "face.jpg");
        assertTrue(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
        swipe(photo.findViewById(R.id.img_output), -300, 0);
        String[] names = AppConst.IMG_MENUS[0].split(",");
        // For a first menu entry such as "Faces_img_,10" this gives 9, so the log must name
        // img/Faces_img_/9.jpg: swiping back from the first picture wraps to the last.
        int last = Integer.parseInt(names[1]) - 1;
        assertTrue(ShadowLog.getLogsForTag("DeepPhotoActivity").stream()
                .anyMatch(log -> log.msg.startsWith(" path :img/" + names[0] + "/" + last + ".jpg")));
    }
}
