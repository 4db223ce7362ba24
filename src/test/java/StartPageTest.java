/*
 * Checks the start page right after launch: its title, the goto field, the bookmarks and the
 * default bookmarks from the resources. It then checks how the down key moves the focus and that
 * the left soft key opens the main menu. It also checks that the search field submits its words
 * and lists only the pages that were fetched and contain them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class StartPageTest extends Harness
{
    @Test
    public void startShowsTheStartPageAndTheMenu() throws Exception
    {
        PageLoader page = canvas.mainView.loader;
        assertEquals("Browser", page.pageState[1]);
        String text = text(canvas.mainView);
        assertTrue(text.contains("goto:///"));
        assertTrue(text.contains("Bookmarks..."));
        // the default bookmarks, from the resources
        assertTrue(text.contains("http://127.0.0.1:8080/"));
        // The first focused node is a text field, marked by the byte 'x'.
        assertEquals('x', page.getByteAt(canvas.mainView.focusedNode));

        // down moves the focus to the search field, then to the bookmarks heading
        key(-2);
        // One press of the down key lands on the search field, which is also an 'x' field.
        assertEquals('x', page.getByteAt(canvas.mainView.focusedNode));
        key(-2);
        assertEquals("o:a", page.getPageText(canvas.mainView.focusedNode));

        // the left soft key opens the main menu
        key(-6);
        assertEquals("o:B", canvas.headerView.loader.getUrl());
        assertTrue(text(canvas.headerView).contains("Go to address"));
    }

    @Test
    public void theSearchFieldSendsItsWordsOnOk() throws Exception
    {
        // Fetching a.html and c.html first gives the search two pages to choose between.
        canvas.go(site("a.html"));
        waitForPage("a.html");
        canvas.go(site("c.html"));
        waitForPage("c.html");
        canvas.go("o:A");
        waitForPage("o:A");
        key(-2);
        key(-5);
        TextBox box = (TextBox) waitForScreen(TextBox.class);
        box.setString("Welcome wrap");
        canvas.commandAction(BrowserCanvas.commands[10], box);
        waitForPage("search:///-1");
        String text = text(canvas.mainView);
        // Only a.html holds both words, so c.html must not be listed.
        assertTrue(text.contains("a.html"));
        assertTrue(!text.contains("c.html"));
    }
}
