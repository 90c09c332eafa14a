/*
 * Cuts wrapped lines into text segments and ties the parts that show a known URL to its link, even
 * when wrapping splits a URL over several lines. One matcher serves the lines of one layout in
 * order. Each call appends segments for its line and returns the unmatched tail, which the caller
 * splits into words.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

final class LinkMatcher
{
    private Vector links;
    /**
     * The part of currentLink's URL still expected at the start of the next line; empty when no
     * link is open.
     */
    private String pending;
    private LinkTarget currentLink;

    private final LinkTextItem owner;

    public LinkMatcher(LinkTextItem owner, Vector links)
    {
        this.owner = owner;
        this.pending = "";
        this.currentLink = null;
        this.links = links;
    }

    public final String matchLinks(
        String line,
        Font font,
        Vector segments)
    {
        if (pending.length() != 0 && line.length() != 0) {
            String match = null;

            if (line.startsWith(pending))
                match = pending;
            else if (pending.startsWith(line))
                match = line;
            if (match != null) {
                pending = pending.substring(match.length());
                segments.addElement(new TextSegment(owner,
                    match,
                    font,
                    currentLink));
                line = line.substring(match.length());
            }
            else {
                pending = "";
            }
        }
        if (pending.length() == 0 && line.length() != 0) {
            int linkCount = (links != null) ? links.size() : 0;

            for (int l = 0; l < linkCount; l++) {
                LinkTarget target = (LinkTarget) links.elementAt(l);
                String url = target.url;
                String match = null;

                // Cases: the whole URL is in the line; the line is the URL's start; or the text
                // after the host end that findHostEnd returns starts the URL.
                if (line.indexOf(url) != -1) {
                    match = url;
                }
                else if (url.startsWith(line)) {
                    match = line;
                }
                else {
                    int host = line.indexOf("://");

                    if (host != -1) {
                        int after = LinkScanner.findHostEnd(line, host + 3);

                        if (after != -1) {
                            String rest = line.substring(after);

                            if (url.startsWith(rest))
                                match = rest;
                        }
                    }
                }

                if (match != null) {
                    pending = url.substring(match.length());
                    currentLink = target;

                    int index = line.indexOf(match);

                    if (index > 0) {
                        String prefix = line.substring(0, index);
                        TextUtils2.splitWords(prefix, segments);
                    }

                    // Cleared first so that segments from an earlier layout are dropped; the new
                    // segment, and any continuation segments on later lines, add themselves.
                    target.segments.removeAllElements();
                    segments.addElement(new TextSegment(owner,
                        match,
                        font,
                        target));
                    // Each match either uses the whole URL, leaving pending empty, or consumes the
                    // rest of the line, so the loop only goes on with no link open.
                    line = line.substring(index + match.length());

                    if (line.length() == 0)
                        return line;
                }
            }
        }
        return line;
    }
}
