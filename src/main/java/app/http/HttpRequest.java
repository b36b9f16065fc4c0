/*
 * Collects the parts of one HTTP call and runs it synchronously on a single OkHttpClient shared by
 * all instances, which allows each call 10 seconds in total. A caller supplies the method, URL and
 * query map, chains addFormParam or addMultipart calls, then calls execute. execute assembles the
 * OkHttp Request and wraps the reply in an HttpResponse.
 */
package app.http;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpRequest {
  private static final OkHttpClient client;
  static {
    client = new OkHttpClient().newBuilder()
        .callTimeout(10000, TimeUnit.MILLISECONDS)
        .build();
  }

  private final HttpMethod method;
  private final String url;
  private final Map<String, String> queryParams;
  private final Map<String, String> formParams;
  /**
   * Stays null until a multipart part is added, and null means the request is sent with no body.
   */
  private MultipartBody.Builder multipartBuilder = null;

  public HttpRequest(HttpMethod method, String url, Map<String, String> queryParams) {
    this.method = method;
    this.url = url;
    this.queryParams = queryParams;
    formParams = new HashMap<>();
  }

  private Request buildRequest() {
    Request.Builder builder =
        new Request.Builder()
            .cacheControl(
                new okhttp3.CacheControl.Builder()
                    .noCache()
                    .build());
    // url must parse as an http or https URL and queryParams must be non-null. Values are added as
    // already encoded, so callers must percent-encode them.
    HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
    for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
      urlBuilder = urlBuilder.addEncodedQueryParameter(queryParam.getKey(), queryParam.getValue());
    }
    Request.Builder builder2 = builder.url(urlBuilder.build());
    // Entries from addFormParam become request headers, not a form body, and header replaces any
    // earlier value of the same name.
    for (Map.Entry<String, String> formParam : formParams.entrySet()) {
      builder2 = builder2.header(formParam.getKey(), formParam.getValue());
    }
    MultipartBody body = this.multipartBuilder == null ? null : this.multipartBuilder.build();
    // OkHttp refuses a body for GET and demands one for POST and PUT, so GET needs no multipart
    // parts and POST or PUT need at least one.
    return builder2.method(method.name(), body).build();
  }

  private MultipartBody.Builder ensureMultipartBuilder() {
    if (this.multipartBuilder == null) {
      this.multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
    }
    return this.multipartBuilder;
  }

  public HttpResponse execute() throws IOException {
    return HttpResponse.fromResponse(client.newCall(buildRequest()).execute());
  }

  public HttpRequest addFormParam(String key, String value) {
    formParams.put(key, value);
    return this;
  }

  public HttpRequest addFormEntry(Map.Entry<String, String> param) {
    return addFormParam(param.getKey(), param.getValue());
  }

  public String getMethodName() {
    return method.name();
  }

  public HttpRequest addMultipartField(String key, String value) {
    this.multipartBuilder = ensureMultipartBuilder().addFormDataPart(key, value);
    return this;
  }

  /**
   * The file is wrapped here and only read when the request is written out.
   */
  public HttpRequest addMultipartFile(String key, String filename, String contentTypeStr, File file) {
    MediaType contentType = MediaType.parse(contentTypeStr);
    RequestBody body = RequestBody.create(contentType, file);
    this.multipartBuilder = ensureMultipartBuilder().addFormDataPart(key, filename, body);
    return this;
  }
}
