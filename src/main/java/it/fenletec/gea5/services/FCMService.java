/*
 * Turns Firebase push data into device notifications and keeps the registration token in encrypted
 * storage. Every payload becomes a notification built from its "title" and "body" entries. A
 * payload whose "type" is "message" is also saved as a Messaggio and announced through an
 * in-process local broadcast, and its notification is posted under the message id. On a token
 * refresh the token is stored under "fcmToken" before FcmTokenTask runs.
 */
package it.fenletec.gea5.services;

import android.app.Notification;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.rest.tasks.FcmTokenTask;
import it.fenletec.gea5.utils.SharedPreferencesStorage;
import it.fenletec.gea5.utils.Storage;

import java.util.Date;

public class FCMService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Content comes from the data map, not a notification payload, so a missing "title" or
        // "body" key yields null text. The same body fills the collapsed line and the expanded
        // BigTextStyle text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.messages_notification_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(remoteMessage.getData().get("title"))
                .setContentText(remoteMessage.getData().get("body"))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(remoteMessage.getData().get("body")))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        // Built before the switch, so the "message" case can change only the id, not what is
        // shown.
        Notification notification = builder.build();

        // Keeps only the low 32 bits of the current time in milliseconds, so the id can be
        // negative and changes with each push. A "message" is posted under its own id instead.
        int notificationId = Long.valueOf(System.currentTimeMillis()).intValue();
        // String.valueOf turns a missing "type" into the text "null", so the switch never receives
        // a null String, which would throw; such payloads just fall through to the plain
        // notification.
        switch (String.valueOf(remoteMessage.getData().get("type"))) {
            case "message":
                Messaggio messaggio = new Messaggio();
                // parseInt throws if "id" is missing or not numeric, which ends the method before
                // anything is saved, broadcast or shown.
                messaggio.id = Integer.parseInt(remoteMessage.getData().get("id"));
                // Reusing the message id means a later push with the same id replaces the earlier
                // notification instead of adding a new one.
                notificationId = messaggio.id;
                messaggio.contenuto = remoteMessage.getData().get("body");
                messaggio.data_ora = new Date();
                messaggio.titolo = remoteMessage.getData().get("title");
                messaggio.flag_letto = false;
                messaggio.flag_inviato = false;

                messaggio.save();
                Log.d("Messaggio", "Nuovo messaggio ricevuto. Id: " + String.valueOf(messaggio.id));

                // Listeners in this process get both ids; in this branch the two are equal.
                final Intent messageReceivedIntent = new Intent("it.fenletec.gea5.BROADCAST_NEW_MESSAGE_RECEIVED");
                messageReceivedIntent.putExtra("messageId", messaggio.id);
                messageReceivedIntent.putExtra("notificationId", notificationId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(messageReceivedIntent);
                break;
        }

        // notificationId is a unique int for each notification that you must define
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Runs for every payload type, after the optional save and broadcast.
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        final Storage storage = new SharedPreferencesStorage(this, getString(R.string.preference_gea));
        storage.set("fcmToken", s);
        // Runs after the storage write above, so the new token is already stored when the task
        // starts.
        new FcmTokenTask(this, "fcm_token", null).doWork();
        Log.d("FCM token refresh", "token updated");
    }
}
