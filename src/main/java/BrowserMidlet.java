import javax.microedition.midlet.MIDlet;

/**
 * The start: loads the strings, the server information, the settings and the bookmarks, then
 * shows the main screen on the home page. The system property "browser.server" points the
 * browser at another server.
 */
public final class BrowserMidlet extends MIDlet
{
    private BrowserCanvas canvas;

    protected void startApp()
    {
        if (canvas != null)
        {
            canvas.display.setCurrent(canvas);
            return;
        }
        BrowserView.loadStrings();
        BrowserView.loadServerInfo();
        BrowserView.loadSettings();
        String server = BrowserView.getSystemProperty("browser.server");
        if (server != null && server.length() > 0)
        {
            BrowserView.serverUrls = new String[] {server};
            BrowserView.activeServer = server;
        }
        BrowserView.memorySize = Runtime.getRuntime().totalMemory();
        BrowserView.platform = BrowserView.getSystemProperty("microedition.platform");
        BrowserView.checkSmallImageSupport();
        BrowserView.pageRecords = PageLoader.loadList(true, "bm", 0);
        if (BrowserView.pageRecords == null)
        {
            // the default bookmarks, span 2 of "/v"
            BrowserView.pageRecords = PageLoader.loadList(false, null, 66);
        }
        canvas = new BrowserCanvas(this);
        canvas.display.setCurrent(canvas);
        canvas.go(BrowserView.homePage);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
