/*
 * Builds one registration call to the server as a URL query and runs it on its own thread. A
 * factory picks the tag (exist, code or register) and adds its parameters to a shared byte buffer.
 * execute then appends an id credential, sends a GET to the decoded base URL plus the tag, parses
 * a 200 response and reports to the listener. The volatile flags started, failed and stopRequested
 * coordinate cancel with the running thread, and getValue reads the parsed response afterwards.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.rms.RecordStoreException;

/**
 * Sends HTTP request to the server and parses the response
 */
public final class ServerRequest extends SafeThread {

	/**
	 * Holds the URL-encoded query; addParam and the credential step append to it, and execute
	 * copies it into the URL.
	 */
	private final ByteArrayOutputStream requestBody;
	public final int protocolVersion = 2;

	private final RequestListener listener;

	/**
	 * either "exist" or "code" or "register"
	 */
	public final String tag;

	/**
	 * value of the "method" parameter
	 */
	public final String code;

	/**
	 * country code
	 */
	public final int mcc;

	public final String inputValue;

	/**
	 * Set once the id parameter has been appended, not when the HTTP call ends.
	 */
	private boolean completed;
	private MessageParser response;
	private HttpRequest connection;
	
	private volatile boolean started = false;
	private volatile boolean failed = false;
	private volatile boolean stopRequested = false;

	private void notifySuccess() {
		if (listener != null) {
			listener.onRequestDone(this);
		}
	}

	private void notifyError(String message, Throwable throwable) {
		if (listener != null) {
			listener.onRequestError(this, message, throwable);
		}
	}

	/**
	 * Every request starts its query with cc and in, because all factories go through this
	 * constructor; they append the rest.
	 */
	private ServerRequest(String tag, int mcc, String inputValue, String code,
			RequestListener listener) {
		super("WAR");
		this.requestBody = new ByteArrayOutputStream();
		this.completed = false;
		this.response = null;

		this.tag = tag;
		this.code = code;
		this.mcc = mcc;
		this.inputValue = inputValue;
		this.listener = listener;
		addParam("cc", Integer.toString(mcc));
		addParam("in", inputValue);
	}

	/**
	 * listener must not be null here because getReason2 is called on it directly; a null reason or
	 * code simply omits that parameter.
	 */
	private static ServerRequest create(String tag, int mcc, String inputValue,
			String code, RequestListener listener) {
		ServerRequest request = new ServerRequest(tag, mcc, inputValue, code,
				listener);
		String reason = listener.getReason2();
		if (reason != null)
			request.addParam("reason", reason);
		if (code != null)
			request.addParam("method", code);
		return request;
	}

	public static ServerRequest createExistRequest(int mcc, String inputValue,
			RequestListener listener) {

		ServerRequest request = create("exist", mcc, inputValue, null, listener);
		request.addLocaleParams();
		return request;
	}

	public static ServerRequest createCodeRequest(int mcc, String inputValue,
			String method, RequestListener listener) {
		ServerRequest request = create("code", mcc, inputValue, method, listener);
		// Missing network or SIM codes are sent as "000", so every code request carries all four
		// parameters.
		String mcc3 = DeviceInfo2.getMcc(5);
		String mnc3 = DeviceInfo2.getMnc(5);
		String mcc4 = DeviceInfo2.getMcc(1);
		String mnc4 = DeviceInfo2.getMnc(1);
		request.addParam("mcc", (mcc3 != null) ? mcc3 : "000");
		request.addParam("mnc", (mnc3 != null) ? mnc3 : "000");
		request.addParam("sim_mcc", (mcc4 != null) ? mcc4 : "000");
		request.addParam("sim_mnc", (mnc4 != null) ? mnc4 : "000");
		request.addLocaleParams();
		return request;
	}

