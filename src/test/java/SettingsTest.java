import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest
{
    static ProxyStub stub;
    static BrowserCanvas canvas;
    static String server;

    @BeforeClass
    public static void start() throws Exception
    {
        stub = ProxyStub.start(0);
        server = "http://127.0.0.1:" + stub.port() + "/";
        canvas = Harness.start(server);
    }

    @AfterClass
    public static void stop()
    {
        stub.stop();
    }

    /**
     * Opens a menu with the left soft key (the tools menu from the main one) and selects the item.
     */
    private static void menu(String menu, String item) throws Exception
    {
        canvas.headerView = null;
        Harness.key(-6);
        if (menu.equals("o:C"))
        {
            pick("o:C");
        }
        pick(item);
    }

    private static void pick(String item) throws Exception
    {
        Harness.waitFor(new Harness.Check()
        {
            public boolean ok()
            {
                return canvas.headerView != null && canvas.headerView.loader.displayState == 8;
            }
        });
        PageLoader menu = canvas.headerView.loader;
        for (int i = 0; i < menu.focusableNodes.length; i++)
        {
            String url = menu.getPageText(menu.focusableNodes[i]);
            if (url != null && url.startsWith(item))
            {
                Harness.focus(canvas.headerView, menu.focusableNodes[i]);
                Harness.key(-5);
                return;
            }
        }
        throw new AssertionError(item + " not in the menu");
    }

    @Test
    public void aTheSettingsAreAppliedAndKeptInTheStore() throws Exception
    {
        // '#' then 8 opens the settings
        Harness.key('#');
        Harness.key('8');
        PageElement[] form = Harness.waitForPage("o:I").elements;
        assertTrue(form[0].checked);
        Harness.focus(canvas.mainView, canvas.mainView.loader.focusableNodes[form[0].linkIndex]);
        Harness.key(-5);
        Harness.focus(canvas.mainView, canvas.mainView.loader.focusableNodes[form[3].linkIndex]);
        Harness.key(-5);
        PageLoader sizes = Harness.waitForPage("o:v");
        Harness.focus(canvas.mainView, sizes.focusableNodes[2]);
        Harness.key(-5);
        Harness.waitForPage("o:I");
        Harness.key(-6);

        // laid out again with the large font, from the home page
        Harness.waitForPage("o:A");
        assertEquals(Font.SIZE_LARGE, BrowserCanvas.defaultFont.getSize());
        assertEquals(Font.SIZE_LARGE, canvas.mainView.loader.fonts[0].getSize());
        canvas.go(Harness.site("a.html"));
        assertEquals(0, Harness.waitForPage("a.html").imageLimit);

        canvas.go("o:O");
        BrowserView.isCacheEnabled = true;
        BrowserView.cacheLimit = Font.SIZE_SMALL;
        canvas = Harness.start(server);
        assertFalse(BrowserView.isCacheEnabled);
        assertEquals(Font.SIZE_LARGE, BrowserView.cacheLimit);
    }

    @Test
    public void bTheMenuItemsDoWhatTheySay() throws Exception
    {
        canvas.go(Harness.site("a.html"));
        Harness.waitForPage("a.html");
        menu("o:B", "o:a");
        Harness.waitForPage("o:a");
        Harness.key(-7);
        Harness.waitForPage("a.html");
        menu("o:B", "o:A");
        Harness.waitForPage("o:A");
        // feeds are the server's: the stand-in has none
        menu("o:B", "feed:start");
        Harness.waitForPage("feed:start", false);
        assertEquals("Error", canvas.mainView.loader.pageState[1]);
        menu("o:C", "o:W");
        Harness.waitForPage("o:W");
        Harness.key(-7);
        Harness.waitForPage("feed:start", false);
        menu("o:C", "o:I");
        Harness.waitForPage("o:I");
        Harness.key(-7);
        Harness.waitForPage("feed:start", false);
        menu("o:C", "o:J");
        Harness.waitForPage("o:J");
        canvas.go(Harness.site("b.html"));
        Harness.waitForPage("b.html");
        menu("o:C", "o:M");
        assertTrue(Harness.text(Harness.waitForPage("o:M") == null ? null : canvas.mainView).contains("Page B"));
        Harness.key(-7);
        Harness.waitForPage("b.html");
        menu("o:C", "o:Z");
        Harness.waitForPage("o:Z");
        Harness.key(-7);
        final PageLoader b = Harness.waitForPage("b.html");
        menu("o:C", "o:T");
        Harness.waitFor(new Harness.Check()
        {
            public boolean ok()
            {
                return canvas.mainView.loader != b;
            }
        });
        Harness.waitForPage("b.html");
        Harness.key(-7);
        Harness.waitForPage("o:J");
        menu("o:C", "o:S");
        Harness.waitForPage("b.html");
        // '#' then 2 opens the bookmarks
        Harness.key('#');
        Harness.key('2');
        Harness.waitForPage("o:a");
        Harness.key(-7);
        Harness.waitForPage("b.html");
        menu("o:B", "o:Q");
        canvas.commandAction(BrowserCanvas.commands[11], (TextBox) Harness.waitForScreen(TextBox.class));
        Harness.waitForScreen(BrowserCanvas.class);
        menu("o:B", "o:O");
        Harness.waitFor(new Harness.Check()
        {
            public boolean ok()
            {
                return Harness.display().getCurrent() != canvas;
            }
        });
        canvas = Harness.start(server);
    }

    @Test
    public void cTheTrafficIsCountedAndReset() throws Exception
    {
        canvas.go(Harness.site("c.html"));
        Harness.waitForPage("c.html");
        assertTrue(BrowserView.serverTime > 0);
        assertTrue(BrowserView.expireTime > 0);
        canvas.go("o:Y");
        Harness.waitForPage("o:Y");
        assertFalse(Harness.text(canvas.mainView).contains("Received: |0 B"));
        canvas.go("o:l");
        Harness.waitForPage("o:l");
        assertEquals(0, BrowserView.serverTime);
        assertTrue(Harness.text(canvas.mainView).contains("0 B"));
    }
}
