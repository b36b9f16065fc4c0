/*
 * Builds an HttpRequest from a method, URL and query map, adding nothing else.
 */
package app.http;

import java.util.Map;

public class HttpRequestFactory {
  public HttpRequest createRequest(HttpMethod method, String url, Map<String, String> queryParams) {
    return new HttpRequest(method, url, queryParams);
  }
}
