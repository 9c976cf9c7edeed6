package no.drameno.android.reader.webview;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

class DramenoWebChromeClient extends WebChromeClient {

    private final PublishSubject<WebViewEvents> events = PublishSubject.create();

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        events.onNext(WebViewEvents.pageProgress(view.getUrl(), newProgress));
    }

    /**
     * distinct() remembers every event seen, so a repeat of the same URL and percentage, even from
     * a later load, is not emitted again. Progress that comes before the request has crossed both
     * hops back to the subject is buffered.
     */
    public Observable<WebViewEvents> progress() {
        return events.asObservable()
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.computation())
                .distinct()
                .subscribeOn(AndroidSchedulers.mainThread())
                .onBackpressureBuffer(1L);
    }
}
