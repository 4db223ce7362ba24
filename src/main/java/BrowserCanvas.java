/*
 * Runs the browser's full-screen main screen, which holds a page view and, while a menu is open, a
 * menu view in front of it. Key presses, pointer events and commands go to whichever view is in
 * front. loadUrl either opens the menu view, runs an "o:" command here, or navigates the page
 * view. A status line at the bottom shows the two soft-key labels and, between them, a progress
 * bar or the page title. Pages that are left are kept newest first for going back, and are dropped
 * oldest first when memory runs short. Settings and bookmarks are serialized into record stores.
 * resetFonts must run before the page view is built, because its height subtracts statusBarHeight.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * The main screen: the page view, the menu view over it and the status line. Keys, pointer
 * events and commands go to the view in front; "o:" addresses that are commands are run here.
 */
public final class BrowserCanvas extends Canvas implements CommandListener
{
    /**
     * Eighteen slots, of which the constructor fills 11 (1, 2, 4, 5, 6, 7, 9, 10, 11, 13, 17); the
     * rest stay null. Commands are told apart by identity, not label: slots 6 and 10 are both
     * "OK", but commandAction only reacts to commands[10]. The array is static, so a second canvas
     * would overwrite the shared entries.
     */
    public static Command[] commands = new Command[18];
    public static byte[] formIcon;
    /**
     * Set by resetFonts; PageElement falls back to it when BrowserView.inputFont is null.
     */
    public static Font defaultFont;

    /**
     * BrowserMidlet uses it to bring the canvas back when the app is started again.
     */
    public Display display;
    public BrowserView mainView;
    // the open menu, null while none is shown
    public BrowserView headerView;
    /**
     * A single timer thread runs both the progress task and the key-repeat task; the exit command
     * cancels it.
     */
    public Timer timer = new Timer();
    // the pages kept for going back, newest first
    public Vector cachedPages = new Vector();
    /**
     * The form element that receives the text typed in the address box; every command from another
     * screen clears it.
     */
    public PageElement commandItem;
    /**
     * Filled by hideStatus from the tracked loader's copy of the bytes it read.
     */
    public OutputBuffer savedPage;
    /**
     * Set by setMeta when the meta name is "sms".
     */
    public String smsText;
    /**
     * Set by a '#' press while it is clear, and cleared by the soft keys. While it is set, digits
     * skip access-key selection and a further '#' goes on to handleKey.
     */
    public boolean pendingKeyCheck;
    public boolean isAutoLoadFlag;
    public boolean isAnimating;
    public boolean animateForward;
    public boolean hideScrollbar;
    public boolean reloadPending;
    public int animationX;
    /**
     * The font height plus 4, from resetFonts; the page view gets the screen height minus this.
     */
    public int statusBarHeight;
    private final MIDlet midlet;
    /**
     * paint draws this loader's progress, and hideStatus keeps its bytes as the saved page.
     */
    private PageLoader trackedLoader;
    /**
     * No commands are added to the canvas, so these two fields are its soft keys: key codes -6 and
     * -7 fire them and paint draws their labels.
     */
    private Command leftCommand;
    private Command rightCommand;
    /**
     * Non-null while progress is shown; paint uses it to choose between the bar and the title.
     */
    private TimerTask progressTask;
    private TimerTask repeatTask;
    /**
     * keyRepeated passes the time since this press to the view.
     */
    private long keyDownTime;
    /**
     * Records whether the last paint had a menu, so that the first paint after the menu closes
     * redraws the page under it.
     */
    private boolean menuShown;

