/*
 * Immutable record of one step of a page load: one of the five EVENT_ kinds, a URL and a
 * percentage. The factories set progress to 0 for request, start and failure and to 100 for
 * finish, while pageProgress carries the chrome client's value.
 */
package no.drameno.android.reader.webview;

public class WebViewEvents {
    public static final int EVENT_REQUESTED_URL = 0;
    public static final int EVENT_PAGE_STARTED = 1;
    public static final int EVENT_PAGE_PROGRESS = 2;
    public static final int EVENT_PAGE_FAILED = 3;
    public static final int EVENT_PAGE_FINISHED = 4;

    public final int event;
    public final int progress;
    public final String url;

    /**
     * Note the argument order is kind, URL, progress, which differs from the field order.
     */
    public WebViewEvents(int event, String url, int progress) {
        this.event = event;
        this.url = url;
        this.progress = progress;
    }

    public static WebViewEvents onPageFailed(String url) {
        return new WebViewEvents(EVENT_PAGE_FAILED, url, 0);
    }

    public static WebViewEvents onPageFinished(String url) {
        return new WebViewEvents(EVENT_PAGE_FINISHED, url, 100);
    }

    public static WebViewEvents onPageStarted(String url) {
        return new WebViewEvents(EVENT_PAGE_STARTED, url, 0);
    }

    public static WebViewEvents pageProgress(String url, int progress) {
        return new WebViewEvents(EVENT_PAGE_PROGRESS, url, progress);
    }

    public static WebViewEvents requestURL(String url) {
        return new WebViewEvents(EVENT_REQUESTED_URL, url, 0);
    }

    /**
     * All three fields count. DramenoWebChromeClient.progress() relies on this through
     * distinct(), so two progress events differ only by URL, kind or percentage.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final WebViewEvents that = (WebViewEvents) o;

        if (event != that.event) return false;
        if (progress != that.progress) return false;
        return !(url != null ? !url.equals(that.url) : that.url != null);

    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal events hash alike, which distinct()
        // needs in order to drop repeats.
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + event;
        result = 31 * result + progress;
        return result;
    }
}
