package unnamed;

import java.util.Vector;

/** Finds the web links ("scheme://host/path") in a text. */
final class LinkScanner {

    private LinkScanner() {
    }

    /**
     * @param start the index just after "://"
     * @return the index of the first character after the host (and port),
     *         or -1 if there is no host or nothing follows it
     */
    public static int findHostEnd(String text, int start) {
        int i = start;
        int length = text.length();
        while (i < length && isHostChar(text.charAt(i))) {
            i++;
        }
        if (i == start || i >= length) {
            return -1;
        }
        return i;
    }

    /** Adds a {@link LinkTarget} to the links for each link of the text. */
    public static void extractLinks(String text, Vector links) {
        int from = 0;
        int sep;
        while ((sep = text.indexOf("://", from)) != -1) {
            int begin = sep;
            while (begin > 0 && isSchemeChar(text.charAt(begin - 1))) {
                begin--;
            }
            int end = sep + 3;
            while (end < text.length() && !isLinkEnd(text.charAt(end))) {
                end++;
            }
            // punctuation at the end belongs to the sentence
            while (end > sep + 3 && ".,;:!?)'\"".indexOf(text.charAt(end - 1)) != -1) {
                end--;
            }
            if (begin < sep && end > sep + 3 && findHostEnd(text.substring(0, end) + ' ', sep + 3) != -1) {
                links.addElement(new LinkTarget(text.substring(begin, end)));
            }
            from = end > sep + 3 ? end : sep + 3;
        }
    }

    private static boolean isHostChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '.' || c == '-' || c == ':' || c == '_' || c == '@';
    }

    private static boolean isSchemeChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '+' || c == '.' || c == '-';
    }

    private static boolean isLinkEnd(char c) {
        return c <= ' ' || c == '<' || c == '>' || c == '"';
    }
}
