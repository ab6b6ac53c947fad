/*
 * Puts MyService, when its instance exists, into the foreground with the app notification, then
 * does the same for this service before leaving the foreground and stopping itself.
 */
package com.galberia.applocker;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.galberia.applocker.pro.R;

public class ForegroundService extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (MyService.instance != null)
            showNotification(MyService.instance);


        // Both calls use notification id 1929; stopForeground(true) then removes this service's
        // notification, and START_NOT_STICKY keeps the system from recreating it.
        showNotification(ForegroundService.this);

        stopForeground(true);
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    private void showNotification(Service service) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        Notification notification = new NotificationCompat.Builder(service).setContent(contentView).setSmallIcon(R.drawable.ic_notification).setContentTitle("AppLocker").setContentText("Working!").build();
        service.startForeground(1929, notification);
    }


}
