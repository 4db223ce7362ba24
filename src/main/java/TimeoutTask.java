import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A job run later on the canvas timer or on a thread of its own; the code tells which.
 */
public final class TimeoutTask extends TimerTask
{
    public Vector resources = new Vector();
    public PageLoader loader;
    private final BrowserCanvas canvas;
    private final int code;

    public TimeoutTask(BrowserCanvas canvas, int code)
    {
        this.canvas = canvas;
        this.code = code;
    }

    public final void run()
    {
        switch (code)
        {
            case 6:
                // the home page, laid out again after a font change
                canvas.loadUrl(BrowserView.homePage);
                break;

            case 9:
                // test each server address and show the result on the server page
                BrowserView.serverState = 1;
                canvas.go(BrowserCanvas.getPageUrl(80));
                BrowserView.serverStatus = new int[BrowserView.serverUrls.length];
                BrowserView.collapsedFlags = new boolean[BrowserView.serverUrls.length];
                for (int i = 0; i < BrowserView.serverUrls.length; i++)
                {
                    HttpConnection connection = null;
                    try
                    {
                        connection = (HttpConnection) Connector.open(BrowserView.serverUrls[i]);
                        connection.getResponseCode();
                        BrowserView.serverStatus[i] = 1;
                    }
                    catch (Throwable e)
                    {
                        BrowserView.serverStatus[i] = 0;
                    }
                    BrowserView.closeQuietly(connection);
                }
                BrowserView.serverState = 2;
                canvas.go(BrowserCanvas.getPageUrl(80));
                break;

            case 11:
                // the load took too long
                if (loader != null)
                {
                    loader.browserView.cancelLoad(true);
                }
                break;

            case 17:
                canvas.repaint();
                break;

            case 20:
                for (int i = 0; i < resources.size(); i++)
                {
                    BrowserView.closeQuietly(resources.elementAt(i));
                }
                resources.removeAllElements();
                break;

            case 25:
                // open a connection ahead of the first request
                try
                {
                    BrowserView.closeQuietly(Connector.open(BrowserView.activeServer));
                }
                catch (Throwable e)
                {
                }
                BrowserView.notifyLock(BrowserView.connectLock);
                break;

            default:
                break;
        }
    }
}
