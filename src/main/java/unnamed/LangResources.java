/*
 * Loads localized string bundles and turns string ids into text, choosing plural forms and filling
 * in printf-style arguments. Loading normalizes the platform locale. It first tries downloaded
 * bundles listed in the inherited index of the cache file, going from the most specific tag to
 * shorter ones. It then falls back to bundled files under /values-<tag> directories, down to plain
 * /values. parseResource turns each binary bundle into a ResourceSet whose values stay as
 * kind-tagged bytes until lookup decodes them once and stores the result in place. The static
 * getters share one lazily created instance, whose entries are searched in load order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class LangResources extends ResourceCache {
  /**
   * Every bundle stream must start with these four bytes; parseResource checks them one by one
   * before reading the header.
   */
  private static final byte[] signatureBytes = { -18, 77, 73, -1 };
  /**
   * Loaded ResourceSets in load order. lookup returns from the first bundle that yields a value
   * for an id, so earlier entries win.
   */
  private Vector entries = new Vector(1, 1);
  private static LangResources instance = null;

  /**
   * Synchronized so that concurrent first calls still create only one shared instance.
   */
  public static synchronized LangResources getImageCache() {
    if (instance == null) {
      instance = new LangResources();
    }
    return instance;
  }

  public LangResources() {
    super("langs", AppConstants.languagesDirectory, "walangs_", ".res", "walangs_*.res");
  }

  /**
   * Returns the first rule in PluralRules.rules that accepts the locale. A null locale or no match
   * gives null, and lookup then takes only the -1 fallback string of a plural entry.
   */
  private static PluralRule findRule(String locale) {
    for (int i = 0; locale != null && i < PluralRules.rules.length; i++) {
      PluralRule rule = PluralRules.rules[i];
      if (rule.matchesLanguage(locale))
        return rule;
    }
    return null;
  }

  /**
   * These are prefix tests, so a region is dropped too: "ca_ES" and "gl" both become "es", and
   * "jv_ID" becomes "id". Only the exact tag "zh_HK" is remapped.
   */
  private static String normalizeLocale(String locale) {
    if (locale == null)
      return null;
    if (locale.startsWith("gl")
        || locale.startsWith("ca")
        || locale.startsWith("eu")) {
      return "es";
    } else if (locale.startsWith("jv")) {
      return "id";
    } else if (locale.equals("zh_HK")) {
      return "zh_TW";
    } else {
      return locale;
    }
  }

  public final synchronized void load(String resName, int fileVersion) throws IOException {
    // If the locale property is null, only the bundled /values directory is tried.
    loadBundle(resName, fileVersion, System.getProperty("microedition.locale"));
  }

  private synchronized void loadBundle(String resName, int fileVersion, String language) throws IOException {
    // Index of the last loaded bundle with the same name. It decides below whether a downloaded
    // copy replaces a slot and whether bundled files are read at all.
    int prevPos = -1;
    for (int i = 0; i < entries.size(); i++) {
      ResourceSet bundle = (ResourceSet) entries.elementAt(i);
      if (!AppUtils.stringsDiffer(bundle.name, resName))
        prevPos = i;
    }
    long startTime = System.currentTimeMillis();
    String fileName = new StringBuffer().append("/").append(resName).append(".res").toString();
    String directory = "/values";
    // Dashes become underscores before normalizing, so "pt-BR" yields the directory
    // "/values-pt_BR".
    language = normalizeLocale(language == null ? null : language.replace('-', '_'));
    if (language != null) {
      directory = new StringBuffer().append(directory).append('-').append(language).toString();
    }
    // English tags skip the downloaded bundles and use only the bundled files.
    if (language != null && !language.startsWith("en")) {
      String tempLang = language;
      InputStream in = null;
      try {
        // Fills the inherited index through load(1) when it is still empty.
        if (index.isEmpty()) {
          load(1);
        }
        if (!index.isEmpty()) {
          // Tries "pt_BR-name", then "pt-name". Cutting at the last '-' or '_' turns "pt_BR" into
          // "pt", and "pt" into "", which ends the loop.
          while (tempLang.length() > 0) {
            String pair = new StringBuffer().append(tempLang).append('-').append(resName).toString();
            if (index.containsKey(pair)) {
              Vector p = (Vector) index.get(pair);
              if (p != null) {
                // found
                int offset = ((Integer) p.elementAt(0)).intValue();
                int len = ((Integer) p.elementAt(1)).intValue();
                try {
                  startTime = System.currentTimeMillis();
                  byte[] loadedBytes = new byte[len];
                  in = openStream(this.cacheFile);
                  AppUtils.skipFully(in, offset);
                  int readLength = AppUtils.readInto(in, loadedBytes);
                  // A short read counts as truncated data. The catch below logs it and the loop
                  // moves on to the next shorter tag.
                  if (readLength != loadedBytes.length) {
                    throw new EOFException();
                  } else {
                    long time = System.currentTimeMillis();
                    ByteArrayInputStream input = new ByteArrayInputStream(loadedBytes);
                    ResourceSet loadedSet = parseResource(input, resName, null);
                    loadedSet.rule = findRule(language);
                    // A bundle with the same name is replaced in place, so lookup no longer sees
                    // the old strings; otherwise the new one is appended.
                    if (prevPos >= 0 && prevPos < entries.size()) {
                      entries.setElementAt(loadedSet, prevPos);
                    } else {
                      entries.addElement(loadedSet);
                    }
                    long endTime = System.currentTimeMillis();
                    AppUtils.logEntryUnflushed(3898699424690852888L, new Object[] { new StringBuffer().append(tempLang).toString(), new StringBuffer().append(resName).toString(), new StringBuffer().append(time - startTime).toString(), new StringBuffer().append(endTime - time).toString() });
                    // The method stops only when the inherited fileVersion is at least version.
                    // Otherwise the walk goes on and the bundled copy may also be appended after
                    // the downloaded one, which still wins in lookup.
                    if (isNewerVersion(this.fileVersion, this.version)) {
                      return;
                    }
                  }
                } catch (IOException ex) {
                  AppUtils.logEntryUnflushed(3859661388543178980L, new Object[] { new StringBuffer().append(pair).toString(), new StringBuffer().append(ex).toString() });
                } finally {
                  returnStream(in);
                }
              }
            }
            int lastSep = Math.max(tempLang.lastIndexOf('-'), tempLang
                .lastIndexOf('_'));
            tempLang = tempLang.substring(0, Math.max(0, lastSep));
          }
        }
      } catch (Throwable t) {
        AppUtils.logEntry(953332096970023058L, new Object[] { new StringBuffer().append(t).toString() });
        LicenseStore.reportException(false, "Loading downloaded res", t);
      } finally {
        returnStream(in);
      }
    }
    // An existing bundle of this name is kept, or has already been replaced above, so the bundled
    // files are not read again.
    if (prevPos >= 0)
      return;
    String tempLang = directory;
    // "/values" is seven characters long, so the walk is "/values-pt_BR", then "/values-pt", then
    // "/values", and it stops once the cut leaves "".
    while (tempLang.length() >= 7) {
      byte[] fileBytes = AppUtils.readResource(new StringBuffer().append(tempLang).append(fileName).toString(), fileVersion, false);
      long time = System.currentTimeMillis();
      // A null result means there is no file here, so the next shorter directory is tried.
      if (fileBytes != null) {
        ByteArrayInputStream input = new ByteArrayInputStream(fileBytes);
        try {
          ResourceSet bundle = parseResource(input, resName, null);
          bundle.rule = findRule(language);
          entries.addElement(bundle);
          long endTime = System.currentTimeMillis();
          AppUtils.logEntryUnflushed(-8008159416483488444L, new Object[] { new StringBuffer().append(tempLang).toString(), new StringBuffer().append(resName).toString(), new StringBuffer().append(time - startTime).toString(), new StringBuffer().append(endTime - time).toString() });
          return;
        } catch (IOException ex) {
          AppUtils.logEntry(-3107034434664120477L, new Object[] { new StringBuffer().append(tempLang).append('/').append(resName).toString(), new StringBuffer().append(ex).toString() });
        } finally {
          input.close();
        }
      }
      int lastSep = Math.max(tempLang.lastIndexOf('-'), tempLang.lastIndexOf('_'));
      tempLang = tempLang.substring(0, Math.max(0, lastSep));
    }
    // Reached only when no directory gave a bundle that parsed.
    throw new IOException(new StringBuffer().append("res/").append(resName).append("/file-not-found").toString());
  }

  /**
   * Header: signature, an int table length in bytes (eight per pair), and a format version of at
   * most 1. Then come (id, kind<<24 | offset) pairs, the last one only closing the offsets.
   * Payload lengths are differences of consecutive offsets: offsets 0, 5, 12 give two payloads of
   * 5 and 7 bytes, read back to back in table order.
   */
  private static ResourceSet parseResource(InputStream inputStream, String resName, ResourceSet bundle) throws IOException {
    DataInputStream input = new DataInputStream(inputStream);
    for (int i = 0; i < signatureBytes.length; i++) {
      byte b = input.readByte();
      if (b != signatureBytes[i])
        throw new IOException("res/bad-sig");
    }
    int dataLength = input.readInt();
    int serVersion = input.readInt();
    if (serVersion > 1)
      throw new IOException("bad ser ver ".concat(String.valueOf(serVersion)));
    // The table must hold at least one pair and fit in the bytes left; for a byte-array source,
    // available() is the exact remaining count.
    if (dataLength < 8 || dataLength > input.available())
      throw new IOException("res/bad-len");
    // dataLength 24 gives 3 pairs, which describe 2 resources.
    int numResources = dataLength / 8 - 1;
    int prevOff = 0;
    int[] ids = new int[numResources];
    int[] lengths = new int[numResources];
    byte[] kinds = new byte[numResources];
    // Ends as the smallest non-negative id among all pairs, the closing pair included.
    int firstId = 2147483647;
    for (int i = 0; i < numResources + 1; i++) {
      int id = input.readInt();
      firstId = (firstId < id || id < 0) ? firstId : id;
      int tmp = input.readInt();
      // The signed shift keeps the top byte as the kind, and the low 24 bits give the offset.
      int kind = tmp >> 24;
      int endOff = tmp & 0xFFFFFF;
      if (i < numResources) {
        ids[i] = id;
        kinds[i] = (byte) kind;
      }
      if (i > 0)
        lengths[i - 1] = endOff - prevOff;
      prevOff = endOff;
    }
    bundle = new ResourceSet(resName, numResources, firstId, ids);
    for (int i = 0; i < numResources; i++) {
      int len = lengths[i];
      if (len < 0 || len > input.available())
        throw new IOException("res/bad-len");
      byte kind = kinds[i];
      // Stores the kind byte followed by the raw payload; lookup decodes it on first use.
      byte[] contents = new byte[len + 1];
      contents[0] = kind;
      input.readFully(contents, 1, len);
      bundle.values[i] = contents;
    }
    return bundle;
  }

  /**
   * Parses "major.minor.build", treating a string without two dots as 0.0.0. The result is true
   * when the other string is null or empty, or when the first version is equal or higher: "2.1.5"
   * against "2.1.5" is true, "2.0.9" against "2.1.0" is false.
   */
  private static boolean isNewerVersion(String versionStr, String otherVersionStr) {
    if (otherVersionStr == null || otherVersionStr.length() == 0)
      return true;
    int firstDot = versionStr.indexOf('.');
    int secondDot = versionStr.indexOf('.', firstDot + 1);
    int major = 0;
    int minor = 0;
    int build = 0;
    if (firstDot > 0 && secondDot > 0) {
      major = Integer.parseInt(versionStr.substring(0, firstDot));
      minor = Integer.parseInt(versionStr.substring(firstDot + 1, secondDot));
      build = Integer.parseInt(versionStr.substring(secondDot + 1));
    }
    int otherFirstDot = otherVersionStr.indexOf('.');
    int otherSecondDot = otherVersionStr.indexOf('.', otherFirstDot + 1);
    int otherMajor = 0;
    int otherMinor = 0;
    int otherBuild = 0;
    if (otherFirstDot > 0 && otherSecondDot > 0) {
      otherMajor = Integer.parseInt(otherVersionStr.substring(0, otherFirstDot));
      otherMinor = Integer.parseInt(otherVersionStr.substring(otherFirstDot + 1, otherSecondDot));
      otherBuild = Integer.parseInt(otherVersionStr.substring(otherSecondDot + 1));
    }
    return (major > otherMajor)
        || (major == otherMajor && minor > otherMinor)
        || (major == otherMajor && minor == otherMinor && build >= otherBuild);
  }

  /**
   * The number as text is both the plural count and the single %s argument.
   */
  public static String getString(int id, int value) {
    String valueStr = Integer.toString(value);
    return LangResources.getStringWithArg(id, valueStr);
  }

  public static String getStringWith(int id, String a, String b) {
    String[] values = { a, b };
    return LangResources.getStringWithArgs(id, values);
  }

  public static String getStringWithArg(int id, String value) {
    String[] values = { value };
    return LangResources.getStringWithArgs(id, values);
  }

  /**
   * The first argument is also the plural count, which lookup parses as an integer.
   */
  public static String getStringWithArgs(int id, String[] arguments) {
    String pluralCount = null;
    if (arguments != null && arguments.length != 0) {
      pluralCount = arguments[0];
    }
    String resultStr = LangResources.getImageCache().lookup(id, pluralCount);
    return formatMessage(resultStr, arguments);
  }

  /**
   * "%s" takes the next argument, "%n$s" sets the position to n-1 first, and "%%" emits '%'. With
   * {"3","10"}, "%2$s of %1$s" gives "10 of 3". The position carries over, so a plain "%s" after
   * "%1$s" takes argument 2. Other characters after '%' are skipped until an 's' or '%' is
   * reached.
   */
  private static String formatMessage(String messageTemplate, String[] arguments) {
    char[] charArray = messageTemplate.toCharArray();
    int bufferSize = charArray.length;
    int argCount = arguments != null ? arguments.length : 0;
    for (int i = 0; i < argCount; i++) {
      if (arguments[i] != null)
        bufferSize += arguments[i].length();
    }
    // The capacity hint is the template length plus the length of every non-null argument.
    StringBuffer resultBuffer = new StringBuffer(bufferSize);
    int startIndex = 0;
    int nextPos;
    int argIndex = 0;
    while ((nextPos = messageTemplate.indexOf('%', startIndex)) != -1) {
      resultBuffer.append(charArray, startIndex, nextPos - startIndex);
      int numericArg = 0;
      nextPos++;
      parseArgumentIndex:
      while (nextPos < charArray.length) {
        char nextChar = messageTemplate.charAt(nextPos);
        if (nextChar >= '0' && nextChar <= '9') {
          numericArg = numericArg * 10 + nextChar - '0';
          nextPos++;
          continue;
        }
        switch (nextChar) {
        case '$':
          argIndex = numericArg - 1;
          nextPos++;
          break;
        case 's':
          if (argIndex >= 0 && argIndex < argCount) {
            String currentArg = arguments[argIndex++];
            if (currentArg != null)
              resultBuffer.append(currentArg);
          }
          break parseArgumentIndex;
        case '%':
          resultBuffer.append('%');
          break parseArgumentIndex;
        default:
          nextPos++;
          break;
        }
      }
      // Skips the closing 's' or '%'. If the scan ran off the end, startIndex passes the length
      // and no tail is copied.
      startIndex = nextPos + 1;
    }
    if (startIndex < charArray.length) {
      resultBuffer.append(charArray, startIndex, charArray.length - startIndex);
    }
    return resultBuffer.toString();
  }

  public static String getString(int id) {
    // Plural entries resolve with the count "-1".
    return LangResources.getStringById(id, -1);
  }

  private static String getStringById(int id, int count) {
    LangResources cache = LangResources.getImageCache();
    String countStr = "-1";
    return cache.lookup(id, countStr);
  }

  /**
   * Kind 1 is UTF-8 text. Kind 2 is a count byte followed by (selector byte, readUTF string)
   * pairs. The decoded value overwrites the raw bytes, so each entry is decoded at most once. A
   * zero count, a decode failure or an unknown kind leaves no String or PluralStrings, and the
   * search moves on to the next bundle.
   */
  private String lookup(int id, String countStr) {
    int numEntries = entries.size();
    for (int i = 0; i < numEntries; i++) {
      ResourceSet bundle = (ResourceSet) entries.elementAt(i);
      Integer pos = (Integer) bundle.idIndex.get(new Integer(id));
      if (id >= bundle.firstId && pos != null) {
        int index = pos.intValue();
        if (index >= 0 && index <= bundle.values.length - 1) {
          Object resource = bundle.values[index];
          if (resource instanceof byte[]) {
            byte[] bytes = (byte[]) resource;
            switch (bytes[0]) {
            case 1:
              resource = AppUtils.decodeUtf8Range(bytes, 1, bytes.length - 1, false);
              break;
            case 2:
              DataInputStream input = null;
              ByteArrayInputStream byteStream = null;
              try {
                byteStream = new ByteArrayInputStream(bytes, 1, bytes.length - 1);
                input = new DataInputStream(byteStream);
                int count = input.readByte();
                if (count == 0) {
                  resource = null;
                } else {
                  byte[] keys = new byte[count];
                  String[] values = new String[count];
                  for (int j = 0; j < count; j++) {
                    byte b = input.readByte();
                    String s = input.readUTF();
                    keys[j] = b;
                    values[j] = s;
                  }
                  resource = new PluralStrings(keys, values);
                }
              } catch (Throwable t) {
                AppUtils.logEntry(6753070051397086454L, new Object[] { new StringBuffer().append(id).toString(), t });
                LicenseStore.logFailure(false, "res", t);
                resource = null;
              } finally {
                AppUtils.closeInput(input);
                AppUtils.closeInput(byteStream);
              }
              break;
            }
            bundle.values[index] = resource;
          }
          if (resource instanceof String) {
            return (String) resource;
          } else if (resource instanceof PluralStrings) {
            Integer countObj = null;
            if (countStr != null && countStr.length() != 0) {
              try {
                countObj = Integer.valueOf(countStr);
              } catch (NumberFormatException ex) {
                AppUtils.logEntry(5924460613490798384L, new Object[] { new StringBuffer().append(countStr).toString(), ex });
              }
            }
            Checks.check(-4154094002998523475L, new Object[0], countObj != null);
            int countValue = countObj != null ? countObj.intValue() : 0;
            // plural form: 0 zero, 1 one, 2 two, 3 few, 4 many, -1 none
            int form = -1;
            PluralRule rule = bundle.rule;
            if (rule != null) {
              if (rule.isZeroForm(countValue)) {
                form = 0;
              } else if (rule.isOneForm(countValue)) {
                form = 1;
              } else if (rule.isTwoForm(countValue)) {
                form = 2;
              } else if (rule.isFewForm(countValue)) {
                form = 3;
              } else if (rule.isManyForm(countValue)) {
                form = 4;
              }
            }
            PluralStrings pluralStrings = (PluralStrings) resource;
            // An exact selector match wins at once; otherwise the last -1 entry seen is used, or
            // index 0. Selectors {1,-1} with form 3 return strings[1].
            int fallback = 0;
            for (int k = 0; k < pluralStrings.selectors.length; k++) {
              byte selector = pluralStrings.selectors[k];
              if (selector == form) {
                return pluralStrings.strings[k];
              } else if (selector == -1) {
                fallback = k;
              }
            }
            return pluralStrings.strings[fallback];
          }
        }
      }
    }
    if (AppState.isStateTwo() && PlatformDetector.ashaPlatform
        && ChatSessionManager.getInstance().currentScreen != null) {
      String key = new StringBuffer().append("res/get").append(id).append("/not-found").toString();
      AppUtils.logEntry(7423865103021373369L, new Object[] { new StringBuffer().append(key).toString() });
      Throwable t = new IllegalArgumentException(key);
      LicenseStore.reportException(false, key, t);
    }
    // Every id that is not found yields the empty string.
    return "";
  }

}
