/*
 * Exercises the settings page, the main and tools menus, and the traffic counters. It also checks
 * that BrowserCanvas.saveSettings and BrowserView.loadSettings keep every setting. The tests share
 * one canvas and run in name order. A test that leaves the application starts a new canvas with
 * start(server), and clears or overwrites in-memory values first so that later checks prove they
 * came back from the store. menu() opens a menu through the left soft key and picks an item by its
 * address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The letter prefixes fix the order, since each test relies on the settings and canvas state left
 * by the one before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends Harness
{
    /**
     * Opens a menu with the left soft key (the tools menu from the main one) and selects the item.
     */
    private static void menu(String menu, String item) throws Exception
    {
        // headerView is cleared first, so the picks below act on the menu this key press opens
        // rather than on one left from earlier.
        canvas.headerView = null;
        key(-6);
        // The left soft key opens the main menu o:B. Only the tools menu o:C needs an extra pick
        // to reach it from there.
        if (menu.equals("o:C"))
        {
            pick("o:C");
        }
        pick(item);
    }

    @Test
    public void aTheSettingsAreAppliedAndKeptInTheStore() throws Exception
    {
        // '#' then 8 opens the settings
        key('#');
        key('8');
        PageElement[] form = waitForPage("o:I").elements;
        // form[0] starts checked, and pressing key -5 on it unchecks it. The later asserts that
        // showImages is false and that imageLimit is 0 depend on that.
        assertTrue(form[0].checked);
        focus(canvas.mainView, canvas.mainView.loader.focusableNodes[form[0].linkIndex]);
        key(-5);
        // form[3] opens the font sizes page o:v. Its third focusable entry is the size the asserts
        // below expect, Font.SIZE_LARGE.
        focus(canvas.mainView, canvas.mainView.loader.focusableNodes[form[3].linkIndex]);
        key(-5);
        PageLoader sizes = waitForPage("o:v");
        focus(canvas.mainView, sizes.focusableNodes[2]);
        key(-5);
        waitForPage("o:I");
        // Leaving the settings with the left soft key goes to the home page o:A, which must
        // already be laid out with the new font.
        key(-6);

        // laid out again with the large font, from the home page
        waitForPage("o:A");
        assertEquals(Font.SIZE_LARGE, BrowserCanvas.defaultFont.getSize());
        assertEquals(Font.SIZE_LARGE, canvas.mainView.loader.fonts[0].getSize());
        canvas.go(site("a.html"));
        assertEquals(0, waitForPage("a.html").imageLimit);

        // Setting the opposite values in memory before the restart makes the asserts prove that
        // both settings were read from the store.
        canvas.go("o:O");
        BrowserView.showImages = true;
        BrowserView.fontSize = Font.SIZE_SMALL;
        canvas = start(server);
        assertFalse(BrowserView.showImages);
        assertEquals(Font.SIZE_LARGE, BrowserView.fontSize);
    }

    @Test
    public void bTheMenuItemsDoWhatTheySay() throws Exception
    {
        canvas.go(site("a.html"));
        waitForPage("a.html");
        // Each pick waits for the page it names, then key -7 must return to the page shown before.
        menu("o:B", "o:a");
        waitForPage("o:a");
        key(-7);
        waitForPage("a.html");
        menu("o:B", "o:A");
        waitForPage("o:A");
        // feeds are the server's: the stand-in says it does not serve them
        menu("o:B", "feed:start");
        waitForPage("feed:start", false);
        assertTrue(((String) canvas.mainView.loader.pageState[1]).startsWith("feed:start"));
        menu("o:C", "o:W");
        waitForPage("o:W");
        key(-7);
        waitForPage("feed:start", false);
        menu("o:C", "o:I");
        waitForPage("o:I");
        key(-7);
        waitForPage("feed:start", false);
        menu("o:C", "o:J");
        waitForPage("o:J");
        canvas.go(site("b.html"));
        waitForPage("b.html");
        menu("o:C", "o:M");
        // The ternary only orders the calls: it waits for o:M, then reads the main view's text,
        // which must contain the text of b.html.
        assertTrue(text(waitForPage("o:M") == null ? null : canvas.mainView).contains("Page B"));
        key(-7);
        waitForPage("b.html");
        menu("o:C", "o:Z");
        waitForPage("o:Z");
        key(-7);
        final PageLoader b = waitForPage("b.html");
        // o:T replaces b's loader with a new one that again shows b.html. The wait for a different
        // loader keeps the later wait from passing on the old one.
        menu("o:C", "o:T");
        waitFor(new Check()
        {
            public boolean ok()
            {
                return canvas.mainView.loader != b;
            }
        });
        waitForPage("b.html");
        key(-7);
        waitForPage("o:J");
        menu("o:C", "o:S");
        waitForPage("b.html");
        // '#' then 2 opens the bookmarks
        key('#');
        key('2');
        waitForPage("o:a");
        key(-7);
        waitForPage("b.html");
        menu("o:B", "o:Q");
        // commands[11] on the TextBox that o:Q opens must bring the canvas back.
        canvas.commandAction(BrowserCanvas.commands[11], (TextBox) waitForScreen(TextBox.class));
        waitForScreen(BrowserCanvas.class);
        // o:O takes the canvas off the display, so a new one is started for the tests that follow.
        menu("o:B", "o:O");
        waitFor(new Check()
        {
            public boolean ok()
            {
                return display().getCurrent() != canvas;
            }
        });
        canvas = start(server);
    }

    @Test
    public void cTheTrafficIsCountedAndReset() throws Exception
    {
        canvas.go(site("c.html"));
        waitForPage("c.html");
        // Loading one page through the server must raise both counters above zero.
        assertTrue(BrowserView.trafficIn > 0);
        assertTrue(BrowserView.trafficOut > 0);
        canvas.go("o:Y");
        waitForPage("o:Y");
        assertFalse(text(canvas.mainView).contains("Received: |0 B"));
        canvas.go("o:l");
        waitForPage("o:l");
        // o:l resets the received count, and the page then shows 0 B.
        assertEquals(0, BrowserView.trafficIn);
        assertTrue(text(canvas.mainView).contains("0 B"));
    }

    @Test
    public void dEverySavedSettingIsReadBackInItsPlace() throws Exception
    {
        // Every field gets a distinct non-default value, so a field saved or read in the wrong
        // place shows up as a wrong number below.
        BrowserView.serverInfo[0] = "h";
        BrowserView.serverInfo[1] = "c";
        BrowserView.showImages = false;
        BrowserView.highQuality = true;
        BrowserView.altLayout = true;
        BrowserView.trafficIn = 11;
        BrowserView.trafficOut = 12;
        BrowserView.partnerId = "n";
        BrowserView.serverState = 3;
        BrowserView.fontSize = 16;
        BrowserView.logoVariant = 5;
        BrowserView.cacheRecordId = 7;
        BrowserView.cacheRecordAlt = 8;
        BrowserView.versionCode = 9;
        BrowserView.resumeId = 10;
        BrowserView.autoFontSize = true;
        BrowserCanvas.saveSettings();
        // Everything is reset to defaults before loadSettings, so each assert can only pass on a
        // value read from the store.
        BrowserView.serverInfo[0] = BrowserView.serverInfo[1] = null;
        BrowserView.showImages = BrowserView.highQuality = BrowserView.altLayout = BrowserView.autoFontSize = false;
        BrowserView.trafficIn = BrowserView.trafficOut = 0;
        BrowserView.partnerId = null;
        BrowserView.serverState = BrowserView.fontSize = BrowserView.logoVariant = BrowserView.cacheRecordId = 0;
        BrowserView.cacheRecordAlt = BrowserView.versionCode = BrowserView.resumeId = 0;
        BrowserView.loadSettings();
        assertEquals("h", BrowserView.getSetting(0));
        assertEquals("c", BrowserView.getSetting(1));
        assertEquals(server, BrowserView.activeServer);
        assertFalse(BrowserView.showImages);
        assertTrue(BrowserView.highQuality && BrowserView.altLayout && BrowserView.autoFontSize);
        assertEquals(11, BrowserView.trafficIn);
        assertEquals(12, BrowserView.trafficOut);
        assertEquals("n", BrowserView.partnerId);
        assertEquals(3, BrowserView.serverState);
        assertEquals(16, BrowserView.fontSize);
        assertEquals(5, BrowserView.logoVariant);
        assertEquals(7, BrowserView.cacheRecordId);
        assertEquals(8, BrowserView.cacheRecordAlt);
        assertEquals(9, BrowserView.versionCode);
        assertEquals(10, BrowserView.resumeId);
    }
}
