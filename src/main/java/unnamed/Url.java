package unnamed;

/**
 * Minimal URL parser. equals and hashCode use only the original string.
 */
public final class Url {
	
	/** Redundant string representation for reference. */
	private String url;
	
	/** The scheme, e.g. https. */
	public final String scheme;
	
	
	/** The host part of the url, without port and path. */
	public final String host;

	/** The port if given, else -1. */
	public final int port;
	
	
	/** 
	 * The rest of the url from the first slash after the host, including
	 * any query; empty if there is none. */
	public final String path;
	
	/** The part of the path up to but excluding the query. */
	private String basePath;
	
	/** The query part without the leading question mark, null otherwise. */
	private String query;
	
	/**
	 * Create an Url (i.e. a URI object) from a plain old string.
	 */
	public Url( String url) {
		this.url = url;
		if (url == null) {
			throw new IllegalArgumentException("null url in " + getClass());
		}
		// A missing "://" gives 2 and a leading one gives 3. Both are rejected, so the scheme is
		// never empty.
		int schemePos = url.indexOf("://") + 3;
		if (schemePos<=3) {
			throw new IllegalArgumentException("url " + url + " has no protocol in " + getClass());
		}
		this.scheme = url.substring( 0, schemePos-3);
		int hostPos = url.indexOf( '/', schemePos);
		if (hostPos == -1) { hostPos = url.length(); }
		int portPos = url.indexOf( ':', schemePos);
		if (portPos != -1 && portPos < hostPos) {
			this.port = Integer.parseInt( url.substring( portPos+1, hostPos));
			this.host =  url.substring( schemePos, portPos);
		} else {
			this.port = -1;
			this.host =  url.substring( schemePos, hostPos);
		}
		this.path =  url.substring( hostPos, url.length());
		int qu = url.indexOf('?', hostPos);
		if (qu != -1) {
			basePath = url.substring(hostPos, qu);
			query = url.substring(qu+1, url.length());
		} else {
			basePath = path;
			query = null;
		}
	}
	
	/**
	 * Create an Url (i.e. a URI object) from its unpacked parts. 
	 */
	public Url( String scheme, String host, int port, String path) {
		// path must be empty or start with "/", or it becomes part of the host.
		this( scheme 
				+ "://" 
				+ host 
				+ (port==-1 ? "" : ":" + port)
				+ path);
	}
	
	/**
	 * @return the string representation of the URL that was actually passed
	 */
	public final String toString() {
		return url;
	}
	
	/**
	 * @return true iff this URL equals the old plain-old-string representation
	 */
	public final boolean equals( Object o) {
		// Any object whose toString() has the same text is equal, including a plain String.
		if (o == null || ! url.equals( o.toString())) return false;
		return true;
	}

	/**
	 * @return the hashCode of the string representation in use
	 */
	public final int hashCode() { return url.hashCode(); }
	

}