	public static ServerRequest createRegisterRequest(int mcc,
			String inputValue, String code, RequestListener listener) {
		// The code travels as the "code" parameter; "method" stays absent for registration.
		ServerRequest request = create("register", mcc, inputValue, null,
				listener);
		request.addParam("code", code);
		request.addLocaleParams();
		return request;
	}

	private void addLocaleParams() {
		String lg = DeviceInfo2.getLanguage();
		String lc = DeviceInfo2.getLocale();

		// Missing values fall back to "zz" and "ZZ", so both parameters are always present.
		addParam("lg", (lg != null) ? lg : "zz");
		addParam("lc", (lc != null) ? lc : "ZZ");
	}

	/**
	 * Returns defaultValue when key is null, when no 200 response was parsed, or when the parser
	 * throws. The parser failure is logged only when defaultValue is null, so a caller passing a
	 * default gets no log entry for a missing key.
	 */
	public final String getValue(String key, String defaultValue) {

		if (key == null) {
			Object[] args = { this.tag + "" };
			long key_1 = 875012952975174929L;
			AppUtils.logEntry(key_1, args);
			return defaultValue;
		} else if (this.response != null) {
			try {
				return this.response.getValue(key);
			} catch (Throwable e) {
				if (defaultValue == null) {
					Object[] args = { this.tag + "", e };
					long key_1 = -1427626450299746723l;
					AppUtils.logEntry(key_1, args);
				}
				return defaultValue;
			}
			
		} else {
			return defaultValue;
		}

	}

	public final boolean isCompleted() {
		return this.completed;
	}

	/**
	 * Encoding failures are logged and the parameter is dropped, so the request still goes out
	 * without it.
	 */
	private void addParam(String key, String value) {
		try {
			UrlCodec.writeParam(key, value, false, this.requestBody);
		} catch (IOException io) {
			Object[] args = { this.tag + "", io };
			long key_1 = 2411529962959884271L;
			AppUtils.logEntry(key_1, args);
		}
	}
	
