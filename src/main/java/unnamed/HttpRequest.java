package unnamed;

import com.lanvedor.client.test.ContactListMidlet;
import com.lanvedor.client.test.WhatsAppBG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.SocketConnection;

public final class HttpRequest {

	// --- configuration ---
	private String url;
	private String method;
	private int bufferSize;

	// --- connection details ---
	private String host;
	private String path;
	private int port;
	private boolean secure;
	private String relayAddress;
	private String fallbackAddress;
	private Vector prefixChunks = null;

	// --- request headers ---
	private Hashtable requestHeaders;

	// --- response metadata ---
	public long contentLength;
	public String contentEncoding;
	public String contentType;
	public String location;
	private int responseCode;
	private boolean keepResponse = false;
	private String responseLog;

	// --- response data ---
	private boolean chunked;
	private ByteArrayOutputStream bodyBuffer = null;

	// --- I/O and sockets ---
	private SocketConnection socket = null;
	private OutputBuffer outputStream;
	private InputStream input;
	private InputStream rawInput;

	// --- state and control ---
	private volatile boolean closed = false;
	private int state = 0;

	// --- constants ---
	public static String METHOD_GET = "GET";
	public static String METHOD_POST = "POST";


	public HttpRequest(String url, String method, int bufSize){

		this.requestHeaders = new Hashtable();

		this.method = method;
		this.url = url;
		this.bufferSize = bufSize;
	}

	public final void setRequestProperty(String key, String value) {
		this.requestHeaders.put(key, value);
	}

	public final void setRelayAddress(String address) {
		this.relayAddress = address;
	}

	public final void setFallbackAddress(String addr) {
		this.fallbackAddress = addr;
	}

	public final synchronized OutputStream getOutputStream() throws IOException {
		if (this.state >= 4)
			throw new IllegalStateException("already sent http request");

		if (this.state < 3)
			this.connect();

		return this.outputStream;
	}

	public final synchronized InputStream openInputStream() throws IOException {

		if (this.state < 5) {
			if (this.state < 3)
				this.connect();

			this.readResponse();
		}

		InputStream retStream;

		if (this.chunked)
			retStream = new ChunkedInputStream(this.input);
		else
			retStream = this.input;

		return retStream;
	}

	public final synchronized int getResponseCode() throws IOException {

		if (this.state < 5) {
			if (this.state < 3)
				this.connect();

			this.readResponse();
		}

		return this.responseCode;
	}

