package app.http;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import z4.r_2;
import z4.t_2;
import z4.u_2;
import z4.v_2;
import z4.y_2;
import z4.z_2;

public class HttpRequest {
  /**
   * One static client is shared by every request.
   */
  private static final v_2 client;
  static {
    client = new v_2().v()
        .b(10000, TimeUnit.MILLISECONDS)
        .a();
  }

  private final HttpMethod method;
  private final String url;
  private final Map<String, String> queryParams;
  private final Map<String, String> formParams;
  private u_2.a_2 multipartBuilder = null;

  /**
   * The query map is kept by reference and read only when the request is built, so it must not be
   * null.
   */
  public HttpRequest(HttpMethod method, String url, Map<String, String> queryParams) {
    this.method = method;
    this.url = url;
    this.queryParams = queryParams;
    formParams = new HashMap<>();
  }

  private y_2 buildRequest() {
    y_2.a_2 builder =
        new y_2.a_2()
            .b(
                new z4.c_2.a_2()
                    .c()
                    .a());
    r_2.a_2 newBuilder = r_2.q(url).o();
    for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
      newBuilder = newBuilder.a(queryParam.getKey(), queryParam.getValue());
    }
    y_2.a_2 builder2 = builder.g(newBuilder.b());
    // Form params live in a HashMap, so their order is unspecified and a repeated key keeps only
    // its last value.
    for (Map.Entry<String, String> formParam : formParams.entrySet()) {
      builder2 = builder2.c(formParam.getKey(), formParam.getValue());
    }
    // The body is null unless a multipart field or file was added.
    u_2 body = this.multipartBuilder == null ? null : this.multipartBuilder.d();
    return builder2.e(method.name(), body).a();
  }

  private u_2.a_2 ensureMultipartBuilder() {
    // Created on the first multipart add and reused after that.
    if (this.multipartBuilder == null) {
      this.multipartBuilder = new u_2.a_2().e(u_2.f);
    }
    return this.multipartBuilder;
  }

  public HttpResponse execute() {
    // Each call builds a fresh request from the current params.
    return HttpResponse.fromResponse(client.x(buildRequest()).c());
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
    this.multipartBuilder = ensureMultipartBuilder().a(key, value);
    return this;
  }

  public HttpRequest addMultipartFile(String key, String filename, String contentTypeStr, File file) {
    t_2 contentType = t_2.d(contentTypeStr);
    z_2 body = z_2.c(contentType, file);
    this.multipartBuilder = ensureMultipartBuilder().b(key, filename, body);
    return this;
  }
}
