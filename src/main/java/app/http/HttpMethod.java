/*
 * Lists the four HTTP verbs whose names HttpRequest sends.
 */
package app.http;

public enum HttpMethod {
	GET,
	POST,
	PUT,
	DELETE;
}
