/*
 * Classifies the running device by substring-matching fixed uppercase model lists against the
 * microedition.platform system property. Each public check is a direct match against a list, its
 * negation, or a list combined with the ashaPlatform flag. ashaPlatform is computed once, from the
 * same list detectAshaPlatform scans, so most checks that use it need no new property read.
 * hasAshaRuntimeVersion further needs a runtime-version marker inside the same property string.
 */
package unnamed;

public final class PlatformDetector
{
	/**
	 * Computed during class initialization, so the microedition.platform property must be readable
	 * when the class first loads.
	 */
	public static final boolean ashaPlatform = detectAshaPlatform();

	private static boolean matchesPlatform(String[] models)
	{
		// Uppercasing makes the property match entries regardless of its case. Each entry is a
		// substring test, so an uppercased property "ABC-1/XYZ" matches the entry "ABC-1". A
		// missing property throws NullPointerException here.
		String platform = System.getProperty("microedition.platform").toUpperCase();
		for(int i = 0;i < models.length;i++)
		{
			if(platform.indexOf(models[i]) != -1)
				return true;
		}
		return false;
	}

	private static boolean hasAshaRuntimeVersion()
	{
		// Both the cached platform flag and the runtime-version text must be present; either one
		// alone gives false.
		if(ashaPlatform && (System.getProperty("microedition.platform").toUpperCase().indexOf("JAVA_RUNTIME_VERSION=NOKIA_ASHA_1_2") >= 0))
			return true;
		return false;
	}

	public static boolean isLegacyFeaturePhone()
	{
		String[] models;
		return matchesPlatform(models = new String[] {
		    "X2-00", "NOKIA206", "NOKIA301"
		});
	}

	public static boolean isNotLegacyFeaturePhone()
	{
		String[] models;
		if(!matchesPlatform(models = new String[] {
		    "X2-00", "X2-01", "NOKIA201", "NOKIA206", "NOKIA300", "NOKIA308", "NOKIAASHA230"
		})) return true;
	    return false;
	}

    public static boolean isAshaPlatform()
    {
        return ashaPlatform;
    }

	public static boolean isNokia301Or206Or210()
	{
		String[] models;
		return matchesPlatform(models = new String[] {
		    "NOKIA301", "NOKIA206", "NOKIA210"
		});
	}

	public static boolean isC3OrX201Family()
	{
		String[] models = {
		    "C3-00", "X2-01", "NOKIA201"
		};
		// Calls detectAshaPlatform again instead of reading the cached flag. Both scan the same
		// list, so the result is the same.
		if(!detectAshaPlatform() && !matchesPlatform(models)) return false;
	    return true;
	}

	public static boolean isMidRangeFeaturePhone()
	{
		String[] models;
		return matchesPlatform(models = new String[] {
		    "NOKIA201", "C2-02", "C3-01", "C3-00", "X2-01", "X3-02", "X2-00", "NOKIA306", "NOKIA311"
		});
	}

	public static boolean isNokia515()
	{
		String[] models;
		return matchesPlatform(models = new String[] {
		    "NOKIA515"
		});
	}

    public static boolean detectAshaPlatform()
    {
        String[] models;
        return matchesPlatform(models = new String[] {
		    "NOKIAASHA500", "NOKIA501", "NOKIA502", "NOKIA503", "NOKIAASHA230", "GENM17"
		});
    }

	private static boolean isGenM17()
	{
		String[] models;
		return matchesPlatform(models = new String[] {
		    "GENM17"
		});
	}

	public static boolean isAshaOrNokia205To515()
	{
		String[] models = {
		    "NOKIA205", "NOKIA208", "NOKIA210", "NOKIA301", "NOKIA515"
		};
		// True when the cached flag is set, or when any of the five listed entries matches.
		if(!ashaPlatform && !matchesPlatform(models)) return false;
	    return true;
	}

    public static boolean isAshaRuntime()
    {
        return hasAshaRuntimeVersion();
    }

	public static boolean isNotC300()
	{
		String[] models;
		if(!matchesPlatform(models = new String[] {
		    "C3-00"
		})) return true;
	    return false;
	}

	public static boolean isFeaturePhoneLegacy()
	{
		String[] models;
		return matchesPlatform(models = new String[] {
		    "C3-00", "X2-01", "X3-02", "NOKIA201", "X2-00", "NOKIA205", "NOKIA206", "NOKIA208",
			"NOKIA210", "NOKIA303", "NOKIA305", "NOKIA306", "NOKIA308", "NOKIA309", "NOKIA310", "NOKIA311"
		});
	}

    public static boolean isNotAshaPlatform()
    {
        if(!ashaPlatform) return true;
        return false;
    }

	public static boolean isAshaNotGenM17()
	{
		// True only for devices on the cached list whose property does not also contain GENM17.
		if(ashaPlatform && !isGenM17()) return true;
	    return false;
	}

	public static boolean isNotNokiaHighEnd()
	{
		String[] models;
		if(!matchesPlatform(models = new String[] {
		    "X3-02", "NOKIA300", "NOKIA305", "NOKIA306", "NOKIA308", "NOKIA309", "NOKIA310",
		    "NOKIA311", "NOKIAASHA500", "NOKIA501", "NOKIA502", "NOKIA503", "NOKIAASHA230"
		})) return true;
	    return false;
	}

	public static boolean isC300OrX201Nokia302()
	{
		String[] models;
		return matchesPlatform(models = new String[] {
		    "C3-00", "X2-01", "NOKIA201", "NOKIA302"
		});
	}
}