	/**
	 * Appends the "id" parameter to the request body.
	 * @return false if no id could be prepared
	 */
	private boolean prepareCredentials() {
		// The id comes from, in order: the key stored for this mcc and input value, the id kept in
		// privacy store slot 35, or a fresh 20-byte key drawn from HashPrng after seeding it from
		// CipherSeedSource.
		try {
			boolean isNewClient = false;
			byte[] keyBytes  = CodeVerifier.readKey(this.mcc, this.inputValue);
			byte[] idBytes = null;
			
			if (keyBytes == null || keyBytes.length == 0) {
				isNewClient = true;
				Object[] args_6 = {};
				long key_6 = -3083474082105292213l;
				AppUtils.logEntry(key_6, args_6);
			
				// try the id saved in the record store
				String currentId = PrivacyStore.getString(35);
				idBytes = AppUtils.encodeUtf8(currentId, false);
				
				if (idBytes != null && idBytes.length != 0) {
					Object[] args_7 = {};
					long key_7 = -7363450275766650654l;
					AppUtils.logEntry(key_7, args_7);
				} else {
					// Other tags return false here, which execute turns into a string 199 error.
					if (!this.tag.equals("exist")) {
						// only an "exist" request may create new credentials
						Object[] args_3 = { this.tag + "" };
						long key_3 = -1830161748140697754l;
						AppUtils.logEntry(key_3, args_3);
						return false;
					}

					keyBytes = new byte[20]; // generate new credentials
					HashPrng prng = new HashPrng();
					int min = 20;

					// The generator must receive at least as many seed bytes as the key length,
					// 20, before it is read.
					int read = new CipherSeedSource().writeBlocks(min, prng);
					if (!Checks.check(536445518955694940l, new Object[] {}, read >= min)) {
						return true;
					}
					prng.nextBytes(keyBytes);
					Object[] args_5 = {};
					long key_5 = -7170574049033363408l;
					AppUtils.logEntry(key_5, args_5);
				}
			}
			
			// A stored or generated key becomes the id by URL-encoding its bytes; an id read from
			// the privacy store is used as is.
			if (idBytes == null || idBytes.length == 0) {
				idBytes = UrlCodec.encodeBytes(keyBytes, true);
				
				if (!Checks.check(4901499135971471451l, new Object[]{}, (idBytes != null && idBytes.length != 0))) {
					return false;
				}
			}
			
			// Runs only for requests that found no stored key; if the fallback save throws as
			// well, the method returns false and nothing is appended.
			if (isNewClient) {
				// keep the id in the record store if the key can't be saved
				if (!CodeVerifier.writeKey(mcc, inputValue, keyBytes)) {
					Object[] args = { this.tag + "" };
					long key = 1953670192637952645l;
					AppUtils.logEntry(key, args);	
					try {
						PrivacyStore.setString(35, AppUtils.decodeUtf8(idBytes, false));
					} catch (RecordStoreException e) {
						Object[] args_1 = { this.tag + "", e };
						long key_0 = 827116939062485237l;
						AppUtils.logEntry(key_0, args_1);
						return false;
					} catch (Throwable e) {
						Object[] args_1 = { this.tag + "", e };
						long key_0 = 7282779499509294688l;
						AppUtils.logEntry(key_0, args_1);
						return false;
					}
					
					Object[] args_1 = { this.tag + "" };
					long key_1 = -8966117438526157446l;
					AppUtils.logEntry(key_1, args_1);
				} else {
					Object[] args_1 = { this.tag + "" };
					long key_1 = -1338848524451854487l;
					AppUtils.logEntry(key_1, args_1);
				}
			}
			
			// The id bytes are appended without further encoding.
			this.requestBody.write('i');
			this.requestBody.write('d');
			this.requestBody.write('=');
			this.requestBody.write(idBytes);
			
			this.completed = true;
			return true;
		} catch (IOException e) {
			Object[] args = { this.tag + "", e };
			long key = -1254291815726377467l;
			AppUtils.logEntry(key, args);
		} catch (RecordStoreException e) {
			Object[] args = { this.tag + "", e };
			long key = 7012320909810371995l;
			AppUtils.logEntry(key, args);
		}

		return false;
	}
	
	/**
	 * Before execute sets started, only the flag is raised, and execute aborts on its own right
	 * after setting started. Afterwards failed is set first so execute's error handlers stay
	 * silent, and then the connection is closed.
	 */
	public final void cancel() {
		stopRequested = true;
		if (!started) {
			return;
		}
		this.failed = true;
		this.connection.close();
	}
	
	/**
	 * True after a cancel, after any failure, after success (execute sets failed then), or once
	 * the thread has ended.
	 */
	public final boolean isFinished() {
		return failed || stopRequested || (started && !isAlive());
	}

