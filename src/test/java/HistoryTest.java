/*
 * Tests the page view's history on one browser that all the tests of the class share. They run in
 * name order, so aBackOnTheFirstPageGoesToTheStartPage runs first. The tests cover back to the
 * start page, restored scroll and focus, forward by two '#' presses, reload, the list of recent
 * pages, the limit of ten entries, and a '#' shortcut cut off by a soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryTest extends Harness
{
    private static void follow(String name) throws Exception
    {
        focusLink(name);
        key(-5);
        waitForPage(name);
    }

    @Test
    public void aBackOnTheFirstPageGoesToTheStartPage() throws Exception
    {
        // the first page also gives the browser its client id
        canvas.go(site("c.html"));
        waitForPage("c.html");
        // Back from the first page opens the start page o:A; a second back there keeps o:A and the
        // browser screen instead of leaving it.
        key(-7);
        waitForPage("o:A");
        key(-7);
        waitForPage("o:A");
        assertTrue(display().getCurrent() instanceof BrowserCanvas);
    }

    @Test
    public void backAndForwardRestoreScrollAndFocusAndReloadFetchesAgain() throws Exception
    {
        canvas.go(site("a.html"));
        waitForPage("a.html");
        follow("b.html");
        // A page down moves the scroll below zero, so the restored offset after back and forward
        // is a real check and not the default 0.
        key(-4);
        focusLink("c.html");
        int scroll = canvas.mainView.scrollOffset;
        int focus = canvas.mainView.focusedNode;
        assertTrue(scroll < 0);
        key(-5);
        waitForPage("c.html");

        // the right soft key goes back
        key(-7);
        waitForPage("b.html");
        assertEquals(scroll, canvas.mainView.scrollOffset);
        assertEquals(focus, canvas.mainView.focusedNode);
        key(-7);
        waitForPage("a.html");
        // '#' then '#' goes forward
        key('#');
        key('#');
        PageLoader b = waitForPage("b.html");
        assertEquals(scroll, canvas.mainView.scrollOffset);

        canvas.go("o:T");
        // Waiting for a new loader stops waitForPage from matching b at once; bytesRead above zero
        // shows the page was read again.
        waitFor(new Check()
        {
            public boolean ok()
            {
                return canvas.mainView.loader != b;
            }
        });
        PageLoader reloaded = waitForPage("b.html");
        assertTrue(reloaded.reader.bytesRead > 0);

        // the recent pages, newest first
        canvas.go("o:W");
        waitForPage("o:W");
        String text = text(canvas.mainView);
        int c = text.indexOf("c.html"), bIndex = text.indexOf("b.html"), a = text.indexOf("a.html");
        assertTrue(c >= 0 && c < bIndex && bIndex < a);
    }

    @Test
    public void historyKeepsTenEntriesAndDropsForwardOnes() throws Exception
    {
        // Twelve addresses, each with its own fragment, against a limit of ten: #1 and #2 drop
        // out, so index 0 holds #3 and index 9 holds #12.
        for (int i = 1; i <= 12; i++)
        {
            canvas.go(site("c.html") + "#" + i);
            waitForPage("#" + i);
        }
        assertEquals(10, canvas.mainView.historyEntries.size());
        assertTrue(canvas.mainView.getHistoryString(9).endsWith("#12"));
        assertTrue(canvas.mainView.getHistoryString(0).endsWith("#3"));

        canvas.mainView.goBack(false);
        waitForPage("#11");
        assertTrue(canvas.mainView.canGoForward());
        // After going back to #11, a new address removes the forward entry #12, so a.html sits at
        // the current position with #11 just before it.
        canvas.go(site("a.html"));
        waitForPage("a.html");
        assertFalse(canvas.mainView.canGoForward());
        assertTrue(canvas.mainView.getHistoryString(canvas.mainView.historyPosition).endsWith("a.html"));
        assertTrue(canvas.mainView.getHistoryString(canvas.mainView.historyPosition - 1).endsWith("#11"));
    }

    @Test
    public void softKeyEndsAPendingShortcut() throws Exception
    {
        canvas.go(site("a.html"));
        waitForPage("a.html");
        follow("b.html");
        key('#');
        key(-7);
        waitForPage("a.html");
        // '#' then '4' goes home, not forward
        key('#');
        key('4');
        waitForPage("o:A");
    }

}
