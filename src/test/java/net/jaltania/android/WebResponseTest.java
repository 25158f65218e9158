/*
 * Builds Apache HttpClient responses in memory and wraps each in WebResponse to check the status
 * line, headers, content type, encoding, length and body it exposes. plain gives a UTF-8 text
 * entity with two headers, gzip gives a gzip-compressed JSON entity with status 201, and read
 * drains getResponseStream as UTF-8. Further tests check that a closed response throws
 * IllegalStateException on reads and that closing releases an unread entity.
 */
package net.jaltania.android;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.junit.Test;

public class WebResponseTest {

	/**
	 * The é takes two bytes in UTF-8, so the 13 characters encode to 14 bytes, which keeps byte
	 * length and character count apart.
	 */
	private static final String TEXT = "h\u00e9llo, world";

	private static BasicHttpResponse response(int code, String reason) {
		return new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, code, reason));
	}

	private static WebResponse plain() {
		final BasicHttpResponse response = response(200, "OK");
		// Setting an entity adds no message headers, so these two are added by hand and are the
		// only headers getHeaders sees.
		response.addHeader("Content-Type", "text/plain; charset=UTF-8");
		response.addHeader("X-Id", "7");
		response.setEntity(new StringEntity(TEXT, ContentType.create("text/plain", StandardCharsets.UTF_8)));
		return new WebResponse(response);
	}

	private static byte[] zipped() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, which must happen before toByteArray or the
		// data is incomplete.
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(TEXT.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private static WebResponse gzip() throws Exception {
		// APPLICATION_JSON carries a UTF-8 charset, which is why the content type read back is
		// application/json; charset=UTF-8.
		final ByteArrayEntity entity = new ByteArrayEntity(zipped(), ContentType.APPLICATION_JSON);
		entity.setContentEncoding("gzip");
		final BasicHttpResponse response = response(201, "Created");
		response.addHeader("Content-Encoding", "gzip");
		response.setEntity(entity);
		return new WebResponse(response);
	}

	private static String read(WebResponse response) throws Exception {
		return new String(response.getResponseStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void readsStatusLine() throws Exception {
		final WebResponse response = gzip();
		assertEquals(201, response.getStatusCode());
		assertEquals("Created", response.getStatusDescription());
		final WebResponse.Version version = response.getProtocolVersion();
		assertEquals("HTTP", version.getProtocol());
		assertEquals(1, version.getMajor());
		assertEquals(1, version.getMinor());
	}

	@Test
	public void readsHeadersInterleavedOrNull() {
		// Headers come back flattened into name, value pairs in insertion order.
		assertArrayEquals(new String[] { "Content-Type", "text/plain; charset=UTF-8", "X-Id", "7" },
				plain().getHeaders());
		// A response with no headers gives null rather than an empty array.
		assertNull(new WebResponse(response(204, "No Content")).getHeaders());
	}

	@Test
	public void readsPlainBody() throws Exception {
		final WebResponse response = plain();
		assertEquals("text/plain; charset=UTF-8", response.getContentType());
		assertNull(response.getContentEncoding());
		// The length is the encoded byte count, 14, not the 13-character string length.
		assertEquals(TEXT.getBytes(StandardCharsets.UTF_8).length, response.getContentLength());
		assertEquals(TEXT, read(response));
	}

	@Test
	public void unzipsGzipBody() throws Exception {
		final WebResponse response = gzip();
		assertEquals("application/json; charset=UTF-8", response.getContentType());
		assertEquals("gzip", response.getContentEncoding());
		// The length is the compressed size while read returns the decompressed text.
		assertEquals(zipped().length, response.getContentLength());
		assertEquals(TEXT, read(response));
	}

	@Test
	public void closedResponseIsNotReadable() throws Exception {
		final WebResponse response = plain();
		read(response);
		response.close();
		assertThrows(IllegalStateException.class, response::getStatusCode);
		assertThrows(IllegalStateException.class, response::getHeaders);
		assertThrows(IllegalStateException.class, response::getContentLength);
		assertThrows(IllegalStateException.class, response::getResponseStream);
	}

	@Test
	public void closeAfterReadingOnlyTheStatusReleasesTheContent() {
		// A one-element array lets the anonymous stream below set the flag, since captured locals
		// must be effectively final.
		final boolean[] released = { false };
		// As a connection's entity does: consuming it closes its stream, which frees the connection.
		final BasicHttpEntity entity = new BasicHttpEntity() {
			@Override
			public void consumeContent() throws IOException {
				getContent().close();
			}
		};
		entity.setContent(new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)) {
			@Override
			public void close() {
				released[0] = true;
			}
		});
		final BasicHttpResponse response = response(200, "OK");
		response.setEntity(entity);
		final WebResponse web = new WebResponse(response);
		assertEquals(200, web.getStatusCode());
		// The body was never read, so close must consume the entity itself for the flag to be set.
		web.close();
		assertTrue(released[0]);
	}
}
