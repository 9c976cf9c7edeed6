/*
 * Tests MenuLoader against a local HttpServer on a free port. The server counts requests, records
 * the User-Agent and always answers with SERVER, using the current status code. Each loader gets
 * BUNDLED as its built-in JSON, the server URL, an ApacheHttpClient and a cache file in a
 * temporary folder. menus collects everything getMenu emits and blocks until the stream completes.
 */
package no.drameno.android.reader.menu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import no.drameno.android.reader.http.ApacheHttpClient;
import no.drameno.android.reader.http.HttpClient;
import no.drameno.android.reader.menu.domain.ContentMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MenuLoaderTest {

    private static final String BUNDLED = "[{\"title\":\"Nyheter\",\"url\":\"https://www.sportnews.example/nyheter\"}]";
    private static final String CACHED = "[{\"title\":\"Cached\",\"url\":\"https://www.sportnews.example/cached\"}]";
    /**
     * SERVER starts with a group that has an empty title and a null url. The group holds Tabell
     * over http and Live, and Nyheter follows it at the top level.
     */
    private static final String SERVER = "[{\"title\":\"\",\"url\":null,\"items\":["
            + "{\"title\":\"Tabell\",\"url\":\"http://www.sportnews.example/tabell\"},"
            + "{\"title\":\"Live\",\"url\":\"https://live.sportnews.example/\"}]},"
            + "{\"title\":\"Nyheter\",\"url\":\"https://www.sportnews.example/nyheter\"}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AtomicInteger requests = new AtomicInteger();
    /**
     * status and userAgent are volatile because the server thread reads or writes them while the
     * test thread uses them.
     */
    private volatile int status = 200;
    private volatile String userAgent;
    private HttpServer server;
    private File cacheFile;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/menu.json", exchange -> {
            requests.incrementAndGet();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = SERVER.getBytes(UTF_8);
            // The same body is sent whatever the status, so only the status code can make a
            // response fail.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        cacheFile = new File(folder.getRoot(), "menu.json");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Each call builds a new loader, so in-memory state is shared only when a test reuses one
     * loader.
     */
    private MenuLoader loader() {
        HttpClient client = new ApacheHttpClient();
        client.setUserAgent("Drameno/159 test");
        return new MenuLoader(BUNDLED, "http://127.0.0.1:" + server.getAddress().getPort() + "/menu.json", client, cacheFile);
    }

    private static List<ContentMenu> menus(MenuLoader loader) {
        return loader.getMenu().toList().toBlocking().single();
    }

    @Test
    public void bundledThenCachedThenServerMenuFlattenedOnHttpsAndCached() throws Exception {
        // Seeds the cache so that the cached menu is emitted between the bundled menu and the
        // server menu.
        Files.write(cacheFile.toPath(), CACHED.getBytes(UTF_8));

        List<ContentMenu> menus = menus(loader());

        assertEquals(3, menus.size());
        assertEquals("Nyheter", menus.get(0).getContentItems().get(0).title);
        assertEquals("Cached", menus.get(1).getContentItems().get(0).title);
        ContentMenu serverMenu = menus.get(2);
        // The group is flattened into its two items plus Nyheter, 3 in all, and Tabell's http URL
        // comes out as https.
        assertEquals(3, serverMenu.getContentItems().size());
        assertEquals("Tabell", serverMenu.getContentItems().get(0).title);
        assertEquals("https://www.sportnews.example/tabell", serverMenu.getContentItems().get(0).url);
        assertEquals("Nyheter", serverMenu.getContentItems().get(2).title);
        // The cache holds the server's raw text, before any flattening or https rewriting.
        assertEquals(SERVER, new String(Files.readAllBytes(cacheFile.toPath()), UTF_8));
        assertEquals("Drameno/159 test", userAgent);
    }

    @Test
    public void serverMenuIsKeptInMemoryWithoutNewRequest() {
        MenuLoader loader = loader();
        // With no cache file, the first call emits the bundled menu and then the server menu at
        // index 1.
        ContentMenu serverMenu = menus(loader).get(1);

        List<ContentMenu> again = menus(loader);

        // A second call on the same loader emits only the server menu kept in memory, and makes no
        // second request.
        assertEquals(1, again.size());
        assertEquals(serverMenu, again.get(0));
        assertEquals(1, requests.get());
    }

    @Test
    public void failingServerIsRetriedThenDroppedLeavingEarlierMenus() {
        status = 500;

        List<ContentMenu> menus = menus(loader());

        assertEquals(1, menus.size());
        assertEquals("Nyheter", menus.get(0).getContentItems().get(0).title);
        // 11 requests means the first attempt plus 10 retries, after which the server's failure is
        // dropped and the stream still completes.
        assertEquals(11, requests.get());
        // A failed fetch writes no cache file.
        assertFalse(cacheFile.exists());
    }
}
