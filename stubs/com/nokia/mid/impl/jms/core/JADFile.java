/* Stand-in for Nokia's internal com.nokia.mid.impl.jms.core.JADFile, which no registry serves: only the members this project calls. */
package com.nokia.mid.impl.jms.core;

import java.io.IOException;
import java.util.Hashtable;

/** A JAD (application descriptor): lines of "Key: value". */
public class JADFile {

    private final Hashtable properties = new Hashtable();

    /** encoding: of the bytes, null for UTF-8. */
    public JADFile(byte[] data, String encoding) throws IOException {
        String text = new String(data, encoding == null ? "UTF-8" : encoding);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            int colon = line.indexOf(':');
            if (colon > 0) {
                properties.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    /** The value of key, or null. */
    public String getProperty(String key) {
        return (String) properties.get(key);
    }
}
