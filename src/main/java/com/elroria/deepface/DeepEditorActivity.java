/*
 * Lets the user pick a target face photo and a source photo, GIF or video, runs native face
 * swapping, then previews the result and passes it on for publishing. Session.EDIT_TYPE picks the
 * mode: 0 swaps one photo on the UI thread, while 1 and 2 both fill gifBitmaps with frames and
 * encode swapped frames into a GIF on a worker thread. The fields isSource and bitmap are shared
 * by the picking, generating and saving steps: isSource decides which slot a picked image fills,
 * and bitmap holds whatever was picked or generated last. Interstitial ads and a subscription
 * dialog are shown only while Session.SUB_MONTH_ACTIVE is false.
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
import com.elroria.deepface.utils.Helper;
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

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class DeepEditorActivity extends Activity {
    /**
     * Static, so its value is shared by every instance: 256 sends picks to the content picker, and
     * any other value sends them to the camera with request code 258.
     */
    public static int INPUT_SOURCE = 256;
    private static final String TAG = "DeepEditorActivity";
    static {
        // Runs once when the class loads, so OpenCV's native code is loaded before any Mat is
        // built or converted below.
        OpenCVLoader.initDebug();
    }
    /**
     * The source image picked by the user; while frames are processed it is overwritten with each
     * resized frame in turn.
     */
    private Bitmap sourceBitmap;
    /**
     * The target image; checkInputBitmap also saves it to DEFAULT_IMAGE_PATH so that
     * checkInputSource reloads it on the next launch.
     */
    private Bitmap targetBitmap;
    private ImageView imgOutput;
    private ImageView targetImgView;
    private ImageView sourceImgView;
    private FaceNN faceNN;
    /**
     * Frames taken from a picked GIF or video; each new pick replaces the whole list.
     */
    private List<Bitmap> gifBitmaps;
    /**
     * Working bitmap shared by many methods: the last decoded pick, the last extracted frame, or
     * the last generated result. saveBitmap saves whichever was written last, and worker threads
     * write it too.
     */
    private Bitmap bitmap;
    private View progressDialog;
    private CircleProgressBar progressBar;
    /**
     * Set before the frame worker starts and cleared in its finally block; it stops makeDeepGIF
     * from running twice and blocks the back key.
     */
    private boolean isProcessing = false;
    private BurstLinker burstLinker;
    /**
     * True when the last tap was on the source slot; it picks the chooser in selectInputSource and
     * the slot that checkInputBitmap fills.
     */
    private boolean isSource = false;
    private View wizardDialog;
    private InterstitialAd interstitial;
    /**
     * The listener shows the interstitial as soon as it loads, so every later showAd call ends in
     * a displayed ad. Subscribers skip only this first load. Exceptions are logged and not
     * rethrown.
     */
    public void prepareAD() {
        try {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitial.show();
                }
            });
            if (!Session.SUB_MONTH_ACTIVE )
                showAd();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
    /**
     * Needs prepareAD to have assigned interstitial first; otherwise the exception is caught and
     * logged.
     */
    public void showAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
    /**
     * Binds the views and click listeners, then starts face detection and checks the stored target
     * last, because checkInputSource writes into views assigned earlier here. An exception ends
     * the rest of the setup and is only logged.
     */
    private void prepare(){
        try {
            imgOutput = findViewById(R.id.img_output);
            targetImgView = findViewById(R.id.targetImg);
            sourceImgView = findViewById(R.id.sourceImg);

            View view = findViewById(R.id.targetImgWrapper);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isSource = false;
                    selectInputSource();
                }
            });

            view = findViewById(R.id.sourceImgWrapper);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isSource = true;
                    selectInputSource();
                }
            });

            view = findViewById(R.id.save);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveBitmap();
                }
            });


            view = findViewById(R.id.make);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mode 0 swaps one photo right here on the UI thread. Modes 1 and 2 share the
                    // frame pipeline, because video frames are also stored in gifBitmaps. Any
                    // other value does nothing.
                    if (Session.EDIT_TYPE == 0)
                        generateFakeBitmap();

                    if (Session.EDIT_TYPE == 1) {
                        makeDeepGIF();
                    }

                    if (Session.EDIT_TYPE == 2) {
                        makeDeepGIF();

                    }

                }
            });

            view = findViewById(R.id.back);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    back();
                }
            });

            progressDialog = findViewById(R.id.progressDialog);
            progressBar = findViewById(R.id.circleProgressBar);


            wizardDialog = findViewById(R.id.wizardDialog);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference defaults to true, so the wizard appears until the user turns it off.
            if(prefs.getBoolean("PHWIZARD", true)) wizardDialog.setVisibility(View.VISIBLE);
            view = findViewById(R.id.wizardOk);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wizardDialog.setVisibility(View.GONE);
                }
            });
            view = findViewById(R.id.wizardNot);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The "don't show again" button stores false with commit, which writes the
                    // change before it returns.
                    wizardDialog.setVisibility(View.GONE);
                    SharedPreferences.Editor e = prefs.edit();
                    e.putBoolean("PHWIZARD", false);
                    e.commit();
                }
            });
