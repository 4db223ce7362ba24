import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each test starts from the state the one before left behind, so the letter prefixes fix the
 * order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerPageTest extends Harness
{
    @Test
    public void aTheClientIdTheServerSendsIsKept() throws Exception
    {
        // The id starts empty and is filled once the server has answered a first page.
        assertEquals("", BrowserView.getSetting(1));
        canvas.go(site("c.html"));
        waitForPage("c.html");
        String id = BrowserView.getSetting(1);
        assertTrue(id.length() > 0);

        // o:O leaves the application. Clearing the in-memory id before start means the check below
        // only passes if the id is read back from the store.
        canvas.go("o:O");
        BrowserView.serverInfo[1] = null;
        canvas = start(server);
        assertEquals(id, BrowserView.getSetting(1));
    }

    @Test
    public void bTheSavedPageAndTheSmsPageShowTheLastPage() throws Exception
    {
        canvas.go(site("c.html"));
        waitForPage("c.html");
        // the page's meta element reached the main screen
        assertEquals("Hello by SMS", canvas.smsText);
        canvas.go("o:N");
        waitForPage("o:N");
        assertTrue(text(canvas.mainView).contains("Page C text."));
        canvas.go("o:i");
        waitForPage("o:i");
        assertTrue(text(canvas.mainView).contains("Hello by SMS"));
        // On the SMS page the left command is commands[5], and the left soft key takes the browser
        // back to the saved page o:N.
        assertEquals(BrowserCanvas.commands[5], canvas.mainView.loader.leftCommand);
        key(-6);
        waitForPage("o:N");

        // the saved page of a page with an image holds the image, also when the answer names another location
        HttpServer site = localSite();
        String[] addresses = {site("a.html"), "127.0.0.1:" + site.getAddress().getPort() + "/a.html"};
        try
        {
            for (int i = 0; i < addresses.length; i++)
            {
                canvas.go(addresses[i]);
                final PageLoader page = waitForPage("a.html");
                canvas.go("o:N");
                // the saved page takes the address that its answer names
                waitFor(new Check()
                {
                    // The check passes only on a loader other than the page just shown, once it
                    // reaches displayState 8 and loading has finished. Without the comparison to
                    // page, the check could pass before the saved page replaced the original.
                    public boolean ok()
                    {
                        PageLoader saved = canvas.mainView.loader;
                        return saved != page && saved != null && saved.displayState == 8 && !canvas.mainView.isLoadingState();
                    }
                });
                paint();
                assertTrue(text(canvas.mainView).contains("An image."));
                // getImage(0) being non-null shows that the saved page kept the image data, not
                // just the text.
                assertTrue(canvas.mainView.loader.getImage(0) != null);
            }
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            site.stop(0);
        }
    }

    @Test
    public void cTheServerPagesShowTheirContentAndCommands() throws Exception
    {
        canvas.go("o:H");
        waitForPage("o:H");
        // The o:H page shows string 140, and key -7 leads on to the o:J page.
        assertTrue(text(canvas.mainView).contains(BrowserCanvas.getString(140)));
        key(-7);
        waitForPage("o:J");

        // the server link of the settings tests the server and shows the result, also a second time
        for (int run = 0; run < 2; run++)
        {
            canvas.go("o:I");
            waitForPage("o:I");
            // Focuses the o:P link on the settings page and activates it with key -5.
            focusLink("o:P");
            key(-5);
            waitFor(new Check()
            {
                public boolean ok() throws Exception
                {
                    PageLoader page = canvas.mainView.loader;
                    // The loop waits until serverState is 2 and o:P is shown at displayState 8
                    // with string 132. Running it twice proves a second test of the same server
                    // also completes.
                    return BrowserView.serverState == 2 && page.getUrl().equals("o:P") && page.displayState == 8
                           && text(canvas.mainView).contains(BrowserCanvas.getString(132));
                }
            });
            assertEquals(server, BrowserView.activeServer);
        }

        canvas.go("o:g");
        waitForPage("o:g");
        assertTrue(text(canvas.mainView).contains(BrowserCanvas.getString(57)));
        canvas.go("o:j");
        waitForPage("o:j");
        assertTrue(text(canvas.mainView).contains(BrowserCanvas.getString(28)));
        // OK leaves the status page for the last page of the history
        key(-7);
        waitForPage("o:J");
    }

    @Test
    public void dARedirectShowsAndRecordsTheFinalAddress() throws Exception
    {
        HttpServer site = localSite();
        try
        {
            String base = "http://127.0.0.1:" + site.getAddress().getPort();
            canvas.go(base + "/old");
            // Asking for /old must end on /new, where the 302 answer sends the browser.
            PageLoader page = waitForPage("/new");
            // pageState[1] holds the title from the <title> of /new. Both redirectUrl and the
            // history entry at historyPosition must hold the final address, not /old.
            assertEquals("New", page.pageState[1]);
            assertEquals(base + "/new", page.redirectUrl);
            assertEquals(base + "/new", canvas.mainView.getHistoryString(canvas.mainView.historyPosition));
        }
        finally
        {
            site.stop(0);
        }
    }

    /**
     * A web server on this machine: /old redirects to /new, other paths serve the test site's files.
     */
    static HttpServer localSite() throws Exception
    {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/old"))
                {
                    exchange.getResponseHeaders().add("Location", "/new");
                    // A length of -1 sends the 302 with no body, so only the Location header
                    // matters.
                    exchange.sendResponseHeaders(302, -1);
                }
                else
                {
                    byte[] page = "<title>New</title><p>Moved here.</p>".getBytes("UTF-8");
                    if (!path.equals("/new"))
                    {
                        // Any path other than /old and /new is read from the test resources under
                        // /site.
                        page = Files.readAllBytes(new File(ServerPageTest.class.getResource("/site" + path).getPath()).toPath());
                    }
                    // The type follows the extension, so .png files are answered as images and
                    // everything else as HTML.
                    exchange.getResponseHeaders().add("Content-Type", path.endsWith(".png") ? "image/png" : "text/html");
                    exchange.sendResponseHeaders(200, page.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(page);
                    out.close();
                }
                exchange.close();
            }
        });
        site.start();
        return site;
    }
}
