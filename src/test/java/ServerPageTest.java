import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerPageTest extends Harness
{
    @Test
    public void aTheClientIdTheServerSendsIsKept() throws Exception
    {
        assertEquals("", BrowserView.getSetting(1));
        canvas.go(site("c.html"));
        waitForPage("c.html");
        String id = BrowserView.getSetting(1);
        assertTrue(id.length() > 0);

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
        assertEquals(BrowserCanvas.commands[5], canvas.mainView.loader.leftCommand);
        key(-6);
        waitForPage("o:N");

        // the saved page of a page with an image holds the image
        canvas.go(site("a.html"));
        waitForPage("a.html");
        canvas.go("o:N");
        PageLoader saved = waitForPage("o:N");
        assertTrue(text(canvas.mainView).contains("An image."));
        assertTrue(saved.getImage(0) != null);
    }

    @Test
    public void cTheServerPagesShowTheirContentAndCommands() throws Exception
    {
        canvas.go("o:H");
        waitForPage("o:H");
        assertTrue(text(canvas.mainView).contains(BrowserCanvas.getString(140)));
        key(-7);
        waitForPage("o:J");

        // the server link of the settings tests the server and shows the result
        canvas.go("o:I");
        PageLoader settings = waitForPage("o:I");
        for (int i = 0; i < settings.focusableNodes.length; i++)
        {
            if ("o:P".equals(settings.getPageText(settings.focusableNodes[i])))
            {
                focus(canvas.mainView, settings.focusableNodes[i]);
            }
        }
        key(-5);
        waitFor(new Check()
        {
            public boolean ok()
            {
                return BrowserView.statusCode == 2;
            }
        });
        waitForPage("o:P");
        assertTrue(text(canvas.mainView).contains(BrowserCanvas.getString(132)));
        assertEquals(server, BrowserView.activeServer);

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
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                if (exchange.getRequestURI().getPath().equals("/old"))
                {
                    exchange.getResponseHeaders().add("Location", "/new");
                    exchange.sendResponseHeaders(302, -1);
                }
                else
                {
                    byte[] page = "<title>New</title><p>Moved here.</p>".getBytes("UTF-8");
                    exchange.getResponseHeaders().add("Content-Type", "text/html");
                    exchange.sendResponseHeaders(200, page.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(page);
                    out.close();
                }
                exchange.close();
            }
        });
        site.start();
        try
        {
            String base = "http://127.0.0.1:" + site.getAddress().getPort();
            canvas.go(base + "/old");
            PageLoader page = waitForPage("/new");
            assertEquals("New", page.pageState[1]);
            assertEquals(base + "/new", page.redirectUrl);
            assertEquals(base + "/new", canvas.mainView.getHistoryString(canvas.mainView.historyPosition));
        }
        finally
        {
            site.stop(0);
        }
    }
}
