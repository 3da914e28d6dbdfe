/*
 * Swaps the face from one photo the user picks into every frame of a GIF, then shows the result as
 * a new GIF. The face photo comes from a saved default file, the gallery or the camera, and it is
 * kept only if a face is found in it. Each swipe on the output image picks a GIF and decodes its
 * frames on the UI thread. A worker thread then swaps the face into each frame in native code and
 * appends the frames to a BurstLinker encoder. The fields targetBitmap, gifBitmaps, sourceBitmap,
 * bitmap and isProcessing are shared by the UI thread and that worker. Users without a
 * subscription see interstitial ads and, from time to time, a subscription dialog.
 */
package com.elroria.deepface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.android.mnnkit.entity.FaceDetectionReport;
import com.android.billingclient.api.Purchase;
import com.bilibili.burstlinker.BurstLinker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elroria.deepface.api.FaceNN;
import com.elroria.deepface.consts.AppConst;
import com.elroria.deepface.consts.Session;
import com.elroria.deepface.utils.ActionUtils;
import com.elroria.deepface.utils.BitmapCustomUtils;
import com.elroria.deepface.utils.BitmapDrawUtils;
import com.elroria.deepface.utils.DeepFakeUtil;
import com.elroria.deepface.view.CircleProgressBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.payment.api.NativeBillingClientManager;
import com.payment.api.OnPurchaseCallBack;
import com.privenex.faceswap.IFaceSwapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;

public class DeepGifActivity extends Activity {

    private static final String TAG = "DeepGifActivity";
    /**
     * targetBitmap is the user's face photo, which has passed checkFace. sourceBitmap is the
     * resized GIF frame being processed, and the worker thread replaces it on each frame.
     */
    private Bitmap targetBitmap, sourceBitmap;
    /**
     * Holds the last generated frame. saveBitmap reads it as null to mean nothing has been
     * generated yet.
     */
    private Bitmap bitmap;
    /**
     * Filled on the UI thread in onResourceReady and read afterwards by the worker thread in
     * generateDeepGifFake. The list is replaced for each new GIF.
     */
    private List<Bitmap> gifBitmaps;
    /**
     * Stops a second swipe from starting a new run while one is in progress. changeMenuItem sets
     * it, and it is cleared either in the finally block of generateDeepGifFake or when frame
     * decoding fails.
     */
    private boolean isProcessing = false;
    private String path;
    private CircleProgressBar progressBar;
    /**
     * Created lazily from the size of the first processed frame, and released once all frames are
     * done.
     */
    private BurstLinker burstLinker;
    private View progressDialog;
    private View wizardDialog;
    /**
     * Swipe index into the current GIF list. changeMenuItem wraps it back into range and stores
     * the wrapped value here.
     */
    private int menuID = 0;
    private FaceNN faceNN;
    private InterstitialAd interstitial;
    /**
     * Counts finished runs for users without a subscription. checkUsage uses it to choose between
     * showing an ad and showing the subscription dialog.
     */
    private int usageCounter = 0;
    private ImageView imgOutput;
    /**
     * Product id passed to startSubPurchase. It defaults to the first price option and
     * selectPriceModel changes it.
     */
    private String productID = "sub_month1";
    private View subsView;


