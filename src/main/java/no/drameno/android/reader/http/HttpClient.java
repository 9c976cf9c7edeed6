/*
 * Abstracts HTTP GET with a caller-supplied response handler, plus a user agent that can be set.
 */
package no.drameno.android.reader.http;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;

public interface HttpClient {

    public <T> T executeGet(String url, ResponseHandler<? extends T> handler) throws IOException;

    public void setUserAgent(String userAgent);
}