	private synchronized void connect() {

		try {
			if (this.closed)
				throw new InterruptedIOException("connection closed");

			// connect
			this.socket = this.connectWithFallback(this.relayAddress, this.fallbackAddress);

			// get output buffer
			this.outputStream = new OutputBuffer(new TaggedOutputStream(this.socket.openOutputStream(), this.bufferSize));

			// get input stream
			this.rawInput = new CountingInputStream(this.socket.openInputStream(), this.bufferSize);

			this.input = new LimitedInputStream(this.rawInput);

			// connect complete
			this.state = 1;

			if (this.closed) {
				this.close();
				throw new InterruptedIOException("connection closed");
			}

			// write request line
			SyncJob.writeLine(this.outputStream, this.method + AppConstants.space + this.path + " HTTP/1.1\r\n");

			// request line sent
			this.state = 2;

			// default headers
			this.requestHeaders.put("Host", this.host);
			this.requestHeaders.put("Connection", "Keep-alive");

			// user agent
			String version = null;

			if (AppState.isStateOne())
				version = WhatsAppBG.getInstance().getMidletVersion();
			else
				version = ContactListMidlet.getInstance().getMidletVersion();

			if (!this.requestHeaders.containsKey(AppConstants.userAgentHeader))
				this.requestHeaders.put(AppConstants.userAgentHeader, DeviceInfo2.userAgent(version));

			// content-length
			byte[] bodyData = null;

			if (this.bodyBuffer != null) {
				bodyData = this.bodyBuffer.toByteArray();
				this.requestHeaders.put(AppConstants.contentLengthHeader, Integer.toString(bodyData.length));

				AppUtils.logEntry(7648251883377632742L, new Object[] {new StringBuffer().append(bodyData.length).toString()});
			}

			// output headers
			Enumeration keys = this.requestHeaders.keys();

			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				String value = (String)this.requestHeaders.get(key);
				writeHeader(this.outputStream, key, value);
			}

			SyncJob.writeLine(this.outputStream, "\r\n");
			this.outputStream.flush();

			this.outputStream.disableBuffering();

			// output body
			if (bodyData != null) {
				this.outputStream.write(bodyData);
				this.bodyBuffer.close();
			}

			// entire request has been sent
			this.state = 3;

		} catch (Throwable t) {
			// rethrow to avoid declaring IOException
			throw rethrowUnchecked(t);
		}
	}

	private synchronized void readResponse() {

		this.outputStream.flush();

		this.state = 4;

		// status line
		String statusLine = AppUtils.readLine(this.input);

		// and save it
		this.responseLog = ((this.keepResponse) ? statusLine : null);

		// verify
		if (!statusLine.toUpperCase().startsWith("HTTP/1"))
			throw new IllegalStateException(new StringBuffer().append("non-http response: ").append(statusLine).toString());

		this.responseCode = Integer.parseInt(statusLine.substring(9, 12));

		this.state = 5;

		// read headers
		String headerLine = null;
		while ((headerLine = AppUtils.readLine(this.input)).length() > 0) {

			// content type
			if (headerStartsWith(AppConstants.contentTypeHeader, headerLine))
				this.contentType = extractHeaderValue(headerLine);

			// chunked encoding?
			else if (headerStartsWith(AppConstants.transferEncodingHeader, headerLine)) {
				String encoding = extractHeaderValue(headerLine);
				this.chunked = encoding.toLowerCase().equals(AppConstants.chunkedValue);
			}

			// content length
			else if (headerStartsWith(AppConstants.contentLengthHeader, headerLine))
				this.contentLength = Long.parseLong(extractHeaderValue(headerLine));

			else if (headerStartsWith(AppConstants.metadataHeader, headerLine))
				this.contentEncoding = extractHeaderValue(headerLine);

			else if (headerStartsWith(AppConstants.contentEncodingHeader, headerLine))
				this.location = extractHeaderValue(headerLine);

			// uploaded file id
			else if (headerStartsWith(AppConstants.uploadedFileIdHeader, headerLine))
				AppUtils.logEntry(3953122606201541170L, new Object[] {new StringBuffer().append(extractHeaderValue(headerLine)).toString()});

			// retain raw header data
			if (this.keepResponse)
				this.responseLog = new StringBuffer().append(this.responseLog).append('\n').append(headerLine).toString();
		}

		this.state = 6;
	}

	private void parseUrl() {

		String urlLower = this.url.toLowerCase();
		int startIndex;

		// ssl?
		if (urlLower.startsWith(AppConstants.httpsPrefix)) {
			this.secure = true;
			startIndex = 8;
			this.port = 443;
		}

		// no ssl?
		else if (urlLower.startsWith(AppConstants.httpPrefix)) {
			this.secure = false;
			startIndex = 7;
			this.port = 80;
		}

		else
			throw new IllegalStateException(new StringBuffer().append("unknown URL type: ").append(this.url).toString());

		// find slash that finishes host name
		int slashIdx = this.url.indexOf('/', startIndex);

		int colonIdx;

		// find port
		if ((colonIdx = this.url.indexOf(':', startIndex)) != -1 && colonIdx < slashIdx) {
			this.port = Integer.parseInt(this.url.substring(colonIdx + 1, slashIdx));
			this.host = this.url.substring(startIndex, colonIdx);
		}

		// no path after host
		else if (slashIdx == -1) {

			// find port
			if (colonIdx != -1) {
				this.port = Integer.parseInt(this.url.substring(colonIdx + 1));
				this.host = this.url.substring(startIndex, colonIdx);
			} else
				this.host = this.url.substring(startIndex);

		} else
			this.host = this.url.substring(startIndex, slashIdx);

		// truncate the host and port from url to get the request path
		if (slashIdx != -1)
			this.path = this.url.substring(slashIdx, this.url.length());
		else
			this.path = "/";
	}

	private SocketConnection openConnection(String host, String proxy) throws IOException {

		this.parseUrl();

		// connection
		ProxiedSocketConnection ch = null;

		boolean succeeded = false;

		String prefix;
		if (this.secure)
			prefix = AppConstants.sslPrefix;
		else
			prefix = AppConstants.socketPrefix;

		// connect to host name
		String addressUrl = new StringBuffer().append(prefix).append(host).append(":").append(this.port).toString();

		try {
			try {
			ch = new ProxiedSocketConnection(addressUrl, proxy);

			} catch (IOException ioEx0) {
				AppUtils.logEntry(-7831455675829677030L, new Object[] {ioEx0});

				if (ioEx0 instanceof ConnectionNotFoundException)
					throw new IOException(new StringBuffer().append("relayed open fail: ").append(ioEx0).toString());
				throw ioEx0;
			}

			int prefixChunkCount = 0;
			if (this.prefixChunks != null)
				prefixChunkCount = this.prefixChunks.size();

			for (int i = 0; i < prefixChunkCount; i++)
				ch.addPrefix((byte[])this.prefixChunks.elementAt(i));

			// set options
			// small-write delay
			ch.setSocketOption((byte)0, 1);

			// keep-alive
			ch.setSocketOption((byte)2, 1);

			// linger off
			ch.setSocketOption((byte)1, 0);

			// send buffer size
			if (ch.getSocketOption((byte)4) < 8192)
				ch.setSocketOption((byte)4, 8192);

			AppUtils.logEntry(-2902812117774029674L, new Object[] {new StringBuffer().append(ch.getSocketOption((byte)4)).toString(), new StringBuffer().append(ch.getSocketOption((byte)3)).toString() });

			ch.open();

			succeeded = true;

			return ch;

		} finally {
			if (!succeeded)
				AppUtils.closeConnection(ch);
		}
	}

	private SocketConnection connectWithFallback(String primary, String fallback) throws IOException {

		this.parseUrl();

		// relayed connection allowed?
		boolean preferPrimary = !(this.secure && !PlatformDetector.isNotAshaPlatform());

		// relayed socket address
		if (primary != null && preferPrimary) {

			try {
				return this.openConnection(this.host, primary);

			} catch (IOException ioEx1) {
				AppUtils.logEntry(-7584995516824099616L, new Object[] {new StringBuffer().append(primary).toString(), ioEx1 });
			}
		}

		// direct connection
		try {
			return this.openConnection(this.host, null);

		} catch (IOException ioEx2) {
			// fallback connection
			if (fallback != null) {
				// log fallback exception
				AppUtils.logEntry(3203015370359267904L, new Object[] {new StringBuffer().append(fallback).toString(), ioEx2 });

				// try fallback
				return this.openConnection(fallback, null);
			}

			throw ioEx2;
		}
	}

	public static void writeHeader(OutputStream out, String key, String value) throws IOException {

		out.write(AppUtils.encodeUtf8(key, false));
		out.write(AppUtils.encodeUtf8(": ", false));
		out.write(AppUtils.encodeUtf8(value, false));
		out.write(AppUtils.encodeUtf8("\r\n", false));
	}

	public static String extractHeaderValue(String header) {

		return header.substring(header.indexOf(':') + 1).trim();
	}

	public static boolean headerStartsWith(String fieldName, String fullHeader) {

		return fullHeader.toLowerCase().startsWith(fieldName.toLowerCase());
	}

	public final void close() {
		this.closed = true;
		if (state==0) return;
		AppUtils.closeOutput(this.outputStream);
		AppUtils.closeInput(this.input);
		AppUtils.closeInput(this.rawInput);
		AppUtils.closeConnection(this.socket);
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T)t;
	}
}
