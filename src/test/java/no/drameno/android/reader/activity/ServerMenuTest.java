/*
 * Runs MainActivity against StandInServer, which serves the menu, and checks three things. The
 * server's menu replaces the bundled tabs, its raw response is written unchanged to menu.json in
 * the cache directory, and the request carries the app's user agent. After the server stops, a new
 * DramenoModule built from the same app name and cache directory still emits two menus, and the
 * second is the cached server menu.
 */
package no.drameno.android.reader.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static no.drameno.android.reader.MainLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.design.widget.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import no.drameno.android.reader.DramenoModule;
import no.drameno.android.reader.R;
import no.drameno.android.reader.menu.domain.ContentMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerMenuTest {

    @Test
    public void serverMenuReplacesTabsAndIsCachedForALaterStartWithServerDown() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        StandInServer standIn = StandInServer.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TabLayout tabs = activity.findViewById(R.id.tabLayout);
            // "Overganger" at tab 4 only appears once the server menu has replaced the bundled
            // one, whose tab 4 is "Terminliste".
            idleUntil(() -> tabs.getTabCount() == 6 && "Overganger".equals(tabs.getTabAt(4).getText()));
            assertEquals("Tabell", tabs.getTabAt(2).getText());
            // A menu tab's tag holds the URL of its page.
            assertEquals("https://www.sportnews.example/templates/v1/layouts/m/pl/pl_tabell2.jsp", tabs.getTabAt(2).getTag());
            assertEquals(new String(Files.readAllBytes(Paths.get("stubs/menu.json")), UTF_8),
                    new String(Files.readAllBytes(new File(application.getCacheDir(), "menu.json").toPath()), UTF_8));
            // StandInServer records each request as one line; the first line must be the menu
            // request with the user agent built from the app name.
            assertTrue(standIn.records().get(0).startsWith("menu user-agent Drameno/159 "));
        } finally {
            standIn.stop();
        }

        // getMenu completes without the server, so single() returns the whole list of menus
        // emitted.
        List<ContentMenu> later = new DramenoModule(application.getString(R.string.app_name), application.getCacheDir())
                .provideMenuProvider().getMenu().toList().toBlocking().single();
        assertEquals(2, later.size());
        assertEquals("Overganger", later.get(1).getContentItems().get(4).title);
    }
}
