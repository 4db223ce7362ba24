import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryTest
{
    static ProxyStub stub;
    static BrowserCanvas canvas;

    @BeforeClass
    public static void start() throws Exception
    {
        stub = ProxyStub.start(0);
        canvas = Harness.start("http://127.0.0.1:" + stub.port() + "/");
    }

    @AfterClass
    public static void stop()
    {
        stub.stop();
    }

    /**
     * Moves the focus to the link to the page.
     */
    private static void focusLink(String name) throws Exception
    {
        PageLoader page = canvas.mainView.loader;
        for (int i = 0; i < page.focusableNodes.length; i++)
        {
            String url = page.getPageText(page.focusableNodes[i]);
            if (url != null && url.endsWith(name))
            {
                Harness.focus(canvas.mainView, page.focusableNodes[i]);
                return;
            }
        }
        throw new AssertionError("no link to " + name);
    }

    private static void follow(String name) throws Exception
    {
        focusLink(name);
        Harness.key(-5);
        Harness.waitForPage(name);
    }

    @Test
    public void aBackOnTheFirstPageGoesToTheStartPage() throws Exception
    {
        // the first page also gives the browser its client id
        canvas.go(Harness.site("c.html"));
        Harness.waitForPage("c.html");
        Harness.key(-7);
        Harness.waitForPage("o:A");
        Harness.key(-7);
        Harness.waitForPage("o:A");
        assertTrue(Harness.display().getCurrent() instanceof BrowserCanvas);
    }

    @Test
    public void backAndForwardRestoreScrollAndFocusAndReloadFetchesAgain() throws Exception
    {
        canvas.go(Harness.site("a.html"));
        Harness.waitForPage("a.html");
        follow("b.html");
        Harness.key(-4);
        focusLink("c.html");
        int scroll = canvas.mainView.scrollOffset;
        int focus = canvas.mainView.focusedNode;
        assertTrue(scroll < 0);
        Harness.key(-5);
        Harness.waitForPage("c.html");

        // the right soft key goes back
        Harness.key(-7);
        Harness.waitForPage("b.html");
        assertEquals(scroll, canvas.mainView.scrollOffset);
        assertEquals(focus, canvas.mainView.focusedNode);
        Harness.key(-7);
        Harness.waitForPage("a.html");
        // '#' then '#' goes forward
        Harness.key('#');
        Harness.key('#');
        PageLoader b = Harness.waitForPage("b.html");
        assertEquals(scroll, canvas.mainView.scrollOffset);

        canvas.go("o:T");
        Harness.waitFor(new Harness.Check()
        {
            public boolean ok()
            {
                return canvas.mainView.loader != b;
            }
        });
        PageLoader reloaded = Harness.waitForPage("b.html");
        assertTrue(reloaded.reader.bytesRead > 0);

        // the recent pages, newest first
        canvas.go("o:W");
        Harness.waitForPage("o:W");
        String text = Harness.text(canvas.mainView);
        int c = text.indexOf("c.html"), bIndex = text.indexOf("b.html"), a = text.indexOf("a.html");
        assertTrue(c >= 0 && c < bIndex && bIndex < a);
    }

    @Test
    public void historyKeepsTenEntriesAndDropsForwardOnes() throws Exception
    {
        for (int i = 1; i <= 12; i++)
        {
            canvas.go(Harness.site("c.html") + "#" + i);
            Harness.waitForPage("#" + i);
        }
        assertEquals(10, canvas.mainView.historyEntries.size());
        assertTrue(canvas.mainView.getHistoryString(9).endsWith("#12"));
        assertTrue(canvas.mainView.getHistoryString(0).endsWith("#3"));

        canvas.mainView.goBack(false);
        Harness.waitForPage("#11");
        assertTrue(canvas.mainView.canGoForward());
        canvas.go(Harness.site("a.html"));
        Harness.waitForPage("a.html");
        assertFalse(canvas.mainView.canGoForward());
        assertTrue(canvas.mainView.getHistoryString(canvas.mainView.historyPosition).endsWith("a.html"));
        assertTrue(canvas.mainView.getHistoryString(canvas.mainView.historyPosition - 1).endsWith("#11"));
    }

}
