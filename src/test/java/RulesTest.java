/*
 * Checks two static helpers of BrowserView. convertUrl percent-encodes text and decodes it back,
 * with reserved characters escaped or not depending on its second argument. getParamValue finds
 * one named value in an '&'-separated post body.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The rules that form data, bookmarks and settings pass through.
 */
public class RulesTest
{
    @Test
    public void formValuesAreEncodedAndDecodedBack()
    {
        String value = "a b&c=d?e#f:g%h \u00e9\u20ac";
        String encoded = BrowserView.convertUrl(value, true, true);
        // Non-ASCII characters become their UTF-8 bytes in lower-case hex: é gives %c3%a9 and €
        // gives %e2%82%ac. Space, &, =, ?, #, : and % are escaped too.
        assertEquals("a%20b%26c%3dd%3fe%23f%3ag%25h%20%c3%a9%e2%82%ac", encoded);
        // A false third argument decodes, so the encoded form must come back exactly as the
        // original.
        assertEquals(value, BrowserView.convertUrl(encoded, true, false));
        // without reserved characters escaped, as addresses are sent
        assertEquals("/obml/http://h/a?b=1&c", BrowserView.convertUrl("/obml/http://h/a?b=1&c", false, true));
    }

    @Test
    public void postedValuesAreFoundByName()
    {
        String post = "t=Title&u=x&f";
        assertEquals("Title", BrowserView.getParamValue(post, "t"));
        // A name with no '=' gives an empty value and an absent name gives null. "xt=1" shows that
        // "t" must match a whole name, not the end of one.
        assertEquals("", BrowserView.getParamValue(post, "f"));
        assertNull(BrowserView.getParamValue(post, "i"));
        assertNull(BrowserView.getParamValue("xt=1", "t"));
    }
}
