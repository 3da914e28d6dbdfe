/*
 * Home screen activity that asks for runtime permissions, builds the photo and GIF category menus
 * from built-in lists and from downloaded folders, wires the settings, subscription and HTML
 * dialogs, and routes taps to the photo, GIF and editor activities. Choices reach those activities
 * through static fields on Session and on the target activity, not Intent extras, so every
 * launcher sets those fields right before startActivity. A profile picture comes from the gallery
 * or camera through onActivityResult, must pass a FaceNN face check, and is saved to a fixed path
 * that checkProfile reloads on later starts. Subscriptions go through NativeBillingClientManager:
 * prepareIAP registers the callback, selectPriceModel sets productID, and startPay launches the
 * purchase.
 */
package com.elroria.deepface;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.android.mnnkit.entity.FaceDetectionReport;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elroria.deepface.api.FaceNN;
import com.elroria.deepface.consts.AppConst;
import com.elroria.deepface.consts.Session;
import com.elroria.deepface.service.Actions;
import com.elroria.deepface.service.EndlessService;
import com.elroria.deepface.service.ServiceTracker;
import com.elroria.deepface.service.UpdateAPI;
import com.elroria.deepface.utils.ActionUtils;
import com.elroria.deepface.utils.BitmapCustomUtils;
import com.elroria.deepface.view.OnSwipeScrollListener;
import com.elroria.deepface.view.ShapedImageView;
import com.payment.api.NativeBillingClientManager;
import com.payment.api.OnPurchaseCallBack;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.opencv.android.OpenCVLoader;

public class MainActivity extends Activity {

    static {
        // Runs once when the class is loaded, before any instance is created, so the OpenCV native
        // libraries are loaded before onCreate runs.
        OpenCVLoader.initDebug();
    }

    private static final String TAG = "MainActivity";
    /**
     * Checked at startup; any entry not yet granted is collected into missingPermission and
     * requested in one batch.
     */
    private static final String[] REQUIRED_PERMISSION_LIST = new String[]{

            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    private View settingBox;
    private View subscribeBox;
    private View htmlBox;
    private View mainWrapper;
    private WebView webView;
    private View tab1Layout,tab2Layout,tab3Layout,tab4Layout;
    private  LinearLayout tabWrapper;
    /**
     * Starts at the product of the first price option in selectPriceModel; startPay sends whatever
     * value is current when the button is tapped.
     */
    private  String productID = "sub_month1";


    /**
     * Static, so it is shared by every instance and visible to other classes. 256 means gallery
     * pick and 258 means camera; checkInputSource uses the same numbers as request codes, and
     * onActivityResult branches on them.
     */
    public static int INPUT_SOURCE = 256;
    /**
     * Most recently picked picture, written in onActivityResult and read by checkInputBitmap.
     */
    private Bitmap bitmap;
    private FaceNN faceNN;
    private ShapedImageView profImageView;

    private static final int REQUEST_PERMISSION_CODE = 12345;
    /**
     * Filled by checkAndRequestPermissions and shrunk by onRequestPermissionsResult as grants come
     * back.
     */
    private List<String> missingPermission = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // requestPermissions returns at once, so the setup calls below run before the user has
        // answered the permission dialog.
        checkAndRequestPermissions();
        prepare();
        prepareTab();
        prepareIAP();
        manualUpdate();
    }