    /**
     * Creates the interstitial ad. Its listener shows the ad as soon as one loads, so every later
     * loadAd call ends in an ad on screen.
     */
    public void prepareAD() {
        try {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitial.show();
                }
            });
            // The first ad is requested only when no subscription is active at startup.
            if (!Session.SUB_MONTH_ACTIVE) showAd();
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Only requests an ad, because display happens in the onAdLoaded listener set in prepareAD.
     * Calling this before prepareAD leaves interstitial null, and the catch below only logs the
     * resulting exception.
     */
    public void showAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    static {
        // Loads the OpenCV native libraries when the class loads, before any Mat is created. The
        // boolean result is not checked.
        OpenCVLoader.initDebug();
    }


    /**
     * Wires the buttons, the wizard overlay and the face detector, then asks for a face photo. Any
     * exception skips the remaining setup steps, and those after it, and is only logged.
     */
    private void prepare() {
        try {
            imgOutput = findViewById(R.id.img_output);
            findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveBitmap();
                }
            });
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    back();
                }
            });
            progressDialog = findViewById(R.id.progressDialog);
            progressBar = findViewById(R.id.circleProgressBar);
            wizardDialog = findViewById(R.id.wizardDialog);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The wizard shows on every launch until the user taps wizardNot, which stores false
            // under this key.
            if (prefs.getBoolean("PHWIZARD", true))
                wizardDialog.setVisibility(View.VISIBLE);

            findViewById(R.id.wizardOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wizardDialog.setVisibility(View.GONE);
                }
            });
            findViewById(R.id.wizardNot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wizardDialog.setVisibility(View.GONE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("PHWIZARD", false);
                    // commit writes the preference synchronously before returning.
                    editor.commit();
                }
            });

            // The detector must exist before checkInputSource, because a photo picked there is
            // checked with checkFace through faceNN.
            faceNN = new FaceNN();
            faceNN.initialize(this);

            checkInputSource();

        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }


    /**
     * Sets up the subscription dialog. The ad button and the close button both request an ad and
     * hide the dialog, while the subscribe button starts a purchase for the current productID.
     */
    private void prepareSubs() {
        try {
            subsView = findViewById(R.id.dialog_subs);
            findViewById(R.id.ad_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAd();
                    subsView.setVisibility(View.GONE);
                }
            });

            findViewById(R.id.subs_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showToast("Subscription start processing ... ");
                    NativeBillingClientManager.startSubPurchase(productID);
                }
            });

            findViewById(R.id.dialog_subs_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAd();
                    subsView.setVisibility(View.GONE);
                }
            });


            NativeBillingClientManager.init(this, new OnPurchaseCallBack() {
                @Override
                public void responseCode(int code) {
                    Log.e(TAG, "payment got error responseCode:  code = " + code);
                    showToast("Payment processed with error!");
                }

                @Override
                public void onPaySuccess(List<Purchase> purchases) {
                    Log.d(TAG, "onPaySuccess: " + purchases.toString());
                    if (purchases == null || purchases.size() == 0)
                        return;
                    // Only the first purchase in the list is examined.
                    Purchase purchase = purchases.get(0);
                    String sku = purchases.get(0).getSku();
                    String purchaseToken = purchases.get(0).getPurchaseToken();
                    // The purchase is stored and subscriptions are rechecked only when the
                    // signature over the purchase's original JSON verifies.
                    boolean isVerify = NativeBillingClientManager.verifyValidSignature(purchase.getOriginalJson(),
                            purchase.getSignature());
                    Log.d(TAG, "onPaySuccess  verification ------------------------->: " + isVerify);
                    if (!isVerify) {
                        showToast("Payment processed with error!");
                        return;
                    }
                    NativeBillingClientManager.storeLocalIAP(purchase);
                    // The subscription check is posted to the UI thread rather than run inside the
                    // billing callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NativeBillingClientManager.checkSubscriptions();
                        }
                    });

                }

                @Override
                public void onUserCancel() {
                    Log.d(TAG, "onUserCancel: ");
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Highlights the tapped price view and clears the background of the other three. Its index
     * picks the product: for example, tapping subs_price3 gives i = 2 and productID "sub_month6".
     * A view that is not in the array clears all four and leaves productID unchanged.
     */
    public void selectPriceModel(View v) {
        try {
            int[] ids = new int[]{R.id.subs_price1, R.id.subs_price2, R.id.subs_price3, R.id.subs_price4};
            for (int i = 0; i < ids.length; i++) {
                if (v.getId() == ids[i]) {
                    findViewById(ids[i]).setBackgroundResource(R.drawable.subs_dlg_price_active_bg);
                    if (i == 0) productID = "sub_month1";
                    if (i == 1) productID = "sub_month3";
                    if (i == 2) productID = "sub_month6";
                    if (i == 3) productID = "sub_month12";
                } else
                    findViewById(ids[i]).setBackground(null);
            }
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }


    public void back() {
        // The dialog cannot be cancelled, so the user must choose: Yes closes the activity and No
        // only dismisses the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Back");
        alertDialog.setMessage("Are sure you to back ?");
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }


    /**
     * Reuses a saved photo without checking it for a face. Otherwise it launches the gallery with
     * request code 256 or the camera with request code 258, and the result comes back in
     * onActivityResult. checkInputBitmap calls this again whenever no face is found, so the user
     * is asked again until a usable photo is picked.
     */
    private void checkInputSource() {
        File file = new File(AppConst.DEFAULT_IMAGE_PATH);
        if (file.exists()) {
            targetBitmap = BitmapFactory.decodeFile(AppConst.DEFAULT_IMAGE_PATH);
            imgOutput.setImageBitmap(targetBitmap);
            Log.e(TAG, "Already image selected :" + AppConst.DEFAULT_IMAGE_PATH);
        } else {
            if (INPUT_SOURCE == 256)
                ActionUtils.startImageContentAction(this, 256);
            else
                ActionUtils.startCamera(this, 258);
        }
    }

    /**
     * Only read in this class. Any value other than 256 makes checkInputSource use the camera.
     */
    public static int INPUT_SOURCE = 256;

    /**
     * Subscribers skip this entirely. For everyone else, each finished run adds one to the
     * counter. The run that reaches 15000 shows the subscription dialog and resets the counter to
     * 0, instead of showing an ad; every other run requests an ad.
     */
    public void checkUsage() {
        if (!Session.SUB_MONTH_ACTIVE) {
            usageCounter++;
            if (usageCounter >= 15000) {
                subsView.setVisibility(View.VISIBLE);
                usageCounter = 0;
            } else
                showAd();
        }
    }


    /**
     * Up and right swipes move to the next GIF, while left and down move back. changeMenuItem does
     * the range wrapping.
     */
    private void prepareMenu() {
        try {
            imgOutput.setOnTouchListener(new OnSwipeTouchListener(this) {
                @Override
                public void onSwipeTop() {
                    menuID++;
                    changeMenuItem(menuID);
                }

                @Override
                public void onSwipeRight() {
                    menuID++;
                    changeMenuItem(menuID);
                }

                @Override
                public void onSwipeLeft() {
                    menuID--;
                    changeMenuItem(menuID);
                }

                @Override
                public void onSwipeBottom() {
                    menuID--;
                    changeMenuItem(menuID);
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * The parameter shadows the field. The wrapped index is written to this.menuID so the next
     * swipe starts from a valid value. The method builds the GIF path, shows progress, decodes the
     * frames and hands them to a worker thread.
     */
    private void changeMenuItem(final int menuID) {
        try {
            if (isProcessing) {
                Log.e(TAG, "it is processing ... :" + isProcessing);
                return;
            }
            isProcessing = true;
            path = "";
            if (Session.CONTENT_SRC == 1) {
                // Session content covers indexes 0 to CONTENT_SRC_SIZE inclusive. With a size of
                // 5, an index of -1 wraps to 5 and an index of 6 wraps to 0.
                this.menuID = menuID < 0 ? Session.CONTENT_SRC_SIZE : menuID <= Session.CONTENT_SRC_SIZE ? menuID : 0;
                path = Session.CONTENT_SRC_PATH + this.menuID + ".gif";
            } else if (Session.CATEGORY_ID != -1) {
                // Each GIF_MENUS entry has the form "name,count", and the valid indexes run from 0
                // to count - 1. With a count of 8, an index of -1 becomes 7 and an index of 8
                // becomes 0.
                String[] names = AppConst.GIF_MENUS[Session.CATEGORY_ID].split(",");
                String name = names[0];
                int numberOfGifs = Integer.valueOf(names[1]);
                this.menuID = menuID;
                if (this.menuID < 0) this.menuID = numberOfGifs - 1;
                this.menuID = this.menuID < numberOfGifs ? this.menuID : 0;
                String categoryPath = "file:///android_asset/gif/" + name;
                path = categoryPath + "/" + this.menuID + ".gif";
                Log.e(TAG, " path :" + path + " numberOfGifs :" + numberOfGifs
                        + " menuID :" + this.menuID);
            } else {
                // When neither a content source nor a category is set, a random GIF is chosen from
                // all the categories.
                path = generateTrendingGifPath();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setVisibility(View.VISIBLE);
                    progressBar.setProgress(1.0f);
                }
            });
            // Glide loads the GIF asynchronously and delivers it to onResourceReady on the main
            // thread. isProcessing stays true until the worker thread, or the catch below, clears
            // it.
            Glide.with(this).asGif().load(path)
                    .into(new SimpleTarget<GifDrawable>() {

                        @Override
                        public void onResourceReady(GifDrawable resource, Transition<? super GifDrawable> transition) {
                            try {
                                gifBitmaps = new ArrayList<>();
                                // Glide keeps the GIF decoder private, so it is read through reflection
                                Drawable.ConstantState state = resource.getConstantState();
                                // This lookup depends on Glide's internal field names. If a field
                                // is not found, the exception goes to the catch below, which
                                // clears isProcessing and hides the progress view.
                                Field frameLoaderField = state.getClass().getDeclaredField("frameLoader");
                                frameLoaderField.setAccessible(true);
                                Object frameLoader = frameLoaderField.get(state);
                                Field gifDecoderField = frameLoader.getClass().getDeclaredField("gifDecoder");
                                gifDecoderField.setAccessible(true);
                                StandardGifDecoder decoder = (StandardGifDecoder) gifDecoderField.get(frameLoader);
                                // advance moves the decoder forward before each frame is read.
                                // Each pass adds one bitmap, so the list holds one entry per
                                // frame.
                                for (int i = 0; i < decoder.getFrameCount(); i++) {
                                    decoder.advance();
                                    Bitmap bmp = decoder.getNextFrame();
                                    Log.e(TAG, "GIF bitmap h: w " + bmp.getHeight() + ", " + bmp.getWidth());
                                    gifBitmaps.add(decoder.getNextFrame());
                                }
                                Log.e(TAG, " gifBitmaps size -------------------------------------------> :" + gifBitmaps.size());

                                // Face swapping and encoding run off the UI thread. Progress and
                                // the finished GIF are posted back with runOnUiThread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            generateDeepGifFake();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }.start();

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, Log.getStackTraceString(e));
                                // Frame decoding failed, so this releases the lock and the
                                // progress overlay here; otherwise no later swipe could start a
                                // run.
                                isProcessing = false;
                                progressDialog.setVisibility(View.GONE);
                            }
                        }

                    });
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }


    /**
     * Picks a random category, then a random index below that category's count. For example, an
     * entry ending in ",8" yields a GIF index from 0 to 7.
     */
    private String generateTrendingGifPath() {
        Random random = new Random();
        int randomCategoryId = random.nextInt(AppConst.GIF_MENUS.length);
        String[] randomItem = AppConst.GIF_MENUS[randomCategoryId].split(",");
        String categoryName = randomItem[0];
        int numberOfGifs = Integer.valueOf(randomItem[1]);
        int gifId = random.nextInt(numberOfGifs);
        String randomPath = "file:///android_asset/gif/" + categoryName + File.separator + gifId + ".gif";
        Log.e(TAG, "Random path :" + randomPath);
        return randomPath;
    }


    /**
     * Runs on the worker thread. Each frame is resized into sourceBitmap, face-swapped by
     * generateDeepFake and appended to the encoder. An exception on any frame ends the loop in the
     * catch below, and the finally block still runs.
     */
    private void generateDeepGifFake() {
        try {
            showToast("AI Processing ...");
            burstLinker = null;
            int fakeGifImageProgress = 0;
            int size = gifBitmaps.size();
            for (Bitmap gifFrame : gifBitmaps) {
                sourceBitmap = BitmapCustomUtils.getResizedBitmap(gifFrame);
                Bitmap fakeFrame = generateDeepFake();
                fakeGifImageProgress++;

                if (burstLinker == null) {
                    // The encoder takes its size from the first processed frame, so every later
                    // frame is written at those dimensions.
                    burstLinker = new BurstLinker();
                    burstLinker.init(fakeFrame.getWidth(), fakeFrame.getHeight(), AppConst.GIF_TMP_IMAGE_PATH
                            , BurstLinker.CPU_COUNT);
                }
                burstLinker.connect(fakeFrame, 4, 0, 0, 0, 100);
                // Multiplying before dividing keeps integer precision. With 7 frames, the third
                // frame gives 3 * 100 / 7 = 42.
                final int progress = (fakeGifImageProgress * 100) / size;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "progress ----------------------------------------------- ::" + progress);
                        progressBar.setProgress(progress);
                        progressBar.invalidate();
                        progressBar.requestLayout();
                    }
                });
            }
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        } finally {
            // Always clears the lock and releases the encoder before the output file is shown on
            // the UI thread.
            isProcessing = false;
            if (burstLinker != null) burstLinker.release();
            runOnUiThread(() -> {
                checkUsage();
                progressDialog.setVisibility(View.GONE);
                // Disk and memory caching are turned off because each run writes to the same
                // temporary path, and a cached copy would show the previous GIF.
                Glide.with(this).load(AppConst.GIF_TMP_IMAGE_PATH)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imgOutput);
            });
        }
    }


    /**
     * The layout must be set before the prepare methods call findViewById. prepareMenu needs the
     * imgOutput that prepare sets, and showAd needs the interstitial created in prepareAD.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep);
        prepare();
        prepareMenu();
        prepareAD();
        prepareSubs();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts the toast to the UI thread, so the worker thread can call this too.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeepGifActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Handles both ways of picking a photo, then passes the result to checkInputBitmap. A
     * cancelled pick does nothing and does not open the picker again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        InputStream inStream = null;
        if (requestCode == 256) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri originalUri = data.getData();
                    try {
                        inStream = getContentResolver().openInputStream(originalUri);
                        targetBitmap = BitmapFactory.decodeStream(inStream);
                        // decodeStream returns null for data it cannot decode. The resize is then
                        // skipped and checkInputBitmap receives null.
                        if (targetBitmap != null)
                            targetBitmap = BitmapCustomUtils.getResizedBitmap(targetBitmap, targetBitmap.getWidth() / 4
                                    , targetBitmap.getHeight() / 4);
                        checkInputBitmap();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (inStream != null) {
                        try {
                            inStream.close();
                            inStream = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (requestCode == 258) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera writes to a fixed temporary file. The photo is resized first, then
                // corrected for rotation using that file's data.
                targetBitmap = BitmapFactory.decodeFile(AppConst.CAMERA_TMP_IMAGE_PATH);
                targetBitmap = BitmapCustomUtils.getResizedBitmap(targetBitmap);
                targetBitmap = BitmapCustomUtils.checkImageRotation(AppConst.CAMERA_TMP_IMAGE_PATH, targetBitmap);
                checkInputBitmap();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A photo with a face is saved to the default path, so checkInputSource reuses it on the next
     * launch. Otherwise the user is told, and the picker or camera opens again.
     */
    private void checkInputBitmap() {
        if (checkFace(targetBitmap)) {
            BitmapCustomUtils.saveBitmap(AppConst.DEFAULT_IMAGE_PATH, targetBitmap);
            imgOutput.setImageBitmap(targetBitmap);
        } else {
            showToast("Face is not be detected !");
            checkInputSource();
        }
    }

    /**
     * Places the target and the frame side by side and swaps faces within the merged image, then
     * crops the frame's half back out. Only the first detected face of each image is used. Feature
     * points fill slots 0 to 10 for the target and slots 11 to 21 for the frame.
     */
    private Bitmap generateFakeBitmap() {
        try {
            FaceDetectionReport[] report1 = detectFace(targetBitmap);
            FaceDetectionReport[] report2 = detectFace(sourceBitmap);
            Rect rect1 = report1 != null ? report1[0].rect : null;
            PointF[] points1 = DeepFakeUtil.convertPoints(report1[0].keyPoints);
            Rect rect2 = report2 != null ? report2[0].rect : null;
            PointF[] points2 = DeepFakeUtil.convertPoints(report2[0].keyPoints);
            Point[] pointsArray = new Point[22];

            PointF[] features1 = DeepFakeUtil.getFeaturePoints(points1);
            for (int i = 0; i < features1.length; i++)
                pointsArray[i] = new Point(features1[i].x, features1[i].y);

            PointF[] features2 = DeepFakeUtil.getFeaturePoints(points2);
            for (int i = 0; i < features2.length; i++)
                pointsArray[i + 11] = new Point(features2[i].x + targetBitmap.getWidth(),
                        features2[i].y);

            MatOfPoint2f pointsList = new MatOfPoint2f(pointsArray);
            Log.e(TAG, "points size 1:" + points1.length);
            Log.e(TAG, "points size 2:" + points2.length);
            // The frame's face rectangle gets the same horizontal shift as its points, so both
            // refer to the merged image.
            Rect rect22 = new Rect(targetBitmap.getWidth() + rect2.left, rect2.top,
                    targetBitmap.getWidth() + rect2.right, rect2.bottom);
            org.opencv.core.Rect[] array = new org.opencv.core.Rect[2];
            array[0] = new org.opencv.core.Rect(rect1.left, rect1.top, rect1.width(), rect1.height());
            array[1] = new org.opencv.core.Rect(rect22.left, rect22.top, rect22.width(), rect22.height());


            bitmap = BitmapCustomUtils.mergeBitmap(targetBitmap, sourceBitmap);
            Mat src = new Mat();
            Utils.bitmapToMat(bitmap, src);

            MatOfRect rects = new MatOfRect(array);
            IFaceSwapper.swapFaces(src.getNativeObjAddr(),
                    rects.getNativeObjAddr(), pointsList.getNativeObjAddr());

            Utils.matToBitmap(src, bitmap);
            // Crops from x = target width with the frame's size, which keeps only the right half
            // of the swapped image.
            bitmap = Bitmap.createBitmap(bitmap, targetBitmap.getWidth(), 0,
                    sourceBitmap.getWidth(), sourceBitmap.getHeight());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(DeepGifActivity.this).load(bitmap)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(imgOutput);
                }
            });
            return bitmap;
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            return null;
        }
    }

    private void updateTargetImage() {
        imgOutput.setImageBitmap(targetBitmap);
    }

    /**
     * Swaps the target's face into the current frame. A frame with no detected face is returned
     * unchanged as sourceBitmap. The full keypoint lists are passed to the native call, because
     * the return values of getFeaturePoints are not used here.
     */
    private Bitmap generateDeepFake() {

        try {

            FaceDetectionReport[] report1 = detectFace(targetBitmap);
            FaceDetectionReport[] report2 = detectFace(sourceBitmap);

            bitmap = sourceBitmap;

            if (report2 == null || report2.length <= 0) return bitmap;

            PointF[] points1 = DeepFakeUtil.convertPoints(report1[0].keyPoints);
            PointF[] points2 = DeepFakeUtil.convertPoints(report2[0].keyPoints);
            // The arrays have 106 slots each, and the loops fill one slot per keypoint.
            Point[] pointsArray1 = new Point[106];
            Point[] pointsArray2 = new Point[106];

            DeepFakeUtil.getFeaturePoints(points1);
            for (int i = 0; i < points1.length; i++)
                pointsArray1[i] = new Point(points1[i].x, points1[i].y);

            DeepFakeUtil.getFeaturePoints(points2);
            for (int i = 0; i < points2.length; i++)
                pointsArray2[i] = new Point(points2[i].x, points2[i].y);

            MatOfPoint2f pointsList1 = new MatOfPoint2f(pointsArray1);
            MatOfPoint2f pointsList2 = new MatOfPoint2f(pointsArray2);
            Log.e(TAG, "points size 1:" + points1.length);
            Log.e(TAG, "points size 2:" + points2.length);

            Mat src1 = new Mat();
            Utils.bitmapToMat(targetBitmap, src1);

            Mat src2 = new Mat();
            Utils.bitmapToMat(sourceBitmap, src2);

            Mat src3 = new Mat();

            IFaceSwapper.deepFake(src1.getNativeObjAddr(), src2.getNativeObjAddr(),
                    src3.getNativeObjAddr(), pointsList1.getNativeObjAddr(), pointsList2.getNativeObjAddr());

            // Makes a bitmap with the frame's size and format to receive the native output.
            // matToBitmap needs the Mat and the bitmap to be the same size, so src3 must come back
            // at the frame's size.
            bitmap = Bitmap.createBitmap(sourceBitmap);
            Utils.matToBitmap(src3, bitmap);

            // Previews each frame as it is finished. Caching is off because the bitmap object
            // changes for every frame.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(DeepGifActivity.this).load(bitmap)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(imgOutput);
                }
            });


        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            return null;
        }

        return bitmap;
    }

    /**
     * Returns true only when the detector gives a non-null, non-empty report.
     */
    public boolean checkFace(Bitmap bitmap) {
        FaceDetectionReport[] reports1 = detectFace(bitmap);
        return reports1 != null && reports1.length > 0;
    }

    /**
     * Callers must handle a null or empty result, as checkFace and generateDeepFake do.
     */
    public FaceDetectionReport[] detectFace(Bitmap bitmap) {
        return faceNN.getDetectionReport(bitmap);
    }


    /**
     * Works only after at least one frame has been generated, because bitmap must be non-null. The
     * finished GIF is opened in PublishActivity by passing the temporary GIF path under
     * "PATH_KEY".
     */
    private void saveBitmap() {
        try {
            if (bitmap == null) {
                showToast("Please generate deep fake photo first !");
                return;
            }
            File folder = new File(AppConst.MAIN_DIR);
            if (!folder.exists()) folder.mkdirs();
            // Without a subscription, the in-memory last frame is stamped before the publish
            // screen opens.
            if (!Session.SUB_MONTH_ACTIVE) BitmapDrawUtils.doStampOn(bitmap);

            Intent intent = new Intent(this, PublishActivity.class);
            intent.putExtra("PATH_KEY", AppConst.GIF_TMP_IMAGE_PATH);
            startActivity(intent);

        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }
}
