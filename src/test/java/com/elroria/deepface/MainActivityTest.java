/*
 * Checks what MainActivity shows, requests and starts on launch, how it takes the profile face
 * from a pick or the camera, and which layout each tab reveals. It also covers the settings pages
 * and their assets, the subscription dialog against a billing manager that never pays, and the
 * swipe toasts. Each test builds a fresh activity through main() and reads results from views,
 * toasts, logs and started intents.
 */
package com.elroria.deepface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.elroria.deepface.consts.AppConst;
import com.elroria.deepface.consts.Session;
import com.elroria.deepface.service.EndlessService;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    static int count(MainActivity main, int list) {
        return ((ViewGroup) main.findViewById(list)).getChildCount();
    }

    @Test
    public void startShowsTheProfileListsTheCategoriesAndStartsTheService() throws Exception {
        copy("face.jpg", AppConst.DEFAULT_IMAGE_PATH);
        MainActivity main = main();
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        assertNotNull(((ImageView) main.findViewById(R.id.prof_image)).getDrawable());
        // One child more than there are menu entries: each list carries one extra child besides a
        // child per category.
        assertEquals(1 + AppConst.IMG_MENUS.length, count(main, R.id.scrollImgSubWrapper));
        assertEquals(1 + AppConst.GIF_MENUS.length, count(main, R.id.scrollGifSubWrapper));
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(EndlessService.class.getName(), service.getComponent().getClassName());
        assertEquals("START", service.getAction());
    }

    @Test
    public void profileFaceIsSavedOnlyWithAFaceFromGalleryOrCamera() throws Exception {
        MainActivity main = main();
        ImageView profile = main.findViewById(R.id.prof_image);
        click(main, R.id.menu01);
        pick(main, 256, "face.mp4"); // no picture
        assertEquals("Face is not be detected ! And try another !", ShadowToast.getTextOfLatestToast());
        pick(main, 256, "noface.jpg");
        assertEquals("Face is not be detected ! And try another !", ShadowToast.getTextOfLatestToast());
        // Neither failed pick may write the profile file.
        assertFalse(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
        pick(main, 256, "face.jpg");
        // delete() returns true only if the gallery face was written, and removing the file lets
        // the camera step below prove a fresh write.
        assertTrue(new File(AppConst.DEFAULT_IMAGE_PATH).delete());
        assertNotNull(profile.getDrawable());
        click(main, R.id.menu02);
        // The camera result arrives with no data, so the face has to come from the file at
        // CAMERA_TMP_IMAGE_PATH, copied here before the result is delivered.
        copy("face2.jpg", AppConst.CAMERA_TMP_IMAGE_PATH);
        pick(main, 258, null);
        assertTrue(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
    }

    @Test
    public void tabsShowTheLayoutsTheCodeMapsThemTo() {
        MainActivity main = main();
        // tab1 reveals tab2_layout and tab2 reveals tab1_layout, while tabs 3 and 4 match their
        // own layouts.
        int[][] tabs = {{R.id.tab1, R.id.tab2_layout}, {R.id.tab2, R.id.tab1_layout},
                {R.id.tab3, R.id.tab3_layout}, {R.id.tab4, R.id.tab4_layout}};
        for (int[] tab : tabs) {
            click(main, tab[0]);
            for (int[] other : tabs) {
                // other == tab compares row references, so it is true only for the clicked row:
                // that layout alone is visible and that tab alone has a background.
                assertEquals(other == tab, main.findViewById(other[1]).getVisibility() == View.VISIBLE);
                assertEquals(other == tab, main.findViewById(other[0]).getBackground() != null);
            }
        }
    }

    @Test
    public void settingsOpenThePagesAndTellTheSaveFolder() throws Exception {
        MainActivity main = main();
        View setting = main.findViewById(R.id.setting), html = main.findViewById(R.id.dialog_html);
        WebView webView = main.findViewById(R.id.webView);
        click(main, R.id.setting_btn);
        assertEquals(View.VISIBLE, setting.getVisibility());
        int[] pages = {R.id.menu1, R.id.menu2, R.id.menu3, R.id.termsOfUse, R.id.privacyPolicy};
        // Paired with pages by index: menu2 and termsOfUse both load terms_of_use.html, and menu3
        // and privacyPolicy both load privacy_policy.html.
        String[] files = {"about_us.html", "terms_of_use.html", "privacy_policy.html", "terms_of_use.html", "privacy_policy.html"};
        for (int i = 0; i < pages.length; i++) {
            click(main, pages[i]);
            assertEquals(View.GONE, setting.getVisibility());
            assertEquals(View.VISIBLE, html.getVisibility());
            assertEquals("file:///android_asset/" + files[i], shadowOf(webView).getLastLoadedUrl());
            // The WebView check only sees the URL, so opening the asset proves the file exists;
            // open throws IOException when it does not.
            main.getAssets().open(files[i]).close();
            click(main, R.id.dialog_html_close);
            assertEquals(View.GONE, html.getVisibility());
        }
        click(main, R.id.menu4);
        assertEquals("File save location :" + AppConst.MAIN_DIR, ShadowToast.getTextOfLatestToast());
        click(main, R.id.setting_btn);
        click(main, R.id.pro_btn);
        // Tapping the settings overlay while the subscription dialog is open hides both.
        click(main, R.id.setting);
        assertEquals(View.GONE, setting.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.dialog_subs).getVisibility());
    }

    @Test
    public void subscriptionBuysTheChosenPriceAndStaysUnpaid() {
        MainActivity main = main();
        int[] prices = {R.id.subs_price1, R.id.subs_price2, R.id.subs_price3, R.id.subs_price4};
        String[] products = {"sub_month1", "sub_month3", "sub_month6", "sub_month12"};
        // prices[i] buys products[i], so subs_price3 buys sub_month6, and only the clicked price
        // gets a background.
        for (int i = prices.length - 1; i >= 0; i--) {
            click(main, R.id.pro_btn);
            assertEquals(View.VISIBLE, main.findViewById(R.id.dialog_subs).getVisibility());
            click(main, prices[i]);
            for (int price : prices)
                assertEquals(price == prices[i], main.findViewById(price).getBackground() != null);
            click(main, R.id.subs_btn);
            assertEquals(View.GONE, main.findViewById(R.id.dialog_subs).getVisibility());
            // The billing manager in this build answers BILLING_UNAVAILABLE to every purchase and
            // logs the product under NativeBillingClient. Each try therefore ends in this toast,
            // and the subscription stays off.
            assertEquals("Payment processed with error!", ShadowToast.getTextOfLatestToast());
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NativeBillingClient");
            assertTrue(logs.get(logs.size() - 1).msg.endsWith(" " + products[i]));
        }
        assertFalse(Session.SUB_MONTH_ACTIVE);
    }

    @Test
    public void swipesOnTheMainScreenAreToasted() {
        MainActivity main = main();
        View wrapper = main.findViewById(R.id.mainWrapper);
        swipe(wrapper, 300, 0);
        assertEquals("right", ShadowToast.getTextOfLatestToast());
        swipe(wrapper, -300, 0);
        assertEquals("left", ShadowToast.getTextOfLatestToast());
    }
}
