/*
 * Provides a single MenuLoader for MainActivity, built from a bundled fallback menu, a remote menu
 * URL, a shared HTTP client and a menu.json file in the app's cache directory. The HTTP client is
 * created once per module and given a user agent of the form name/version followed by the system
 * http.agent value. complete = false lets Dagger accept this module even though bindings may come
 * from other modules in the graph.
 */
package no.drameno.android.reader;

import android.support.annotation.NonNull;

import dagger.Module;
import dagger.Provides;

import java.io.File;

import javax.inject.Singleton;

import no.drameno.android.reader.activity.MainActivity;
import no.drameno.android.reader.http.ApacheHttpClient;
import no.drameno.android.reader.http.HttpClient;
import no.drameno.android.reader.menu.MenuLoader;

@Module(
        injects = MainActivity.class,
        complete = false
)
public class DramenoModule {

    private static final String MENU_URL = "https://www.sportnews.example/templates/v1/tiles/m/apps/pl-menu.json";

    /**
     * A JSON array of five url/title pairs, handed to MenuLoader as the initial menu.
     */
    private static final String INITIAL_MENU_JSON = "[" +
            "    {" +
            "        \"url\": \"https://www.sportnews.example/templates/v1/layouts/m/pl/pl_app_v3.jsp\"," +
            "        \"title\": \"Nyheter\"" +
            "    }," +
            "    {" +
            "        \"url\": \"https://live.sportnews.example/fotball/live/\"," +
            "        \"title\": \"Live\"" +
            "    }," +
            "    {" +
            "        \"url\": \"https://www.sportnews.example/templates/v1/layouts/m/pl/pl_tabell2.jsp\"," +
            "        \"title\": \"Tabell\"" +
            "    }," +
            "    {" +
            "        \"url\": \"https://m.sportnews.example/sport/live/3422798359.html?mode=app\"," +
            "        \"title\": \"Rykteb\u00f8rs\"" +
            "    }," +
            "    {" +
            "        \"url\": \"https://www.sportnews.example/templates/v1/layouts/m/pl/pl2.jsp\"," +
            "        \"title\": \"Terminliste\"" +
            "    }" +
            "]";

    private final File menuCacheFile;
    private final HttpClient httpClient;

    public DramenoModule(String applicationName, File cacheDir) {
        menuCacheFile = new File(cacheDir, "menu.json");
        // One client instance is shared by everything this module builds, and its user agent is
        // set here before any loader can use it.
        this.httpClient = new ApacheHttpClient();
        httpClient.setUserAgent(getUserAgentString(applicationName));
    }

    @Provides @Singleton
    public MenuLoader provideMenuProvider() {
        return new MenuLoader(INITIAL_MENU_JSON, MENU_URL, httpClient, menuCacheFile);
    }

    @NonNull
    private String getUserAgentString(String applicationName) {
        // Spaces become hyphens so the name stays one user agent token; for example "My App" gives
        // "My-App/159 " followed by the system agent string.
        String appName = applicationName.replace(" ", "-");
        String version = "159";
        String appNameAndVersion = appName + "/" + version;
        final String systemUserAgentString = System.getProperty("http.agent");
        return appNameAndVersion + " " + systemUserAgentString;
    }

}
