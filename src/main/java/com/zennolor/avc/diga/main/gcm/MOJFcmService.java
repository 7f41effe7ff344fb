/*
 * Turns incoming Firebase push messages into a system notification that opens
 * SplashFromPushActivity with the message's url and device values, and passes refreshed
 * registration tokens to the application object. A message is dropped unless its sender equals
 * AppUtils.getFixedCode(), its data map is non-null and it carries an "alert" entry. Every
 * notification is posted with id 1, so a newer push replaces the one still shown.
 */
package com.zennolor.avc.diga.main.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.activity.SplashFromPushActivity;
import com.zennolor.avc.diga.moj.R;

import java.util.Map;

import app.log.Logger;
import app.ui.AppUtils;

public class MOJFcmService extends FirebaseMessagingService {
    private final String logTag = "MOJFcmService";
    private final String channelId = "MOJ_PUSH_CHANNEL";

    @Override
    public void onMessageReceived(RemoteMessage msg){
        Logger.debug(logTag, "onMessageReceived");

        String fixedCode = AppUtils.getFixedCode();
        String from = msg.getFrom();
        // A null sender makes equals return false, so messages without a sender are dropped here
        // too.
        if(fixedCode.equals(from) == false){
            return; // return without processing
        }

        Map<String, String> data = msg.getData();
        if(data == null){
            return; // return without processing
        }


        String url;
        String alert;
        String device;
        try {
           url = data.get("url");
           alert = data.get("alert");
           device = data.get("device");
           // The alert text is the only required entry because it becomes the ticker and body
           // text; url and device may be null and are then put into the intent as null extras.
           if(alert == null){
               return;
           }
        }catch(Exception e){
            // A failure while reading the map also drops the message without posting anything.
            return;
        }

        Intent intent = new Intent(this, SplashFromPushActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("device", device);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its url and device
        // extras are overwritten by the latest push; FLAG_IMMUTABLE stops the receiver from
        // changing them.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        builder.setContentIntent(pendingIntent);
        builder.setTicker(alert);
        builder.setSmallIcon(R.drawable.ic_notification_icon);
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_color));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(alert);
        // 1 is NotificationCompat.PRIORITY_HIGH.
        builder.setPriority(1);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 means only one push notification is visible at a time.
        manager.notify(1, builder.build());
    }

    @Override
    public void onNewToken(String token){
        // The new token is stored on the application object so later code can read it as the
        // registration id.
        Logger.debug(logTag, "onNewToken " + token);

        MOJApplication application = (MOJApplication) getApplication();
        application.setRegId(token);
    }
}
