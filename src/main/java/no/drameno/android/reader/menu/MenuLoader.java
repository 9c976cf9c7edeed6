/*
 * Loads the navigation menu as an RxJava stream that can emit several successively fresher
 * versions. A remote menu kept in memory is reused for six hours. Otherwise the stream emits the
 * bundled initial JSON, then the JSON cached on disk from the last download, then a freshly
 * downloaded copy, each parsed with the same flattening parser. A successful download is written
 * to the cache file and remembered in memory along with the time it finished. A failed download
 * simply ends the stream after the earlier versions, so callers should expect up to three menus
 * per subscription.
 */
package no.drameno.android.reader.menu;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import no.drameno.android.reader.http.HttpClient;
import no.drameno.android.reader.menu.domain.ContentItem;
import no.drameno.android.reader.menu.domain.ContentMenu;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

import rx.Observable;
import rx.Subscriber;
import rx.exceptions.OnErrorThrowable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class MenuLoader {

    private static final String TAG = MenuLoader.class.getSimpleName();

    /**
     * 1000 * 60 * 60 * 6 = 21,600,000 ms, which fits in an int, so the product does not overflow
     * before widening to long.
     */
    private static final long CACHE_TIMEOUT_MILLIS = 1000 * 60 * 60 * 6; // 6 hours

    private final HttpClient client;
    private final File cacheFile;
    private final String menuUrl;
    private final String initialMenuJson;

    /**
     * Both are written only by the remote download in fetchFromServer: the menu when it arrives,
     * the time when the download completes.
     */
    private ContentMenu fetchedRemoteData = null;
    private long lastFetchTimeMillis = -1;

    Type contentItemListType = new TypeToken<List<ContentItem>>() {}.getType();
    Type contentItemType = new TypeToken<ContentItem>() {}.getType();
    Gson gson = new GsonBuilder()
            .registerTypeAdapter(contentItemType, new ContentItem.ContentItemDeserializer())
            .create();

    public MenuLoader(String initialMenuJson, String menuUrl, HttpClient client, File cacheFile) {
        this.initialMenuJson = initialMenuJson;
        this.menuUrl = menuUrl;
        this.client = client;
        this.cacheFile = cacheFile;
    }

    /**
     * fetchedRemoteData is read at call time and passes only if it is non-null and not older than
     * CACHE_TIMEOUT_MILLIS. When it is stale, skipWhile drops it and the stream is left empty, so
     * switchIfEmpty falls back to fetchFromServer. fetchFromServer is built eagerly here, so the
     * cache file's existence is checked on each getMenu call even when memory is fresh, but
     * nothing is read or downloaded unless the fallback is subscribed.
     */
    public Observable<ContentMenu> getMenu() {
        return Observable.just(fetchedRemoteData)
                .filter(notNull)
                .skipWhile(tooOld)
                .switchIfEmpty(fetchFromServer())
                .distinct()
        ;
    }

    /**
     * concatWith keeps the order strict: the bundled menu comes first, then the cache, and the
     * download starts only after the cache stream completes.
     */
    private Observable<ContentMenu> fetchFromServer() {
        return Observable.just(initialMenuJson)
                .map(contentMenuParser)
                .concatWith(cachedMenuJson())
                .concatWith(remoteMenuJson()
                                .doOnNext(new Action1<ContentMenu>() {
                                    @Override
                                    public void call(ContentMenu contentItems) {
                                        fetchedRemoteData = contentItems;
                                    }
                                })
                                .doOnCompleted(new Action0() {
                                    @Override
                                    public void call() {
                                        lastFetchTimeMillis = System.currentTimeMillis();
                                    }
                                })
                                .doOnError(new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // errors are swallowed; the earlier menus stay in use
                                    }
                                })
                                .onErrorResumeNext(Observable.<ContentMenu>empty())
                )
                ;
    }

    /**
     * A missing or empty cache file adds nothing; a read or parse failure is also turned into an
     * empty stream, so the download still follows.
     */
    private Observable<ContentMenu> cachedMenuJson() {
        return cacheFile.exists() && cacheFile.length() > 0
                ? Observable.create(new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        try {
                            subscriber.onNext(readFile(cacheFile));
                            subscriber.onCompleted();
                        } catch (IOException e) {
                            subscriber.onError(e);
                        }
                    }
                })
                .map(contentMenuParser)
                .onErrorResumeNext(Observable.<ContentMenu>empty())
            : Observable.<ContentMenu>empty();
    }

    private String readFile(File file) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined without their line breaks.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } finally {
            close(reader);
        }
    }

    /**
     * On an IOException, such as a non-200 status, retry resubscribes up to 10 more times, so at
     * most 11 GET requests are made. Parsing comes after retry, so a malformed body is not
     * downloaded again; the body is cached before it is parsed, so it is written to disk even
     * then.
     */
    private Observable<ContentMenu> remoteMenuJson() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    String body = client.executeGet(menuUrl, stringResponseHandler);
                    writeToCache(body);
                    subscriber.onNext(body);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        })
                .retry(10)
                .map(contentMenuParser);
    }

    /**
     * A failed write is logged and ignored, so the downloaded menu is still emitted.
     */
    private void writeToCache(String body) {
        FileWriter cacheWriter = null;
        try {
            cacheWriter = new FileWriter(cacheFile);
            cacheWriter.write(body);
        } catch (IOException e) {
            Log.e(TAG, "Failed to write menu cache", e);
        } finally {
            close(cacheWriter);
        }
    }

    private Func1<Object, Boolean> notNull = new Func1<Object, Boolean>() {
        @Override
        public Boolean call(Object o) {
            return o != null;
        }
    };

    /**
     * For a fetch 7 hours ago, now minus lastFetchTimeMillis is 25,200,000 ms, which is above
     * 21,600,000, so the in-memory menu counts as too old.
     */
    private Func1<? super Object, Boolean> tooOld = new Func1<Object, Boolean>() {
        @Override
        public Boolean call(Object o) {
            return (System.currentTimeMillis() - lastFetchTimeMillis) > CACHE_TIMEOUT_MILLIS;
        }
    };

    private final Action1<ContentMenu> writeToCache = new Action1<ContentMenu>() {
        @Override
        public void call(ContentMenu contentItems) {
            writeToCache(gson.toJson(contentItems));
        }
    };

    private final Func1<String, ContentMenu> cachedMenuParser = new Func1<String, ContentMenu>() {
        @Override
        public ContentMenu call(String json) {
            return gson.fromJson(json, contentItemListType);
        }
    };

    /**
     * Top-level items with a null or empty title are replaced in place by their children. Example:
     * [News, untitled{A, B}, Sports] becomes [News, A, B, Sports].
     */
    private final Func1<String, ContentMenu> contentMenuParser = new Func1<String, ContentMenu>() {
        @Override
        public ContentMenu call(String json) {
            List<ContentItem> remoteItems = gson.fromJson(json, contentItemListType);
            List<ContentItem> contentItems = new ArrayList<>();

            // untitled top-level items are flattened into their children
            for (ContentItem item : remoteItems) {
                if (item.title != null && !"".equals(item.title)) {
                    contentItems.add(item);
                } else {
                    contentItems.addAll(item.getItems());
                }
            }

            return new ContentMenu(contentItems);
        }
    };

    private final ResponseHandler<String> stringResponseHandler = new ResponseHandler<String>() {

        @Override
        public String handleResponse(HttpResponse response) throws IOException {
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than exactly 200 becomes an IOException, which the retry in
            // remoteMenuJson treats like a network failure.
            if (statusCode != 200) {
                throw new IOException("Wrong status code. Expected 200 was " + statusCode);
            }

            HttpEntity httpEntity = response.getEntity();
            byte[] data = readStream(httpEntity.getContent());

            return new String(data, getCharset(httpEntity));
        }

        // Uses the charset named in the entity's Content-Type header, falling back to UTF-8 when
        // none is given.
        private Charset getCharset(HttpEntity httpEntity) {
            String charset = EntityUtils.getContentCharSet(httpEntity);
            return Charset.forName(charset == null ? "UTF-8" : charset);
        }
    };

    /**
     * Reads the whole stream in 1,024-byte chunks until read reports no more bytes, and always
     * closes it. The method declares no checked exception, so an IOException is rethrown wrapped
     * in RxJava's unchecked OnErrorThrowable.
     */
    private byte[] readStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            while (true) {
                int readBytes = inputStream.read(buffer);
                if (readBytes <= 0) {
                    break;
                }
                out.write(buffer, 0, readBytes);
            }

            return out.toByteArray();
        } catch (IOException e) {
            throw OnErrorThrowable.from(e);
        } finally {
            close(inputStream);
        }
    }

    /**
     * Accepts null and ignores close failures, so cleanup in finally blocks never replaces the
     * original result or exception.
     */
    private void close(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
