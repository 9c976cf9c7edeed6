/*
 * Turns FCM data messages into news notifications that open the linked URL in WebActivity, and
 * registers the device's FCM token with Amazon SNS. onCreate injects snsClient and asks Firebase
 * for the instance ID. When it arrives, and whenever onNewToken fires,
 * createEndpointAndSubscription creates an SNS platform endpoint for the token and subscribes it
 * to the default topic on an io thread. Failures of either SNS call are wrapped in
 * FailedToRegisterPush and only logged.
 */
package no.drameno.android.reader.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import javax.inject.Inject;

import no.drameno.android.reader.DramenoApplication;
import no.drameno.android.reader.R;
import no.drameno.android.reader.UserPreferences;
import no.drameno.android.reader.activity.WebActivity;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class DramenoMessagingService extends FirebaseMessagingService {

    private  static final String TAG = "DramenoMessagingService";

    /**
     * Channel that the news notifications are posted to.
     */
    public static final String SOCCER_NEWS_CHANNEL_ID = "NotificationChannelNews";

    /**
     * notify uses the title as tag with this fixed id, so a second message titled "Goal" replaces
     * the first while a different title adds a new notification.
     */
    private static final int NOTIFICATION_ID = 8000;
    private static final String SOCCER_NEWS_NOTIFICATION_GROUP_KEY = "no.drameno.android.nafotball.NOTIFICATION_GROUP_NEWS";

    /**
     * Filled by DramenoMessagingService$$InjectAdapter during the inject call in onCreate.
     */
    @Inject
    AmazonSNSClient snsClient;

    @Override
    public void onCreate() {
        Log.d(TAG, "Created FCM Service");
        super.onCreate();
        // Injection comes before the instance ID request, so snsClient is set before any
        // registration can run.
        DramenoApplication.inject(getApplication(), this);

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new InstanceIdResultOnCompleteListener());

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.i(TAG, "Got FCM message with message ID: " + message.getMessageId());
        // Only the data payload is read. title and url are required and text is optional.
        Map<String, String> messageData = message.getData();

        String title = messageData.get("title");
        String text = messageData.get("text");
        String url = messageData.get("url");
        String image = messageData.get("image");

        // A message with a title but a blank url, or the reverse, shows nothing.
        if (!isEmpty(title) && !isEmpty(url)) {
            showNewsNotification(this, title, text, url);
        }
    }

    private boolean isEmpty(String val) {
        // True for null or whitespace-only values.
        return val == null || "".equals(val.trim());
    }

    private void showNewsNotification(Context context, String title, String text, String url) {
        final UserPreferences userPreferences = UserPreferences.from(context);
        // PUSH_SETTING_OFF shows nothing, PUSH_SETTING_SILENT only flashes the lights, and any
        // other mode uses every default.
        final int pushMode = userPreferences.pushMode();

        // Notifications are turned off
        if (pushMode == UserPreferences.PUSH_SETTING_OFF) {
            return;
        }

        final int notificationColor = context.getResources().getColor(R.color.drameno_background);

        // Set up an intent so that tapping the notifications returns to this app:
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // addNextIntentWithParentStack puts WebActivity's declared parents under it, so pressing
        // back after a tap leads into the app.
        Intent resultIntent = WebActivity.loadUrlIntent(context, url);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_ONE_SHOT
                );

        // Silent mode only flashes the lights, otherwise all defaults are used
        int defaultNotificationFlagsTemplate = pushMode == UserPreferences.PUSH_SETTING_SILENT ?
                NotificationCompat.DEFAULT_LIGHTS : NotificationCompat.DEFAULT_ALL;

        // Empty text is passed as null so no blank line shows, and the group key lets the system
        // bundle news notifications together.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, SOCCER_NEWS_CHANNEL_ID)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.ic_stat_notify_news)
                .setColor(notificationColor)
                .setContentTitle(title)
                .setContentText("".equals(text) ? null : text)
                .setDefaults(defaultNotificationFlagsTemplate)
                .setGroup(SOCCER_NEWS_NOTIFICATION_GROUP_KEY)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManagerCompat =
                NotificationManagerCompat.from(context);

        notificationManagerCompat.notify(title, NOTIFICATION_ID, notificationBuilder.build());

    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        createEndpointAndSubscription(refreshedToken);
    }


    private void createEndpointAndSubscription(final String registrationId) {
        // Both SNS calls are blocking network requests, so they run on the io scheduler. The
        // endpoint ARN from the first feeds the second, and if the first throws, the second is
        // skipped.
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    String platformEndpointArn = createPlatformEndpoint(registrationId);
                    createDefaultTopicSubscription(platformEndpointArn);
                } catch (FailedToRegisterPush e) {
                    Log.e(TAG, "Failed to register for push", e);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    private String createDefaultTopicSubscription(String platformEndpointArn) {
        // Subscribes the endpoint to the default topic from resources with the "application"
        // protocol; any failure comes back as FailedToRegisterPush.
        String snsDefaultTopicArn = getString(R.string.sns_default_topic_arn);

        try {
            SubscribeRequest subscribeRequest = new SubscribeRequest(
                    snsDefaultTopicArn,
                    "application",
                    platformEndpointArn
            );
            return snsClient.subscribe(subscribeRequest).getSubscriptionArn();
        } catch (Exception e) {
            throw new FailedToRegisterPush(e);
        }
    }


    private String createPlatformEndpoint(String recentToken) {
        try {
            // Pairs the FCM token with the platform application ARN from resources and returns the
            // new endpoint's ARN.
            CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest()
                    .withToken(recentToken)
                    .withPlatformApplicationArn(getString(R.string.sns_platform_application_arn));

            return snsClient.createPlatformEndpoint(request).getEndpointArn();
        } catch (Exception e) {
            throw new FailedToRegisterPush(e);
        }
    }

    private class InstanceIdResultOnCompleteListener implements OnCompleteListener<InstanceIdResult> {
        @Override
        public void onComplete(@NonNull Task<InstanceIdResult> task) {

            // Registration runs only for a successful task with a non-null result; every other
            // case is logged and dropped.
            if (!task.isSuccessful()) {
                Log.w(TAG, "getInstanceId failed", task.getException());
                return;
            }

            InstanceIdResult instanceIdResult = task.getResult();

            if (instanceIdResult != null) {
                createEndpointAndSubscription(instanceIdResult.getToken());
            } else {
                Log.w(TAG, "InstanceIdResult was null");
            }

        }
    }

    /**
     * Unchecked, so it passes out of the SNS helpers and is caught in
     * createEndpointAndSubscription.
     */
    private class FailedToRegisterPush extends RuntimeException {
        public FailedToRegisterPush(Exception e) {
            super(e);
        }
    }


}