    private void checkAndRequestPermissions() {
        for (String permission : REQUIRED_PERMISSION_LIST) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                 missingPermission.add(permission);
             }
        }

        // Below API 23 permissions are granted at install time, so no runtime request is made
        // there.
        if (!missingPermission.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, missingPermission.toArray(new String[missingPermission.size()]), REQUEST_PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Each granted entry is removed by name; permissions and grantResults are parallel
            // arrays, so index i refers to the same permission in both.
            for (int i = grantResults.length - 1; i >= 0; i--) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    missingPermission.remove(permissions[i]);
                }
            }
        }

        // Evaluated for any request code, so the toast appears whenever at least one required
        // permission is still missing.
        if (!missingPermission.isEmpty()) {
             Toast.makeText(this, "Missing permissions!!!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restores the profile picture that checkInputBitmap saved earlier; nothing changes when the
     * file does not exist yet.
     */
    private void checkProfile(){
        File file = new File(AppConst.DEFAULT_IMAGE_PATH);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(AppConst.DEFAULT_IMAGE_PATH);
            profImageView.setImageBitmap(bitmap);
            Log.e(TAG,"Already image selected :"+AppConst.DEFAULT_IMAGE_PATH);
        }
    }

    /**
     * All lookups and listeners sit in one try block, so an exception at any step skips everything
     * after it, including buildUI and the service start, and is only logged.
     */
    private  void prepare(){
        try{
            settingBox=findViewById(R.id.setting);
            subscribeBox =findViewById(R.id.dialog_subs);
            htmlBox =findViewById(R.id.dialog_html);
            webView = findViewById(R.id.webView);
            profImageView = findViewById(R.id.prof_image);
            tabWrapper= findViewById(R.id.tab);
            checkProfile();


            // Initialized here and used later by checkInputBitmap for every picked picture.
            faceNN = new FaceNN();
            faceNN.initialize(this);

            findViewById(R.id.pro_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSubscribeBox();
                }
            });

            findViewById(R.id.setting_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSettingBox();
                }
            });

            // Shares the toggle with the pro button; since the dialog is visible when its close
            // button is tapped, the toggle hides it.
            findViewById(R.id.dialog_subs_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSubscribeBox();
                }
            });

            findViewById(R.id.subs_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startPay();
                }
            });

            findViewById(R.id.dialog_html_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHtmlBox();
                }
            });

            findViewById(R.id.termsOfUse).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHtmlContent("terms_of_use.html");
                }
            });

            findViewById(R.id.privacyPolicy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHtmlContent("privacy_policy.html");
                }
            });

            findViewById(R.id.menu01).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // INPUT_SOURCE must be set before checkInputSource reads it, and it also tells
                    // onActivityResult which picker to reopen after a failed face check.
                    INPUT_SOURCE = 256;
                    checkInputSource();
                }
            });

            findViewById(R.id.menu02).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    INPUT_SOURCE = 258;
                    checkInputSource();
                }
            });

            findViewById(R.id.menu1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHtmlContent("about_us.html");
                }
            });

            findViewById(R.id.menu2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHtmlContent("terms_of_use.html");
                }
            });

            findViewById(R.id.menu3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHtmlContent("privacy_policy.html");
                }
            });

            findViewById(R.id.menu4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String text ="File save location :"+ AppConst.MAIN_DIR;
                    showToast(text);
                }
            });

            findViewById(R.id.menu5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    manualUpdate();
                }
            });

            findViewById(R.id.menu6).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   // Sends the STOP action to EndlessService through the same path that started
                   // it.
                   actionOnService(Actions.STOP);
                }
            });


            mainWrapper = findViewById(R.id.mainWrapper);
            // Both swipe directions only show a short toast.
            mainWrapper.setOnTouchListener(new OnSwipeScrollListener(this){
                @Override
                public void onSwipeRight() {
                    Toast.makeText(MainActivity.this,"right",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSwipeLeft() {
                    Toast.makeText(MainActivity.this,"left",Toast.LENGTH_SHORT).show();
                }
            });

            buildUI();
            actionOnService(Actions.START);


        }catch (Exception exception){
            Log.e(TAG, Log.getStackTraceString(exception));
        }
    }

    /**
     * The action string is the enum constant's name, which EndlessService receives through
     * getAction. startForegroundService is used only when the tracker reports STOPPED, the action
     * is STOP and the API level is 26 or higher; every other case goes to startService. For
     * example START on API 30 goes through startService.
     */
    private void actionOnService(Actions action) {
        final Intent intent = new Intent(this, EndlessService.class);
        intent.setAction(action.name());

        if (new ServiceTracker().getServiceState(this) == ServiceTracker.ServiceState.STOPPED && action == Actions.STOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.e(TAG, "Starting the service in >=26 Mode");
                startForegroundService(intent);
                return;
            }
        }

        Log.e(TAG, "Starting the service in < 26 Mode");
        startService(intent);
    }

    /**
     * Called once from onCreate and again from the settings menu.
     */
    private void manualUpdate(){
        UpdateAPI.update(this);
    }

    private  void buildUI(){
        try{
            // Converts with the screen density, e.g. 20 dp at density 3.0 gives 60 px.
            int pad20dp = (int) dpToPix(20);
            int radius20 =  (int) dpToPix(20);

            // Eight entries, but getRandomIndex(7) returns only 0 to 6, so random picks here never
            // reach index 7; home_menu_bg01 appears twice and is picked about twice as often.
            int[] randomBgs = {
                    R.drawable.home_menu_bg01,
                    R.drawable.home_menu_bg11,
                    R.drawable.home_menu_bg01,
                    R.drawable.home_menu_bg21,
                    R.drawable.tab2_11_bg,
                    R.drawable.tab2_21_bg,
                    R.drawable.tab2_31_bg,
                    R.drawable.tab2_41_bg,
            };
            int selectedBg = randomBgs[0];

            /** Tab 1 - PHOTO **/
            LinearLayout tab11 = findViewById(R.id.scrollImgSubWrapper);
            // Fixed TRENDING tile: type 0 with categoryID -1 opens DeepPhotoActivity via
            // onDeepImage(-1).
            tab11.addView(createLinearLayoutView(R.drawable.ic_home01,2,radius20,selectedBg,pad20dp, "TRENDING",-1,0,null,null,0));

            List<String>  photoDynamicContents = getDynamicContents(".jpg");
            for (String imageSourceDir : photoDynamicContents) {

                File file = new File(imageSourceDir);
                String categoryName = file.getName();
                // Folder names become titles, e.g. "_img_Beach_Party" gives "Beach_Party" and then
                // "Beach Party".
                categoryName = categoryName.replaceAll("_img_", "");
                categoryName = categoryName.replaceAll("_", " ");

                // imageSourceDir already ends with a separator, so this points at promo.jpg inside
                // the folder.
                String topImage = imageSourceDir + "promo.jpg";
                // Counts .jpg files and subtracts 2 when any exist, e.g. 12 files give 10; an
                // empty or missing folder stays at 0.
                int sizeOfContent = getFileCount(imageSourceDir, ".jpg");
                if (sizeOfContent > 0) {
                    sizeOfContent = sizeOfContent -2;
                }else{
                    sizeOfContent=0;
                }

                // resourceImg -1 makes the tile load topImage through Glide; type 2 makes a tap
                // open this folder through onDeepDynamicContent.
                tab11.addView(createLinearLayoutView(-1,2,radius20,randomBgs[getRandomIndex(7)],pad20dp, categoryName,-1,2,topImage,imageSourceDir,sizeOfContent));
            }

            // Indexed by menu position, so AppConst.IMG_MENUS must not have more than six entries;
            // an index past the end throws, the outer catch logs it, and the GIF tab is never
            // built.
            int[] tab11_categoryIcons = {
                    R.drawable.ic_home11,
                    R.drawable.ic_home21,
                    R.drawable.ic_home22,
                    R.drawable.ic_home31,
                    R.drawable.ic_home41,
                    R.drawable.ic_home51};

            for (int idx = 0; idx < AppConst.IMG_MENUS.length; idx++) {

                String imgMenu = AppConst.IMG_MENUS[idx];
                // The title is the text before the first comma, upper-cased, e.g. "faces,x" gives
                // "FACES".
                String menuTitle = imgMenu.split(",")[0].toUpperCase();
                selectedBg = randomBgs[getRandomIndex(7)];
                tab11.addView(createLinearLayoutView(tab11_categoryIcons[idx],2,radius20,selectedBg,pad20dp, menuTitle,idx,0,null,null,0));
            }
            tab11.invalidate();
            tab11.requestLayout();

            /** Tab 2 - GIF **/

            LinearLayout tab21 = findViewById(R.id.scrollGifSubWrapper);
            // Fixed TRENDING tile for GIFs: type 1 with categoryID -1 opens DeepGifActivity via
            // onDeepGIF(-1).
            tab21.addView(createLinearLayoutView(R.drawable.ic_tab2_11,2,radius20,randomBgs[0],pad20dp, "TRENDING",-1,1,null,null,0));

            List<String> gifDynamicContents = getDynamicContents(".gif");
            for (String imageSourceDir : gifDynamicContents) {

                File file = new File(imageSourceDir);
                String categoryName = file.getName();
                categoryName = categoryName.replaceAll("_gif_", "");
                categoryName = categoryName.replaceAll("_", " ");

                String topImage = imageSourceDir + "promo.jpg";
                // Subtracts one from the .gif count, e.g. 8 GIFs give 7; zero stays zero.
                int sizeOfContent = getFileCount(imageSourceDir, ".gif");
                if (sizeOfContent > 0) {
                    sizeOfContent= sizeOfContent - 1;
                }else{
                    sizeOfContent= 0;
                }
                tab21.addView(createLinearLayoutView(-1,2,radius20,randomBgs[getRandomIndex(7)],pad20dp, categoryName,-1,2,topImage,imageSourceDir,sizeOfContent));
            }

            // Six icons with ic_tab2_32 at positions 2 and 3; like the photo list, it bounds how
            // many GIF_MENUS entries can be shown.
            int[] tab21_categoryIcons = {
                    R.drawable.ic_tab2_21,
                    R.drawable.ic_tab2_31,
                    R.drawable.ic_tab2_32,
                    R.drawable.ic_tab2_32,
                    R.drawable.ic_tab2_51,
                    R.drawable.ic_tab2_61};

            for (int idx = 0; idx < AppConst.GIF_MENUS.length; idx++) {
                String gifMenu = AppConst.GIF_MENUS[idx];
                String menuTitle = gifMenu.split(",")[0].toUpperCase();
                selectedBg = randomBgs[getRandomIndex(7)];
                tab21.addView(createLinearLayoutView(tab21_categoryIcons[idx],2,radius20,selectedBg,pad20dp,menuTitle,idx,1,null,null,0));
            }

            tab21.invalidate();
 

        }catch (Exception exception){
             Log.e(TAG, Log.getStackTraceString(exception));
        }
    }

    /**
     * A new Random per call; returns a value from 0 to bound minus 1.
     */
    private  int getRandomIndex(int bound) {
        Random rand = new Random();
        return rand.nextInt(bound);
    }

    /**
     * Builds one vertical tile with a background, a shaped image and a white title. Some
     * parameters matter only in one case: topImage only when resourceImg is -1, imageSourceDir and
     * sizeOfContent only when type is 2. A tap calls onDeepImage for type 0, onDeepGIF for type 1
     * and onDeepDynamicContent for type 2; any other type does nothing.
     */
    private  View createLinearLayoutView(int resourceImg, int shape, int radius, int bgID, int padding,String menuTitle,int categoryID,int type,String topImage,String imageSourceDir,int sizeOfContent) {

        /*Main Menu layout*/
        LinearLayout aLLay = new LinearLayout(this);
        aLLay.setBackgroundResource(bgID);

        LinearLayout.LayoutParams aLLayParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only a top margin is set, which spaces tiles apart vertically inside the scrolling
        // column.
        aLLayParams.topMargin = padding;
        aLLay.setLayoutParams(aLLayParams);
        aLLay.setOrientation(LinearLayout.VERTICAL);

        /*Menu Image*/
        ShapedImageView aImage = new ShapedImageView(this);
        aImage.setShape(shape,padding);
        aImage.setShapeRadius(radius);
        aImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LinearLayout.LayoutParams aImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        aImageParams.setMargins(padding, padding, padding, padding);
        aImage.setLayoutParams(aImageParams);
        aImage.setStrokeWidth(0);
        aImage.setStrokeColor(Color.WHITE);

        if(resourceImg != -1 ) {
            aImage.setImageResource(resourceImg);
        } else {
             // Disk and memory caching are both off, so each build reads the current promo.jpg
             // from storage instead of a cached copy.
             Glide.with(this).load(topImage).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(aImage);
        }

        aLLay.addView(aImage);

        /*Menu Title Textview*/
        TextView aMenuTitleTV = new TextView(this);
        aMenuTitleTV.setText(menuTitle);
        aMenuTitleTV.setTextColor(Color.WHITE);
        aMenuTitleTV.setPadding(padding,padding, padding,padding);
        aMenuTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        aLLay.addView(aMenuTitleTV);

        /*Add click listener*/
        aLLay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (type == 0) {
                    onDeepImage(categoryID);
                }

                if (type == 1) {
                    onDeepGIF(categoryID);
                }

                if(type == 2){
                    // Content source 1 marks a downloaded folder, as opposed to 0 set by the
                    // built-in launchers.
                    onDeepDynamicContent(1,imageSourceDir,sizeOfContent);
                }
            }
        });

        return aLLay;
    }

    private float dpToPix(int dpValue) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
}

    /**
     * Counts files whose lower-cased name ends with entryType, so ".jpg" also matches "A.JPG";
     * entryType must be lower case for that to work. A missing path or a non-directory makes
     * listFiles return null, which yields 0.
     */
    private int getFileCount(String entryPath,String entryType){
        try
        {
            File imageFolder = new File(entryPath);
            File[] entries = imageFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename)
                {
                    return  filename.toLowerCase().endsWith(entryType);
                }
            });

            return (entries != null) ? entries.length : 0;
        }catch (Exception exception){
            Log.e(TAG, Log.getStackTraceString(exception));
        }

        return 0;
    }

    /**
     * Returns one path per subdirectory of UPDATE_DIR_PATH whose name contains "_img_" for ".jpg"
     * or "_gif_" for any other type, each ending with a separator. Order follows listFiles, which
     * the platform does not sort. A missing folder gives an empty list.
     */
    private List<String> getDynamicContents(String entryType){
        List<String> findings = new ArrayList<>();

        try
        {

            File downloadFolder = new File(AppConst.UPDATE_DIR_PATH);
            File[] uploadEntries = downloadFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });

            if (uploadEntries != null && uploadEntries.length > 0) {

                // Any entryType without ".jpg" selects the GIF marker.
                String matchingWord = entryType.contains(".jpg") ? "_img_":"_gif_";
                for (File uploadEntry : uploadEntries) {

                    String entryName = uploadEntry.getName();

                    if (entryName.contains(matchingWord)) {

                        uploadEntry.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return filename.toLowerCase().endsWith(entryType);
                            }
                        });

                        // Built by plain concatenation, so UPDATE_DIR_PATH needs its own trailing
                        // separator for the path to be valid.
                        findings.add(AppConst.UPDATE_DIR_PATH  + uploadEntry.getName()+File.separator);
                    }
                }
            }
        }catch (Exception exception){
            Log.e(TAG, Log.getStackTraceString(exception));
        }

        return findings;
    }

    /**
     * Wires the fixed tiles of tabs 3 and 4. Tab 3 opens the GIF or photo screen with category -1;
     * tab 4 opens DeepEditorActivity with Session.EDIT_TYPE set to 1, 0 or 2 by tile.
     */
    private void prepareTab(){
        try{
            tab1Layout=findViewById(R.id.tab1_layout);
            tab2Layout=findViewById(R.id.tab2_layout);
            tab3Layout=findViewById(R.id.tab3_layout);
            tab4Layout=findViewById(R.id.tab4_layout);

            findViewById(R.id.tab3_11).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDeepGIF(-1);
                }
            });

            findViewById(R.id.tab3_21).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDeepImage(-1);
                }
            });

            findViewById(R.id.tab4_11).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Session.EDIT_TYPE = 1;
                    DeepGifActivity.INPUT_SOURCE = 256;
                    startActivity(new Intent(MainActivity.this, DeepEditorActivity.class));
                }
            });

            findViewById(R.id.tab4_21).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Session.EDIT_TYPE = 0;
                    DeepGifActivity.INPUT_SOURCE = 256;
                    startActivity(new Intent(MainActivity.this, DeepEditorActivity.class));
                }
            });

            findViewById(R.id.tab4_31).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Session.EDIT_TYPE = 2;
                    DeepGifActivity.INPUT_SOURCE = 256;
                    startActivity(new Intent(MainActivity.this, DeepEditorActivity.class));
                }
            });
        }catch (Exception exception){
            Log.e(TAG, Log.getStackTraceString(exception));
        }

    }

    /**
     * Registers one callback for all purchase results. Errors only log and toast. On success the
     * first purchase's signature is verified; if it passes, the purchase is stored locally and
     * subscriptions are rechecked on the UI thread.
     */
    private  void prepareIAP(){
        try{
            NativeBillingClientManager.init(this, new OnPurchaseCallBack() {
                @Override
                public void responseCode(int code) {
                    Log.e(TAG, "payment got error responseCode:  code = " + code);
                    showToast("Payment processed with error!");
                }

                @Override
                public void onPaySuccess(List<Purchase> purchases) {
                    Log.d(TAG, "onPaySuccess: " + purchases.toString());

                    // Only the first purchase in the list is handled; any others are ignored.
                    if (purchases != null && purchases.size() != 0) {

                        final Purchase purchase = purchases.get(0);
                        final String skuId = purchases.get(0).getSku();
                        final String purchaseToken = purchases.get(0).getPurchaseToken();
                        boolean result = NativeBillingClientManager.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                        Log.d(TAG, "onPaySuccess  verification ------------------------->: " + result);
                        if (!result) {
                            // showToast posts to the UI thread, so it can be called from a billing
                            // callback on any thread.
                            showToast("Payment processed with error!");
                            return;
                        }
                        NativeBillingClientManager.storeLocalIAP(purchases.get(0));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NativeBillingClientManager.checkSubscriptions();
                            }
                        });


                    }
                }

                @Override
                public void onUserCancel() {
                    Log.d(TAG, "onUserCancel: ");
                }
            });

        }catch (Exception exception){
            Log.e(TAG, Log.getStackTraceString(exception));
        }
    }

    /**
     * Hides the subscription and settings dialogs but leaves the HTML dialog as it is; the View
     * parameter lets layout XML bind it as an onClick handler.
     */
    public void closeAllDialogs(View view){
        subscribeBox.setVisibility(View.GONE);
        settingBox.setVisibility(View.GONE);
    }

    /**
     * Highlights the tapped tab, clears the other tab backgrounds, hides all four layouts and then
     * shows one. The mapping is crossed for the first two: tab1 shows tab2Layout and tab2 shows
     * tab1Layout, while tab3 and tab4 map straight across.
     */
    public void clickOnTab(View view){
        for (int i =0; i<tabWrapper.getChildCount();i++) {
            View child = tabWrapper.getChildAt(i);
            if (child.getId() == view.getId()) {
                child.setBackgroundResource(R.drawable.tab_bg);
             } else {
                child.setBackground(null);
            }
        }

        tab1Layout.setVisibility(View.GONE);
        tab2Layout.setVisibility(View.GONE);
        tab3Layout.setVisibility(View.GONE);
        tab4Layout.setVisibility(View.GONE);
        if (view.getId() == R.id.tab1) {
            tab2Layout.setVisibility(View.VISIBLE);
        }
        if (view.getId() == R.id.tab2) {
            tab1Layout.setVisibility(View.VISIBLE);
        }
        if (view.getId() == R.id.tab3) {
            tab3Layout.setVisibility(View.VISIBLE);
        }
        if (view.getId() == R.id.tab4) {
            tab4Layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog is hidden first so the purchase flow is not left behind it.
     */
    public  void startPay(){
        subscribeBox.setVisibility(View.GONE);
        showToast( "Subscription start processing ... ");
        NativeBillingClientManager.startSubPurchase(productID);
    }

    private void showToast(final String text){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this,text,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Any value other than 256 opens the camera. The request code matches the branch that
     * onActivityResult takes.
     */
    private void checkInputSource(){
        if(INPUT_SOURCE == 256){
            ActionUtils.startImageContentAction(this,256);
        }else{
            ActionUtils.startCamera(this,258);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        InputStream is = null;
        // Gallery result: the picture is decoded from the content URI and halved on each side,
        // e.g. 4000x3000 becomes 2000x1500, before the face check.
        if (requestCode == 256) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri selectedImage = data.getData();
                    try {
                        is = getContentResolver().openInputStream(selectedImage);
                        bitmap = BitmapFactory.decodeStream(is);
                        if (bitmap != null) {
                            bitmap = BitmapCustomUtils.getResizedBitmap(bitmap,bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                        }
                        checkInputBitmap();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Closed after decoding; when openInputStream threw, is stays null and this is
                    // skipped.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (requestCode == 258) {
            if (resultCode == Activity.RESULT_OK) {
                // Camera result: the capture is read from CAMERA_TMP_IMAGE_PATH, resized, then
                // rotated according to that same file before the face check.
                bitmap = BitmapFactory.decodeFile(AppConst.CAMERA_TMP_IMAGE_PATH);
                bitmap = BitmapCustomUtils.getResizedBitmap(bitmap);
                bitmap = BitmapCustomUtils.checkImageRotation(AppConst.CAMERA_TMP_IMAGE_PATH,bitmap);
                checkInputBitmap();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * At least one detected face saves the bitmap to DEFAULT_IMAGE_PATH, which checkProfile loads
     * on later starts, and shows it. With no face the same picker opens again, so the user is
     * asked repeatedly until a face is found or the picker is cancelled, which returns a non-OK
     * result and ends the loop.
     */
    private void checkInputBitmap() {
        FaceDetectionReport[] report = faceNN.getDetectionReport(bitmap);
         if (report != null && report.length > 0) {
            BitmapCustomUtils.saveBitmap(AppConst.DEFAULT_IMAGE_PATH,bitmap);
             profImageView.setImageBitmap(bitmap);
         }else{
             showToast("Face is not be detected ! And try another !");
             checkInputSource();
         }
    }

    /**
     * The three show methods toggle visibility: a visible dialog is hidden and a hidden one is
     * shown.
     */
    public void showSettingBox(){
        if(settingBox.getVisibility() == View.VISIBLE){
            settingBox.setVisibility(View.GONE);
        }else{
            settingBox.setVisibility(View.VISIBLE);
        }
    }

    public void showSubscribeBox(){
        if(subscribeBox.getVisibility() == View.VISIBLE){
            subscribeBox.setVisibility(View.GONE);
        }else{
            subscribeBox.setVisibility(View.VISIBLE);
        }
    }

    public void showHtmlBox(){
        if(htmlBox.getVisibility() == View.VISIBLE){
            htmlBox.setVisibility(View.GONE);
        }else{
            htmlBox.setVisibility(View.VISIBLE);
        }
    }

    public void showHtmlContent(final String fileName){
        settingBox.setVisibility(View.GONE);
        subscribeBox.setVisibility(View.GONE);
        htmlBox.setVisibility(View.VISIBLE);
        webView.loadUrl("file:///android_asset/"+fileName);
    }

    /**
     * Highlights the tapped price option, clears the other three and maps its index to a product
     * id, e.g. subs_price3 is index 2 and selects "sub_month6". A view not in the list clears all
     * highlights and leaves productID unchanged.
     */
    public void selectPriceModel(View view){
        try{
            int[] modelIDs={R.id.subs_price1,R.id.subs_price2,R.id.subs_price3,R.id.subs_price4};

            for (int i =0; i< modelIDs.length; i++) {
             if(view.getId() == modelIDs[i]){
                    findViewById(modelIDs[i]).setBackgroundResource(R.drawable.subs_dlg_price_active_bg);

                     if(i == 0){
                         productID="sub_month1";
                     }

                     if(i == 1){
                         productID="sub_month3";
                     }

                     if(i == 2){
                         productID="sub_month6";
                     }

                     if(i == 3){
                         productID="sub_month12";
                     }
                }else{
                    findViewById(modelIDs[i]).setBackground(null);
                }
             }
        }catch (Exception exception){
            Log.e(TAG, Log.getStackTraceString(exception));
        }

    }

    /**
     * Content source 0 means built-in content; categoryID is a menu index, or -1 from the trending
     * and tab 3 tiles. These values reach the next screen only through static fields, so they are
     * set before startActivity.
     */
    public void onDeepGIF(final int categoryID){
        Session.CONTENT_SRC  = 0;
        Session.CATEGORY_ID  = categoryID;
        DeepGifActivity.INPUT_SOURCE = 256;
        startActivity(new Intent(MainActivity.this, DeepGifActivity.class));
    }

    public void onDeepImage(final int categoryID){
        Session.CONTENT_SRC  = 0;
        Session.CATEGORY_ID  = categoryID;
        DeepPhotoActivity.INPUT_SOURCE = 256;
        startActivity(new Intent(MainActivity.this, DeepPhotoActivity.class));
    }

    /**
     * The screen is chosen from the folder path: a path containing "_gif_" opens DeepGifActivity
     * and any other path opens DeepPhotoActivity.
     */
    private void onDeepDynamicContent(int contentSrc, String dir, int size){
        Session.CONTENT_SRC = contentSrc;
        Session.CONTENT_SRC_PATH = dir;
        Session.CONTENT_SRC_SIZE = size;
        Log.e(TAG, " Session.CONTENT_SRC :"+ Session.CONTENT_SRC + " CONTENT_SRC_PATH:" + Session.CONTENT_SRC_PATH + " CONTENT_SRC_SIZE:"+ Session.CONTENT_SRC_SIZE);

        if(dir.contains("_gif_")) {
            DeepGifActivity.INPUT_SOURCE = 256;
            startActivity(new Intent(MainActivity.this, DeepGifActivity.class));
        }else{
            DeepPhotoActivity.INPUT_SOURCE = 256;
            startActivity(new Intent(MainActivity.this, DeepPhotoActivity.class));
        }


    }
}
