/*
 * Tests DramenoMessagingService, which registers the push token with an endpoint service and posts
 * news notifications from incoming messages. Registration runs in the background, so recordFor
 * polls StandInServer's request records until a matching line appears. assertEndpointSubscribed
 * then checks that an endpoint was created for the token and subscribed to the default topic.
 * Messages are built from a data map, and each posted notification is looked up by its title as
 * tag together with id 8000.
 */
package no.drameno.android.reader.gcm;

import static no.drameno.android.reader.MainLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import no.drameno.android.reader.R;
import no.drameno.android.reader.activity.MainActivity;
import no.drameno.android.reader.activity.PreferencesActivity;
import no.drameno.android.reader.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DramenoMessagingServiceTest {

    private static final String URL = "https://www.sportnews.example/article.html";

    private final Application application = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = application.getSystemService(NotificationManager.class);

    /**
     * Builds a RemoteMessage straight from a data map. A null url is stored in the map as null,
     * and an empty title stays empty.
     */
    private static RemoteMessage message(String title, String url) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("text", "Full story inside");
        data.put("url", url);
        return new RemoteMessage("message-1", data);
    }

    /**
     * Returns the first record that starts with start and contains part. idleUntil fails if none
     * appears within its 600 rounds, at least 15 seconds of sleeping.
     */
    private static String recordFor(StandInServer standIn, String start, String part) throws Exception {
        Predicate<String> wanted = line -> line.startsWith(start) && line.contains(part);
        idleUntil(() -> standIn.records().stream().anyMatch(wanted));
        return standIn.records().stream().filter(wanted).findFirst().get();
    }

    private void assertEndpointSubscribed(StandInServer standIn, String token) throws Exception {
        String endpoint = recordFor(standIn, "endpoint ", "token " + token);
        // The endpoint name is the second space-separated field of its record.
        String endpointArn = endpoint.split(" ")[1];
        // The endpoint name must begin with the platform application name with ":app/" replaced by
        // ":endpoint/"; for example, "a:app/b" gives the prefix "a:endpoint/b".
        assertTrue(endpointArn.startsWith(application.getString(R.string.sns_platform_application_arn).replace(":app/", ":endpoint/")));
        // The subscription record must name the default topic, the application protocol and
        // exactly the endpoint just found.
        recordFor(standIn, "subscription ", "topic " + application.getString(R.string.sns_default_topic_arn)
                + " protocol application endpoint " + endpointArn);
    }

    @Test
    public void createRegistersDeviceTokenAndNewTokenRegistersThatToken() throws Exception {
        StandInServer standIn = StandInServer.start();
        try {
            // Creating the service is enough to register the current instance token.
            DramenoMessagingService service = Robolectric.buildService(DramenoMessagingService.class).create().get();
            assertEndpointSubscribed(standIn, FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken());

            // A refreshed token is registered as well, with its own endpoint and subscription.
            service.onNewToken("refreshed-token");
            assertEndpointSubscribed(standIn, "refreshed-token");
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void registrationWithServersDownIsLogged() throws Exception {
        // No server is running here, so registration fails, and the failure must show up as an
        // error under the service's log tag.
        Robolectric.buildService(DramenoMessagingService.class).create().get().onNewToken("token");
        idleUntil(() -> ShadowLog.getLogsForTag("DramenoMessagingService").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("Failed to register for push")));
    }

    @Test
    public void messagePostsNewsNotificationThatOpensWebActivityOverMainActivity() throws Exception {
        Robolectric.buildService(DramenoMessagingService.class).create().get().onMessageReceived(message("Goal!", URL));

        // The title is the notification's tag and 8000 its id, so two messages with the same title
        // would replace each other.
        Notification notification = shadowOf(notifications).getNotification("Goal!", 8000);
        assertEquals(DramenoMessagingService.SOCCER_NEWS_CHANNEL_ID, notification.getChannelId());
        assertEquals(application.getColor(R.color.drameno_background), notification.color);
        assertEquals(R.drawable.ic_stat_notify_news, notification.getSmallIcon().getResId());

        // Sending the content intent starts a task stack. MainActivity sits at the bottom and
        // WebActivity on top with the message's URL.
        notification.contentIntent.send();
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(URL, opened.getDataString());
    }

    @Test
    public void pushModeAndMissingFieldsDecideWhatIsPosted() {
        DramenoMessagingService service = Robolectric.buildService(DramenoMessagingService.class).create().get();
        service.onMessageReceived(message("", URL));
        service.onMessageReceived(message("No url", null));
        // A message with an empty title and one with no url each post nothing.
        assertEquals(0, shadowOf(notifications).size());

        // "1" turns pushes off, so the message is dropped.
        setPushMode("1");
        service.onMessageReceived(message("Off", URL));
        assertNull(shadowOf(notifications).getNotification("Off", 8000));

        // "2" is silent: the notification is still posted, on the same news channel.
        setPushMode("2");
        service.onMessageReceived(message("Silent", URL));
        // From API 26 the channel, not the notification's defaults, decides on sound and lights.
        assertEquals(DramenoMessagingService.SOCCER_NEWS_CHANNEL_ID, shadowOf(notifications).getNotification("Silent", 8000).getChannelId());
    }

    /**
     * commit writes synchronously, so the mode is in place before the next message is handled.
     */
    private void setPushMode(String mode) {
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(PreferencesActivity.NOTIFICATION_SETTING_KEY, mode).commit();
    }
}
