/*
 * A foreground service that keeps at most one background thread calling the update in a loop.
 * onStartCommand dispatches on the intent action. updateThread is the shared state: startService
 * creates the thread only when the field is null, and stopService interrupts and clears it. Each
 * transition is also recorded through ServiceTracker.
 */
package com.elroria.deepface.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.elroria.deepface.consts.AppConst;

/** Runs UpdateAPI.update every AppConst.UPDATE_INTERVAL while started (Actions.START) until Actions.STOP. */
public class EndlessService extends Service {
    private static final String TAG = "EndlessService";
    private static final String CHANNEL_ID = "EndlessService";
    private Thread updateThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per instance, before the first onStartCommand, so the service is in
        // the foreground whatever action arrives.
        startForeground(1, createNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a null intent: restarted by the system (START_STICKY), so carry on
        String action = intent == null ? Actions.START.name() : intent.getAction();
        Log.e(TAG, "onStartCommand action: " + action);
        // Any other action, including a null action on a non-null intent, does nothing, but
        // START_STICKY is still returned.
        if (Actions.START.name().equals(action)) {
            startService();
        } else if (Actions.STOP.name().equals(action)) {
            stopService();
        }
        return START_STICKY;
    }

    private void startService() {
        new ServiceTracker().setServiceState(this, ServiceTracker.ServiceState.STARTED);
        // Repeated START commands reach this check, which keeps a single loop per service
        // instance.
        if (updateThread != null) return;
        // the app updates at start itself, so the first update here comes one interval later
        updateThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The loop ends only through InterruptedException. An interrupt that lands
                    // during update, if its flag is still set, makes the next sleep throw at once.
                    while (true) {
                        Thread.sleep(AppConst.UPDATE_INTERVAL);
                        UpdateAPI.update(EndlessService.this);
                    }
                } catch (InterruptedException ex) {
                    Log.e(TAG, "Update loop stopped");
                }
            }
        };
        updateThread.start();
    }

    private void stopService() {
        // Clearing the field lets a later START build a fresh thread.
        if (updateThread != null) updateThread.interrupt();
        updateThread = null;
        stopForeground(true);
        stopSelf();
        new ServiceTracker().setServiceState(this, ServiceTracker.ServiceState.STOPPED);
    }

    private Notification createNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Content updates", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setContentTitle("DeepFace")
                .setContentText("Keeping the contents up to date")
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .build();
    }
}