	public final void execute() {
		
		// Credentials go into requestBody before the URL is built, so the id is part of the query.
		if (prepareCredentials() == false) {
			failed = true;
			String errorMsg = LangResources.getString(199);
			notifyError(errorMsg, null);
			return;
		}

		String baseUrl = AppUtils.decodeXor(AppConstants.encodedValueE);
		
		StringBuffer buffer = new StringBuffer(baseUrl);
		buffer.append(this.tag);
		buffer.append('?');
		buffer.append(this.requestBody);
		String url = buffer.toString();

		// connection is assigned before the volatile started is written, so cancel never sees
		// started with a null connection.
		this.connection = new HttpRequest(url, HttpRequest.METHOD_GET, 2);

		try {
			
			started = true;
			
			// Covers a cancel that ran before started became true: the request ends through the
			// InterruptedIOException handler, which stays silent because failed is already set.
			if (stopRequested) {
				failed = true;
				connection.close();
				throw new InterruptedIOException("stopped");
			}
			
			int code = this.connection.getResponseCode();

			// Only 200 is accepted; for example, a 404 becomes an IOException reported as string
			// 221 followed by ": HTTP code 404".
			switch (code) {

			case 200:
				InputStream responseStream = this.connection.openInputStream();
				this.response = new MessageParser(
						responseStream);
				break;

			default:
				throw new IOException(new StringBuffer("HTTP code ").append(code).toString());
			}

		} catch (InterruptedIOException io) {
			// failed is already true when cancel or the stop check caused this exception, so a
			// requested stop is not reported to the listener.
			if (!failed) {
				Object[] args = { this.tag + "", io };
				long key = -6279244293008194362l;
				AppUtils.logEntry(key, args);
				failed = true;
				String error = io.getMessage();
				if (error == null || error.length() == 0) {
					error = "Interrupted";
				}
				error = new StringBuffer().append(LangResources.getString(221)).append(':').append(' ').append(error).toString();
				notifyError(error, io);
			}
			return;

		} catch (IOException io) {
			if (!failed) {
				Object[] args = { this.tag + "", io };
				long key = 6263412359004563523l;
				AppUtils.logEntry(key, args);
				failed = true;
				String error = new StringBuffer().append(LangResources.getString(221)).append(':').append(' ').append(io.getMessage()).toString();
				notifyError(error, io);
			}
			return;

		} catch (XmlException x) {
			// A malformed body is reported as string 92 plus ": Input Error"; this handler does
			// not check failed.
			Object[] args = { this.tag + "", x };
			long key = -5192529582562932197l;
			AppUtils.logEntry(key, args);
			failed = true;
			String error = new StringBuffer().append(LangResources.getString(92)).append(": Input Error").toString();
			notifyError(error, x);
			return;

		} catch (SecurityException se) {
			if (!failed) {
				Object[] args = { this.tag + "", se };
				long key = -2854072703587428450l;
				AppUtils.logEntry(key, args);
				failed = true;
				notifyError(LangResources.getString(221), se);
			}
			return;

		} finally {
			// The connection is closed on every path, including success after the response was
			// parsed.
			this.connection.close();
		}
		
		// failed is set before the callback, so isFinished already reads true inside
		// onRequestDone.
		failed = true;
		notifySuccess();
	}

	protected final boolean writeParams() {
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each call adds one byte.
		this.requestBody.write(1716204660);
		this.requestBody.write(97215343);
		this.requestBody.write(-228637845);
		this.requestBody.write(693861);
		this.requestBody.write(17262);
		this.requestBody.write(229882685);
		
		// The value appended next is the lowercase hex MD5 of a decoded constant, a fixed number
		// and inputValue.
		Md5Digest md5 = new Md5Digest();
		
		String common = AppUtils.decodeXor(new byte[]{67, 119, 82, 33, 87, 89, 106, 88, 124, 70, 97, 100, 95, 100,
				34, 81, 116, 37, 86, 90, 123, 105, 123, 38, 35, 33, 119, 85, 42, 125, 124, 65, 42, 102, 85, 80,
				127, 127, 84, 120});
		
		StringBuffer digestString = new StringBuffer(common);
		digestString.append(1478194306452L);
		digestString.append(inputValue);
		
		byte[] bytes = AppUtils.encodeUtf8(digestString.toString(), false);
		md5.update(bytes);
		bytes = md5.digest();
		
		// hex-encode the digest
		StringBuffer sb = new StringBuffer();
		// Each byte becomes two hex digits: -1 becomes 255, written as "f" and "f"; 10 is written
		// as "0" and "a".
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i];
			if (b < 0) {
				b += 256;
			}
			sb.append(Integer.toString(b >> 4, 16));
			sb.append(Integer.toString(b % 16, 16));
		}
		
		try {
			bytes = AppUtils.encodeUtf8(sb.toString(), false);
			this.requestBody.write(bytes);
		} catch (IOException e) {
			Object[] args = { e.toString() };
			long key = 0;
			AppUtils.logEntry(key, args);
			return false;
		}
		
		this.requestBody.write(138362150);
		return true;
	}

}
