package app.http;

import z4.a0_2;
import z4.q_2;

public class HttpResponse {
  private int statusCode;
  private String body;
  private q_2 headers;

  HttpResponse(int statusCode, String body, q_2 headers) {
    this.statusCode = statusCode;
    this.body = body;
    this.headers = headers;
  }

  static HttpResponse fromResponse(a0_2 response) {
    // The body is read once here and stays null when response.a() is null; headers are kept for
    // getHeader.
    return new HttpResponse(response.f(), response.a() == null ? null : response.a().D(),
        response.D());
  }

  public String getBody() {
    return this.body;
  }

  public int getStatusCode() {
    return this.statusCode;
  }

  public String getHeader(String name) {
    return this.headers.c(name);
  }
}
