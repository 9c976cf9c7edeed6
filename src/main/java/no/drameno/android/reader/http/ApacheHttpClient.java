/*
 * Implements the app's HttpClient by running every GET through one shared Apache DefaultHttpClient
 * and passing the response to the caller's handler, whose result is returned.
 */
package no.drameno.android.reader.http;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class ApacheHttpClient implements HttpClient {

    org.apache.http.client.HttpClient client = new DefaultHttpClient();

    @Override
    public <T> T executeGet(String url, ResponseHandler<? extends T> handler) throws IOException {
        HttpGet get = new HttpGet(url);
        return client.execute(get, handler);
    }

    @Override
    public void setUserAgent(String userAgent) {
        // The user agent is stored in the shared client's parameters, so it applies to all later
        // requests; null falls back to the platform's http.agent system property.
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent==null ? System.getProperty("http.agent") : userAgent);
    }
}
