/*
 * Pairs one link's URL with the segments that currently display it.
 */
package unnamed;

import java.util.Vector;

final class LinkTarget
{
    public final String url;
    public final Vector segments;

    public LinkTarget(String u)
    {
        this.segments = new Vector(1);
        this.url = u;
    }
}
