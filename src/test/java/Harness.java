import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the stand-in server and the midlet in MicroEmulator without a window, and drives the
 * main screen; the test classes extend it.
 */
public class Harness
{
    public static BrowserCanvas canvas;
    public static ProxyStub stub;
    public static String server;
    private static File home;

    @BeforeClass
    public static void startBrowser() throws Exception
    {
        stub = ProxyStub.start(0);
        server = "http://127.0.0.1:" + stub.port() + "/";
        start(server);
    }

    @AfterClass
    public static void stopServer()
    {
        stub.stop();
    }

    /**
     * Starts the browser, or starts it again, with its server setting pointed at the given address.
     */
    public static BrowserCanvas start(String server) throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("browser.server", server);
        if (home == null)
        {
            // the record stores go to a folder of this test's own, kept across restarts
            home = new File("target/home-" + System.nanoTime());
            home.mkdirs();
            System.setProperty("user.home", home.getAbsolutePath());
        }
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "BrowserMidlet"});
        waitFor(new Check()
        {
            public boolean ok()
            {
                Displayable current = display().getCurrent();
                return current instanceof BrowserCanvas && current != canvas
                       && ((BrowserCanvas) current).mainView.loader != null;
            }
        });
        canvas = (BrowserCanvas) display().getCurrent();
        paint();
        return canvas;
    }

    public static Display display()
    {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Paints the screen once, as the device does, so that the views know their hit areas.
     */
    public static void paint()
    {
        onEventThread(new Runnable()
        {
            public void run()
            {
                Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
                canvas.paint(screen.getGraphics());
            }
        });
    }

    public static void key(final int keyCode)
    {
        onEventThread(new Runnable()
        {
            public void run()
            {
                canvas.keyPressed(keyCode);
                canvas.keyReleased(keyCode);
            }
        });
        paint();
    }

    /**
     * Presses the pointer at one point, drags it to another and releases it there.
     */
    public static void drag(final int x, final int y, final int toX, final int toY)
    {
        onEventThread(new Runnable()
        {
            public void run()
            {
                canvas.pointerPressed(x, y);
                if (toX != x || toY != y)
                {
                    canvas.pointerDragged(toX, toY);
                }
                canvas.pointerReleased(toX, toY);
            }
        });
        paint();
    }

    /**
     * Runs the events on the emulator's event thread, where the device also paints, and waits.
     */
    private static void onEventThread(Runnable events)
    {
        final Runnable[] done = {null};
        final Runnable run = events;
        display().callSerially(new Runnable()
        {
            public void run()
            {
                try
                {
                    run.run();
                }
                finally
                {
                    synchronized (done)
                    {
                        done[0] = this;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done)
        {
            long end = System.currentTimeMillis() + 15000;
            while (done[0] == null && System.currentTimeMillis() < end)
            {
                try
                {
                    done.wait(100);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    /**
     * The text and link addresses of the page in the view, as it was laid out.
     */
    public static String text(BrowserView view) throws Exception
    {
        return new String(view.loader.pageData, "UTF-8");
    }

    /**
     * The address of a test page, served by the stand-in as a file: address.
     */
    public static String site(String name) throws Exception
    {
        return Harness.class.getResource("/site/" + name).toString().replace("file:/", "file:///");
    }

    /**
     * Waits until the page view shows a page whose address ends with the suffix.
     */
    public static PageLoader waitForPage(String suffix) throws Exception
    {
        return waitForPage(suffix, true);
    }

    /**
     * Waits until the page view shows a page whose address ends with, or starts with, the text.
     */
    public static PageLoader waitForPage(final String text, final boolean atEnd) throws Exception
    {
        waitFor(new Check()
        {
            public boolean ok()
            {
                PageLoader page = canvas.mainView.loader;
                return page != null && (atEnd ? page.getUrl().endsWith(text) : page.getUrl().startsWith(text))
                       && page.displayState == 8
                       && !canvas.mainView.isLoadingState();
            }
        });
        paint();
        return canvas.mainView.loader;
    }

    /**
     * Presses down or up until the view's focus is on the node, as a user would.
     */
    public static void focus(BrowserView view, int node)
    {
        for (int i = 0; i < 50 && view.focusedNode != node; i++)
        {
            key(view.focusedNode < node ? -2 : -1);
        }
        if (view.focusedNode != node)
        {
            throw new AssertionError("node " + node + " not reached");
        }
    }

    /**
     * Selects a form control, as select on it does.
     */
    public static void select(PageElement element)
    {
        focus(canvas.mainView, canvas.mainView.loader.focusableNodes[element.linkIndex]);
        key(-5);
    }

    /**
     * Types the text into a text field's box and leaves the box by OK or by Cancel.
     */
    public static void type(PageElement element, String text, boolean ok) throws Exception
    {
        select(element);
        TextBox box = (TextBox) waitForScreen(ElementTextBox.class);
        box.setString(text);
        canvas.commandAction(BrowserCanvas.commands[ok ? 10 : 11], box);
        waitForScreen(BrowserCanvas.class);
    }

    /**
     * Waits until the screen shows a displayable of the type.
     */
    public static Object waitForScreen(final Class type) throws Exception
    {
        waitFor(new Check()
        {
            public boolean ok()
            {
                return type.isInstance(display().getCurrent());
            }
        });
        return display().getCurrent();
    }

    /**
     * Moves the focus to the link to the page.
     */
    public static void focusLink(String name) throws Exception
    {
        PageLoader page = canvas.mainView.loader;
        for (int i = 0; i < page.focusableNodes.length; i++)
        {
            String url = page.getPageText(page.focusableNodes[i]);
            if (url != null && url.endsWith(name))
            {
                focus(canvas.mainView, page.focusableNodes[i]);
                return;
            }
        }
        throw new AssertionError("no link to " + name);
    }

    /**
     * Selects the item of the open menu whose address starts with the text.
     */
    public static void pick(String item) throws Exception
    {
        waitFor(new Check()
        {
            public boolean ok()
            {
                return canvas.headerView != null && canvas.headerView.loader.displayState == 8;
            }
        });
        PageLoader menu = canvas.headerView.loader;
        for (int i = 0; i < menu.focusableNodes.length; i++)
        {
            String url = menu.getPageText(menu.focusableNodes[i]);
            if (url != null && url.startsWith(item))
            {
                focus(canvas.headerView, menu.focusableNodes[i]);
                key(-5);
                return;
            }
        }
        throw new AssertionError(item + " not in the menu");
    }

    public interface Check
    {
        boolean ok() throws Exception;
    }

    public static void waitFor(Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
