/*
 * Shows a finished image whose file path arrives as the PATH_KEY string extra, and lets the user
 * go back or share it. onCreate stores the path in a field, displays it and wires two buttons.
 * share later uses the same path to build a content URI through the app's FileProvider and hands
 * it to a share chooser.
 */
package com.elroria.deepface;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

public class PublishActivity extends Activity {

    private static final String TAG = "PublishActivity";
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep);
        path = getIntent().getStringExtra("PATH_KEY");

        ImageView imgOutput = findViewById(R.id.img_output);
        // Both the memory and disk caches are bypassed, so a file rewritten at the same path is
        // loaded fresh rather than shown from a cached copy.
        Glide.with(this).load(path)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(imgOutput);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The layout's save button is reused here and relabelled as the share button.
        Button share = findViewById(R.id.save);
        share.setText("Share");
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    private void share() {
        try {
            // The authority must match the app's declared FileProvider and the file must lie under
            // its configured paths, or getUriForFile throws; the catch then only logs it.
            Uri uri = FileProvider.getUriForFile(this, "com.elroria.deepface.fileprovider", new File(path));
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Only the extension picks the MIME type: a .gif path goes out as image/gif, anything
            // else as image/jpeg.
            intent.setType(path.endsWith(".gif") ? "image/gif" : "image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }
}
