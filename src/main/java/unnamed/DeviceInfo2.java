package unnamed;

/**
 * Static accessors for device, SIM and locale system properties. The user agent and the platform
 * parts are cached for the life of the class.
 */
public final class DeviceInfo2 {
	

	/** User agent string, cached. */
	private static String userAgent;

	/** Device model, split into two parts as noted below. */
	private static String[] models;

	/**
	 * Returns the user agent string built from the app version and the
	 * {@code microedition.platform} parts, or "" if no version is given.
	 * The first result is cached.
	 */
	public static String userAgent (String appVersion) {
		// Checked before the cache, so a null or empty version yields "" even after a user agent
		// has been cached.
		if (appVersion == null || appVersion.length()==0) return "";
		// Later calls return the first result whatever appVersion they pass.
		if (userAgent != null) return userAgent;
		
		StringBuffer b = new StringBuffer( "WhatsApp/");
		b.append( appVersion);
		b.append( " S40Version/");
		// For a platform "X/1.0" this appends "S40Version/1.0 Device/X".
		String[] models = deviceParts();
		b.append( models[0]);
		b.append( " Device/");
		b.append( models[1]);
		return userAgent = b.toString();
	}
	
	/**
	 * Returns the parts of the {@code microedition.platform} property split
	 * at the first {@code /}: the first string is the part after it, the
	 * second the part before it. Without a slash both are the whole value,
	 * without the property both are empty.
	 */
	public static String[] deviceParts() {
		if (models != null) return models;
		models = new String[2];
		String p = System.getProperty( "microedition.platform");
		if (p == null) {
			models[0]= "";
			models[1]= "";
		} else {
			int k = p.indexOf( '/');
			// k > 0, so a leading slash counts as no slash and both parts are the whole value.
			if (k > 0) {
				models[0]= p.substring( k+1);
				models[1]= p.substring( 0, k);
			} else {
				models[0]= p;
				models[1]= p;
			}
		}
		return models;
	}

	/**
	 * Detect whether we are on a dual-sim device, which is assumed if {@code
	 * com.nokia.multisim.slots} is "2".
	 */
	public static boolean isDualSim() {
		// Any other value, or a missing property, counts as single-SIM.
		return "2".equals(System.getProperty("com.nokia.multisim.slots"));
	}

	/** Does the device report an IMSI for a second SIM?
	 * @return true iff the property is non-null.
	 */
	public static boolean hasSim2Imsi() {
		String imsi = System.getProperty("com.nokia.multisim.imsi.sim2");
		return imsi != null;
	}

	/**
	 * Is this a dual sim phone that reports an IMSI for the second sim?
	 */
	public static boolean isDualSimActive() {
		return isDualSim() && hasSim2Imsi();
	}
	
	/**
	 * Returns imsi.
	 */
	public static String getImsi() {
		if (isDualSim()) {
			return System.getProperty("com.nokia.multisim.imsi.sim1");
		} 
		return System.getProperty("com.nokia.mid.imsi");
	}

	/**
	 * Returns various operator properties.
	 * 
	 * @param type
	 *            0, 1 or 2 for the MNC properties, 4, 5 or 6 for the network
	 *            ID properties: the default one, the one of SIM 1 on dual-sim
	 *            devices, the one of SIM 2
	 * @return the property value, or null
	 */
	public static String getOperatorProperty(int type) {
		String opt = null;
		// Type 3 and other unlisted values return null.
		switch (type) {
		case 0:
			opt = System.getProperty("com.nokia.mid.mnc");
			break;
		case 2:
			opt = System.getProperty("com.nokia.multisim.mnc.sim2");
			break;
		// Types 1 and 5 fall back to the default property on single-SIM devices. Types 2 and 6
		// read the SIM 2 property without that check.
		case 1:
			if (isDualSim())
				opt = System.getProperty("com.nokia.multisim.mnc.sim1");
			else
				opt = System.getProperty("com.nokia.mid.mnc");
			break;
		case 4:
			opt = System.getProperty("com.nokia.mid.networkID");
			break;
		case 5:
			if (isDualSim()) {
				opt = System.getProperty("com.nokia.multisim.networkID.sim1");
			} else {
				opt = System.getProperty("com.nokia.mid.networkID");
			}
			break;
		case 6:
			opt = System.getProperty("com.nokia.multisim.networkID.sim2");
			break;
		}
		return opt;
	}
	
	/** Returns the first three characters of the operator property (the MCC). */ 
	public static String getMcc( int type) {
		return mccOf(getOperatorProperty(type));
	}

	/** Returns the rest of the operator property after the MCC, padded to three digits. */
	public static String getMnc( int type) {
		return padMnc(getOperatorProperty(type));
	}

	/** Prefix where available. */
	private static String mccOf( String property) {
		// For "23410", the MCC is "234" and the MNC is "010".
		if (property == null || property.length() < 3) return null;
		return property.substring( 0, 3);
	}

	/** Suffix of correct length. */
	private static String padMnc( String property) {
		// Needs at least four characters, so a three-character value has an MCC but no MNC. Longer
		// suffixes are not truncated: "3101234" gives "1234".
		if (property == null || property.length() < 4) return null;
		String s = property.substring( 3);
		while (s.length() < 3) s = "0" + s;
		return s;
	}

	/**
	 * @return true iff the default IMSI is set and equals the IMSI of the second SIM
	 */
	public static boolean hasSameImsi() {
		String imsi2 = System.getProperty("com.nokia.multisim.imsi.sim2");
		String imsi1 = System.getProperty("com.nokia.mid.imsi");
		// A missing default IMSI gives false, even if both properties are missing.
		if ((imsi1 != null) && (imsi1.equals(imsi2))) {
			return true;
		}
		return false;
	}

	/**
	 * @return 2 char language code of the locale, or null
	 */
	public static String getLanguage() { 
		String locale = System.getProperty("microedition.locale");
		if ((locale == null) || (locale.length() < 2)) {
			return null;
		}
		// For "en-US", the language is "en" and the country is "US". The character at index 2 is
		// not checked.
		return locale.substring(0,2);
	}

	/**
	 * @return 2 char country code of the locale, or null
	 */
	public static String getLocale() { 
		String locale = System.getProperty("microedition.locale");
		if ((locale == null) || (locale.length() < 5)) {
			return null;
		}
		return locale.substring(3,5);
	}

	/**
	 * @return false if the language is none of Arabic, Farsi and Hebrew
	 */
	public static boolean isRtlLanguage() { 
		String lang = DeviceInfo2.getLanguage();
		// Returns true only when the language is ar, fa or he.
		if (AppUtils.stringsDiffer(lang, "ar") && AppUtils.stringsDiffer(lang,"fa") && AppUtils.stringsDiffer(lang, "he")) return false;
		return  true;
	}
}