    public BrowserCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        commands[1] = new Command("Select", Command.OK, 1);
        commands[2] = new Command("Options", Command.SCREEN, 1);
        commands[4] = new Command("Back", Command.BACK, 1);
        commands[5] = new Command("Cancel", Command.CANCEL, 1);
        commands[6] = new Command("OK", Command.OK, 1);
        commands[7] = new Command("Save", Command.OK, 1);
        commands[9] = new Command("Open", Command.OK, 1);
        commands[10] = new Command("OK", Command.OK, 1);
        commands[11] = new Command("Cancel", Command.CANCEL, 1);
        commands[13] = new Command("Help", Command.HELP, 1);
        commands[17] = new Command("Menu", Command.SCREEN, 1);
        // the soft key labels are drawn on the status line
        setFullScreenMode(true);
        // This must come before the next line, because statusBarHeight is 0 until resetFonts sets
        // it.
        resetFonts();
        mainView = new BrowserView(this, getWidth(), getHeight() - statusBarHeight, 0, 0, 4, 2);
    }

    // strings and fonts

    public static String getString(int id)
    {
        // An id out of range gives an empty string instead of an exception.
        return id >= 0 && id < BrowserView.labels.length ? BrowserView.labels[id] : "";
    }

    /**
     * The address of an internal page or command of the given type.
     */
    public static String getPageUrl(int type)
    {
        // For example, getPageUrl('B') gives "o:B".
        return "o:" + (char) type;
    }

    public static int getFontHeight(Font font)
    {
        return font.getHeight();
    }

    public static int measureString(Font font, String text)
    {
        return font.stringWidth(text);
    }

    /**
     * Cuts the text to the width, ending it with the suffix ("..." when null).
     */
    public static String fitText(Font font, String text, int width, String suffix)
    {
        // Null text comes back as null, and text that already fits comes back unchanged without a
        // suffix.
        if (text == null || font.stringWidth(text) <= width)
        {
            return text;
        }
        if (suffix == null)
        {
            suffix = "...";
        }
        int length = text.length();
        // Removes one character at a time from the end, measuring the cut text plus the suffix
        // each time. If not even the suffix alone fits, length reaches 0 and only the suffix is
        // returned, which can still be wider than width.
        while (length > 0 && font.stringWidth(text.substring(0, length) + suffix) > width)
        {
            length--;
        }
        return text.substring(0, length) + suffix;
    }

    /**
     * Builds the fonts for the font size setting.
     */
    public void resetFonts()
    {
        // Font.getFont accepts only Font's SIZE_ constants as the size, so fontSize must hold one
        // of them.
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, BrowserView.fontSize);
        BrowserView.inputFont = defaultFont;
        // The extra 4 pixels leave a 2-pixel margin, since labels are drawn at top + 2. For
        // example, a 16-pixel font gives a 20-pixel status line.
        statusBarHeight = getFontHeight(defaultFont) + 4;
    }

    /**
     * Fits the page view to the screen and the fonts.
     */
    public void relayout()
    {
        // The menu was sized for the old screen, so it is closed rather than resized.
        headerView = null;
        mainView.viewWidth = getWidth();
        // The content is narrower than the view by the scroll bar's width.
        mainView.contentWidth = getWidth() - BrowserView.scrollBarWidth;
        mainView.viewHeight = -1;
        mainView.setViewHeight(getHeight() - statusBarHeight);
        mainView.needsLayout = true;
        repaint();
    }

    protected void sizeChanged(int w, int h)
    {
        // setFullScreenMode in the constructor can trigger a size change before mainView is
        // assigned; the null check covers that case.
        if (mainView != null)
        {
            relayout();
        }
    }

    // the record stores

    /**
     * Writes the settings in the order BrowserView.loadSettings reads them.
     */
    public static void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Field order and sizes are the format: adding, moving or resizing a field shifts
            // every field after it for the reader. The zero-filled blocks (16, 3 and 62 bytes)
            // keep later fields at their offsets.
            out.writeByte(9);
            out.writeUTF(BrowserView.getSetting(1));
            out.writeUTF(BrowserView.activeServer);
            out.write(new byte[16]);
            out.writeByte(32);
            out.writeBoolean(BrowserView.showImages);
            out.writeBoolean(BrowserView.highQuality);
            out.writeBoolean(BrowserView.isWide);
            out.writeBoolean(BrowserView.isHistoryEnabled);
            out.writeBoolean(BrowserView.altLayout);
            out.writeLong(BrowserView.trafficIn);
            out.writeLong(BrowserView.trafficOut);
            out.writeUTF(BrowserView.versionLabel);
            out.writeUTF(BrowserView.getSetting(0));
            out.writeUTF(BrowserView.partnerId);
            out.writeInt(BrowserView.serverState);
            out.writeInt(BrowserView.fontSize);
            out.writeBoolean(BrowserView.isFirstRun);
            out.writeByte(BrowserView.logoVariant);
            out.writeInt(BrowserView.cacheRecordId);
            out.writeInt(BrowserView.cacheRecordAlt);
            out.write(new byte[3]);
            out.writeShort(BrowserView.versionCode);
            out.writeInt(BrowserView.resumeId);
            out.writeBoolean(BrowserView.isStandalone);
            out.write(new byte[62]);
            out.writeBoolean(BrowserView.autoFontSize);
            // An IOException skips this call, so the settings are left unwritten and nothing is
            // reported.
            BrowserView.saveRecords("s", bytes.toByteArray(), null);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Writes the bookmarks as PageLoader.loadList reads them back.
     */
    public static void saveBookmarks()
    {
        // Each bookmark becomes one record: a 0 byte, item[0] and item[1] as UTF strings (a null
        // item[1] is written as ""), a 0 short, and item[3] as a byte (0 when null). item[2] is
        // not stored.
        Vector records = new Vector();
        try
        {
            for (int i = 0; i < BrowserView.pageRecords.size(); i++)
            {
                Object[] item = BrowserView.getPageRecord(i);
                // Entries without item[0] are left out, so they are gone after the list is saved
                // and reloaded.
                if (item == null || item[0] == null)
                {
                    continue;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(0);
                out.writeUTF((String) item[0]);
                out.writeUTF(item[1] != null ? (String) item[1] : "");
                out.writeShort(0);
                out.writeByte(item[3] != null ? ((Byte) item[3]).byteValue() : 0);
                records.addElement(bytes.toByteArray());
            }
        }
        catch (IOException e)
        {
            // If any record fails, nothing is written and the store keeps its earlier contents.
            return;
        }
        BrowserView.saveRecords("bm", null, records);
    }

    /**
     * Asks the server to start the session anew and keeps the settings.
     */
    public static void reset()
    {
        BrowserView.sendReset = true;
        saveSettings();
    }

    // loading

    public void go(String url)
    {
        loadUrl(url, null, null);
    }

    public void loadUrl(String url)
    {
        loadUrl(url, null, null);
    }

    /**
     * Opens a page in the page view, a menu in the menu view, or runs an "o:" command.
     */
    public void loadUrl(String url, String referrer, String postData)
    {
        int type = BrowserView.getLinkType(url);
        // Link types 'B', 'C' and 'D' open in the menu view. It is created on first use, 2 pixels
        // narrower than the screen and placed at x = 2.
        if (type == 'B' || type == 'C' || type == 'D')
        {
            if (headerView == null)
            {
                headerView = new BrowserView(this, getWidth() - 2, getHeight() - statusBarHeight, 2, 0, 4, 4);
            }
            // The width is set again on every call, so a reused menu view follows the current
            // screen width.
            headerView.viewWidth = getWidth() - 2;
            headerView.navigate(url, false, false, referrer, postData, null);
            // While the menu is open, the soft keys are Select and Cancel; updateCommands leaves
            // them alone as long as headerView is set.
            setCommands(commands[1], commands[11]);
            repaint();
            return;
        }
        // Any other address closes the menu before it runs.
        headerView = null;
        updateCommands();
        // The focused item's index is taken before the switch because the bookmark commands need
        // it; it stays -1 when no page is loaded.
        int index = -1;
        if (mainView.loader != null)
        {
            index = mainView.loader.itemIndexOf(mainView.focusedNode);
        }
        switch (type)
        {
            case 'Q':
                showUrlBox(null);
                return;
            case 'O':
                // Cancelling the timer stops the progress and repeat tasks before the app ends.
                timer.cancel();
                midlet.notifyDestroyed();
                return;
            case 'T':
                mainView.reloadPage();
                return;
            case 'S':
                mainView.goForward();
                return;
            case 'b':
            case 'c':
            case 'd':
                // a command on the bookmark focused in the list
                Vector items = BrowserView.pageRecords;
                // Does nothing when no item is focused or the index is past the bookmark list.
                if (index < 0 || items == null || index >= items.size())
                {
                    return;
                }
                Object item = items.elementAt(index);
                items.removeElementAt(index);
                if (type != 'd')
                {
                    // 'b' moves the bookmark up one place and 'c' moves it down one, clamped to
                    // the list; 'd' skips this step and so deletes it. For example, 'b' on index 0
                    // inserts at max(0, -1) = 0, leaving it first.
                    items.insertElementAt(item, Math.max(0, Math.min(items.size(), index + (type == 'b' ? -1 : 1))));
                }
                saveBookmarks();
                // The list page is reloaded so it shows the new order.
                mainView.reloadPage();
                return;
            default:
                mainView.navigate(url, false, true, referrer, postData, null);
                repaint();
                return;
        }
    }

    public void showUrlBox(String text)
    {
        // The box uses commands[10] and [11], which commandAction handles in its branch for other
        // screens; OK loads the typed address.
        TextBox box = BrowserView.newUrlBox();
        if (text != null)
        {
            box.setString(text);
        }
        box.addCommand(commands[10]);
        box.addCommand(commands[11]);
        BrowserView.addHelpCommand(box);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    public void showMenu()
    {
        // Opening type 'B' goes through loadUrl into the menu view.
        loadUrl(getPageUrl('B'));
    }

    public void showAlert(String text)
    {
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        // The alert closes after 3 seconds and then returns to the canvas.
        alert.setTimeout(3000);
        display.setCurrent(alert, this);
    }

    public void showError(String text)
    {
        // The progress bar is removed first, so it does not stay on screen behind the error.
        hideStatus();
        showAlert(text);
    }

    /**
     * The loader whose progress the status line shows.
     */
    public void trackLoader(PageLoader loader, boolean reload)
    {
        trackedLoader = loader;
    }

    public synchronized void showProgress()
    {
        // Only one progress task runs at a time; later calls just refresh the soft keys. The task
        // first runs immediately and then every 250 ms.
        if (progressTask == null)
        {
            progressTask = new TimeoutTask(this, 17);
            timer.schedule(progressTask, 0, 250);
        }
        updateCommands();
    }

    public synchronized void hideStatus()
    {
        if (progressTask != null)
        {
            // Cancelling and clearing the field also makes paint show the title again in place of
            // the bar.
            progressTask.cancel();
            progressTask = null;
        }
        // The bytes are kept only when the tracked loader's displayState is 8 and it read from a
        // server stream.
        if (trackedLoader != null && trackedLoader.displayState == 8 && trackedLoader.reader != null)
        {
            // the last page from the server is kept as the saved page
            savedPage = trackedLoader.reader.page;
        }
        updateCommands();
        repaint();
    }

    /**
     * A new page is about to replace the one in the page view.
     */
    public void prepareNewPage()
    {
        headerView = null;
        stopRepeat();
    }

    /**
     * The page view shows another page: its commands and title.
     */
    public void refreshPage()
    {
        updateCommands();
        repaint();
        // The reload waits until loading is over; until then the flag stays set for a later call.
        if (reloadPending && !mainView.isLoadingState())
        {
            // the server asked for the page before to be shown fresh
            reloadPending = false;
            mainView.reloadPage();
        }
    }

    private void updateCommands()
    {
        // While the menu is open, its Select and Cancel keys stay in place.
        if (headerView != null)
        {
            return;
        }
        PageLoader page = mainView.loader;
        // A page's own soft commands take precedence over the defaults, Menu (17) and Back (4).
        Command left = page != null && page.leftCommand != null ? page.leftCommand : commands[17];
        Command right = page != null && page.rightCommand != null ? page.rightCommand : commands[4];
        if (mainView.isLoadingState())
        {
            // While loading, the right key becomes Cancel (5), which commandAction turns into
            // cancelLoad.
            right = commands[5];
        }
        setCommands(left, right);
    }

    private void setCommands(Command left, Command right)
    {
        leftCommand = left;
        rightCommand = right;
        // The labels are drawn on the canvas, so a change needs a repaint.
        repaint();
    }

    public void setMeta(String name, String value)
    {
        if ("sms".equals(name))
        {
            smsText = value;
        }
    }

    // the page cache and memory

    /**
     * Keeps a page that is left for going back to it; pages written on the phone and pages not
     * loaded in full are not kept.
     */
    public void addToHistory(PageLoader page)
    {
        // Only a page with displayState 8 that is not a special URL and is not already in the list
        // is kept. It goes in at index 0, the newest.
        if (page != null && page.displayState == 8 && !page.isSpecialUrl() && !cachedPages.contains(page))
        {
            cachedPages.insertElementAt(page, 0);
            // The eleventh page drops one of the oldest through reclaimMemory, bringing the list
            // back to 10.
            if (cachedPages.size() > 10)
            {
                reclaimMemory(1);
            }
        }
    }

    public PageLoader findCached(String url, String historyUrl)
    {
        for (int i = 0; i < cachedPages.size(); i++)
        {
            PageLoader page = (PageLoader) cachedPages.elementAt(i);
            // Matches on either the address or the history address; both arguments must be
            // non-null because equals is called on them.
            if (url.equals(page.getUrl()) || historyUrl.equals(page.getHistoryUrl(true)))
            {
                return page;
            }
        }
        return null;
    }

    /**
     * Drops the oldest kept pages, at most count of them; false when none was left to drop.
     */
    public boolean reclaimMemory(int count)
    {
        boolean dropped = false;
        // Walks from the end, where the oldest pages are. The page shown in the page view is
        // skipped, so it stays even when it is the oldest.
        for (int i = cachedPages.size() - 1; i >= 0 && count > 0; i--)
        {
            PageLoader page = (PageLoader) cachedPages.elementAt(i);
            if (page != mainView.loader)
            {
                cachedPages.removeElementAt(i);
                page.releaseBuffers();
                dropped = true;
                count--;
            }
        }
        return dropped;
    }

    public void dropImages(PageLoader keep, boolean collect)
    {
        for (int i = 0; i < cachedPages.size(); i++)
        {
            PageLoader page = (PageLoader) cachedPages.elementAt(i);
            if (page != keep)
            {
                // Only the images go; the pages stay in the list.
                page.imageCache = null;
            }
        }
        if (collect)
        {
            System.gc();
        }
    }

    public void clearCaches()
    {
        // Drops every kept page except the one on screen.
        reclaimMemory(cachedPages.size());
        System.gc();
    }

    /**
     * Frees memory after an allocation failed, more with each attempt.
     */
    public void setStatus(int attempt)
    {
        // The response grows with the attempt number. Attempt 0 drops the other pages' images
        // without collecting garbage. Attempt 1 also collects and drops the oldest page. Attempt 2
        // drops two pages, then all the rest, and collects again.
        dropImages(mainView.loader, attempt > 0);
        if (attempt > 0)
        {
            reclaimMemory(attempt);
        }
        if (attempt > 1)
        {
            clearCaches();
        }
    }

    // painting

    public void requestRedraw()
    {
        repaint();
    }

    public void repaintRegion(int x, int y, int width, int height)
    {
        repaint(x, y, width, height);
    }

    protected void paint(Graphics g)
    {
        // The page is also redrawn on the first paint after the menu closes, using the previous
        // paint's menuShown, so the menu's leftovers are cleared.
        if (headerView != null || menuShown)
        {
            // the page under a menu, or where one was, is drawn again
            mainView.isPainted = false;
        }
        menuShown = headerView != null;
        mainView.paint(g);
        int top = getHeight() - statusBarHeight;
        if (headerView != null)
        {
            // menus open above the status line
            headerView.viewTop = Math.max(2, Math.min(headerView.viewTop, top - headerView.viewHeight - 2));
            BrowserView.drawFocusBox(g, headerView);
        }
        // From here on, drawing is clipped to the status line, so the labels cannot spill onto the
        // page.
        g.setClip(0, top, getWidth(), statusBarHeight);
        BrowserView.fillColorRect(g, 0, top, getWidth(), statusBarHeight, 0xE6E6E6);
        g.setColor(0x5C5C5C);
        g.drawLine(0, top, getWidth(), top);
        g.setColor(0);
        // The status line is split into thirds: the left label, the middle bar or title, and the
        // right label, each cut to one third of the width.
        int third = getWidth() / 3;
        if (leftCommand != null)
        {
            BrowserView.drawText(g, defaultFont, fitText(defaultFont, leftCommand.getLabel(), third, null), 3,
                                 top + 2);
        }
        if (rightCommand != null)
        {
            String label = fitText(defaultFont, rightCommand.getLabel(), third, null);
            // The right label ends 3 pixels from the right edge.
            BrowserView.drawText(g, defaultFont, label, getWidth() - measureString(defaultFont, label) - 3,
                                 top + 2);
        }
        PageLoader loading = trackedLoader;
        // A total progress of 0 shows the title instead, which also avoids dividing by zero.
        if (progressTask != null && loading != null && loading.getProgress() > 0)
        {
            // The product is computed as a long so large byte counts cannot overflow, and it is
            // capped at the bar's width. For example, a third of 80 with 300 of 1200 done fills 20
            // pixels.
            int done = (int) Math.min(third, (long) loading.getProgressDone() * third / loading.getProgress());
            g.drawRect(third, top + 3, third, statusBarHeight - 6);
            BrowserView.fillColorRect(g, third, top + 3, done, statusBarHeight - 6, 0x5C5C5C);
        }
        else if (mainView.loader != null && mainView.loader.pageState[1] != null)
        {
            // the page title between the soft key labels
            String title = fitText(defaultFont, (String) mainView.loader.pageState[1], third, null);
            // The shift binds more loosely than the minus, so this is (width - title width) / 2,
            // which centers the title. For example, 240 and 60 give 90.
            BrowserView.drawText(g, defaultFont, title, getWidth() - measureString(defaultFont, title) >> 1,
                                 top + 2);
        }
    }

    // keys and pointer

    private BrowserView frontView()
    {
        return headerView != null ? headerView : mainView;
    }

    protected void keyPressed(int keyCode)
    {
        // The time is recorded for every press, soft keys included, and used by keyRepeated.
        keyDownTime = System.currentTimeMillis();
        if (keyCode == -6 || keyCode == -7)
        {
            // the left and right soft keys; they end a pending '#' shortcut as any other key does
            pendingKeyCheck = false;
            commandAction(keyCode == -6 ? leftCommand : rightCommand, this);
            return;
        }
        BrowserView view = frontView();
        if (view.loader == null)
        {
            return;
        }
        // The first '#' only sets the flag and is consumed.
        if (keyCode == '#' && !pendingKeyCheck)
        {
            pendingKeyCheck = true;
            return;
        }
        int focused = view.loader.getByteAt(view.focusedNode);
        // Digits try access-key links unless the focused node's byte is 'x' or 'p'. A digit that
        // matches no link falls through to handleKey.
        if (!pendingKeyCheck && keyCode >= '0' && keyCode <= '9' && focused != 'x' && focused != 'p'
            && selectByKey(view, keyCode))
        {
            return;
        }
        view.handleKey(toKey(keyCode), 0);
    }

    protected void keyRepeated(int keyCode)
    {
        BrowserView view = frontView();
        // Only negative (non-character) key codes repeat. The elapsed milliseconds plus 1 is at
        // least 1, which tells these calls apart from presses, which pass 0.
        if (view.loader != null && keyCode < 0)
        {
            view.handleKey(toKey(keyCode), (int) (System.currentTimeMillis() - keyDownTime) + 1);
        }
    }

    protected void keyReleased(int keyCode)
    {
        stopRepeat();
    }

    /**
     * Digits, '*' and '#' are passed as they are, the other keys as their game action.
     */
    private int toKey(int keyCode)
    {
        // && binds tighter than ||, so this accepts '*', '#' or a digit; for example, '5' comes
        // back as 53 and the arrow keys become game actions.
        if (keyCode == '*' || keyCode == '#' || keyCode >= '0' && keyCode <= '9')
        {
            return keyCode;
        }
        return getGameAction(keyCode);
    }

    /**
     * Follows the link whose access key is the digit: the byte before the link holds the key plus
     * 128 (menus) or plus 192 (lists).
     */
    private boolean selectByKey(BrowserView view, int key)
    {
        PageLoader page = view.loader;
        // A page without focusable nodes matches no digit.
        for (int i = 0; page.focusableNodes != null && i < page.focusableNodes.length; i++)
        {
            int node = page.focusableNodes[i];
            // The byte is masked to 0–255 before comparing. For example, key '3' (51) needs 179 or
            // 243.
            int code = page.getByteAt(node - 1) & 0xff;
            // The matching node's own byte must also be 76.
            if (node > 0 && page.getByteAt(node) == 76 && (code == key + 128 || code == key + 192))
            {
                view.setFocusedNode(node);
                // 8 is Canvas.FIRE, the same key the Select command sends.
                view.handleKey(8, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Repeats a page scroll in the given key's direction until stopRepeat.
     */
    public synchronized void setScrollState(final int key)
    {
        // Any earlier repeat is stopped first. The first scroll comes after 400 ms, then one every
        // 200 ms, always on the page view.
        stopRepeat();
        repeatTask = new TimerTask()
        {
            public void run()
            {
                mainView.handleKey(key, 1);
            }
        };
        timer.schedule(repeatTask, 400, 200);
    }

    public synchronized void stopRepeat()
    {
        if (repeatTask != null)
        {
            repeatTask.cancel();
            repeatTask = null;
        }
    }

    protected void pointerPressed(int x, int y)
    {
        // A tap in the left or right third of the status line acts as that soft key; the middle
        // third does nothing. For example, on a 240-pixel screen x < 80 is left and x > 160 is
        // right. The border row itself belongs to the view, because the test is strict.
        if (y > getHeight() - statusBarHeight)
        {
            if (x < getWidth() / 3 || x > getWidth() * 2 / 3)
            {
                keyPressed(x < getWidth() / 3 ? -6 : -7);
            }
            return;
        }
        // A tap outside an open menu only closes it.
        if (headerView != null && !headerView.containsPoint(x, y))
        {
            headerView = null;
            updateCommands();
            repaint();
            return;
        }
        if (frontView().loader != null)
        {
            frontView().handlePointerPress(x, y);
        }
    }

    protected void pointerDragged(int x, int y)
    {
        if (frontView().loader != null)
        {
            frontView().handlePointerDrag(x, y);
        }
    }

    protected void pointerReleased(int x, int y)
    {
        stopRepeat();
        if (frontView().loader != null)
        {
            frontView().handlePointerRelease(x, y);
        }
    }

    // commands

    public void commandAction(Command c, Displayable d)
    {
        PageLoader page = mainView.loader;
        if (d != this)
        {
            // the text box of a form control, or the address box
            display.setCurrent(this);
            if (d instanceof ElementTextBox)
            {
                PageElement element = ((ElementTextBox) d).element;
                // Only OK writes the text back; Cancel leaves the element's value unchanged.
                if (c == commands[10])
                {
                    element.value = ((TextBox) d).getString();
                    mainView.submitElement(element, page);
                    // a form that nothing else sends, no submit control nor Save, is sent on OK
                    boolean send = element.action != null && !element.autoSubmit && page.leftCommand != commands[7];
                    for (int i = 0; i < page.elements.length; i++)
                    {
                        PageElement other = page.elements[i];
                        // Any element in the same form with type 117 ('u') or 105 ('i') clears the
                        // flag; && binds tighter than || here.
                        send &= other == null || other.formId != element.formId || other.type != 117 && other.type != 105;
                    }
                    if (send)
                    {
                        // Sends the form with a query built from all the page's elements.
                        loadUrl(element.action, page.referrer, BrowserView.buildQueryString(page.elements, element));
                    }
                }
                requestRedraw();
            }
            else if (c == commands[10])
            {
                String url = ((TextBox) d).getString();
                // OK in the address box also copies the address into the waiting form element, if
                // there is one.
                if (commandItem != null)
                {
                    commandItem.value = url;
                }
                go(url);
            }
            commandItem = null;
            return;
        }
        // While the menu is open, every command except Select just closes it.
        if (headerView != null && c != commands[1])
        {
            headerView = null;
            updateCommands();
            repaint();
            return;
        }
        if (c == commands[1] || c == commands[9])
        {
            if (frontView().loader != null)
            {
                frontView().handleKey(8, 0);
            }
        }
        else if (c == commands[2])
        {
            go(getPageUrl('D'));
        }
        else if (c == commands[7])
        {
            // the page's form is sent to its action
            PageElement first = page != null && page.elements != null ? page.elements[0] : null;
            if (first != null)
            {
                loadUrl(first.action, page.referrer, BrowserView.buildQueryString(page.elements, first));
            }
        }
        else if (c == commands[10] && mainView.activeElement != null)
        {
            // the options chosen on a multiple select page go back to its form
            PageElement select = mainView.activeElement;
            // The form page is read before goBack, because going back changes the view.
            PageLoader form = mainView.pendingDocument;
            select.cachedText = null;
            mainView.activeElement = null;
            // Going back comes before submitElement, so the choice lands on the form page that is
            // shown again.
            mainView.goBack(false);
            mainView.submitElement(select, form);
        }
        else if (c == commands[5] && mainView.isLoadingState())
        {
            mainView.cancelLoad(false);
        }
        else if (c == commands[13])
        {
            go(getPageUrl('J'));
        }
        else if (c == commands[17])
        {
            showMenu();
        }
        else
        {
            // Back, and any command not matched above, goes back one page.
            mainView.goBack(false);
        }
    }
}
