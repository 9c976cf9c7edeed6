/*
 * Starts MainActivity under Robolectric and checks two things: that the activity holds a menu
 * loader, and that the news notification channel exists with its name and description taken from
 * string resources.
 */
package no.drameno.android.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import no.drameno.android.reader.DramenoApplication;
import no.drameno.android.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationBuildsGraphAndCreatesNewsChannel() {
        DramenoApplication application = (DramenoApplication) RuntimeEnvironment.getApplication();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Only create() has run, so the loader must be set by onCreate at the latest.
        assertNotNull(activity.menuLoader);

        // getNotificationChannel returns null for an unknown id, so a missing channel fails on the
        // next line with a NullPointerException rather than an assertion.
        NotificationChannel channel = application.getSystemService(NotificationManager.class)
                .getNotificationChannel("NotificationChannelNews");
        assertEquals(application.getString(R.string.soccer_news_channel_name), channel.getName());
        assertEquals(application.getString(R.string.news_channel_description), channel.getDescription());
    }
}
