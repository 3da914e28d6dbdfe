/*
 * Lets the user supply one face picture, then shows a series of photos with that face swapped in,
 * one per swipe, and passes the chosen result to PublishActivity. The user's face (targetBitmap)
 * comes from the saved profile file or, when there is none, from the picker (request 256) or the
 * camera (request 258). onActivityResult accepts a picture only once the detector finds a face in
 * it, saves it as the profile, and otherwise asks again. Each swipe runs changeMenuItem, which
 * loads a photo from a downloaded pack or the assets and builds the swapped picture with
 * generateFakeBitmap when the photo has a face. saveBitmap stamps the last result unless a monthly
 * subscription is active, writes it to the temporary path and opens PublishActivity.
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
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.android.mnnkit.entity.FaceDetectionReport;
import com.elroria.deepface.api.FaceNN;
import com.elroria.deepface.consts.AppConst;
import com.elroria.deepface.consts.Session;
import com.elroria.deepface.utils.ActionUtils;
import com.elroria.deepface.utils.BitmapCustomUtils;
import com.elroria.deepface.utils.BitmapDrawUtils;
import com.elroria.deepface.utils.DeepFakeUtil;
import com.privenex.faceswap.IFaceSwapper;

import java.io.File;
import java.io.InputStream;
import java.util.Random;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;

public class DeepPhotoActivity extends Activity {

    private static final String TAG = "DeepPhotoActivity";
    /**
     * Static, so the choice survives across instances: 256 starts the picker and any other value
     * starts the camera. checkInputSource reads it only when no profile picture is saved.
     */
    public static int INPUT_SOURCE = 256;
    /**
     * targetBitmap holds the user's face and sourceBitmap holds the photo the face goes into.
     */
    private Bitmap targetBitmap, sourceBitmap;
    /**
     * The swapped result, or the bare photo when it has no face. It stays null until the first
     * swipe, which saveBitmap checks for.
     */
    private Bitmap bitmap;
    private View wizardDialog;
    /**
     * Index of the photo shown, which changeMenuItem wraps within the current category.
     */
    private int menuID = 0;
    private FaceNN faceNN;
    private ImageView imgOutput;

    static {
        // Loads OpenCV's native library when the class loads, before Mat and Utils are used in
        // generateFakeBitmap.
        OpenCVLoader.initDebug();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep);
        // prepare must come first, because prepareMenu sets a listener on imgOutput and prepare is
        // where imgOutput is looked up.
        prepare();
        prepareMenu();
    }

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
            wizardDialog = findViewById(R.id.wizardDialog);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The help panel keeps showing until wizardNot stores false under PHWIZARD. wizardOk
            // hides it for this visit only.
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
                    // commit writes synchronously, so an instance created right afterwards already
                    // reads false.
                    editor.commit();
                }
            });

            faceNN = new FaceNN();
            faceNN.initialize(this);

            checkInputSource();

        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    public void back() {
        // setCancelable(false) stops the back key from dismissing the dialog without an answer.
        // "No" only closes it.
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

    private void checkInputSource() {
        // A saved profile picture is reused without a new face check. Otherwise the picker or
        // camera is started, and its answer comes back in onActivityResult with the same request
        // code.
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

    private void prepareMenu() {
        // Up and right swipes move forward; down and left move back. For example, a right swipe at
        // menuID 1 in a category of two photos asks for 2, which wrapID turns into 0.
        imgOutput.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeTop() {
                changeMenuItem(menuID + 1);
            }

            @Override
            public void onSwipeRight() {
                changeMenuItem(menuID + 1);
            }

            @Override
            public void onSwipeLeft() {
                changeMenuItem(menuID - 1);
            }

            @Override
            public void onSwipeBottom() {
                changeMenuItem(menuID - 1);
            }
        });
    }

    /** below 0 wraps to last, above last to 0 (photos 0..last exist) */
    private int wrapID(int id, int last) {
        // With last = 1: -1 gives 1, 1 stays 1, and 2 gives 0.
        if (id < 0) return last;
        return id <= last ? id : 0;
    }

    private void changeMenuItem(final int menuID) {
        try {
            String path;
            // CONTENT_SRC 1 reads a downloaded pack folder from storage by file path. Any other
            // value reads the bundled assets.
            if (Session.CONTENT_SRC == 1) {
                // Here CONTENT_SRC_SIZE is passed as the last index, so photos 0 through
                // CONTENT_SRC_SIZE are requested.
                this.menuID = wrapID(menuID, Session.CONTENT_SRC_SIZE);
                path = Session.CONTENT_SRC_PATH + this.menuID + ".jpg";
                sourceBitmap = BitmapFactory.decodeFile(path);
            } else {
                if (Session.CATEGORY_ID != -1) {
                    // An entry such as "celebrity,2" splits into a folder and a count, and the
                    // last index is count - 1. A request for 2 therefore wraps to 0, giving
                    // img/celebrity/0.jpg.
                    String[] names = AppConst.IMG_MENUS[Session.CATEGORY_ID].split(",");
                    this.menuID = wrapID(menuID, Integer.valueOf(names[1]) - 1);
                    path = "img/" + names[0] + "/" + this.menuID + ".jpg";
                } else {
                    // With no category, each swipe draws a random asset, so menuID is kept
                    // unwrapped and only counts swipes.
                    this.menuID = menuID;
                    path = generateTrendingImgPath();
                }
                // If opening or decoding throws, the catch logs it and the view keeps its previous
                // image.
                InputStream inStream = getAssets().open(path);
                sourceBitmap = BitmapFactory.decodeStream(inStream);
                inStream.close();
            }
            Log.e(TAG, " path :" + path + " menuID :" + this.menuID);
            // Resized before the face check, so detection and the swap work on the same pixels
            // that are shown.
            sourceBitmap = BitmapCustomUtils.getResizedBitmap(sourceBitmap);

            // A photo with no detected face is shown unchanged, so generateFakeBitmap runs only
            // when sourceBitmap has at least one face.
            bitmap = checkFace(sourceBitmap) ? generateFakeBitmap() : sourceBitmap;
            imgOutput.setImageBitmap(bitmap);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    private String generateTrendingImgPath() {
        Random random = new Random();
        // Picks a category uniformly, then a file number below that category's count. With
        // "movie,2" the result is img/movie/0.jpg or img/movie/1.jpg.
        String[] randomItem = AppConst.IMG_MENUS[random.nextInt(AppConst.IMG_MENUS.length)].split(",");
        return "img/" + randomItem[0] + "/" + random.nextInt(Integer.valueOf(randomItem[1])) + ".jpg";
    }

    /** Puts the face of targetBitmap (the user) into sourceBitmap (the photo). */
    private Bitmap generateFakeBitmap() {
        // Only the first face of each report is used, so both pictures need at least one detected
        // face.
        FaceDetectionReport[] report1 = detectFace(targetBitmap);
        FaceDetectionReport[] report2 = detectFace(sourceBitmap);
        Rect rect1 = report1[0].rect;
        Rect rect2 = report2[0].rect;
        // Key points arrive as flat x,y pairs. convertPoints pairs them up and getFeaturePoints
        // keeps the 11 alignment points.
        PointF[] features1 = DeepFakeUtil.getFeaturePoints(DeepFakeUtil.convertPoints(report1[0].keyPoints));
        PointF[] features2 = DeepFakeUtil.getFeaturePoints(DeepFakeUtil.convertPoints(report2[0].keyPoints));
        // swapFaces takes one list: slots 0-10 hold the user's 11 feature points and slots 11-21
        // hold the photo's.
        Point[] pointsArray = new Point[22];
        for (int i = 0; i < features1.length; i++)
            pointsArray[i] = new Point(features1[i].x, features1[i].y);
        for (int i = 0; i < features2.length; i++)
            pointsArray[i + 11] = new Point(features2[i].x + targetBitmap.getWidth(), features2[i].y);

        org.opencv.core.Rect[] array = new org.opencv.core.Rect[2];
        array[0] = new org.opencv.core.Rect(rect1.left, rect1.top, rect1.width(), rect1.height());
        array[1] = new org.opencv.core.Rect(targetBitmap.getWidth() + rect2.left, rect2.top,
                rect2.width(), rect2.height());

        // Both pictures go into one merged image so that a single native call sees both faces.
        // swapFaces edits src through its native address.
        Bitmap merged = BitmapCustomUtils.mergeBitmap(targetBitmap, sourceBitmap);
        Mat src = new Mat();
        Utils.bitmapToMat(merged, src);
        IFaceSwapper.swapFaces(src.getNativeObjAddr(), new MatOfRect(array).getNativeObjAddr(),
                new MatOfPoint2f(pointsArray).getNativeObjAddr());
        // After copying the edited pixels back, only the photo's part is cut out: from x =
        // targetBitmap width, at the photo's own width and height.
        Utils.matToBitmap(src, merged);
        return Bitmap.createBitmap(merged, targetBitmap.getWidth(), 0,
                sourceBitmap.getWidth(), sourceBitmap.getHeight());
    }

    public boolean checkFace(Bitmap bitmap) {
        FaceDetectionReport[] reports = detectFace(bitmap);
        // A null report and an empty one both count as no face.
        return reports != null && reports.length > 0;
    }

    public FaceDetectionReport[] detectFace(Bitmap bitmap) {
        return faceNN.getDetectionReport(bitmap);
    }

    private void showToast(final String msg) {
        // Posting to the UI thread lets this be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeepPhotoActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A picker answer needs data carrying a Uri. A cancelled answer changes nothing.
            if (requestCode == 256 && resultCode == Activity.RESULT_OK && data != null) {
                Uri originalUri = data.getData();
                InputStream inStream = getContentResolver().openInputStream(originalUri);
                targetBitmap = BitmapFactory.decodeStream(inStream);
                inStream.close();
                // Picked pictures are scaled to a quarter of each side, so 1200x1600 becomes
                // 300x400. Camera pictures get getResizedBitmap's default size and a rotation
                // check against the camera file.
                targetBitmap = BitmapCustomUtils.getResizedBitmap(targetBitmap, targetBitmap.getWidth() / 4,
                        targetBitmap.getHeight() / 4);
                checkInputBitmap();
            } else if (requestCode == 258 && resultCode == Activity.RESULT_OK) {
                targetBitmap = BitmapFactory.decodeFile(AppConst.CAMERA_TMP_IMAGE_PATH);
                targetBitmap = BitmapCustomUtils.getResizedBitmap(targetBitmap);
                targetBitmap = BitmapCustomUtils.checkImageRotation(AppConst.CAMERA_TMP_IMAGE_PATH, targetBitmap);
                checkInputBitmap();
            }
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        // Runs even when reading the picture threw, since the catch only logs.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkInputBitmap() {
        // Only a picture with a detected face is saved as the profile, which later starts reuse.
        // Otherwise the toast shows and checkInputSource asks again when no profile is saved.
        if (checkFace(targetBitmap)) {
            BitmapCustomUtils.saveBitmap(AppConst.DEFAULT_IMAGE_PATH, targetBitmap);
            imgOutput.setImageBitmap(targetBitmap);
        } else {
            showToast("Face is not be detected !");
            checkInputSource();
        }
    }

    private void saveBitmap() {
        try {
            if (bitmap == null) {
                showToast("Please generate deep fake photo first !");
                return;
            }
            // The stamp goes on a mutable copy, so the shown bitmap stays unmarked.
            Bitmap stamped = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (!Session.SUB_MONTH_ACTIVE) BitmapDrawUtils.doStampOn(stamped);
            BitmapCustomUtils.saveBitmap(AppConst.TMP_IMAGE_PATH, stamped);

            Intent intent = new Intent(this, PublishActivity.class);
            // PublishActivity receives the file path, not the bitmap.
            intent.putExtra("PATH_KEY", AppConst.TMP_IMAGE_PATH);
            startActivity(intent);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }
}
