/*
 * Builds one Dagger object graph in onCreate from the modules getModules returns and keeps it for
 * the life of the process, so activities and services can call inject to receive their
 * dependencies. Because the graph is only assigned in onCreate, inject works only after that has
 * run. On API 26 and above it also registers the notification channel whose ID
 * DramenoMessagingService declares.
 */
package no.drameno.android.reader;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

import no.drameno.android.reader.gcm.DramenoMessagingService;

public class DramenoApplication extends Application {

    private ObjectGraph graph;

    @Override
    public void onCreate() {
        super.onCreate();
        graph = ObjectGraph.create(getModules().toArray());
        createNotificationChannel();
    }

    /**
     * Overridable so a subclass can hand a different set of modules to the graph.
     */
    protected List<Object> getModules() {
        return Arrays.asList(
                new AndroidModule(this),
                new DramenoModule(getString(R.string.app_name), getCacheDir())
        );
    }

    public void inject(Object object) {
        graph.inject(object);
    }

    /**
     * Throws ClassCastException if the application is not a DramenoApplication.
     */
    public static void inject(Application application, Object object) {
        ((DramenoApplication) application).inject(object);
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationChannel channel = new NotificationChannel(DramenoMessagingService.SOCCER_NEWS_CHANNEL_ID,
                    getString(R.string.soccer_news_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.news_channel_description));
            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
