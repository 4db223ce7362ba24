/*
 * Tests loading pages and moving around them by keys and pointer: opening an address, following
 * links and anchors, key scrolling, dragging, tapping a link, the up key with nothing focused, and
 * the alert for an unreachable server. Hit areas are int arrays whose entries 0, 1, 3 and 4 are
 * used as left, top, height and node.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class LoadingTest extends Harness
{
    @Test
    public void opensAnAddressFollowsLinksAndScrolls() throws Exception
    {
        // select on the start page's address field opens the address box
        canvas.go("o:A");
        waitForPage("o:A");
        assertEquals('x', canvas.mainView.loader.getByteAt(canvas.mainView.focusedNode));
        key(-5);
        TextBox box = (TextBox) waitForScreen(TextBox.class);
        box.setString(site("a.html"));
        canvas.commandAction(BrowserCanvas.commands[10], box);
        PageLoader page = waitForPage("a.html");
        assertEquals("Page A", page.pageState[1]);
        String text = text(canvas.mainView);
        assertTrue(text.contains("Welcome to A"));
        assertTrue(text.contains("some words that wrap"));
        assertEquals(1, page.imageLimit);
        assertTrue(page.getImage(0) != null);
        assertTrue(page.getPageText(canvas.mainView.focusedNode).endsWith("b.html"));

        // select follows the focused link
        key(-5);
        page = waitForPage("b.html");
        assertEquals("Page B", page.pageState[1]);
        assertEquals("#end", page.getPageText(canvas.mainView.focusedNode));

        // a link to "#end" scrolls to the anchor; right and left scroll by a page
        key(-5);
        assertTrue(canvas.mainView.scrollOffset < -200);
        int anchored = canvas.mainView.scrollOffset;
        // From the anchor the first -3 moves up but not to the top, the second stops at 0, and -4
        // from 0 lands on exactly -pageScroll.
        key(-3);
        assertTrue(canvas.mainView.scrollOffset > anchored);
        key(-3);
        assertEquals(0, canvas.mainView.scrollOffset);
        key(-4);
        assertEquals(-canvas.mainView.pageScroll, canvas.mainView.scrollOffset);

        // dragging the page, away from its links, scrolls it
        key(-3);
        int y = 100;
        // The press point and the release point 40 pixels higher must both be off every hit area,
        // so that the drag scrolls the page and taps no link.
        while (hitAt(y) || hitAt(y - 40))
        {
            y++;
        }
        drag(40, y, 40, y - 40);
        assertEquals(-40, canvas.mainView.scrollOffset);
    }

    @Test
    public void aTapOnALinkFollowsIt() throws Exception
    {
        canvas.go(site("b.html"));
        waitForPage("b.html");
        // The scroll moves the page, so paint rebuilds the hit areas before they are searched; the
        // last area linking to c.html is then tapped 2 pixels inside its corner.
        canvas.mainView.scrollToBottom();
        paint();
        int[] area = null;
        for (int i = 0; i < canvas.mainView.hitAreas.size(); i++)
        {
            int[] hit = (int[]) canvas.mainView.hitAreas.elementAt(i);
            if ("c.html".equals(tail(canvas.mainView.loader.getPageText(hit[4]))))
            {
                area = hit;
            }
        }
        drag(area[0] + 2, area[1] + 2, area[0] + 2, area[1] + 2);
        assertEquals("Page C", waitForPage("c.html").pageState[1]);
    }

    @Test
    public void upFocusesTheLastLinkInViewWhenNothingIsFocused() throws Exception
    {
        // on the start page, shorter than the view, after a tap below its links
        canvas.go("o:A");
        PageLoader page = waitForPage("o:A");
        // A tap at y 200 lands below the short start page's links; up then focuses the last
        // focusable element before the page's end.
        drag(40, 200, 40, 200);
        key(-1);
        assertEquals(page.findElementBefore(page.pageData.length, false), canvas.mainView.focusedNode);

        // after a drag until the line of the last link ends at the view's bottom
        canvas.go(site("b.html"));
        page = waitForPage("b.html");
        int last = page.findElementBefore(page.pageData.length, false);
        int y = 150;
        while (hitAt(y))
        {
            y++;
        }
        // Dragging up by the bottom of the last link's line minus the view height puts that line's
        // bottom at the view's bottom: a bottom of 500 in a view of 300 gives a drag of 200.
        drag(40, y, 40, y - (page.lineBottoms[page.findLineOf(last)] - canvas.mainView.viewHeight));
        key(-1);
        assertEquals(last, canvas.mainView.focusedNode);
    }

    private static boolean hitAt(int y)
    {
        for (int i = 0; i < canvas.mainView.hitAreas.size(); i++)
        {
            int[] hit = (int[]) canvas.mainView.hitAreas.elementAt(i);
            if (y >= hit[1] && y <= hit[1] + hit[3])
            {
                return true;
            }
        }
        return false;
    }

    private static String tail(String url)
    {
        // With no slash, lastIndexOf gives -1, so the whole address is returned.
        return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
    }

    @Test
    public void anUnreachableServerGivesAnAlert() throws Exception
    {
        // A stub that is started and stopped at once yields a port that was just freed; finally
        // restores the server even if no alert shows.
        ProxyStub gone = ProxyStub.start(0);
        gone.stop();
        String server = BrowserView.activeServer;
        BrowserView.activeServer = "http://127.0.0.1:" + gone.port() + "/";
        try
        {
            canvas.go("http://127.0.0.1/unreachable.html");
            waitForScreen(Alert.class);
        }
        finally
        {
            BrowserView.activeServer = server;
        }
        // the browser stays usable
        display().setCurrent(canvas);
        canvas.go(site("c.html"));
        assertEquals("Page C", waitForPage("c.html").pageState[1]);
    }
}
