package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class UrlTest {

    @Test
    public void splitsSchemeHostPortAndPath() {
        Url u = new Url("https://media.example:8443/u/abc?x=1");
        assertEquals("https", u.scheme);
        assertEquals("media.example", u.host);
        assertEquals(8443, u.port);
        assertEquals("/u/abc?x=1", u.path);
        Url bare = new Url("http://host.example");
        assertEquals(-1, bare.port);
        assertEquals("", bare.path);
        assertEquals(new Url("http", "h.example", 80, "/p"), new Url("http://h.example:80/p"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aUrlWithoutSchemeIsRefused() {
        new Url("host.example/path");
    }
}
