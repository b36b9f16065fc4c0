package app.http;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Response;

public class HttpResponse {
  private int statusCode;
  private String body;
  private Headers headers;

  HttpResponse(int statusCode, String body, Headers headers) {
    this.statusCode = statusCode;
    this.body = body;
    this.headers = headers;
  }

  static HttpResponse fromResponse(Response response) throws IOException {
    // The body is read once here and stays null when response.body() is null; headers are kept for
    // getHeader.
    return new HttpResponse(response.code(), response.body() == null ? null : response.body().string(),
        response.headers());
  }

  public String getBody() {
    return this.body;
  }

  public int getStatusCode() {
    return this.statusCode;
  }

  public String getHeader(String name) {
    return this.headers.get(name);
  }
}
