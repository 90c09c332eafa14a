/*
 * Maps a host name to one address. A non-empty system property overrides every lookup. Otherwise
 * the name is found in a built-in table, and one entry of its comma-separated address list is
 * chosen from the absolute value of version. An unknown name gives null, and so does any exception
 * while parsing, which is also reported through Checks.
 */
package unnamed;

import java.util.Vector;

public final class HostLookup {

	public static String findHost(final String base, final int version) {
		final String local = localHost();
		if (local != null) {
			return local;
		}
		try {
			return parseHostList(base, version);
		} catch (final Throwable t) {
			Checks.check(1454778787010358566L, new Object[] { "" + t }, t);
			return null;
		}
	}

	/**
	 * The host that stands for every host, in place of the fixed addresses, when the system
	 * property lanvedor.host names one (a machine of one's own, for tests); else null.
	 */
	public static String localHost() {
		final String host = System.getProperty("lanvedor.host");
		// An empty property counts as unset.
		return host == null || host.length() == 0 ? null : host;
	}

	private static String parseHostList(final String base, final int version) {
		final int pn = Math.abs(version);
		// Entries have the form &name=addr,addr,... and the table ends with &, so every value is
		// followed by an &.
		final String hosts = "&v.whatsapp.net=203.0.113.1,203.0.113.2&e1.whatsapp.net=203.0.113.3,203.0.113.4,203.0.113.5,203.0.113.6,203.0.113.7,203.0.113.8,203.0.113.9,203.0.113.10&e2.whatsapp.net=203.0.113.11,203.0.113.12,203.0.113.13,203.0.113.14,203.0.113.15,203.0.113.16,203.0.113.17,203.0.113.18&e3.whatsapp.net=203.0.113.19,203.0.113.20,203.0.113.21,203.0.113.22,203.0.113.23,203.0.113.24,203.0.113.25,203.0.113.26&e4.whatsapp.net=203.0.113.27,203.0.113.28,203.0.113.29,203.0.113.30,203.0.113.31,203.0.113.32,203.0.113.33,203.0.113.34&e5.whatsapp.net=203.0.113.35,203.0.113.36,203.0.113.37,203.0.113.38,203.0.113.39,203.0.113.40,203.0.113.41,203.0.113.42&e6.whatsapp.net=203.0.113.43,203.0.113.44,203.0.113.45,203.0.113.46,203.0.113.47,203.0.113.48,203.0.113.49,203.0.113.50&e7.whatsapp.net=203.0.113.51,203.0.113.52,203.0.113.53,203.0.113.54,203.0.113.55,203.0.113.56,203.0.113.57,203.0.113.58&e8.whatsapp.net=203.0.113.59,203.0.113.60,203.0.113.61,203.0.113.62,203.0.113.63,203.0.113.64,203.0.113.65,203.0.113.66&e9.whatsapp.net=203.0.113.67,203.0.113.68,203.0.113.69,203.0.113.70,203.0.113.71,203.0.113.72,203.0.113.73,203.0.113.74&e10.whatsapp.net=203.0.113.75,203.0.113.76,203.0.113.77,203.0.113.78,203.0.113.79,203.0.113.80,203.0.113.81,203.0.113.82&e11.whatsapp.net=203.0.113.83,203.0.113.84,203.0.113.85,203.0.113.86,203.0.113.87,203.0.113.88,203.0.113.89,203.0.113.90&e12.whatsapp.net=203.0.113.91,203.0.113.92,203.0.113.93,203.0.113.94,203.0.113.95,203.0.113.96,203.0.113.97,203.0.113.98&e13.whatsapp.net=203.0.113.99,203.0.113.100,203.0.113.101,203.0.113.102,203.0.113.103,203.0.113.104,203.0.113.105,203.0.113.106&e14.whatsapp.net=203.0.113.107,203.0.113.108,203.0.113.109,203.0.113.110,203.0.113.111,203.0.113.112,203.0.113.113,203.0.113.114&e15.whatsapp.net=203.0.113.115,203.0.113.116,203.0.113.117,203.0.113.118,203.0.113.119,203.0.113.120,203.0.113.121,203.0.113.122&e16.whatsapp.net=203.0.113.123,203.0.113.124,203.0.113.125,203.0.113.126,203.0.113.127,203.0.113.128,203.0.113.129,203.0.113.130&www.lanvedor.com=203.0.113.131,203.0.113.132,203.0.113.133,203.0.113.134,203.0.113.135,203.0.113.136&s40-crashlog.whatsapp.net=203.0.113.137,203.0.113.138,203.0.113.139,203.0.113.140&";
		// Wrapping the name in & and = keeps it from matching inside another name, e.g. e1 inside
		// e11.
		final String key = new StringBuffer().append('&').append(base).append('=').toString();
		final int idx = hosts.indexOf(key);
		if (idx == -1) {
			return null;
		}
		final int left = idx + key.length();
		// The value runs to the next & after its start; the trailing & guarantees one exists.
		final String list = hosts.substring(left, hosts.indexOf('&', left));
		final Vector domains = new Vector(0x10);
		String remain = list;
		// Splits on commas, drops empty pieces, and stops as soon as index pn exists, so the rest
		// of the list is never read.
		while (remain.length() != 0) {
			String domain;
			final int sep = remain.indexOf(',');
			if (sep != -1) {
				domain = remain.substring(0, sep);
				remain = remain.substring(sep + 1);
			} else {
				domain = remain;
				remain = remain.substring(remain.length());
			}
			if (domain.length() != 0) {
				domains.addElement(domain);
			}
			final int last = domains.size() - 1;
			if (last == pn) {
				break;
			}
		}
		// An empty value yields null rather than a division by zero below.
		if (domains.size() == 0) {
			return null;
		}
		// Wraps pn past the end of the list: with 4 addresses and version 6, all 4 are read and
		// index 6 % 4 = 2 is returned.
		return (String) domains.elementAt(pn % domains.size());
	}
}
