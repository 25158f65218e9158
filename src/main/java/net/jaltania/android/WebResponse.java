package net.jaltania.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;

/**
 * Represents response of web request
 */
public class WebResponse {

	private HttpResponse _response;
	private HttpEntity _entity;

	/** Initializes new instance of {@code WebResponse}
	 * @param response response of web request
	 */
	public WebResponse(HttpResponse response) {
		_response = response;
	}

	/** Closes response
	 */
	public void close() {
		// Consuming the content releases the underlying connection; an I/O failure here is only
		// printed, and the response is still marked closed.
		if (_entity == null && _response != null)
			_entity = _response.getEntity();
		if (_entity != null) {
			try {
				_entity.consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_entity = null;
		}
		// After this every accessor throws IllegalStateException, because each checks for a null
		// response.
		_response = null;
	}

	/** Getter of Content-Length of HTTP response
	 * @return response content length or -1
	 */
	public long getContentLength() {
		final HttpEntity entity = getEntity();
		// -1 also covers a response without an entity, matching the entity's own unknown-length
		// value.
		return entity == null ? -1 : entity.getContentLength();
	}

	/** Getter of Content-Type of HTTP response
	 * @return Content-Type of HTTP response or null
	 */
	public String getContentType() {
		String contentType = null;
		final HttpEntity entity = getEntity();
		if (entity != null) {
			final Header header = entity.getContentType();
			if (header != null)
				contentType = header.getValue();
		}
		return contentType;
	}

	/** Getter of Content-Encoding of HTTP response
	 * @return Content-Encoding of HTTP response or null
	 */
	public String getContentEncoding() {
		String contentEncoding = null;
		final HttpEntity entity = getEntity();
		if (entity != null) {
			Header header = entity.getContentEncoding();
			if (header != null)
				contentEncoding = header.getValue();
		}
		return contentEncoding;
	}

	/** Getter of the status code on HTTP response
	 * @return status code
	 */
	public int getStatusCode() {
		return getStatusLine().getStatusCode();
	}

	/** Getter of textual description of the status code on HTTP response
	 * @return textual description of the status code on HTTP response
	 */
	public String getStatusDescription() {
		return getStatusLine().getReasonPhrase();
	}

	/** Getter of the HTTP version
	 * @return HTTP version
	 */
	public Version getProtocolVersion() {
		return new Version(getStatusLine().getProtocolVersion());
	}

	/** Gets stream with response data (if GZIP Content-Encoding it returns unzipped stream).
	 * @return stream with response data
	 * @throws IOException on I/O error
	 * @throws IllegalStateException if the response is closed or its content is not available
	 */
	public InputStream getResponseStream() throws IllegalStateException, IOException {
		InputStream inputStream;
		final HttpEntity entity = getEntity();
		if (entity == null) {
			// With no entity the caller still gets a usable stream that reports end of data on the
			// first read instead of null.
			inputStream = new InputStream() {
				@Override
				public int read() {
					return -1;
				}
			};
		} else {
			inputStream = entity.getContent();
			// Decompression depends only on the Content-Encoding header, compared without regard
			// to case.
			if ("gzip".equalsIgnoreCase(getContentEncoding()))
				inputStream = new GZIPInputStream(inputStream);
		}
		return inputStream;
	}

	/** Getter of the HTTP headers
	 * @return HTTP headers
	 */
	public String[] getHeaders() {
		// Returns names and values interleaved, name at even index and value at the next odd one;
		// for example three headers give an array of six. With no headers the result is null, not
		// an empty array.
		if (_response == null)
			throw new IllegalStateException("WebResponse already closed");
		final Header[] headers = _response.getAllHeaders();
		String[] result;
		if (headers.length == 0) {
			result = null;
		} else {
			result = new String[headers.length * 2];
			for (int i = 0; i < headers.length; i++) {
				final Header header = headers[i];
				final int index = i * 2;
				result[index] = header.getName();
				result[index + 1] = header.getValue();
			}
		}
		return result;
	}

	private StatusLine getStatusLine() {
		if (_response == null)
			throw new IllegalStateException("WebResponse already closed");
		return _response.getStatusLine();
	}

	/**
	 * The entity is fetched once and cached, so every getter and the response stream share the
	 * same entity object.
	 */
	private HttpEntity getEntity() {
		if (_response == null)
			throw new IllegalStateException("WebResponse already closed");
		if (_entity == null)
			_entity = _response.getEntity();
		return _entity;
	}

	/**
	 * Protocol version data
	 */
	public static class Version {
		
		private ProtocolVersion _version;
		
		/** Initializes {@code Version} instance with protocol version 
		 * @param version version of protocol
		 */
		public Version(ProtocolVersion version) {
			_version = version;
		}
		
		/** Getter of the major revision number of the HTTP version.
		 * @return major revision number of the HTTP version.
		 */
		public int getMajor() {
			return _version.getMajor();
		}
		
		/** Getter of the minor revision number of the HTTP version.
		 * @return minor revision number of the HTTP version.
		 */
		public int getMinor() {
			return _version.getMinor();
		}
		
		/** Getter of the protocol name.
		 * @return protocol name
		 */
		public String getProtocol() {
			return _version.getProtocol();
		}
	}
}
