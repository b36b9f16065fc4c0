/*
 * Tests the HTTP client against a real in-process server whose /echo handler writes back what it
 * received. Each assertion therefore shows what the client put on the wire. The server starts
 * before every test and stops after it, on a fresh port each time.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpRequestTest {
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back from getAddress when
        // url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the method, query, X-Token header and body, and answers 201 with a header.
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
                    + " " + exchange.getRequestHeaders().getFirst("X-Token") + "\n" + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Answer", "yes");
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getSendsQueryAndHeaderAndReadsTheResponse() throws Exception {
        // A TreeMap keeps the keys sorted, so the query is always built as a then b and the
        // expected string is fixed.
        Map<String, String> query = new TreeMap<>();
        query.put("a", "1");
        query.put("b", "x%20y");
        HttpResponse response = new HttpRequestFactory().createRequest(HttpMethod.GET, url, query)
                .addFormParam("X-Token", "secret").execute();

        assertEquals(201, response.getStatusCode());
        // The echo line is the method, raw query and X-Token. The already-encoded "x%20y" must
        // arrive unchanged, and the value given to addFormParam is expected back as the X-Token
        // request header.
        assertEquals("GET a=1&b=x%20y secret\n", response.getBody());
        assertEquals("yes", response.getHeader("X-Answer"));
    }

    @Test
    public void multipartPostSendsFieldAndFile() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        HttpResponse response = new HttpRequest(HttpMethod.POST, url, new TreeMap<>())
                .addMultipartField("name", "value")
                .addMultipartFile("upload", "notes.txt", "text/plain", file)
                .execute();

        String body = response.getBody();
        // No query and no X-Token header are sent here, so getRawQuery and getFirst both yield
        // null, which prints as "null".
        assertTrue(body, body.startsWith("POST null null\n"));
        // Content-Length: 5 is the byte length of "value", and the part lines end in CRLF.
        assertTrue(body, body.contains("name=\"name\"\r\nContent-Length: 5\r\n\r\nvalue"));
        assertTrue(body, body.contains("filename=\"notes.txt\"\r\nContent-Type: text/plain"));
        assertTrue(body, body.contains("file content"));
    }
}
