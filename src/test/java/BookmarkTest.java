import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarkTest extends Harness
{
    private static String title(int index)
    {
        return (String) BrowserView.getPageRecord(index)[1];
    }

    /**
     * Fills in the shown bookmark form, saves it and waits for the page shown next.
     */
    private static void save(String title, String url, String next) throws Exception
    {
        PageElement[] form = canvas.mainView.loader.elements;
        for (int i = 0; i < form.length; i++)
        {
            if (form[i] != null && form[i].type == 'x')
            {
                // OK in the text box only writes the text back: the form is sent by Save
                type(form[i], form[i].toQueryString().startsWith("t=") ? title : url, true);
            }
        }
        key(-6);
        waitForPage(next);
    }

    /**
     * Runs an item of the bookmark menu on the bookmark at the index of the list.
     */
    private static void menu(int index, String item) throws Exception
    {
        canvas.go("o:a");
        PageLoader list = waitForPage("o:a");
        focus(canvas.mainView, list.focusableNodes[index]);
        key(-6);
        pick(item);
    }

    @Test
    public void aBookmarkAddedIsReadBackAfterARestart() throws Exception
    {
        assertEquals(2, BrowserView.pageRecords.size());
        canvas.go(site("a.html"));
        waitForPage("a.html");
        // '#' then 7 adds the page shown
        key('#');
        key('7');
        waitForPage("o:Z");
        save("Page A", site("a.html"), "a.html");
        assertEquals("Page A", title(2));

        canvas.go("o:O");
        BrowserView.pageRecords = null;
        canvas = start(server);
        assertEquals(3, BrowserView.pageRecords.size());
        assertEquals("Page A", title(2));
        assertEquals(site("a.html"), BrowserView.getPageRecord(2)[0]);
    }

    @Test
    public void bookmarksAreEditedMovedAndDeleted() throws Exception
    {
        menu(2, "o:f");
        waitForPage("o:f");
        save("First", site("b.html"), "o:a");
        assertEquals("First", title(2));
        assertEquals(site("b.html"), BrowserView.getPageRecord(2)[0]);

        // an empty title gives the default one
        menu(2, "o:e");
        waitForPage("o:e");
        save("", site("c.html"), "o:a");
        assertEquals(BrowserCanvas.getString(107), title(3));

        menu(3, "o:b");
        waitForPage("o:a");
        assertEquals(BrowserCanvas.getString(107), title(2));
        assertEquals("First", title(3));
        menu(2, "o:d");
        waitForPage("o:a");
        assertEquals(3, BrowserView.pageRecords.size());
        assertEquals("First", title(2));

        Vector stored = BrowserView.readAllRecords("bm");
        assertEquals(3, stored.size());
    }

    @Test
    public void aNumberKeyOpensItsBookmark() throws Exception
    {
        canvas.go("o:a");
        waitForPage("o:a");
        key('1');
        waitForPage("http://127.0.0.1:8080/");
    }
}