//            init face detection
            faceNN = new FaceNN();
            faceNN.initialize(this);

            checkInputSource();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
//    subscription
    private View subsView;
    /**
     * Counts checkUsage calls for non-subscribers; it lives only in memory and starts again at
     * zero for each new activity.
     */
    private int usageCounter = 0;
    /**
     * The ad button and the close button both load an ad and hide the dialog. The subscribe button
     * buys whatever productID selectPriceModel set last. The billing callbacks may arrive off the
     * UI thread, which is why they use showToast and runOnUiThread.
     */
    private void prepareSubs() {
        try {
            subsView = findViewById(R.id.dialog_subs);
            View ad = findViewById(R.id.ad_btn);
            ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAd();
                    subsView.setVisibility(View.GONE);
                }
            });

            ad = findViewById(R.id.subs_btn);
            ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showToast("Subscription start processing ... ");
                    NativeBillingClientManager.startSubPurchase(productID);
                }
            });

            ad = findViewById(R.id.dialog_subs_close);
            ad.setOnClickListener(new View.OnClickListener() {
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
                public void onPaySuccess(final List<Purchase> purchaseList) {
                    Log.d(TAG, "onPaySuccess: " + purchaseList);
                    if (purchaseList != null && purchaseList.size() != 0){
                        Purchase purchase = purchaseList.get(0);
                        String skuId = purchaseList.get(0).getSku();
                        String purchaseToken = purchaseList.get(0).getPurchaseToken();

                        boolean flag = NativeBillingClientManager.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
                        Log.d(TAG, "onPaySuccess  verification ------------------------->: " + flag);
                        if (!flag) {
                            showToast("Payment processed with error!");
                            return;
                        }
                        NativeBillingClientManager.storeLocalIAP(purchase);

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
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
    /**
     * Highlights the tapped price option and clears the other three. Index 0 to 3 maps to the 1,
     * 3, 6 or 12 month product. A view that is none of the four clears every highlight and leaves
     * productID unchanged.
     */
    public void selectPriceModel(View view) {
        try {
            int[] modelIDs = new int[] {
                    R.id.subs_price1,
                    R.id.subs_price2,
                    R.id.subs_price3,
                    R.id.subs_price4,
            };

            for (int i =0; i < 4; i ++) {
                if (view.getId() == modelIDs[i]) {
                    findViewById(modelIDs[i]).setBackgroundResource(R.drawable.subs_dlg_price_active_bg);
                    if (i == 0) {
                        productID = "sub_month1";
                    }
                    if (i == 1) {
                        productID = "sub_month3";
                    }
                    if (i == 2) {
                        productID = "sub_month6";
                    }
                    if (i == 3) {
                        productID = "sub_month12";
                    }
                } else {
                    findViewById(modelIDs[i]).setBackground(null);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }


    /**
     * The monthly product stays selected until a price option is tapped.
     */
    private String productID = "sub_month1";
    /**
     * The dialog can't be dismissed by tapping outside it; "Yes" finishes the activity and "No"
     * only closes the dialog.
     */
    public void back() {
        AlertDialog alertDialog=new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Back");
        alertDialog.setMessage("Are sure you to back ?");
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }
    /**
     * A target saved by an earlier run is reused with no picker shown. Otherwise a target pick
     * starts right away; isSource is still false here, so the result fills the target slot.
     */
    private void checkInputSource() {
        File file = new File(AppConst.DEFAULT_IMAGE_PATH);
        if (file.exists()) {
            targetBitmap = BitmapFactory.decodeFile(AppConst.DEFAULT_IMAGE_PATH);
            imgOutput.setImageBitmap(targetBitmap);
            targetImgView.setImageBitmap(targetBitmap);
            Log.e(TAG,"Already image selected :" + AppConst.DEFAULT_IMAGE_PATH);
            return;
        }
        if(INPUT_SOURCE == 256) {
            ActionUtils.startImageContentAction(this, 256);
        } else {
            ActionUtils.startCamera(this, 258);
        }
    }

    /**
     * In gallery mode a target pick is always an image. A source pick is an image for mode 0, a
     * GIF for mode 1 under the same request code 256 (onActivityResult tells them apart by
     * EDIT_TYPE and isSource), and a video with code 259 for mode 2. Camera mode always uses code
     * 258, whatever the mode.
     */
    private void selectInputSource() {
        if(INPUT_SOURCE == 256) {
            if (Session.EDIT_TYPE == 0 || !isSource)
                ActionUtils.startImageContentAction(this, 256);

            if (Session.EDIT_TYPE == 1 && isSource)
                ActionUtils.startGIFContentAction(this, 256);

            if (Session.EDIT_TYPE == 2 && isSource)
                ActionUtils.startVideoContentAction(this, 259);

        } else {
            ActionUtils.startCamera(this, 258);
        }
    }
    /**
     * For non-subscribers each call adds one to the counter. Calls 1 to 14999 load an ad, the
     * 15000th shows the subscription dialog and resets the counter, and the count then starts
     * over.
     */
    public void checkUsage() {
        if (Session.SUB_MONTH_ACTIVE)
            return;

        usageCounter ++;
        if (usageCounter >= 15000) {
            subsView.setVisibility(View.VISIBLE);
            usageCounter = 0;
        } else {
            showAd();
        }
    }
    /**
     * The flag is set before the thread starts, so a second tap returns at once instead of
     * starting a parallel encode.
     */
    private void makeDeepGIF() {
        try {
            if (isProcessing) {
                Log.e(TAG, "it is processing ... :"+ isProcessing);
                return;
            }
            isProcessing = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setVisibility(View.VISIBLE);
                    progressBar.setProgress(1.0F);
                }
            });
            new Thread() {
                @Override
                public void run() {
                    try {
                        generateDeepGifFake();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Passed unchanged to every BurstLinker.connect call.
     */
    private final static int BURST_QUANTIZER = 4;

    /**
     * Runs on the worker thread. Each frame is resized into sourceBitmap and swapped against the
     * fixed targetBitmap, then appended to the GIF file. Progress uses integer division: with 8
     * frames, the third frame reports 3*100/8 = 37.
     */
    private void generateDeepGifFake() {
        try {
            showToast("AI Processing ...");

            // Cleared so that a new encoder is sized from the first frame of this run.
            burstLinker = null;
            // If no GIF or video was picked, gifBitmaps is null and this throws. The catch logs
            // it, and the finally block still hides the progress view.
            int count = gifBitmaps.size();
            int i =0;
            for (Bitmap gifFrame : gifBitmaps) {
                sourceBitmap = BitmapCustomUtils.getResizedBitmap(gifFrame);
                // generateDeepFake returns null when it fails; getWidth or connect then throws,
                // which ends the loop through the catch.
                Bitmap fakeFrame = generateDeepFake();
                i++;
                if (burstLinker == null) {
                    burstLinker = new BurstLinker();
                    burstLinker.init(fakeFrame.getWidth(), fakeFrame.getHeight(), AppConst.GIF_TMP_IMAGE_PATH, BurstLinker.CPU_COUNT);
                }
                // Appends the frame at offset 0,0 with a delay argument of 300.
                burstLinker.connect(fakeFrame, BURST_QUANTIZER, 0, 0, 0, 300);
                final int progress = i*100/count;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "progress ----------------------------------------------- ::"+ progress );
                        progressBar.setProgress(progress);
                        progressBar.invalidate();
                        progressBar.requestLayout();
                    }
                });

            }

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            // Runs on success or failure: it clears the flag and frees the encoder, then on the UI
            // thread counts usage, hides progress and shows the file. The disk and memory caches
            // are skipped so the new file at the same path is read, not an earlier cached GIF.
            isProcessing = false;
            if (burstLinker != null) {
                burstLinker.release(); // Call this to dispose resources allocated from this instance.
            }
            runOnUiThread(() -> {
                checkUsage();
                progressDialog.setVisibility(View.GONE);
                Glide.with(this).load(AppConst.GIF_TMP_IMAGE_PATH).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true).into(imgOutput);
            });
        }

    }

    /**
     * prepare must run first, because the other two setup methods rely on the layout being set and
     * views being found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        prepare();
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
     * While frames are being processed the back key only shows a toast.
     */
    @Override
    public void onBackPressed() {
        if (isProcessing) {
            showToast("Please wait till AI process end !");
            return;
        }
        back();
    }
    /**
     * Posts to the UI thread, so worker threads and billing callbacks can call it.
     */
    private void showToast(final String msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeepEditorActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Code 256 is an image or a GIF, depending on EDIT_TYPE and isSource. Code 258 is a camera
     * photo at a fixed temporary path, and code 259 is a video. Image picks are decoded at half
     * size, for example 1200x800 becomes 600x400, and are then checked for a face.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == 256) {
            if (resultCode == Activity.RESULT_OK && null != data) {
                Uri selectedImageUri = data.getData();
                InputStream imageStream = null;
                try {
                    if (Session.EDIT_TYPE == 0 || !isSource) {
                        imageStream = getContentResolver().openInputStream(selectedImageUri);

                        bitmap = BitmapFactory.decodeStream(imageStream);
                        if (bitmap != null)
                            bitmap = BitmapCustomUtils.getResizedBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2);
                        checkInputBitmap();

                    }

                    if (Session.EDIT_TYPE == 1 && isSource) {

                        // Glide decodes the GIF asynchronously and delivers it to this target.
                        // Unlike image picks, GIF frames never pass through checkInputBitmap.
                        Glide.with(this).asGif().load(selectedImageUri).into(new SimpleTarget<GifDrawable>() {
                            @Override
                            public void onResourceReady(GifDrawable resource, Transition<? super GifDrawable> transition) {
                                try {

                                    gifBitmaps = new ArrayList<>();
                                    // Reach the decoder inside the GIF drawable to pull every frame
                                    Drawable.ConstantState state = resource.getConstantState();
                                    // Reads Glide's private frameLoader and gifDecoder fields by
                                    // reflection. If those field names differ,
                                    // NoSuchFieldException is caught and logged, and gifBitmaps
                                    // stays empty.
                                    Field frameLoaderField = state.getClass().getDeclaredField("frameLoader");
                                    frameLoaderField.setAccessible(true);
                                    Object gifframeLoader = frameLoaderField.get(state);
                                    Field gifDecoderField = gifframeLoader.getClass().getDeclaredField("gifDecoder");
                                    gifDecoderField.setAccessible(true);
                                    final StandardGifDecoder gifDecoder = (StandardGifDecoder) gifDecoderField.get(gifframeLoader);


                                    // advance moves the decoder to the next frame before
                                    // getNextFrame renders it, so each pass adds one frame in
                                    // order. Each frame is also posted to both previews, and the
                                    // last one posted stays on screen.
                                    for (int i =0; i < gifDecoder.getFrameCount(); i ++ ) {
                                        gifDecoder.advance();

                                        bitmap = gifDecoder.getNextFrame();
                                        Log.e(TAG, "GIF bitmap h: w " + bitmap.getHeight() + ", " + bitmap.getWidth());
                                        gifBitmaps.add(bitmap);
                                        runOnUiThread(() ->  {
                                            Glide.with(DeepEditorActivity.this).load(bitmap).diskCacheStrategy(DiskCacheStrategy.NONE)
                                                    .skipMemoryCache(true).into(imgOutput);
                                            Glide.with(DeepEditorActivity.this).load(bitmap).diskCacheStrategy(DiskCacheStrategy.NONE)
                                                    .skipMemoryCache(true).into(sourceImgView);
                                        });

                                    }
                                    Log.e(TAG, " gifBitmaps size -------------------------------------------> :" + gifBitmaps.size() );

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e(TAG, Log.getStackTraceString(e));
                                }
                            }




                        });
                    }


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // Closed after both branches; in the GIF branch it was never opened and is still
                // null.
                if(imageStream != null) {
                    try {
                        imageStream.close();
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 258 && resultCode == Activity.RESULT_OK) {

            // The photo is resized and its rotation is corrected from the file at the same path
            // before the face check.
            bitmap = BitmapFactory.decodeFile(AppConst.CAMERA_TMP_IMAGE_PATH);
            bitmap = BitmapCustomUtils.getResizedBitmap(bitmap);
            bitmap = BitmapCustomUtils.checkImageRotation(AppConst.CAMERA_TMP_IMAGE_PATH, bitmap);
            checkInputBitmap();

        } else if (requestCode == 259 && resultCode == Activity.RESULT_OK) {
            // Frame extraction is slow, so it runs on a new thread; checkVideoFile posts its own
            // UI updates.
            Uri selectedImageUri = data.getData();
            String videoPath = Helper.getPathFromURI(this, selectedImageUri);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkVideoFile(videoPath, selectedImageUri);
                }
            }).start();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Duration metadata in milliseconds becomes whole seconds, capped at 60, and one frame is
     * grabbed at each whole second, converted to microseconds. For example, 95400 ms becomes 95 s,
     * is capped to 60, and gives frames at 0 to 59 s. A clip under one second, or a clip with no
     * duration, gives no frames. The frame rate is only logged.
     */
    private void checkVideoFile(String videoPath, Uri uri) {

        Log.e(TAG, "video path :" + uri);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setVisibility(View.VISIBLE);
            }
        });
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        String duration = retriever.extractMetadata("duration");
        int maxDuration = duration != null ? Integer.parseInt(duration) : 0;
        maxDuration = maxDuration / 1000;
        Log.e(TAG, "duration sec : " + maxDuration);
        String framerate = retriever.extractMetadata("framerate");
        double frameRate = framerate != null ? Double.parseDouble(framerate) : 0;
        Log.e(TAG, "frame rate  : " + frameRate);
        if (maxDuration > 60) {
            maxDuration = 60;
        }

        gifBitmaps = new ArrayList<>();

        // One frame per second of video
        for (long i =0; i < maxDuration ; i++) {
            bitmap = retriever.getFrameAtTime(i * 1000 * 1000, 3);
            // A time that yields no frame is skipped, so the list can hold fewer frames than the
            // clip has seconds.
            if (bitmap != null) {
                bitmap = BitmapCustomUtils.scaleDown(bitmap, 800, true);
                gifBitmaps.add(bitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgOutput.setImageBitmap(bitmap);
                    }
                });
            }
        }
        retriever.release();
        Log.e(TAG, "bitmap size :" + gifBitmaps.size());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setVisibility(View.GONE);
                // Previews the middle frame: with 60 frames that is index 30. An empty list leaves
                // the previews unchanged.
                if (gifBitmaps.size() > 0) {
                    Glide.with(DeepEditorActivity.this).load(gifBitmaps.get(gifBitmaps.size()/2)).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true).into(imgOutput);
                    Glide.with(DeepEditorActivity.this).load(gifBitmaps.get(gifBitmaps.size()/2)).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true).into(sourceImgView);
                }
            }
        });
    }

    /**
     * With no face found, the same chooser opens again, because isSource is unchanged. Only the
     * target is written to disk.
     */
    private void checkInputBitmap() {
        if (!checkFace(bitmap)) {
            showToast("Face is not be detected !");
            selectInputSource();
            return;
        }

        if (isSource) {
            sourceBitmap = bitmap;
            sourceImgView.setImageBitmap(sourceBitmap);

        } else {
            targetBitmap = bitmap;
            BitmapCustomUtils.saveBitmap(AppConst.DEFAULT_IMAGE_PATH, targetBitmap);
            targetImgView.setImageBitmap(targetBitmap);
            imgOutput.setImageBitmap(targetBitmap);
        }
    }

    /**
     * Swaps one photo by detecting both faces, using only the first face of each, and building
     * point and box lists in which source coordinates are shifted right by the target width. This
     * matches mergeBitmap putting the source beside the target. The native call edits the merged
     * Mat in place, and the source-sized region to the right of the target is cropped out.
     * Example: with a 500 px wide target, a source face box at left 40 becomes 540.
     */
    private Bitmap generateFakeBitmap() {
        try {
            FaceDetectionReport[] report1 = detectFace(targetBitmap);
            FaceDetectionReport[] report2 = detectFace(sourceBitmap);
            Rect[] rects1 = null;
            if (report2 != null) {
                rects1 = new Rect[] {report2[0].rect};
            }

            PointF[] points1 = DeepFakeUtil.convertPoints(report2[0].keyPoints);

            Rect[] rects2 = null;
            if (report1 != null) {
                rects2 = new Rect[] {report1[0].rect};
            }
            PointF[] points2 = DeepFakeUtil.convertPoints(report1[0].keyPoints);

            // Slots 0 to 10 hold target points and 11 to 21 hold source points, so each
            // getFeaturePoints call is expected to return 11 points.
            Point[] combinedPoints =new Point[22];

            PointF[] tmp = DeepFakeUtil.getFeaturePoints(points2);
            for (int i = 0; i < tmp.length; i++) {
                combinedPoints[i] = new Point(tmp[i].x, tmp[i].y);
            }

            // Source points are shifted right since the source sits beside the target in the merged bitmap
            tmp = DeepFakeUtil.getFeaturePoints(points1);
            for (int i = 0; i < tmp.length; i++) {
                combinedPoints[i + 11] = new Point(targetBitmap.getWidth() + tmp[i].x, tmp[i].y);
            }

            MatOfPoint2f combined = new MatOfPoint2f(combinedPoints);

            Log.e(TAG, "points size 1:" + points2.length);
            Log.e(TAG, "points size 2:" + points1.length);

            Rect rect12 = new Rect(targetBitmap.getWidth() + rects1[0].left, rects1[0].top, targetBitmap.getWidth() + rects1[0].right, rects1[0].bottom);
            org.opencv.core.Rect[] combinedRects = new org.opencv.core.Rect[]{
                    new org.opencv.core.Rect(rects2[0].left, rects2[0].top, rects2[0].width(), rects2[0].height()),
                    new org.opencv.core.Rect(rect12.left, rect12.top, rect12.width(), rect12.height())
            };

            bitmap = BitmapCustomUtils.mergeBitmap(targetBitmap, sourceBitmap);

            Mat mats = new Mat();
            Utils.bitmapToMat(bitmap, mats);

            MatOfRect rects = new MatOfRect(combinedRects);
            IFaceSwapper.swapFaces(mats.getNativeObjAddr(), rects.getNativeObjAddr(), combined.getNativeObjAddr() );
            Utils.matToBitmap(mats, bitmap);

            // Starts at x equal to the target width and uses the source's width and height, so the
            // result has the source's size.
            bitmap = Bitmap.createBitmap(bitmap, targetBitmap.getWidth(), 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(DeepEditorActivity.this).load(bitmap).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true).into(imgOutput);
                }
            });


            // The click handler ignores this return value; the result stays in bitmap for
            // saveBitmap.
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    private void showTargetImage() {
        imgOutput.setImageBitmap(targetBitmap);
    }

    /**
     * Swaps one frame using all converted keypoints, because the getFeaturePoints results are
     * discarded here. If the frame has no face, bitmap stays equal to sourceBitmap and the frame
     * goes into the GIF unchanged. The native deepFake call writes into out, which is then copied
     * into a bitmap sized like the source.
     */
    private Bitmap generateDeepFake() {
        try {
            FaceDetectionReport[] report1 = detectFace(targetBitmap);
            FaceDetectionReport[] report2 = detectFace(sourceBitmap);

            bitmap = sourceBitmap;

            if (report2 != null && report2.length > 0) {
                PointF[] points1 = DeepFakeUtil.convertPoints(report2[0].keyPoints);

                PointF[] points2 = DeepFakeUtil.convertPoints(report1[0].keyPoints);

                // Fixed at 106 entries; the copy loops fill them from index 0 up to the count of
                // converted points.
                Point[] combinedPoints1 =new Point[106];
                Point[] combinedPoints2 =new Point[106];

                DeepFakeUtil.getFeaturePoints(points2);
                for (int i = 0; i < points2.length; i++) {
                    combinedPoints1[i] = new Point(points2[i].x, points2[i].y);
                }

                DeepFakeUtil.getFeaturePoints(points1);
                for (int i = 0; i < points1.length; i++) {
                    combinedPoints2[i] = new Point(points1[i].x, points1[i].y);
                }

                MatOfPoint2f combined1 = new MatOfPoint2f(combinedPoints1);
                MatOfPoint2f combined2 = new MatOfPoint2f(combinedPoints2);

                Log.e(TAG, "points size 1:" + points2.length);
                Log.e(TAG, "points size 2:" + points1.length);

                Mat mat1 = new Mat();
                Utils.bitmapToMat(targetBitmap, mat1);

                Mat mat2 = new Mat();
                Utils.bitmapToMat(sourceBitmap, mat2);

                Mat out = new Mat();

                IFaceSwapper.deepFake(mat1.getNativeObjAddr(), mat2.getNativeObjAddr(), out.getNativeObjAddr(), combined1.getNativeObjAddr(),
                        combined2.getNativeObjAddr());
                bitmap = Bitmap.createBitmap(sourceBitmap);
                Utils.matToBitmap(out, bitmap);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(DeepEditorActivity.this).load(bitmap).diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true).into(imgOutput);
                    }
                });

            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * True only when at least one face is reported; a null or empty report gives false.
     */
    public boolean checkFace(Bitmap bitmap) {
        FaceDetectionReport[] reports = detectFace(bitmap);
        if (reports != null && reports.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Needs faceNN, which prepare initializes.
     */
    public FaceDetectionReport[] detectFace(Bitmap bitmap) {
        return faceNN.getDetectionReport(bitmap);
    }
    /**
     * Checks only that bitmap is non-null, so a picked but not yet generated image also passes.
     * For non-subscribers, doStampOn is called on bitmap before saving. Mode 0 writes the bitmap
     * to TMP_IMAGE_PATH; modes 1 and 2 pass the GIF path the encoder already wrote. The path is
     * sent to PublishActivity under PATH_KEY.
     */
    private void saveBitmap() {
        try {
            if (bitmap == null) {
                showToast("Please generate deep fake photo first !");
                return;
            }

            File directory = new File(AppConst.MAIN_DIR);

            if (!directory.exists()) {
                directory.mkdirs();
            }

            if (!Session.SUB_MONTH_ACTIVE) {
                BitmapDrawUtils.doStampOn(bitmap); // Add logo on bitmap
            }
            Intent intent = new Intent(this, PublishActivity.class);
            if (Session.EDIT_TYPE == 0) {
                intent.putExtra("PATH_KEY", AppConst.TMP_IMAGE_PATH);
                BitmapCustomUtils.saveBitmap(AppConst.TMP_IMAGE_PATH, bitmap);
                showToast("Successfully saved in " + AppConst.TMP_IMAGE_PATH);
            }
            if (Session.EDIT_TYPE == 1 || Session.EDIT_TYPE == 2) {
                intent.putExtra("PATH_KEY", AppConst.GIF_TMP_IMAGE_PATH);
            }
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
}
