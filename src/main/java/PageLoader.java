/*
 * Builds and lays out pages in a compact binary tag stream. Internal pages (home, menus, settings,
 * record lists and forms, select lists, about and status pages) are written locally through a
 * DataOutputStream into an OutputBuffer, then reopened as a BrowserView tag reader. Other URLs are
 * fetched on a background thread by run and openConnection, which sends the request headers as the
 * body of an HTTP POST. Both paths end in finishLoad and readPage: header tags size the tables in
 * initBuffers, then processElement re-encodes each tag into a layout buffer while tracking lines,
 * links, form elements, images and anchors. The view then queries those tables through getImage,
 * findLineOf, itemIndexOf and the link scanners, and hears about each load step through setState.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Implements Runnable so that load can hand any URL that is not an internal page to a new Thread,
 * which runs run() to fetch it.
 */
public final class PageLoader
        implements Runnable {

    /**
     * Stores the request in pageState, publishes the client version and user-agent strings in
     * BrowserView statics, builds the built-in font table and derives lineMaxWidth from the view's
     * margins. Nothing is fetched or built until load is called.
     */
    public PageLoader(BrowserCanvas canvas, BrowserView view, String url, String referrer,
            String postData, byte[] rawData) {
        // The value -1 means no anchor line has been found, no focus is saved and no link is open.
        // linkStack tracks up to 20 nested open links; processElement bounds-checks linkDepth
        // against it.
        anchorLine = -1;
        savedFocus = -1;
        linkDepth = -1;
        linkStack = new int[20];

        // set platform
        BrowserView.clientVersion = BrowserView.homeTitle + " lofi"
                + (BrowserView.buildVariant.length() > 0 ? " " : "") + BrowserView.buildVariant
                + (BrowserView.buildFlavor.length() > 0 ? " " : "") + BrowserView.buildFlavor
                + " v. 3.1.7248, 20070306";
        // This string is sent as request header 118 in openConnection.
        BrowserView.userAgent = BrowserView.homeTitle + "/3.1.7248/lofi/" + BrowserView.buildVariant
                + "/" + BrowserView.buildFlavor;

        // baseOffset is still 0 here, so the 13 built-in styles fill slots 0..12. initBuffers
        // rebuilds the table once the page header says how many page-defined fonts come first.
        initFontTable(13);
        this.canvas = canvas;
        browserView = view;
        this.referrer = referrer;
        addToRecent = true;
        // getUrl, getPostData and getRawData read these slots back. readPage and initBuffers later
        // fill slot 4 with the base URL, slot 1 with the title, slot 2 with the icon bytes, and
        // slots 5 and 6 with the page counts.
        pageState[0] = url;
        pageState[3] = postData;
        pageState[13] = rawData;

        // set private canvas information
        lineMaxWidth = view.viewWidth - view.leftMargin - view.rightPadding - BrowserView.scrollBarWidth;
    }

    // field definitions
    public int highlightTextColor;
    /**
     * Copied from the page header in readPage. getProgress returns it during layout state 6, and
     * the page info page shows it formatted.
     */
    public int contentLength;
    /**
     * Decoded images indexed by image number. getImage fills it lazily and releaseImages clears
     * half of it under memory pressure.
     */
    public Image[] imageCache;
    /**
     * Form elements in creation order. The stream stores an element's index right after its tag so
     * the renderer can find it here.
     */
    public PageElement[] elements;
    /**
     * requestId: not read or written in this class.
     */
    public int requestId;
    public int savedScroll;
    /**
     * Timestamp of the last repaint. readPage uses it to show a partial page at most every 500 ms.
     */
    private long lastRefreshTime;
    /**
     * Sent as request header 120. It also stops a matching anchor from becoming the scroll target
     * in processElement.
     */
    public boolean isReload;

    // the canvas and parent form
    public BrowserCanvas canvas;
    public BrowserView browserView;

    // connection state
    // cancelled by user
    public boolean isCancelled;
    /**
     * Together with inputStream and reader, these are handed to scheduleTask, which closes them on
     * a separate thread.
     */
    private HttpConnection connection;
    private InputStream inputStream;
    /**
     * Bottom of the last laid-out line, computed in finishPage from lineBottoms.
     */
    public int totalHeight;
    /**
     * Snapshot of the layout buffer taken in finishPage. getImage, getPageText, getByteAt and the
     * link scanners read offsets from it.
     */
    public byte[] pageData;
    /**
     * Every write helper goes through this stream. It is null until writeHeader or initBuffers
     * creates it, and again after releaseBuffers.
     */
    public DataOutputStream out;
    public boolean wrapAround;
    public ObmlReader reader;
    /**
     * Buffer offset where each line begins. readPage sets entry currentLine + 1 to the final
     * buffer size, so the last line also has an end.
     */
    public int[] lineStarts;
    public String referrer;
    private int elementCount;
    /**
     * Per-line height: the tallest item on the line, plus indent once flushLine closes the line.
     */
    public int[] lineHeights;
    /**
     * Indices into the link tables for the links currently open, with linkDepth pointing at the
     * innermost one.
     */
    private int[] linkStack;
    /**
     * Buffer offset of each image tag 73. getImage walks forward from it to find the inline image
     * bytes.
     */
    private int[] imageOffsets;
    /**
     * Per font slot alignment: 0 left, 1 centered, 2 right. writeWrappedText copies it into
     * currentAlign when text in that font is written.
     */
    private int[] fontAligns;
    /**
     * Per-line x shift computed in flushLine from currentAlign and the line's used width.
     */
    public int[] lineAlign;
    /**
     * Running sums of lineHeights, so entry i is the y of line i's bottom edge.
     */
    public int[] lineBottoms;
    public int currentLine;
    /**
     * Element created by tag 105. The next image tag gives it a width and height and closes its
     * link range.
     */
    private PageElement pendingElement;
    private OutputBuffer buffer;
    public int imageLimit;
    /**
     * Number of page-defined font slots that come before the 13 built-in styles. writeText and
     * writeListItem add it to style numbers so those numbers still address the built-ins.
     */
    private int baseOffset;
    public boolean showHeader;
    /**
     * Next slot that a font definition tag 83 fills. It starts at 0 when the page reserves slots
     * and at 13 otherwise.
     */
    private int nextFontSlot;
    /**
     * -1 means no font has been selected yet; measureText then reports width 0.
     */
    private int currentFont = -1;
    /**
     * Whether the font-select tag has already been written for the current line. flushLine clears
     * it so each line starts by restating its font.
     */
    private boolean fontSet;
    /**
     * Last color set by tag 68. flushLine writes it again at the start of every new line.
     */
    private int currentColor = -1;
    /**
     * Horizontal pen position in pixels on the current line. A value of 0 means the line is empty,
     * and flushLine then does nothing.
     */
    public int currentX;
    /**
     * flushLine resets this to 0. writeWrappedText compares currentX with it to detect the start
     * of a line.
     */
    private int lineStart;
    private int currentAlign;
    /**
     * Number of focusable links recorded so far. It sizes every search over focusableNodes.
     */
    private int linkCount;
    public String[] anchorNames;
    public int[] anchorLines;
    /**
     * Set from header tag 48 as its value times 10. getProgressDone eases progressValue toward it.
     */
    public int progressTarget;
    /**
     * Buffer offset where each focusable link starts. Links are appended as the buffer grows, so
     * the offsets ascend, which itemIndexOf's binary search relies on.
     */
    public int[] focusableNodes;
    public int[] linkEndOffsets;
    private int anchorLine;
    public int[] linkStartLines;
    public int[] linkEndLines;
    /**
     * Host name from the page header. When non-empty, readPage makes it the page URL and
     * getHistoryUrl reports it.
     */
    public String redirectUrl;
    // the reused temporary read buffer
    private byte[] scratch = new byte[1536];
    /**
     * Fourteen request and page slots, read through the getters below and copied as a whole into
     * browserView.editedItem by the record list page.
     */
    public Object[] pageState = new Object[14];
    /**
     * Fragment to scroll to. readPage takes it from a redirect URL, and getHistoryUrl appends it
     * when asked to.
     */
    public String anchor;
    /**
     * Action of the form being built. A non-null value means a form is open, so writeFormTag can
     * drop close tags that have no matching open.
     */
    private String formAction;
    /**
     * Index of the innermost open link in linkStack; -1 when no link is open.
     */
    private int linkDepth;
    private int formFlags;
    /**
     * Count of forms opened so far. Each PageElement stores it to know which form it belongs to.
     */
    private int formCount;
    private int imageCount;
    /**
     * Most recent index passed to getImage. releaseImages centers its clearing window on it.
     */
    private int lastImageRequest;
    private int progressValue;
    /**
     * Link index created by the most recent addLink. The element code uses it to close the link
     * range it just opened.
     */
    private int lastLinkIndex;
    private int anchorCount;
    /**
     * Line reached at tag 36. finishPage hands it to the view as the scroll target when navState
     * is navRestore.
     */
    public int markedLine;
    public boolean isStaticPage;
    /**
     * Set only by the home page builder. It keeps text inputs inline instead of ending the line
     * after them.
     */
    public boolean hasTitle;
    /**
     * Last state given to setState. The progress getters and cancel read it.
     */
    public int displayState;
    public boolean isCompactPage;
    public boolean isLocalPage;
    public int highlightColor;
    public int savedFocus;
    /**
     * When true, readPage skips the closing paragraph it normally adds. initDefaults sets it for
     * menu overlays.
     */
    public boolean isFinalPass;
    public boolean isOverlay;
    /**
     * Request headers collected as key=value pairs, each ended by a NUL character, then sent as
     * the POST body.
     */
    private StringBuffer headerBuffer;
    public Command leftCommand;
    public Command rightCommand;
    public boolean hasCancelCommand;
    public boolean isSmsMode;
    public int formState;
    public boolean isImageMode;
    public boolean isVideoMode;
    public boolean addToRecent;
    public int lineMaxWidth;
    public int maxLineWidth;
    public int indent;
    public boolean isPaused;
    public int selectedIndex;
    public boolean isMenuMode;
    // network error code
    public int errorCode;
    // http response code
    public int responseCode;
    /**
     * Indexed by font slot, with fontColors and fontAligns kept in step by initFont.
     */
    public Font[] fonts;
    public int[] fontColors;

    // utility methods

    public static void startThread(Runnable r) {
        // Used for the background close task and the connection warm-up task, so neither blocks
        // the caller.
        new Thread(r).start();
    }

    /**
     * Starts a new page buffer and writes its header.
     */
    private void writeHeader(boolean defaults)
            throws IOException {
        // create the output buffer
        buffer = new OutputBuffer(BrowserView.roundBufferSize(6000));
        // writeHeader must run before any other write helper on an internal page, because it
        // creates the buffer and stream they all write to.
        out = new DataOutputStream(buffer);

        // write header
        out.write(29);
        out.write(51);
        out.writeInt(10000);
        out.writeInt(3000);

        // defaults=true is used by initDefaults for the menu overlays and writes fixed values.
        // Otherwise the record list page (type 97) writes the number of stored page records in
        // place of 30 for two of the counts, and the settings page (type 73) writes 25 in place of
        // 20.
        if (defaults) {
            out.writeShort(30);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(20);
            out.writeShort(3000);
            out.writeInt(15000);
            out.writeShort(20);
        } else {
            int keyCount = 30;
            int lineCount = 20;
            if (BrowserView.getLinkType(getUrl()) == 97 && BrowserView.pageRecords != null) {
                keyCount = BrowserView.pageRecords.size();
            }
            if (BrowserView.getLinkType(getUrl()) == 73) {
                lineCount = 25;
            }
            out.writeShort(keyCount);
            out.writeShort(5);
            out.writeShort(lineCount);
            out.writeShort(keyCount);
            out.writeShort(3000);
            out.writeInt(15000);
            out.writeShort(400);
        }

        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        // buildSelectPage sets selectedIndex before calling writeHeader, so its first selected
        // option lands in this header byte.
        out.write(selectedIndex);
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(0);
    }

    /**
     * Lists the stored page records as links. With isMenu set, as on the home page, it first adds
     * a heading that links to the full list page and a feed-start item, then lists only records
     * carrying flag bit 1. Otherwise it lists every record.
     */
    private void writeLinks(boolean isMenu) throws IOException {
        if (isMenu) {
            writeHeading(BrowserCanvas.getString(7) + "...", BrowserCanvas.getPageUrl(97));
        }
        writeBreak();

        int keyIndex = 0;
        if (isMenu) {
            // Appending the current time gives each built menu a feed URL different from the last
            // one.
            BrowserView.cacheSlots[0] = "feed:start//" + System.currentTimeMillis();
            BrowserView.cacheSlots[1] = BrowserCanvas.getString(35);
            writeListItem(BrowserView.cacheSlots, false, 48, false);
        }
        for (int i = 0; i < BrowserView.pageRecords.size(); i++) {
            Object[] menuItem = BrowserView.getPageRecord(i);
            boolean isKeyword = hasFlag(menuItem, 1);
            // Equivalent to !isMenu || isKeyword. The first nine flagged records get keys 49..57
            // ('1'..'9'); every other item gets 32.
            if (!isMenu || isMenu && isKeyword) {
                // keywords get the number keys 1..9
                writeListItem(menuItem, false, isKeyword && keyIndex < 9 ? 49 + keyIndex : 32, false);
                if (isKeyword) {
                    keyIndex++;
                }
            }
        }
    }

    /**
     * Frees half the image cache, leaving room for new decodes. The window starts a quarter of the
     * cache length past the last requested image and wraps with modulo. Example: length 20 and
     * lastImageRequest 3 give a start of 8, clearing 8..17. lastImageRequest 18 gives 23, which is
     * not below 20, so 0..9 are cleared. Caches of ten or fewer entries are left alone.
     */
    public final void releaseImages() {
        if (imageCache != null && imageCache.length > 10) {
            int length = imageCache.length;
            int imageStart;
            int imageInd;
            if ((imageStart = lastImageRequest + (length >> 1 >> 1)) < length) {
                imageInd = imageStart;
            } else {
                imageStart = 0;
                imageInd = 0;
            }
            for (; imageInd < imageStart + (length >> 1); imageInd++) {
                imageCache[imageInd % length] = null;
            }
        }
    }

    /**
     * Sends the device system property as a header only when it exists and is not empty.
     */
    private void addPropertyHeader(int key, String property) {
        if (property == null) {
            return;
        }
        String value;
        if ((value = BrowserView.getSystemProperty(property)) != null && value.length() != 0) {
            addHeader(key, value);
        }
    }

    /**
     * Writes a label in style 1 followed by ": ", then the value in style 0, then a line break.
     */
    private void writeField(String label, String value) throws IOException {
        writeText(label + ": ", 1);
        writeText(value, 0);
        writeBreak();
    }

    /**
     * Key 49 with a string id produces a line "#, 1: " in style 3, followed by that string in
     * style 0.
     */
    private void writeShortcut(int key, int stringId) throws IOException {
        String value = BrowserCanvas.getString(stringId);
        writeText("#" + ", " + (char) key + ": ", 3);
        writeText(value, 0);
        writeBreak();
    }

    /**
     * Notify the the load state has changed.
     *
     * @param state the state id.
     */
    private void setState(int state) {
        // When the home page reaches state 10, 8, 6 or 9, homeLoading is cleared. In this class, 1
        // is set before connecting, 2 after the response code, 3 once the reader exists, 5 after
        // the page header, 6 before layout of a fetched page, 8 at the end, 9 on memory exhaustion
        // and 10 on cancel.
        if (getBaseUrl() != null && getBaseUrl().equals(BrowserView.homePage)
                && (state == 10 || state == 8 || state == 6 || state == 9)) {
            BrowserView.homeLoading = false;
        }
        displayState = state;
        if (browserView != null) {
            // notify the listeners
            browserView.onLoadEvent(this);
        }
    }

    /**
     * Loads the page, building internal pages locally and fetching all others.
     *
     * @param reload whether the request is a reload
     */
    public final void load(boolean reload)
            throws Exception {
        // Also read by openConnection for request header 120.
        isReload = reload;
        BrowserView page = null;
        String nextUrl;
        // A null or empty URL falls back to the home page. When BrowserView.isSafeMode is set, a
        // type 65 link is also replaced by the home page URL, which is classified again below.
        if ((nextUrl = getUrl()) == null || nextUrl.length() == 0) {
            nextUrl = BrowserView.homePage;
        }
        if (BrowserView.isSafeMode && BrowserView.getLinkType(nextUrl) == 65) {
            nextUrl = BrowserView.homePage;
        }

        // honor protocol requests
        int pageType;
        // Link type -1 is anything not built locally. run() fetches it on a new thread, reading
        // the URL from pageState[0] rather than from nextUrl.
        if ((pageType = BrowserView.getLinkType(nextUrl)) == -1) {
            new Thread(this).start();
            return;
        }
        // Local pages stay out of the recent list. isSpecialUrl and readPage consult isLocalPage.
        isLocalPage = true;
        addToRecent = false;

        try {
            // Type 65 is the home page: a URL form, the logo, a search form, the flagged page
            // records and up to three recent pages.
            if (pageType == 65) {
                writeHeader(false);
                writeTitle(BrowserView.homeTitle);
                hasTitle = true;
                // These raw bytes are the same tag codes processElement handles when the buffer is
                // read back: 70 opens a form, 120 creates a text input, 102 closes the form and 86
                // gives a paragraph break.
                writeByte(86);
                writeByte(70);
                writeUtf("goto:///");
                writeByte(0);
                writeUtf("");
                writeByte(120);
                writeByte(3);
                writeUtf("q");
                writeUtf("");
                writeByte(102);
                writeSeparator(true, 5, 3);
                // The logo line is never shorter than the default font.
                int minHeight = BrowserCanvas.getFontHeight(BrowserCanvas.defaultFont);

                // The logo is loaded once and kept in images[0]. If the cached record fails to
                // load, the logo and partner settings are reset and partnerChanged makes
                // openConnection send header 72.
                if (BrowserView.images[0] == null) {
                    Image logoImage = null;
                    if (BrowserView.cacheRecordId != -1) {
                        logoImage = BrowserView.loadRecordImage(BrowserView.cacheRecordId);
                        if (logoImage == null) {
                            BrowserView.logoVariant = -1;
                            BrowserView.cacheRecordId = -1;
                            BrowserView.partnerId = "yahoo-m";
                            BrowserView.partnerChanged = true;
                        }
                    }
                    if (logoImage == null) {
                        logoImage = BrowserView.loadImage();
                    }
                    BrowserView.images[0] = logoImage;
                }
                int logoWidth = BrowserView.images[0].getWidth();
                int logoHeight = Math.max(minHeight, BrowserView.images[0].getHeight());

                // write the image
                out.write(75);
                // Tag 75 is a built-in image with width, height and image index. getImage maps
                // index 32764 to BrowserView.images[32764 - 32764], which is images[0].
                out.writeShort(logoWidth);
                out.writeShort(logoHeight);
                out.writeShort(32764); // built-in image index
                out.writeByte(32);
                writeBreak();
                writeByte(118);
                writeByte(118);

                // search bar
                writeByte(70);
                writeUtf("search:///" + -1);
                writeByte(0);
                writeUtf("");
                writeByte(120);
                writeByte(0);
                writeUtf("q");
                writeUtf("");
                writeByte(102);
                writeByte(86);
                writeLinks(true);

                // recent items
                if (browserView != null) {
                    // Shows at most three recent items, each labeled with its page count.
                    int recentCount = browserView.recentItems.size();
                    int maxRecentCount = Math.min(3, recentCount);
                    if (recentCount > 0) {
                        writeByte(118);
                        writeByte(118);
                        writeByte(118);
                        writeHeading(BrowserCanvas.getString(17) + "...", BrowserCanvas.getPageUrl(87));
                        for (int i = 0; i < maxRecentCount; i++) {
                            writeListItem((Object[]) browserView.recentItems.elementAt(i), false, 32, true);
                        }
                        writeBreak();
                    }
                }
                // finishBuffer ends the stream with tag 81 and reopens the written bytes as a
                // reader, which finishLoad lays out like a fetched page.
                page = finishBuffer();
            } else if (pageType == 66) {
                // Type 66 is a menu overlay of six fixed items. initDefaults supplies the default
                // header and overlay styling.
                initDefaults();
                writeMenuItem(81, 42, 49, false);
                writeMenuItem(65, 49, 52, false);
                writeMenuItem(97, 7, 50, false);
                writeMenuItem(120, 35, 95, false);
                writeMenuItem(67, 37, 95, false);
                writeMenuItem(79, 10, 95, false);
                page = finishBuffer();
            } else if (pageType == 68) {
                // Type 68 is the record-edit menu. The focused link's index is used directly as
                // the page record index. Index -1 disables the first four items, a record with
                // flag bit 2 disables 102 and 100, the first record disables 98 and the last
                // disables 99.
                initDefaults();
                isMenuMode = true;
                writeMenuItem(101, 47, 32, false);
                int index = canvas.mainView.loader.itemIndexOf(canvas.mainView.focusedNode);
                boolean isKeyword = index != -1 && hasFlag(BrowserView.getPageRecord(index), 2);
                writeMenuItem(102, 16, 32, index == -1 || isKeyword);
                writeMenuItem(100, 15, 32, index == -1 || isKeyword);
                writeMenuItem(98, 31, 32, index == 0 || index == -1);
                // Groups as (records exist and index is the last record) || index == -1.
                writeMenuItem(99, 32, 32, BrowserView.pageRecords != null && index == BrowserView.pageRecords.size() - 1
                        || index == -1);
                page = finishBuffer();
            } else if (pageType == 67) {
                // Type 67 is the navigation menu. Forward appears only when history allows it, and
                // the three page-specific items appear only while the current page is an ordinary
                // fetched page.
                initDefaults();
                if (canvas.mainView.canGoForward()) {
                    writeMenuItem(83, 33, 35, false);
                }
                if (canvas.mainView != null && canvas.mainView.loader != null
                        && !canvas.mainView.loader.isSpecialUrl()) {
                    writeMenuItem(77, 48, 54, canvas.mainView.loader.isSpecialUrl());
                    writeMenuItem(90, 8, 55, false);
                    writeMenuItem(84, 5, 48, false);
                }
                writeMenuItem(87, 17, 53, false);
                writeMenuItem(73, 9, 56, false);
                writeMenuItem(74, 36, 95, false);
                page = finishBuffer();
            } else {
                // Every remaining type is a static page; most set their own soft commands before
                // writing.
                isStaticPage = true;
                if (pageType == 89) {
                    page = buildAboutPage();
                } else if (pageType == 74) {
                    // Type 74 is a help index of links. The report link is added only when a
                    // report URL is configured.
                    leftCommand = BrowserCanvas.commands[17];
                    rightCommand = BrowserCanvas.commands[4];
                    wrapAround = true;
                    writeHeader(false);
                    writeTitle(BrowserCanvas.getString(36));
                    writeHeading(BrowserCanvas.getString(36), null);
                    writeLink(BrowserCanvas.getPageUrl(75), BrowserCanvas.getString(61));
                    writeBreak();
                    writeLink(BrowserCanvas.getPageUrl(76), BrowserCanvas.getString(30));
                    writeBreak();
                    if (BrowserView.supportUrl != null && BrowserView.supportUrl.length() > 0) {
                        writeLink(BrowserView.supportUrl, BrowserCanvas.getString(19));
                        writeBreak();
                    }
                    if (BrowserView.reportUrl != null && BrowserView.reportUrl.length() > 0) {

                        // the last visited page that is not an internal one
                        String refer = "";
                        int historyIndex = browserView.historyPosition;
                        while (historyIndex >= 0) {
                            if (BrowserView.getLinkType(browserView.getHistoryString(historyIndex)) != -1) {
                                historyIndex--;
                                continue;
                            }
                            refer = browserView.getHistoryString(historyIndex);
                            break;
                        }

                        // Screen size, memory figures, platform, that page's URL and the device
                        // model go into the query string, each encoded by convertUrl.
                        StringBuffer report = new StringBuffer(BrowserView.reportUrl);
                        report.append("?w=").append(canvas.getWidth())
                                .append("&h=").append(canvas.getHeight())
                                .append("&m=").append(BrowserView.memorySize)
                                .append("&ma=").append(BrowserView.memoryClass)
                                .append("&pl=").append(BrowserView.convertUrl(BrowserView.platform, true, true))
                                .append("&url=").append(BrowserView.convertUrl(refer, true, true))
                                .append("&mo=").append(BrowserView.convertUrl("device.model: "
                                        + BrowserView.getSystemProperty("device.model"), true, true));
                        writeLink(report.toString(), BrowserCanvas.getString(79));
                        writeBreak();
                    }
                    writeLink(BrowserCanvas.getPageUrl(89), BrowserCanvas.getString(2));
                    page = finishBuffer();
                } else if (pageType == 75) {
                    // Type 75 shows the server help text under its heading.
                    leftCommand = BrowserCanvas.commands[17];
                    rightCommand = BrowserCanvas.commands[4];
                    writeHeader(false);
                    writeTitle(BrowserCanvas.getString(61));
                    writeHeading(BrowserCanvas.getString(61), null);
                    writeServerHelp();
                    page = finishBuffer();
                } else if (pageType == 76) {
                    // Type 76 lists the shortcut keys '1'..'9', '0' and '#' (key 35), each with
                    // its label.
                    isOverlay = false;
                    isFinalPass = false;
                    writeHeader(false);
                    leftCommand = BrowserCanvas.commands[17];
                    rightCommand = BrowserCanvas.commands[4];
                    writeTitle(BrowserCanvas.getString(30));
                    writeHeading(BrowserCanvas.getString(30), null);
                    writeShortcut(49, 42);
                    writeShortcut(50, 7);
                    writeShortcut(51, 60);
                    writeShortcut(52, 49);
                    writeShortcut(53, 17);
                    writeShortcut(54, 48);
                    writeShortcut(55, 8);
                    writeShortcut(56, 9);
                    writeShortcut(48, 5);
                    writeShortcut(35, 33);
                    writeBreak();
                    writeBreak();
                    page = finishBuffer();
                } else if (pageType == 77) {
                    // Type 77 describes the view's current loader: title from state[1], address
                    // with the redirect preferred, icon bytes from state[2], content size and page
                    // counts from state[5] and state[6].
                    leftCommand = BrowserCanvas.commands[17];
                    rightCommand = BrowserCanvas.commands[4];
                    PageLoader current = browserView.loader;
                    Object[] state = browserView.loader.pageState;
                    writeHeader(false);
                    writeTitle(BrowserCanvas.getString(48));
                    writeHeading(BrowserCanvas.getString(73), null);
                    writeField(BrowserCanvas.getString(87), (String) state[1]);
                    writeField(BrowserCanvas.getString(82), BrowserView.stripVersionPrefix(
                            current.redirectUrl != null && current.redirectUrl.length() > 0
                                    ? current.redirectUrl : current.getUrl()));
                    byte[] icon = (byte[]) state[2];
                    writeText(BrowserCanvas.getString(74) + ": ", 1);
                    if (icon != null) {
                        out.write(73);
                        out.writeShort(12);
                        out.writeShort(12);
                        out.writeShort(icon.length);
                        out.writeShort(0);
                        out.writeByte(0);
                        out.write(icon);
                    } else {
                        writeText("-", 0);
                    }
                    writeBreak();
                    writeField(BrowserCanvas.getString(75), BrowserView.formatSize(current.contentLength));
                    writeField(BrowserCanvas.getString(76), state[5] + "/" + state[6]);
                    writeHeading(BrowserCanvas.getString(77), null);
                    writeField(BrowserCanvas.getString(78), BrowserCanvas.getString(12));
                    page = finishBuffer();
                } else if (pageType == 97) {
                    // Type 97 is the record list. editedItem keeps the current page's state for
                    // the add form unless the current page is special.
                    indent = 1;
                    wrapAround = true;
                    if (browserView.loader != null && !browserView.loader.isSpecialUrl()) {
                        browserView.editedItem = browserView.loader.pageState;
                    } else {
                        browserView.editedItem = null;
                    }
                    leftCommand = BrowserCanvas.commands[2];
                    rightCommand = BrowserCanvas.commands[4];
                    writeHeader(false);
                    writeTitle(BrowserCanvas.getString(7));
                    writeLinks(false);
                    page = finishBuffer();
                } else if (pageType == 90) {
                    // Type 90 opens the record form prefilled from the current page's state.
                    page = buildFormPage(browserView.loader.pageState, -1);
                } else if (pageType == 101) {
                    // Type 101 is also the form's own action, so a posted form lands here and
                    // buildFormPage stores it.
                    Object[] data = null;
                    if (browserView.loader != null && browserView.editedItem != null) {
                        data = browserView.editedItem;
                    }
                    page = buildFormPage(data, -1);
                } else if (pageType == 102) {
                    // With post data it saves; otherwise it edits the record at the focused link's
                    // index.
                    if (getPostData() != null) {
                        page = buildFormPage(null, -1);
                    } else {
                        int index = browserView.loader.itemIndexOf(browserView.focusedNode);
                        page = buildFormPage(BrowserView.getPageRecord(index), index);
                    }
                } else if (pageType == 87) {
                    // Type 87 lists every recent page. navKeepFocus tells the view to keep its
                    // focus when this page appears.
                    formState = 2;
                    leftCommand = BrowserCanvas.commands[9];
                    rightCommand = BrowserCanvas.commands[4];
                    wrapAround = true;
                    writeHeader(false);
                    writeTitle(BrowserCanvas.getString(17));
                    if (browserView != null) {
                        browserView.navState = BrowserView.navKeepFocus;
                        int size = browserView.recentItems.size();
                        for (int i = 0; i < size; i++) {
                            writeListItem((Object[]) browserView.recentItems.elementAt(i), true, 32, true);
                        }
                    }
                    page = finishBuffer();
                } else if (pageType == 73) {
                    formState = 2;
                    leftCommand = BrowserCanvas.commands[7];
                    rightCommand = BrowserCanvas.commands[11];
                    wrapAround = true;
                    String postData;
                    if ((postData = getPostData()) != null) {

                        // store the submitted settings
                        BrowserView.showImages = BrowserView.getFlag(postData, "I");
                        boolean fontChanged = false;
                        String sizeValue;
                        if ((sizeValue = BrowserView.getParamValue(postData, "F")) != null) {
                            // Only 0, 8 and 16 (the MIDP medium, small and large font sizes) are
                            // accepted; any other number becomes 8. Text that is not a number
                            // makes parseInt throw, and that exception leaves load.
                            int parsedSize = Integer.parseInt(sizeValue);
                            int newSize = 8;
                            if (parsedSize == 0 || parsedSize == 8 || parsedSize == 16) {
                                newSize = parsedSize;
                            }
                            if (BrowserView.fontSize != newSize) {
                                fontChanged = true;
                                BrowserView.fontSize = newSize;
                            }
                            // An explicit choice turns off automatic sizing, which openConnection
                            // reports as f:0 in header 100.
                            BrowserView.autoFontSize = false;
                        }
                        BrowserView.highQuality = BrowserView.getFlag(postData, "H");
                        BrowserView.altLayout = BrowserView.getFlag(postData, "A");
                        BrowserCanvas.saveSettings();
                        // A new font size invalidates every cached layout: caches and history
                        // index are reset, the logo is dropped and fonts rebuilt. The home page is
                        // then reloaded, after 500 ms through a TimeoutTask when isSafeMode is
                        // set. Without a font change the view just goes back.
                        if (fontChanged) {
                            canvas.clearCaches();
                            browserView.historyPosition = 0;
                            browserView.targetHistoryIndex = 0;
                            BrowserView.images[0] = null;
                            canvas.resetFonts();
                            canvas.relayout();
                            if (BrowserView.isSafeMode) {
                                BrowserView.homeLoading = true;
                                canvas.repaint();
                                canvas.mainView.isNavigating = true;
                                canvas.timer.schedule(new TimeoutTask(canvas, 6), 500);
                            } else {
                                canvas.loadUrl(BrowserView.homePage);
                            }
                        } else {
                            browserView.goBack(false);
                        }
                        // A null page makes finishLoad cancel this loader, since it only applied
                        // settings.
                        page = null;
                    } else {
                        writeHeader(false);
                        writeTitle(BrowserCanvas.getString(9));
                        writeHeading(BrowserCanvas.getString(115), null);
                        writeByte(70);
                        writeUtf(BrowserCanvas.getPageUrl(73));
                        writeByte(0);
                        writeUtf("");
                        writeCheckbox("I", 14, BrowserView.showImages);
                        writeByte(86);
                        writeCheckbox("H", 83, BrowserView.highQuality);
                        writeText(BrowserCanvas.getString(84), 4);
                        writeByte(86);
                        writeCheckbox("A", 112, BrowserView.altLayout);

                        // the font sizes packed one per byte, 255 marks an unused slot
                        int fontSizes = 268437759;
                        // When the system's medium and small fonts have the same height, a
                        // different packed set of sizes is offered.
                        if (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight()
                                == Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) {
                            fontSizes = 0x100008ff | 0xffff0000;
                        }
                        if (fontSizes != -63233) {
                            writeByte(86);
                            writeText(BrowserCanvas.getString(117) + ": ", 0);
                            writeByte(62);
                            writeByte(115);
                            writeUtf("F");
                            writeByte(0);
                            writeShortValue(3);
                            int slot = 0;
                            // Slot n uses label string 108+n. An option is marked selected when
                            // its size equals the current fontSize. Because >>= is an arithmetic
                            // shift, a negative packed value fills vacated high bytes with 255,
                            // which reads as unused.
                            while (slot < 4) {
                                int size = fontSizes & 0xff;
                                fontSizes >>= 8;
                                if (size == 255) {
                                    slot++;
                                    continue;
                                }
                                writeByte(111);
                                writeUtf(BrowserCanvas.getString(108 + slot));
                                writeUtf(String.valueOf(size));
                                writeByte(BrowserView.fontSize == size ? 1 : 0);
                                slot++;
                            }
                            writeBreak();
                        }
                        writeByte(86);
                        writeHeading(BrowserCanvas.getString(52), null);
                        writeByte(86);
                        writeLink(BrowserCanvas.getPageUrl(80), BrowserCanvas.getString(67) + "...");
                        writeByte(102);
                        writeBreak();
                        page = finishBuffer();
                    }
                } else if (pageType == 78) {
                    // Type 78 reopens the saved page bytes held by the canvas. Without a saved
                    // page the load is cancelled.
                    if (canvas.savedPage != null) {
                        page = new BrowserView(new ByteArrayInputStream(canvas.savedPage.getBytes(), 0,
                                canvas.savedPage.getBytes().length));
                    } else {
                        page = null;
                    }
                } else if (pageType == 103) {
                    // Types 103 and 106 share one status page, with the mode flag choosing its
                    // title.
                    isImageMode = true;
                    page = buildStatusPage();
                } else if (pageType == 106) {
                    isVideoMode = true;
                    page = buildStatusPage();
                } else if (pageType == 105) {
                    // Type 105 shows canvas.smsText, using the two soft commands also used by the
                    // status pages.
                    isSmsMode = true;
                    leftCommand = BrowserCanvas.commands[5];
                    rightCommand = BrowserCanvas.commands[6];
                    writeHeader(false);
                    writeTitle("SMS");
                    writeHeading("SMS", null);

                    // write the sms data
                    writeText(canvas.smsText, 0);
                    writeBreak();
                    page = finishBuffer();
                } else if (pageType == 72) {
                    // Type 72 is a server connection notice. Its right command depends on whether
                    // list data is present.
                    formState = 2;
                    isMenuMode = true;
                    showHeader = true;
                    leftCommand = BrowserCanvas.commands[10];
                    rightCommand = BrowserView.hasListData ? BrowserCanvas.commands[11] : BrowserCanvas.commands[13];
                    writeHeader(false);
                    writeTitle(BrowserCanvas.getString(67));
                    if (BrowserView.serverState == 3) {
                        writeText(BrowserCanvas.getString(136), 1);
                        writeByte(86);
                    }
                    writeText(BrowserCanvas.getString(139), 0);
                    writeByte(86);
                    writeByte(86);
                    writeText(BrowserCanvas.getString(140), 12);
                    page = finishBuffer();
                } else if (pageType == 118) {
                    // Type 118 shows the options of the view's active select element.
                    page = buildSelectPage(BrowserCanvas.getString(44));
                } else if (pageType == 108) {
                    // Type 108 zeroes and saves the traffic counters, then shows the about page
                    // with the new values.
                    BrowserView.trafficOut = 0L;
                    BrowserView.trafficIn = 0L;
                    BrowserCanvas.saveSettings();
                    page = buildAboutPage();
                } else if (pageType == 80) {
                    // Type 80 reports the server state. In state 2 the last server whose status is
                    // 1 becomes active; with none, the first server URL is used when no active
                    // server is set or it is empty.
                    formState = 2;
                    isMenuMode = true;
                    showHeader = true;
                    leftCommand = BrowserCanvas.commands[BrowserView.serverState == 1 ? 17 : 10];
                    rightCommand = BrowserCanvas.commands[17];
                    writeHeader(false);
                    writeTitle(BrowserCanvas.getString(67));
                    int selectedServer = -1;
                    if (BrowserView.serverState == 1) {
                        writeByte(86);
                        writeText(BrowserCanvas.getString(129), 0);
                        writeBreak();
                        writeText(BrowserCanvas.getString(130), 0);
                        writeBreak();
                        writeByte(86);
                        writeBreak();
                        writeByte(86);
                        writeByte(86);
                        writeText(BrowserView.formatString(131, ""), 12);
                    } else if (BrowserView.serverState == 2) {
                        // Later matches overwrite earlier ones, so the highest index with status 1
                        // wins.
                        for (int i = 0; i < BrowserView.serverStatus.length; i++) {
                            if (BrowserView.serverStatus[i] == 1) {
                                selectedServer = i;
                            }
                        }
                        if (selectedServer > -1) {
                            BrowserView.activeServer = BrowserView.serverUrls[selectedServer];
                            writeByte(86);
                            writeText(BrowserCanvas.getString(132), 1);
                            writeBreak();
                            writeByte(86);
                            writeText(BrowserCanvas.getString(133), 0);
                            writeByte(86);
                            writeHeading(BrowserCanvas.getString(61), null);
                            writeServerHelp();
                        } else {
                            leftCommand = BrowserCanvas.commands[17];
                            rightCommand = BrowserView.hasListData ? BrowserCanvas.commands[10]
                                    : BrowserCanvas.commands[13];
                            if (BrowserView.activeServer != null) {
                                if (BrowserView.activeServer.length() == 0) {
                                    BrowserView.activeServer = BrowserView.serverUrls[0];
                                }
                            } else {
                                BrowserView.activeServer = BrowserView.serverUrls[0];
                            }
                            writeByte(86);
                            writeText(BrowserCanvas.getString(134), 1);
                            writeBreak();
                            writeByte(86);
                            writeText(BrowserView.formatString(135, BrowserView.supportUrl), 0);
                        }
                        BrowserCanvas.saveSettings();
                    }
                    page = finishBuffer();
                }
            }
        } catch (IOException e) {
            // a page that cannot be written is dropped
            return;
        }

        // create the result
        try {
            // Local pages go through the same layout path as fetched ones. Running out of memory
            // here reports state 9, frees caches and buffers, and cancels.
            finishLoad(page, isLocalPage);
        } catch (OutOfMemoryError e1) {
            setState(9);
            canvas.clearCaches();
            releaseBuffers();
            cancel();
            System.gc();
        }
    }

    private BrowserView buildSelectPage(String title) throws IOException {
        PageElement select = browserView.activeElement;
        formState = 2;
        if (select.isMultiple) {
            leftCommand = BrowserCanvas.commands[10];
        } else {
            leftCommand = BrowserCanvas.commands[1];
        }
        rightCommand = BrowserCanvas.commands[4];
        // Starts at 0 and moves to the first selected option, if any. writeHeader then puts it
        // into the header.
        selectedIndex = 0;
        for (int i = 0; i < select.optionCount; i++) {
            if (select.selected[i]) {
                selectedIndex = (byte) i;
                break;
            }
        }
        wrapAround = true;
        isCompactPage = true;
        highlightColor = 13421772;
        highlightTextColor = 0;
        indent = 4;
        writeHeader(false);
        writeTitle(title);

        for (int index = 0; index < select.optionCount && index <= 370; index++) {

            // get a field name
            String label = select.optionLabels[index];
            // Blank labels are shown as "-", but the checkbox data keeps the original label.
            if (label == null || label.length() == 0) {
                label = "-";
            }

            if (select.isMultiple) {
                writeByte(99);
                writeShortValue(index);
                writeUtf(select.optionLabels[index]);
                writeUtf(select.optionValues[index]);
                writeByte(select.selected[index] ? 1 : 0);
                writeText(label, 0);
                writeBreak();
            } else {
                writeByte(76);
                writeUtf("fcb://" + select.index + "/" + index);
                writeText(label, 0);
                writeByte(69);
                writeBreak();
            }
        }
        return finishBuffer();
    }

    /**
     * Has two modes. With post data, it reads fields i, t, u and f, stores a record, goes back and
     * returns null. Without, it builds the edit form, prefilled from options; keyIndex is the
     * record being edited, or -1 for a new one.
     */
    private BrowserView buildFormPage(Object[] options, int keyIndex)
            throws IOException {

        // initialize the form
        formState = 2;
        isMenuMode = true;
        leftCommand = BrowserCanvas.commands[7];
        rightCommand = BrowserCanvas.commands[11];

        // check for submitted form data
        String postData;
        if ((postData = getPostData()) != null) {
            String index = BrowserView.getParamValue(postData, "i");
            String title = BrowserView.getParamValue(postData, "t");
            String openUrl = BrowserView.getParamValue(postData, "u");
            // The f checkbox becomes bit 1 of record[3]. writeLinks treats that bit as the mark
            // for records listed on the home page.
            int isMobileSearch = BrowserView.getFlag(postData, "f") ? 1 : 0;

            if (openUrl != null) {
                String name;
                // A blank title gets default name string 107.
                if (title != null && title.length() != 0) {
                    name = BrowserView.convertUrl(title, true, false);
                } else {
                    name = BrowserCanvas.getString(107);
                }
                String url = BrowserView.convertUrl(openUrl, true, false);
                Object[] record = new Object[4];
                record[0] = url;
                record[1] = name;
                record[3] = new Byte((byte) isMobileSearch);
                BrowserCanvas.formIcon = null;
                // With an index, the record replaces that slot. setSize grows the vector first
                // when the index is past its end, padding with nulls. The index text goes through
                // parseInt, which throws on anything that is not a number.
                if (index != null) {
                    int recordIndex = Integer.parseInt(index);
                    if (BrowserView.pageRecords != null) {
                        if (recordIndex + 1 > BrowserView.pageRecords.size()) {
                            BrowserView.pageRecords.setSize(recordIndex + 1);
                        }
                        BrowserView.pageRecords.setElementAt(record, recordIndex);
                        BrowserCanvas.saveBookmarks();
                    }
                } else {
                    // see if the keyword has been added
                    if (BrowserView.pageRecords != null
                            && BrowserView.findServerIndex(url, BrowserView.pageRecords, 1) == -1) {
                        BrowserView.pageRecords.addElement(record);
                        BrowserCanvas.saveBookmarks();
                    }
                }
            }
            browserView.goBack(false);
            return null;
        }

        writeHeader(false);
        writeTitle(BrowserCanvas.getString(86));
        String title = options != null && options[1] != null ? (String) options[1] : "";
        String url = options != null && options[0] != null ? BrowserView.stripVersionPrefix((String) options[0]) : "www.";
        byte[] icon = options != null && options[2] != null ? (byte[]) options[2] : null;
        // The checkbox starts checked only when editing a record that has flag bit 1; new records
        // start unchecked.
        int isMobileSearch = options != null && options[3] != null && keyIndex != -1
                ? hasFlag(options, 1) ? 1 : 0 : 0;
        writeHeading(BrowserCanvas.getString(87), null);

        // write the form
        writeByte(70);
        writeUtf(BrowserCanvas.getPageUrl(101));
        writeByte(0);
        writeUtf("");
        // A hidden field (tag 104) carries the record index, so the post replaces that record
        // instead of appending.
        if (keyIndex != -1) {
            writeByte(104);
            writeUtf("i");
            writeUtf(String.valueOf(keyIndex));
        }
        writeByte(120);
        writeByte(0);
        writeUtf("t");
        writeUtf(title);
        // A URL that is not internal gets an editable field under its own heading. An internal URL
        // is carried in a hidden field so it can't be changed.
        if (BrowserView.getLinkType(url) == -1) {
            writeHeading(BrowserCanvas.getString(82), null);
            writeByte(120);
            writeByte(0);
        } else {
            writeByte(104);
        }
        writeUtf("u");
        writeUtf(url);
        // The checkbox section and its pointer hint are left out when isSafeMode is set.
        if (!BrowserView.isSafeMode) {
            writeBreak();
            writeByte(86);
            writeText(BrowserCanvas.getString(89) + ": ", 1);
            writeByte(99);
            writeShortValue(0);
            writeUtf("f");
            writeUtf("1");
            writeByte(isMobileSearch);
            writeByte(102);
            writeBreak();
            if (!canvas.hasPointerEvents()) {
                writeByte(86);
                writeText(BrowserCanvas.getString(25), 4);
                writeBreak();
            }
            writeByte(86);
        }
        // The post branch above clears formIcon; here it is set to the edited record's icon.
        BrowserCanvas.formIcon = icon;
        return finishBuffer();
    }

    private BrowserView buildAboutPage()
            throws IOException {
        formState = 2;
        leftCommand = BrowserCanvas.commands[17];
        rightCommand = BrowserCanvas.commands[4];
        writeHeader(false);
        writeTitle(BrowserCanvas.getString(2));
        writeHeading(BrowserCanvas.getString(2), null);
        writeBreak();

        // The icon is shown only on displays with more than two colors. It is copied byte by byte
        // as the 432 bytes declared in the image header just written.
        if (canvas.display.numColors() > 2) {
            InputStream iconStream;
            if ((iconStream = getResource("/icon1616.png")) != null) {
                out.write(73);
                out.writeShort(16);
                out.writeShort(16);
                out.writeShort(432);
                out.writeShort(0);
                out.writeByte(0);
                for (int i = 0; i < 432; i++) {
                    out.write(iconStream.read());
                }
                iconStream.close();
            }
        }
        writeBreak();

        writeByte(86);
        writeText(BrowserView.clientVersion, 0);
        writeBreak();
        writeByte(86);
        writeText("Copyright (c) 2005-2007 ", 0);
        writeLink("http://www.vendor.example/", "Example Vendor ");
        writeText(". All rights reserved.", 0);
        writeBreak();
        writeByte(86);
        writeLink("server:license", BrowserCanvas.getString(121));

        // the traffic counters
        writeByte(86);
        writeText(BrowserCanvas.getString(98) + " ", 1);
        writeText(BrowserView.formatSize(BrowserView.trafficIn), 0);
        writeBreak();
        writeText(BrowserCanvas.getString(99) + " ", 1);
        writeText(BrowserView.formatSize(BrowserView.trafficOut), 0);
        writeBreak();
        writeLink(BrowserCanvas.getPageUrl(108), "[" + BrowserCanvas.getString(20) + "]");
        writeBreak();
        // In debug builds the active server address is also listed.
        if (BrowserView.isDebug) {
            writeField("P", BrowserView.activeServer);
        }
        return finishBuffer();
    }

    /**
     * The main loader thread.
     */
    public final void run() {
        // Runs on the thread started by load: fetches the URL, lays it out, and reports failures.
        // The finally block makes state 10 the last state listeners see on a cancelled load.
        try {
            // check for cancellation
            if (isCancelled) {
                return;
            }
            try {
                String inUrl = getUrl();
                // With no stored value for setting 1, formState 2 lets a later tag 42 from the
                // server trigger a reload of the redirect URL.
                if (BrowserView.getSetting(1).length() == 0) {
                    formState = 2;
                }
                BrowserView.isAutoLoad = false;
                String previousServer = BrowserView.activeServer;
                // Retries range from 0 to 2: one for a socket server, one on first run. The same
                // number is passed as retries and attempts.
                int retries = 0;
                if (BrowserView.activeServer.startsWith("socket")) {
                    retries++;
                }
                if (BrowserView.isFirstRun) {
                    retries++;
                }
                // openConnection can return null when cancelled or interrupted; finishLoad then
                // cancels.
                finishLoad(openConnection(inUrl, retries, retries, true, previousServer), false);
            } catch (Exception e) {
                if (!isCancelled) {
                    // Example: errorCode 3, responseCode 0 and a server string whose first ':' is
                    // at index 4 give "(error: 3.0.4)".
                    String errorInfo = "(error: " + errorCode + "." + responseCode + "."
                            + BrowserView.activeServer.indexOf(":") + ")";
                    // Codes 0 and 8 show no message. 1 (security) and 2 (no connection) have their
                    // own texts, and every other code shows the generic settings hint with the
                    // error details.
                    switch (errorCode) {
                        case 0:
                        case 8:
                            break;
                        case 1:
                            canvas.showError(BrowserCanvas.getString(39));
                            break;
                        case 2:
                            canvas.showError(BrowserCanvas.getString(64) + " " + errorInfo);
                            break;
                        default:
                            canvas.showError(BrowserView.formatString(100,
                                    BrowserCanvas.getString(37) + " > " + BrowserCanvas.getString(9))
                                    + " " + errorInfo);
                            break;
                    }
                    cancel();
                }
            } catch (Throwable thrown) {
                cancel();
                // For memory exhaustion, state 9 is reported after the cancel, and the canvas
                // shows its status.
                if (thrown instanceof OutOfMemoryError) {
                    setState(9);
                    canvas.setStatus(1);
                }
                canvas.repaint();
            }
        } finally {
            if (isCancelled) {
                setState(10);
            }
        }
    }

    /**
     * Writes checkbox tag 99 with index 0 and value "1", then its label. getFlag on the posted
     * data later finds the name when the box was checked.
     */
    private void writeCheckbox(String name, int labelId, boolean checked) throws IOException {
        writeByte(99);
        writeShortValue(0);
        writeUtf(name);
        writeUtf("1");
        writeByte(checked ? 1 : 0);
        writeText(BrowserCanvas.getString(labelId), 0);
        writeBreak();
    }

    private void writeByte(int value)
            throws IOException {
        out.write(value);
    }

    /**
     * Breaks the line before an image that does not fit or is large.
     *
     * @return whether the image is large
     */
    private boolean breakForImage(int height, int width) throws IOException {
        // An image is large when either side exceeds 38 px. The line is broken before it when it
        // would overflow or is large, and processElement breaks after large images too, so they
        // stand alone. Example: currentX 100, width 30 and lineMaxWidth 120 give 130 > 120, so the
        // line is flushed first.
        boolean isLarge = height > 38 || width > 38;
        if (currentX + width > lineMaxWidth || isLarge) {
            flushLine();
        }
        return isLarge;
    }

    /**
     * Writes three paragraphs of help text, the last one formatted with the support URL.
     */
    private void writeServerHelp() throws IOException {
        writeText(BrowserCanvas.getString(68) + " " + BrowserCanvas.getString(70), 0);
        writeByte(86);
        writeText(BrowserCanvas.getString(55), 0);
        writeByte(86);
        writeText(BrowserView.formatString(66, BrowserView.supportUrl), 0);
    }

    /**
     * Cancel the current connection and/or thread.
     */
    public final void cancel() {
        // Runs once: a second call does nothing. Listeners get state 10 first. The network
        // resources are closed in the background only if the load was connecting, waiting for the
        // response or reading (states 1, 2, 3).
        if (!isCancelled) {
            isCancelled = true;
            int previousState = displayState;

            // tell listeners we are closing
            setState(10);

            // close the data stream first
            if (previousState == 2 || previousState == 1 || previousState == 3) {
                scheduleTask();
            }
        }
    }

    /**
     * Total for the progress bar: a fixed figure while connecting or reading the header (states 3
     * and 5), the content length during layout (state 6), and 0 otherwise. getProgressDone
     * supplies the matching done value.
     */
    public final int getProgress() {
        if (displayState != 3 && displayState != 5) {
            if (displayState == 6) {
                return contentLength;
            }
            return 0;
        }
        return 4375;
    }

    /**
     * Line where a link starts, or -1 for an index outside 0..linkCount-1.
     */
    public final int getItemStart(int itemNumber) {
        if (itemNumber < linkCount && itemNumber >= 0) {
            return linkStartLines[itemNumber];
        }
        return -1;
    }

    /**
     * With no font selected this reports 0, so text before the first font tag takes no width.
     */
    private int measureText(char[] text, int begin, int length) {
        if (currentFont != -1 && fonts != null && fonts[currentFont] != null) {
            return fonts[currentFont].charsWidth(text, begin, length);
        }
        return 0;
    }

    /**
     * Creates an instance of a page font.
     */
    private void initFont(int fontFlags, int color, int index) {
        // Flag bit 2 gives bold unless noBold is set; bit 0x10 centers and bit 0x20 right-aligns.
        // Example: flags 18 (0x12) give a bold, centered font. The face is always proportional at
        // the global fontSize.
        fontColors[index] = color;
        int style = Font.STYLE_PLAIN;
        if ((fontFlags & 2) != 0 && !BrowserView.noBold) {
            style = Font.STYLE_BOLD;
        }
        fontAligns[index] = 0;
        if ((fontFlags & 0x10) != 0) {
            fontAligns[index] = 1;
        } else if ((fontFlags & 0x20) != 0) {
            fontAligns[index] = 2;
        }
        fonts[index] = Font.getFont(Font.FACE_PROPORTIONAL, style, BrowserView.fontSize);
    }

    public final String getPostData() {
        return (String) pageState[3];
    }

    public final String getUrl() {
        return (String) pageState[0];
    }

    public final byte[] getRawData() {
        return (byte[]) pageState[13];
    }

    public final String getBaseUrl() {
        return (String) pageState[4];
    }

    public final String getHistoryUrl(boolean withSeek) {
        String url = getUrl();
        if (!withSeek && url != null && url.indexOf('#') != -1) {
            url = url.substring(0, url.indexOf('#'));
        }

        // if an item specified, tack on a seek identifier
        if (withSeek && anchor != null && url != null && url.indexOf('#') == -1) {
            url = url + "#" + anchor;
        }

        // if post data present, tack it on
        String postData = getPostData();
        if (url != null && postData != null) {
            if (!url.endsWith("/") && !postData.startsWith("/")) {
                url = url + "/";
            }
            return url + postData;
        }
        return url;
    }

    /**
     * Closes the stream, reader and connection in the background.
     */
    public final void scheduleTask() {
        // Takes the current stream, reader and connection at call time and closes them on a
        // TimeoutTask thread, so a stalled close does not block the caller. Entries may be null,
        // as for local pages.
        TimeoutTask closeTask = new TimeoutTask(canvas, 20);
        closeTask.resources.addElement(inputStream);
        closeTask.resources.addElement(reader);
        closeTask.resources.addElement(connection);
        startThread(closeTask);
    }

    /**
     * Lays out a page and tells the view it is ready. A null page means nothing to show and
     * cancels. Memory exhaustion is rethrown after a gc so load or run can free memory. The
     * finally block closes the network resources in the background on every path.
     */
    private void finishLoad(BrowserView page, boolean isLocal) {
        isLocalPage = isLocal;
        try {
            if (page == null) {
                cancel();
                return;
            }
            readPage(page);
            if (isCancelled) {
                return;
            }
            browserView.onPageReady();
        } catch (Throwable throwable) {
            if (throwable instanceof OutOfMemoryError) {
                System.gc();
                throw (OutOfMemoryError) throwable;
            }
            // An IOException whose message contains one particular platform text shows the error
            // and then calls run() on this thread, fetching the URL again. Any other failure shows
            // the same error and cancels.
            if (throwable instanceof IOException && throwable.getMessage() != null
                    && throwable.getMessage().indexOf("SymbianOS") != -1) {
                canvas.showError(BrowserCanvas.getString(63));
                run();
            } else {
                canvas.showError(BrowserCanvas.getString(63));
                cancel();
            }
        } finally {
            scheduleTask();
        }
    }

    /**
     * Appends one header as key character, '=', value and NUL; null or empty values are skipped.
     * Example: key 120 with value "1" adds "x=1\0".
     */
    private void addHeader(int key, String value) {
        if (value != null && value.length() != 0) {
            if (headerBuffer == null) {
                headerBuffer = new StringBuffer();
            }
            headerBuffer.append((char) key).append('=').append(value).append('\0');
        }
    }

    /**
     * True for an ordinary fetched page while setting 1 holds a value.
     */
    public final boolean isServerPage() {
        if (!isSpecialUrl() && BrowserView.getSetting(1).length() != 0) {
            return true;
        }
        return false;
    }

    /**
     * A page is special when it is local, when its redirect or URL is an internal link type, when
     * its URL or base URL starts with one of the listed scheme prefixes, or when its first page
     * count (pageState[5]) is -1.
     */
    public final boolean isSpecialUrl() {
        String url = BrowserView.stripVersionPrefix(getUrl());
        String baseUrl = getBaseUrl();
        String target = url == null ? "" : url;
        String base = baseUrl == null ? "" : baseUrl;
        if (!isLocalPage && BrowserView.getLinkType(redirectUrl) == -1 && BrowserView.getLinkType(target) == -1
                && !target.startsWith("se:") && !target.startsWith("sk:") && !target.startsWith("<imgs>")
                && !target.startsWith("eula:") && !target.startsWith("pu:") && !target.startsWith("feed:")
                && !base.startsWith("se:") && !base.startsWith("sk:") && !base.startsWith("<imgs>")
                && !base.startsWith("eula:") && !base.startsWith("pu:") && !base.startsWith("feed:")
                && (pageState == null || pageState[5] == null || ((Short) pageState[5]).shortValue() != -1)) {
            return false;
        }
        return true;
    }

    /**
     * During states 3 and 5, each call moves progressValue a fifth of the way to progressTarget
     * and adds 4 while below 1000, then returns it capped at 1000 plus 250. Example: target 500
     * and value 0 give 100, then 104, returning 354. In state 6 it returns the bytes read so far.
     */
    public final int getProgressDone() {
        if (displayState != 3 && displayState != 5) {
            if (displayState == 6) {
                if (reader != null) {
                    return reader.bytesRead;
                }
                return 0;
            }
            return 0;
        }
        if (progressValue < progressTarget) {
            progressValue += (progressTarget - progressValue) / 5;
        }
        if (progressValue < 1000) {
            progressValue += 4;
        }
        return Math.min(progressValue, 1000) + 250;
    }

    public final int lineAtOffset(int y) {
        int abs = Math.abs(y);
        int lineTop = 0;
        for (int line = 0; line <= currentLine; line++) {
            int lineBottom = lineBottoms[line];
            if (abs >= lineTop && abs <= lineBottom) {
                return line;
            }
            lineTop = lineBottom;
        }
        return -1;
    }

    private void writeUtf(String value)
            throws IOException {
        out.writeUTF(value);
    }

    /**
     * Linear search over the anchors recorded by processElement; -1 when the name is missing or
     * empty.
     */
    public final int findAnchorLine(String value) {
        if (value != null && value.length() > 0 && anchorNames != null && anchorLines != null) {
            for (int i = 0; i < anchorNames.length; i++) {
                if (value.equals(anchorNames[i])) {
                    return anchorLines[i];
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * item[3] must hold a Byte, as the records built by buildFormPage and loadList's non-history
     * items do.
     */
    public static boolean hasFlag(Object[] item, int flag) {
        if ((((Byte) item[3]).byteValue() & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only the link and text tags listed here carry a string. processElement stored them as tag,
     * 2-byte length and UTF-8 bytes. The shared textBuffer is locked while the bytes are decoded
     * into it.
     */
    public final String getPageText(int itemNumber) {
        if (pageData != null && itemNumber >= 0 && itemNumber < pageData.length
                && (pageData[itemNumber] == 76 || pageData[itemNumber] == 87 || pageData[itemNumber] == 94
                || pageData[itemNumber] == 80 || pageData[itemNumber] == 109 || pageData[itemNumber] == 90)) {
            int itemSize = BrowserView.readShortAt(pageData, itemNumber + 1);
            String result;
            synchronized (BrowserView.textBuffer) {
                int count = BrowserView.decodeUtf8(pageData, itemNumber + 3, itemSize, BrowserView.textBuffer);
                result = new String(BrowserView.textBuffer, 0, count);
            }
            return result;
        }
        return null;
    }

    /**
     * Records the request for releaseImages. Indices from 32764 up address the built-in images;
     * others are decoded lazily from pageData.
     */
    public final Image getImage(int index) {
        lastImageRequest = index;
        if (index >= 32764) {
            return BrowserView.images[index - 32764];
        }
        if (index >= 0 && index < imageLimit) {
            if (imageCache == null) {
                imageCache = new Image[imageLimit];
            }
            if (imageCache[index] != null) {
                return imageCache[index];
            }
            try {
                // The offset skips the tag byte and 7 bytes of width, height, index and flags to
                // reach the 2-byte length that processElement writes as zero, then the 4-byte size
                // and the data. Example: a tag at offset 100 with length 0 has its size at 110 and
                // its data from 114.
                int nameLength = BrowserView.readShortAt(pageData, imageOffsets[index] + 1 + 7);
                int sizeOffset = imageOffsets[index] + 1 + 7 + 2 + nameLength;
                int imageSize = BrowserView.readIntAt(pageData, sizeOffset);
                int imageStart;
                if ((imageStart = imageOffsets[index] + 1 + 7 + 2 + nameLength + 4) < 0 || imageSize < 1
                        || imageStart + imageSize >= pageData.length) {
                    return null;
                }
                imageCache[index] = BrowserView.createImage(pageData, imageStart, imageSize);
                // A failed or empty decode is retried after dropping the other images and starting
                // a fresh cache, then once more after clearing all canvas caches.
                if (imageCache[index] == null || imageCache[index].getHeight() == 0) {
                    // retry after freeing the other images
                    canvas.dropImages(null, true);
                    imageCache = new Image[imageLimit];
                    System.gc();
                    imageCache[index] = BrowserView.createImage(pageData, imageStart, imageSize);
                    if (imageCache[index] == null || imageCache[index].getHeight() == 0) {
                        canvas.clearCaches();
                        imageCache[index] = BrowserView.createImage(pageData, imageStart, imageSize);
                    }
                }
            } catch (Throwable e) {
                // On memory exhaustion, half of this cache and other images are released and the
                // canvas reclaims memory; the image comes back as null.
                if (e instanceof OutOfMemoryError) {
                    releaseImages();
                    canvas.dropImages(this, true);
                    canvas.reclaimMemory(5);
                }
                return null;
            }
            return imageCache[index];
        }
        return null;
    }

    private void writeTitle(String value)
            throws IOException {
        // The '+' prefix is the byte processElement writes when page.isNavigating is set, and
        // readPage stores text read in that state as the title in pageState[1].
        writeByte('+');
        out.write(84);
        out.writeUTF(value);
    }

    /**
     * A heading starts a new paragraph. With a URL, key marker 160 (32 + 128, the same
     * key-plus-128 form writeMenuItem uses) is followed by a link in style 8. Without one, the
     * title is written in bold style 1. A separator line follows either way.
     */
    private void writeHeading(String title, String url)
            throws IOException {
        writeByte(86);
        writeBreak();
        if (url != null) {
            writeByte(160);
            writeByte(76);
            writeUtf(url);
            writeText(title, 8);
            writeByte(69);
        } else {
            writeText(title, 1);
        }
        writeSeparator(false, 0, 2);
    }

    private void writeStyleReset()
            throws IOException {
        // The font is written once per line. Slots up to 255 use tag 89 with a byte, larger ones
        // tag 121 with a short; processElement reads both back as a font select.
        if (currentFont != -1 && !fontSet) {
            if (currentFont <= 255) {
                out.write(89);
                out.writeByte(currentFont);
            } else {
                out.write(121);
                out.writeShort(currentFont);
            }
            fontSet = true;
        }
    }

    private void writeText(String text, int style)
            throws IOException {
        // Null is written as empty text. Longer text is cut into 512-character pieces, each with
        // its own style and text tags; 1300 characters become 512, 512 and 276. Adding baseOffset
        // keeps the style number pointing at the built-in fonts.
        if (text == null) {
            text = "";
        }
        // long texts are written in chunks of 512 characters
        for (; text.length() > 512; text = text.substring(512)) {
            writeText(text.substring(0, 512), style);
        }
        out.write(89);
        out.write(style + baseOffset);
        out.write(84);
        out.writeUTF(text);
    }

    /**
     * Items with a null URL or title are skipped. Each item is "» ", then a key byte of keyIndex +
     * 192, a link in style 7 (style 8 when the canvas holds a cached copy), the close tag and a
     * break. Page counts are shown only when there is more than one page.
     */
    private void writeListItem(Object[] item, boolean markCached, int keyIndex, boolean showPages)
            throws IOException {
        // skip hidden items
        String url = (String) item[0];
        String title = (String) item[1];
        if (url != null && title != null) {
            if (showPages && item[5] != null && ((Short) item[5]).shortValue() > 1) {
                title = title + " (" + item[5] + "/" + item[6] + ")";
            }

            writeText("\u00bb ", 0);
            int style = 7;
            if (markCached && canvas.findCached(url, url) != null) {
                style = 8;
            }
            writeByte(keyIndex + 128 + 64);
            writeByte(76);
            writeUtf(url);

            // get the fitted result text
            Font fitFont = fonts[style + baseOffset];
            String fittedText;
            if ((fittedText = title.length() == 0 ? url : title).startsWith("http://")) {
                fittedText = fittedText.substring(7);
            } else if (fittedText.startsWith("https://")) {
                fittedText = fittedText.substring(8);
            }
            if (fittedText.startsWith("www.")) {
                fittedText = fittedText.substring(4);
            }
            // The text is fitted to the line width minus the width of "MM  " in the link font,
            // leaving room for the marker.
            writeText(BrowserCanvas.fitText(fitFont, fittedText,
                    lineMaxWidth - BrowserCanvas.measureString(fonts[style + baseOffset], "MM  "), null), style);
            writeByte(69);
            writeBreak();
        }
    }

    private void writeShortValue(int value)
            throws IOException {
        out.writeShort(value);
    }

    private void writeFormTag(boolean isOpen)
            throws IOException {
        // Opening writes the form only when an action is set, and closing writes tag 102 only
        // while a form is open. A close without an open is therefore dropped.
        if (isOpen && formAction != null) {
            out.write(70);
            out.writeUTF(formAction);
            out.write(formFlags);
            return;
        }
        if (!isOpen && formAction != null) {
            out.write(102);
            formAction = null;
        }
    }

    /**
     * Asks the canvas to reclaim memory one step at a time until free memory reaches required or
     * reclaimMemory returns false.
     */
    public final void ensureFreeMemory(int required) {
        System.gc();
        long freeMemory = Runtime.getRuntime().freeMemory();
        boolean canReclaim = true;
        while (canReclaim && freeMemory < required) {
            canReclaim = canvas.reclaimMemory(1);
            freeMemory = Runtime.getRuntime().freeMemory();
        }
    }

    private void writeColor(int color)
            throws IOException {
        // 'D' is tag 68, the same color tag processElement copies and flushLine writes again on
        // each new line.
        out.write('D');
        out.writeInt(color);
    }

    /**
     * Sends one request to the server address passed in; the target URL travels inside header 117.
     * It returns the reader-backed page, or null when cancelled, interrupted or only probing with
     * negative retries.
     */
    public final BrowserView openConnection(String url, int retries, int attempts, boolean notify, String server)
            throws IOException {
        // Before the first successful connection, the warm-up task runs twice, each time waiting
        // on connectLock for up to 30 s and then 5 s.
        if (BrowserView.preconnect && !BrowserView.hasConnected && retries >= 0) {
            TimeoutTask connectTask;
            startThread(connectTask = new TimeoutTask(canvas, 25));
            BrowserView.waitFor(BrowserView.connectLock, 30000);
            BrowserView.waitFor(BrowserView.connectLock, 5000);
            startThread(connectTask);
            BrowserView.waitFor(BrowserView.connectLock, 30000);
            BrowserView.waitFor(BrowserView.connectLock, 5000);
        }
        // A watchdog fires after 240 s unless this is an auto-load. The finally block cancels it
        // and detaches the loader whichever way this method exits.
        TimeoutTask timeout = new TimeoutTask(canvas, 11);
        if (!BrowserView.isAutoLoad) {
            timeout.loader = this;
            canvas.timer.schedule(timeout, 240000L);
        }
        try {
            if (notify) {
                setState(1);
            }
            boolean useTimeouts = !BrowserView.noTimeouts;
            try {
                // Each failure kind gets its own errorCode before being rethrown, so run can
                // choose the message.
                connection = (HttpConnection) Connector.open(server, Connector.READ_WRITE, useTimeouts);
                BrowserView.notifyLock(BrowserView.connectLock);
            } catch (SecurityException e) {
                errorCode = 1;
                throw e;
            } catch (ConnectionNotFoundException e) {
                errorCode = 2;
                throw e;
            } catch (InterruptedIOException e) {
                errorCode = 16;
                throw e;
            } catch (IOException e) {
                errorCode = 3;
                throw e;
            } catch (IllegalArgumentException e) {
                errorCode = 4;
                throw e;
            } catch (Throwable e) {
                errorCode = 5;
                throw e;
            }
            // Headers gathered from here on become the POST body, not HTTP header fields.
            headerBuffer = null;
            try {
                connection.setRequestMethod(HttpConnection.POST);
            } catch (IOException e) {
                errorCode = 6;
                throw e;
            }

            // the request headers are sent in the body
            try {
                if (BrowserView.acceptJpeg) {
                    addHeader(107, "image/jpeg");
                }
                connection.setRequestProperty("Content-Type", "application/xml");
                if (isReload) {
                    addHeader(120, "1");
                } else {
                    addHeader(120, "0");
                }
                addHeader(111, String.valueOf(29));
                // The requested URL is sent in encoded form under the fixed "/obml/" prefix.
                addHeader(117, BrowserView.convertUrl("/obml/" + url, false, true));
                addHeader(113, BrowserView.clientId);
                addHeader(118, BrowserView.userAgent);
                addHeader(105, BrowserView.deviceId);
                addHeader(115, String.valueOf(BrowserView.versionCode));
                addHeader(71, BrowserView.partnerId);
                if (BrowserView.partnerChanged) {
                    addHeader(72, "1");
                }
                if (BrowserView.isDebug) {
                    addHeader(109, "1");
                }
                addPropertyHeader(65, "microedition.configuration");
                addPropertyHeader(66, "microedition.profiles");
                addPropertyHeader(67, "microedition.platform");
                addPropertyHeader(68, "microedition.locale");
                addPropertyHeader(69, "microedition.encoding");
                if (BrowserView.resumeId != 0) {
                    addHeader(122, String.valueOf(BrowserView.resumeId));
                }
                addHeader(100, "w:" + canvas.getWidth() + ";h:" + canvas.getHeight()
                        + ";c:" + canvas.display.numColors() + ";m:" + BrowserView.memorySize
                        + ";i:" + (BrowserView.showImages ? 1 : 2) + ";q:" + (BrowserView.highQuality ? 1 : 0)
                        + ";f:" + (BrowserView.autoFontSize ? 1 : 0));
                // Setting 1 is sent only on requests that are not auto-loads and have non-negative
                // retries.
                if (!BrowserView.isAutoLoad && retries >= 0) {
                    addHeader(99, BrowserView.getSetting(1));
                }
                addHeader(104, BrowserView.getSetting(0));
                addHeader(97, BrowserView.getSetting(2));
                addHeader(102, referrer);
                addHeader(106, getPostData());
                addHeader(103, "1");
                addHeader(98, BrowserView.buildVariant);
                addHeader(121, BrowserView.buildFlavor);
                addHeader(116, String.valueOf(BrowserView.memoryClass));
                addHeader(119, (BrowserView.hasLoaded ? "1" : "0") + ";" + (BrowserView.hasConnected ? "1" : "0"));
                // The reset flag goes out once and is cleared, so later requests omit header 114.
                if (BrowserView.sendReset) {
                    addHeader(114, "1");
                    BrowserView.sendReset = false;
                }
            } catch (IOException e) {
                errorCode = 7;
                throw e;
            }
            if (isCancelled) {
                return null;
            }
            // The headers are converted with the platform default encoding.
            byte[] body = headerBuffer.toString().getBytes();
            headerBuffer = null;
            try {
                DataOutputStream stream = connection.openDataOutputStream();
                stream.write(body);
                BrowserView.trafficOut += body.length;
                stream.close();
            } catch (Exception e) {
                errorCode = 3;
            }

            try {
                inputStream = connection.openInputStream();
            } catch (InterruptedIOException e) {
                errorCode = 8;
                scheduleTask();
                return null;
            } catch (IOException e) {
                errorCode = 3;
                // Other IO failures close this attempt and recurse with one retry fewer, so
                // retries 2 allows up to three attempts.
                if (retries > 0) {
                    scheduleTask();
                    return openConnection(url, retries - 1, attempts, notify, server);
                }
                throw e;
            }
            // Negative retries only probe the connection: resources are closed and no page is
            // read.
            if (retries < 0) {
                scheduleTask();
                return null;
            }
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                errorCode = 9;
                throw e;
            }
            if (isCancelled) {
                return null;
            }
            if (notify) {
                setState(2);
            }
            BrowserView page;
            try {
                // Building the page reads from the stream, so a failure here gets the same retry
                // path as the open.
                reader = new ObmlReader(inputStream);
                page = new BrowserView(reader);
            } catch (IOException e) {
                errorCode = 3;
                if (retries > 0) {
                    scheduleTask();
                    return openConnection(url, retries - 1, attempts, notify, server);
                }
                throw e;
            }
            // Both flags are reported to the server in header 119 on later requests.
            BrowserView.hasConnected = true;
            BrowserView.hasLoaded = true;
            if (isCancelled) {
                return null;
            }
            if (notify) {
                setState(3);
            }
            return page;
        } finally {
            timeout.cancel();
            timeout.loader = null;
        }
    }

    /**
     * Converts the current tag held by the page reader into the layout buffer and updates the
     * line, link, image, anchor and element tables. The code of the current tag is in
     * page.targetHistoryIndex; its operands sit in the page's other fields.
     */
    private void processElement(BrowserView page) throws IOException {
        // Below 15000 free bytes, a local page at a URL not yet seen just gets a gc and its URL is
        // remembered. Otherwise memory is reclaimed until 15000 bytes are free.
        if (!BrowserView.largeMemoryMode && Runtime.getRuntime().freeMemory() < 15000 && browserView != null) {
            String url;
            if ((url = getUrl()) == null) {
                url = "";
            }
            if (isLocalPage && !url.equals(BrowserView.lastUrl)) {
                BrowserView.lastUrl = url;
                System.gc();
            } else {
                ensureFreeMemory(15000);
            }
        }
        if (buffer != null && out != null && page != null) {
            // Passes the title marker through, so writeTitle's '+' survives into the layout
            // stream.
            if (page.isNavigating) {
                out.write(43);
            }
            int inputMode = TextField.ANY;
            boolean createElement = false;
            switch (page.targetHistoryIndex) {
                case 36:
                    markedLine = currentLine;
                    break;
                case 37:
                case 99:
                case 104:
                case 105:
                case 114:
                case 115:
                case 117:
                    createElement = true;
                    break;
                case 38:
                    // Tag 38's operands are read and discarded: one byte and six strings.
                    page.input.readByte();
                    page.input.readUTF();
                    page.input.readUTF();
                    page.input.readUTF();
                    page.input.readUTF();
                    page.input.readUTF();
                    page.input.readUTF();
                    break;
                // Tag 42 asks for a reload of the redirect URL. It acts only on fetched pages
                // while formState is 2, and clearing formState makes it act once per loader.
                case 42:
                    if (!isLocalPage && formState == 2) {
                        formState = 0;
                        pageState[4] = redirectUrl;
                        pageState[0] = redirectUrl;
                        pageState[3] = null;
                        browserView.reloadPage();
                    }
                    break;
                // Tag 64 assigns a soft command: prevFocus picks the command and historyPosition 1
                // puts it on the right. Command 5 also records that the page offers a cancel
                // command.
                case 64: {
                    Command command;
                    switch (page.prevFocus) {
                        case 1:
                            command = BrowserCanvas.commands[7];
                            break;
                        case 2:
                            command = BrowserCanvas.commands[11];
                            break;
                        case 3:
                            command = BrowserCanvas.commands[5];
                            hasCancelCommand = true;
                            break;
                        case 4:
                            command = BrowserCanvas.commands[6];
                            break;
                        default:
                            command = BrowserCanvas.commands[17];
                            break;
                    }
                    if (page.historyPosition == 1) {
                        rightCommand = command;
                    } else {
                        leftCommand = command;
                    }
                    break;
                }
                case 65:
                    // Anchors past the table size are ignored. An anchor whose name matches the
                    // requested fragment becomes the scroll target, unless this is a reload, and
                    // takes over navigation only if navState was 0.
                    if (anchorLines == null || anchorNames == null || anchorCount < 0
                            || anchorCount >= anchorLines.length || anchorCount >= anchorNames.length) {
                        break;
                    }
                    anchorLines[anchorCount] = currentLine;
                    anchorNames[anchorCount] = page.tagValue;
                    if (page.tagValue != null && browserView != null && page.tagValue.equals(anchor)
                            && !isReload) {
                        anchorLine = currentLine;
                        if (browserView.navState == 0) {
                            browserView.navState = BrowserView.navAnchor;
                        }
                    }
                    anchorCount = (short) (anchorCount + 1);
                    break;
                case 66:
                    out.write(66);
                    flushLine();
                    break;
                // The color is also kept in currentColor, so flushLine can carry it onto the next
                // line.
                case 68:
                    out.write(68);
                    out.writeInt(page.historyPosition);
                    currentColor = page.historyPosition;
                    break;
                case 69:
                    out.write(69);
                    // Closes the innermost link at the current line. When the pen is at the start
                    // of a line the link ended on the line before, hence the decrement.
                    if (linkDepth >= 0 && linkDepth < linkStack.length) {
                        linkEndLines[linkStack[linkDepth]] = currentLine;
                        if (currentX == 0) {
                            linkEndLines[linkStack[linkDepth]]--;
                        }
                        linkEndOffsets[linkStack[linkDepth]] = buffer.size();
                        linkDepth--;
                    }
                    break;
                case 70:
                    formAction = page.tagText;
                    formFlags = page.historyPosition;
                    formCount++;
                    writeFormTag(true);
                    break;
                // Tag 73 carries inline image bytes and tag 74 only a placeholder size. For both,
                // prevFocus is the height and historyPosition the width.
                case 73:
                case 74: {
                    int height = page.prevFocus;
                    int width = page.historyPosition;
                    try {
                        boolean isLarge = breakForImage(height, width);
                        boolean atLineStart = currentX == 0 && linkDepth < 0;
                        // An element from tag 105 takes this image's size, and its link range ends
                        // here.
                        if (pendingElement != null) {
                            pendingElement.width = page.historyPosition;
                            pendingElement.height = page.prevFocus;
                            linkEndLines[pendingElement.linkIndex] = currentLine;
                            linkEndOffsets[pendingElement.linkIndex] = buffer.size();
                            pendingElement = null;
                        }
                        if (page.targetHistoryIndex == 73) {
                            // Internal pages other than type 78 carry an extra flags byte after
                            // the image header; fetched pages do not.
                            byte flags = 0;
                            if (BrowserView.getLinkType(getUrl()) != -1 && BrowserView.getLinkType(getUrl()) != 78) {
                                flags = page.input.readByte();
                            }
                            // Both image tables grow by 10 together, keeping imageCache and
                            // imageOffsets the same length.
                            if (imageCount >= imageCache.length || imageCount >= imageOffsets.length) {
                                imageLimit += 10;
                                Image[] images = new Image[imageLimit];
                                System.arraycopy(imageCache, 0, images, 0, imageCache.length);
                                imageCache = images;
                                imageOffsets = BrowserView.resize(imageOffsets, imageLimit);
                            }
                            // Layout: tag, width, height, image index, a flags byte (bit 0 large,
                            // bit 1 at line start), a 2-byte zero, a 4-byte size, then the data.
                            // getImage reads back exactly these positions.
                            imageOffsets[imageCount] = buffer.size();
                            out.write(73);
                            out.writeShort(page.historyPosition);
                            out.writeShort(page.prevFocus);
                            out.writeShort(imageCount);
                            out.write((isLarge ? 1 : 0) | (atLineStart ? 1 : 0) << 1 | flags);
                            BrowserView.writeShortAt(0, scratch, 0);
                            out.write(scratch, 0, 2);
                            out.writeInt(page.focusedNode);
                            // An image in title state is the page icon. It is buffered whole and
                            // kept in pageState[2] for the page info page.
                            if (page.isNavigating) {
                                byte[] data = new byte[page.focusedNode];
                                page.input.readFully(data);
                                out.write(data);
                                pageState[2] = data;
                            } else {
                                int read;
                                // Other images are streamed through scratch in chunks of up to
                                // 1536 bytes. An early end of input raises EOFException.
                                for (int left = page.focusedNode; left > 0; left -= read) {
                                    read = page.input.read(scratch, 0, Math.min(left, scratch.length));
                                    if (read < 0) {
                                        throw new EOFException();
                                    }
                                    out.write(scratch, 0, read);
                                }
                            }
                            imageCount++;
                        } else {
                            out.write(74);
                            out.writeShort(page.historyPosition);
                            out.writeShort(page.prevFocus);
                        }
                        updateLineHeight((short) page.prevFocus);
                        // At the start of a line the left margin is taken back off the advance.
                        currentX += page.historyPosition - (atLineStart ? browserView.leftMargin : 0);
                        if (isLarge) {
                            flushLine();
                        }
                    } catch (IOException e) {
                        throw e;
                    } catch (Throwable e1) {
                        if (e1 instanceof OutOfMemoryError) {
                            canvas.reclaimMemory(1);
                        }
                    }
                    break;
                }
                // Tag 75 is a built-in image. Unlike tag 73, its flags byte follows the index, and
                // the pen advances by the width plus 4 px of spacing, except at the start of a
                // line.
                case 75: {
                    byte flags = 0;
                    if (BrowserView.getLinkType(getUrl()) != -1 && BrowserView.getLinkType(getUrl()) != 78) {
                        flags = page.input.readByte();
                    }
                    boolean isLarge = breakForImage(page.prevFocus, page.historyPosition);
                    out.write(75);
                    out.writeShort(page.historyPosition);
                    out.writeShort(page.prevFocus);
                    out.writeShort(page.focusedNode);
                    boolean atLineStart = currentX == 0 && linkDepth < 0;
                    updateLineHeight((short) page.prevFocus);
                    currentX += page.historyPosition + 4 + (atLineStart ? -4 : 0);
                    out.write((isLarge ? 1 : 0) | (atLineStart ? 1 : 0) << 1 | flags);
                    if (isLarge) {
                        flushLine();
                    }
                    break;
                }
                // Tags that carry a string open a link level. Tags 76 and 109 also register a
                // focusable link at this tag's offset. The characters are encoded again as UTF-8
                // behind a 2-byte length, the form getPageText reads.
                case 76:
                case 80:
                case 87:
                case 90:
                case 94:
                case 109: {
                    linkDepth++;
                    if (linkDepth >= 0 && linkDepth < linkStack.length) {
                        linkStack[linkDepth] = linkCount;
                    }
                    if (page.targetHistoryIndex == 76 || page.targetHistoryIndex == 109) {
                        addLink(buffer.size());
                    }
                    out.write(page.targetHistoryIndex);
                    int length;
                    BrowserView.writeShortAt((short) (length = BrowserView.encodeUtf8(page.charBuffer, 0, page.pageScroll,
                            scratch, 2, false)), scratch, 0);
                    out.write(scratch, 0, length + 2);
                    break;
                }
                case 77:
                    canvas.setMeta(page.tagText, page.tagValue);
                    break;
                case 81:
                    out.write(81);
                    break;
                // Tag 82 sits on a line of its own with height 3. currentX++ makes flushLine treat
                // that line as non-empty.
                case 82:
                    flushLine();
                    out.write(82);
                    out.writeInt(page.historyPosition);
                    currentX++;
                    updateLineHeight(3);
                    flushLine();
                    break;
                // Tag 83 defines the next font slot, if one is free, and selects it. The select
                // tag is written with the next text.
                case 83:
                    if (nextFontSlot < 0 || nextFontSlot >= fonts.length) {
                        break;
                    }
                    initFont(page.smallStep, page.quarterViewHeight, nextFontSlot);
                    currentFont = nextFontSlot;
                    fontSet = false;
                    nextFontSlot++;
                    break;
                case 84:
                    // After title text the line is always ended.
                    writeWrappedText(page.targetHistoryIndex, page.charBuffer, 0, page.pageScroll, true);
                    if (page.isNavigating) {
                        flushLine();
                    }
                    break;
                // Tag 86 is a paragraph break: the current line ends, then an otherwise empty 5 px
                // line. currentX++ is needed because flushLine skips a line whose currentX is 0.
                case 86:
                    flushLine();
                    currentX++;
                    updateLineHeight(5);
                    flushLine();
                    break;
                // Tag 88's payload is read in chunks and thrown away.
                case 88: {
                    int left = page.focusedNode;
                    while (left > 0) {
                        int chunk = Math.min(left, scratch.length);
                        page.input.readFully(scratch, 0, chunk);
                        left -= chunk;
                    }
                    break;
                }
                case 89:
                case 121:
                    // A font index outside the table is ignored and the previous font stays.
                    if (page.focusedNode >= 0 && page.focusedNode < fonts.length) {
                        currentFont = page.focusedNode;
                        fontSet = false;
                    }
                    break;
                case 102:
                    writeFormTag(false);
                    break;
                // Tag 107 updates a server info slot. Only changes are stored, and changes to
                // slots 0 and 1 are saved at once.
                case 107: {
                    int slot = page.historyPosition;
                    String value = page.tagText;
                    if (BrowserView.serverInfo == null || slot < 0 || slot >= BrowserView.serverInfo.length) {
                        break;
                    }
                    if (BrowserView.serverInfo[slot] != null && BrowserView.serverInfo[slot].equals(value)) {
                        break;
                    }
                    BrowserView.serverInfo[slot] = value;
                    if (slot < 2) {
                        BrowserCanvas.saveSettings();
                    }
                    break;
                }
                // Tag 111 adds an option to the most recently created element. The selection is
                // reset unless this URL was the last one laid out.
                case 111: {
                    PageElement select;
                    (select = elements[elementCount - 1]).addOption(page.tagText, page.tagValue,
                            page.isActiveLink);
                    if (BrowserView.lastUrl == null || !BrowserView.lastUrl.equals(getUrl())) {
                        select.selection = 0;
                    }
                    break;
                }
                case 112:
                    inputMode = TextField.PASSWORD;
                    createElement = true;
                    break;
                case 118:
                    currentX++;
                    updateLineHeight(1);
                    flushLine();
                    break;
                // The mode number maps to a MIDP TextField constraint; an unknown number keeps
                // TextField.ANY.
                case 120:
                    switch (page.historyPosition) {
                        case 0:
                            inputMode = TextField.ANY;
                            break;
                        case 1:
                            inputMode = TextField.NUMERIC;
                            break;
                        case 2:
                            inputMode = TextField.PHONENUMBER;
                            break;
                        case 3:
                            inputMode = TextField.URL;
                            break;
                        default:
                            break;
                    }
                    createElement = true;
                    break;
                // Tag 122 is horizontal space of historyPosition pixels.
                case 122:
                    currentX += page.historyPosition;
                    writeByte(122);
                    out.writeShort(page.historyPosition);
                    break;
                default:
                    out.write(page.targetHistoryIndex);
                    break;
            }

            if (createElement) {
                // Text inputs (120) and tag 115 start on a new line unless the previous tag was 62
                // or 60.
                if ((page.targetHistoryIndex == 120 || page.targetHistoryIndex == 115) && BrowserView.lastTag != 62
                        && BrowserView.lastTag != 60) {
                    flushLine();
                }
                // Text inputs and tag 117 reserve room for their label tagValue on this line, or
                // move to a new line when it does not fit.
                if ((page.targetHistoryIndex == 120 || page.targetHistoryIndex == 117) && BrowserView.lastTag != 62) {
                    Font font;
                    int labelWidth = (font = BrowserView.inputFont) != null && page.tagValue != null
                            ? font.stringWidth(page.tagValue) : 0;
                    if (currentX + labelWidth <= lineMaxWidth) {
                        currentX += labelWidth;
                    } else {
                        flushLine();
                    }
                }
                int remaining = lineMaxWidth - currentX;
                // After tag 62, an element may use the rest of the line when that is more than
                // half the line; otherwise it gets the full width.
                int availableWidth = BrowserView.lastTag == 62 && remaining > lineMaxWidth >> 1
                        ? remaining : lineMaxWidth;
                PageElement item;
                if (page.targetHistoryIndex != 99 && page.targetHistoryIndex != 114) {
                    if (page.targetHistoryIndex == 115) {
                        item = new PageElement(page.targetHistoryIndex, page.tagText, page.tagValue, formAction,
                                formCount, availableWidth, page.isActiveLink, page.historyPosition);
                    } else {
                        item = new PageElement(page.targetHistoryIndex, page.tagText, page.tagValue, formAction,
                                formCount, availableWidth, inputMode);
                    }
                } else {
                    item = new PageElement(page.targetHistoryIndex, page.tagText, page.tagValue, formAction,
                            page.isActiveLink, formCount, availableWidth, (short) page.historyPosition);
                }
                item.autoSubmit = page.focusDrawn;
                // A line that already holds something is ended when the element would overflow it.
                if (currentX + item.getWidth() > lineMaxWidth && currentX > 0) {
                    flushLine();
                }
                if (page.targetHistoryIndex == 105) {
                    pendingElement = item;
                }
                // Every element except hidden fields (type 104) is focusable and opens a link
                // range at its tag.
                if (item.type != 104) {
                    item.linkIndex = linkCount;
                    addLink(buffer.size());
                }
                // The element table grows by 10 when full.
                if (elementCount >= elements.length) {
                    PageElement[] grown = new PageElement[elements.length + 10];
                    System.arraycopy(elements, 0, grown, 0, elements.length);
                    elements = grown;
                }
                elements[elementCount] = item;
                item.index = elementCount;
                // The stream keeps only the tag and the element index; everything else lives in
                // the elements table.
                out.write(page.targetHistoryIndex);
                out.writeShort(elementCount);
                elementCount++;
                updateLineHeight(item.getHeight());
                currentX += item.getWidth();
                // On pages with no title text, a text input ends its line.
                if (page.targetHistoryIndex == 120 && !hasTitle) {
                    flushLine();
                }
                // The range opened above closes after the element's bytes, on the line it ended up
                // on.
                if (item.type != 104) {
                    linkEndLines[lastLinkIndex] = currentLine;
                    linkEndOffsets[lastLinkIndex] = buffer.size();
                }
            }
            // The next element's layout checks this tag.
            BrowserView.lastTag = page.targetHistoryIndex;
        }
    }

    /**
     * Lays out a whole page: preamble tags up to the header, then the header, then table
     * allocation, then every tag until the reader stops. Any point can stop early on cancel, read
     * errors or memory exhaustion.
     */
    private void readPage(BrowserView page) throws IOException {

        // read up to the page header
        boolean headerFound = false;
        while (!headerFound) {
            page.readTag();
            switch (page.targetHistoryIndex) {
                case 48:
                    // Tag 48 sets the progress goal as its value times 10. Tag 50 or 51 ends the
                    // preamble.
                    progressTarget = page.historyPosition * 10;
                    break;
                case 50:
                case 51:
                    headerFound = true;
                    break;
                default:
                    break;
            }
            if (isCancelled) {
                return;
            }
        }
        page.readHeader();
        // A redirect moves the requested URL into the base slot 4, makes the redirect the URL and
        // drops the post data.
        redirectUrl = page.hostName;
        if (redirectUrl != null && redirectUrl.length() > 0) {
            pageState[4] = pageState[0];
            pageState[0] = redirectUrl;
            pageState[3] = null;
        }
        setState(5);
        // A header value of 0 keeps the page out of the recent list.
        if (page.restoreScrollOffset == 0) {
            addToRecent = false;
        }
        String location = redirectUrl;
        int hashIndex;
        // A fragment in the redirect becomes the anchor; a trailing '#' alone is ignored.
        if (location != null && (hashIndex = location.indexOf('#')) != -1 && location.length() > hashIndex + 1) {
            anchor = location.substring(hashIndex + 1);
        }
        contentLength = page.scrollOffset;
        if (!isLocalPage) {
            // Fetched pages first try to free four times the buffer size: a size of 20000 asks for
            // 80000 free bytes.
            ensureFreeMemory(page.stackDepth << 2);
        }
        if (!isLocalPage) {
            setState(6);
        }
        boolean ready = false;
        // Allocation is tried up to four times, freeing everything and showing the attempt number
        // between tries. Failing every time is reported as memory exhaustion.
        for (int attempt = 0; attempt <= 3 && !(ready = initBuffers(page)); attempt++) {
            releaseBuffers();
            canvas.setStatus(attempt);
        }
        if (!ready) {
            throw new OutOfMemoryError();
        }
        canvas.repaint();
        lastRefreshTime = System.currentTimeMillis();

        // read the page elements
        while (page.needsLayout) {
            try {
                page.readTag();
            } catch (IOException e) {
                if (!isCancelled) {
                    if (e instanceof EOFException) {
                        canvas.showError(BrowserCanvas.getString(40));
                        break;
                    }
                    canvas.showError(BrowserCanvas.getString(41));
                }
                break;
            } catch (OutOfMemoryError e) {
                setState(9);
                break;
            }
            if (isCancelled) {
                return;
            }
            // Text read in title state also becomes the page title in pageState[1].
            if (page.isNavigating && page.targetHistoryIndex == 84) {
                pageState[1] = new String(page.charBuffer, 0, page.pageScroll);
            }
            // Tag 110 and tag 0 are ignored. Tag 119 loads stored state from the stream, and tag
            // 126 marks a pending reload and steps back in history.
            if (page.targetHistoryIndex != 110) {
                if (page.targetHistoryIndex == 119) {
                    BrowserView.loadState(page.input);
                    continue;
                }
                if (page.targetHistoryIndex == 126) {
                    canvas.reloadPending = true;
                    browserView.isNavigating = true;
                    browserView.goBack(false);
                    continue;
                }
                if (page.targetHistoryIndex != 0) {
                    try {
                        processElement(page);
                    } catch (OutOfMemoryError e) {
                        canvas.setStatus(0);
                        setState(9);
                        break;
                    }
                    // show the partial page every half second
                    if (System.currentTimeMillis() - lastRefreshTime > 500 && !isLocalPage) {
                        finishPage();
                        lastRefreshTime = System.currentTimeMillis();
                    }
                }
            }
        }
        // A closing paragraph is laid out by reusing processElement with tag 86 set on the page,
        // so the last line gets its height. Menu overlays set isFinalPass to skip it.
        if (!isFinalPass) {
            page.targetHistoryIndex = 86;
            page.isNavigating = false;
            processElement(page);
        }
        finishPage();
        // The entry after the last line marks the end of the content, giving the last line an end
        // offset.
        lineStarts[currentLine + 1] = buffer.size();
        setState(8);
        if (!isLocalPage) {
            // Fetched pages may have changed server info, so the settings are saved.
            BrowserCanvas.saveSettings();
        }
    }

    /**
     * Builds the image or video status page; load sets the mode flag before calling it.
     */
    private BrowserView buildStatusPage() throws IOException {
        formState = 2;
        leftCommand = BrowserCanvas.commands[5];
        rightCommand = BrowserCanvas.commands[6];
        writeHeader(false);
        if (isImageMode) {
            writeTitle(BrowserCanvas.getString(56));
            writeHeading(BrowserCanvas.getString(57), null);
        } else if (isVideoMode) {
            writeTitle(BrowserCanvas.getString(27));
            writeHeading(BrowserCanvas.getString(28), null);
        }
        writeBreak();
        return finishBuffer();
    }

    /**
     * Ends the current line. The widest line is recorded and the indent is added to its height.
     * The alignment offset is half the free space when centered and all of it when right-aligned:
     * lineMaxWidth 200 and currentX 120 give 40 centered or 80 right-aligned. The next line then
     * begins at the current buffer size and restates its font and color.
     */
    private void flushLine() throws IOException {
        if (currentX == 0) {
            return;
        }
        if (currentX > maxLineWidth) {
            maxLineWidth = currentX;
        }
        fontSet = false;
        lineHeights[currentLine] += indent;
        switch (currentAlign) {
            case 0:
                lineAlign[currentLine] = 0;
                break;
            case 1:
                lineAlign[currentLine] = (short) (lineMaxWidth - currentX >> 1);
                break;
            case 2:
                lineAlign[currentLine] = (short) (lineMaxWidth - currentX);
                break;
            default:
                break;
        }
        lineStart = 0;
        currentX = lineStart;
        currentLine++;
        lineStarts[currentLine] = buffer.size();
        writeStyleReset();
        if (out != null) {
            out.write(68);
            out.writeInt(currentColor);
        }
    }

    /**
     * Each 'v' (tag 118) is a 1 px spacer line. The separator is three 1 px colored lines between
     * the spacers, and the color is reset afterwards.
     */
    private void writeSeparator(boolean isRaised, int spaceBefore, int spaceAfter) throws IOException {
        for (int i = 0; i < spaceBefore; i++) {
            writeByte('v');
        }
        if (isRaised) {
            writeBreak();
            writeColor(14606046);
            writeByte('v');
            writeBreak();
            writeColor(9737364);
            writeByte('v');
            writeBreak();
            writeColor(15658734);
            writeByte('v');
        } else {
            writeBreak();
            writeColor(11842740);
            writeByte('v');
            writeBreak();
            writeColor(14606046);
            writeByte('v');
            writeBreak();
            writeColor(15658734);
            writeByte('v');
        }
        writeColor(16777215);
        for (int i = 0; i < spaceAfter; i++) {
            writeByte('v');
        }
    }

    /**
     * The key byte is key + 128. Enabled items link to the page for pageType and use style 2;
     * disabled items have no link and use style 5 (1 * 3 + 2). Type 65 links to the home page, and
     * type 120 to a feed-start URL made unique by the time.
     */
    private void writeMenuItem(int pageType, int label, int key, boolean isDisabled)
            throws IOException {
        writeByte(key + 128);
        if (!isDisabled) {
            String url;
            if (pageType == 65) {
                url = BrowserView.homePage;
            } else if (pageType == 120) {
                url = "feed:start//" + System.currentTimeMillis();
            } else {
                url = BrowserCanvas.getPageUrl(pageType);
            }
            writeByte(76);
            writeUtf(url);
        }
        String title = BrowserCanvas.getString(label);
        if (pageType == 67) {
            title = title + "...";
        }
        writeText(title, (isDisabled ? 1 : 0) * 3 + 2);
        if (!isDisabled) {
            writeByte(69);
        }
        writeBreak();
    }

    /**
     * A plain link: open tag, URL, title in link style 7, close tag 69.
     */
    private void writeLink(String url, String title)
            throws IOException {
        writeByte(76);
        writeUtf(url);
        writeText(title, 7);
        writeByte(69);
    }

    /**
     * Terminates the page buffer and opens it for reading.
     */
    private BrowserView finishBuffer() throws IOException {
        // Tag 81 ends the stream. Only the first buffer.size() bytes are wrapped, so spare
        // capacity in the buffer is not read.
        writeByte(81);
        return new BrowserView(new ByteArrayInputStream(buffer.getBytes(), 0, buffer.size()));
    }

    /**
     * The four link tables grow together by 10, keeping the same length. A new link starts and
     * ends on the current line until a close tag moves its end.
     */
    private void addLink(int offset) {
        if (linkCount >= focusableNodes.length) {
            focusableNodes = BrowserView.resize(focusableNodes, focusableNodes.length + 10);
            linkStartLines = BrowserView.resize(linkStartLines, linkStartLines.length + 10);
            linkEndLines = BrowserView.resize(linkEndLines, linkEndLines.length + 10);
            linkEndOffsets = BrowserView.resize(linkEndOffsets, linkEndOffsets.length + 10);
        }
        focusableNodes[linkCount] = offset;
        linkStartLines[linkCount] = currentLine;
        linkEndLines[linkCount] = currentLine;
        lastLinkIndex = linkCount;
        linkCount = (short) (linkCount + 1);
    }

    /**
     * Line where a link ends, or -1 for an index outside 0..linkCount-1.
     */
    public final int getLineEnd(int itemNumber) {
        if (itemNumber < linkCount && itemNumber >= 0) {
            return linkEndLines[itemNumber];
        }
        return -1;
    }

    private void writeBreak()
            throws IOException {
        writeByte('B');
    }

    /**
     * Menu overlay setup: the default header, compact styling, no closing paragraph, and a
     * background color written before any content.
     */
    private void initDefaults() throws IOException {
        writeHeader(true);
        formState = 2;
        isCompactPage = true;
        isFinalPass = true;
        highlightColor = BrowserView.colorTable[7];
        highlightTextColor = BrowserView.colorTable[9];
        indent = 4;
        isOverlay = true;
        wrapAround = true;
        writeColor(15132390);
    }

    /**
     * Publishes the layout so far; readPage calls it for partial and final repaints. Line bottoms
     * are running sums: heights [12, 15, 5] give [12, 27, 32] and totalHeight 32. The view's
     * scroll target is then set from the marked line or the anchor line, depending on navState.
     */
    private void finishPage() {

        // update the offsets
        int offsetShift = 0;
        for (int i = 0; i <= currentLine; i++) {
            offsetShift += lineHeights[i];
            lineBottoms[i] = offsetShift;
        }
        totalHeight = lineBottoms[currentLine];
        pageData = buffer.getBytes();
        if (browserView != null && browserView.navState == BrowserView.navRestore) {
            browserView.anchorLine = markedLine;
        } else if (browserView != null && browserView.navState == BrowserView.navAnchor) {
            browserView.anchorLine = anchorLine;
        }

        // show the page
        canvas.repaint();
        lastRefreshTime = System.currentTimeMillis();
    }

    /**
     * Returns the stored byte as a signed value, or -1 outside pageData.
     */
    public final int getByteAt(int index) {
        if (pageData != null && index >= 0 && index < pageData.length) {
            return pageData[index];
        }
        return -1;
    }

    /**
     * Releases any memory used the content buffers.
     */
    public final void releaseBuffers() {
        // Drops every layout table so the memory can be collected before a retry or after a
        // failure.
        buffer = null;
        out = null;
        linkEndOffsets = null;
        linkStartLines = null;
        linkEndLines = null;
        anchorNames = null;
        anchorLines = null;
        elements = null;
        imageCache = null;
        imageOffsets = null;
        lineStarts = null;
        lineHeights = null;
        lineBottoms = null;
        System.gc();
    }

    /**
     * Initializes the content buffers.
     */
    private boolean initBuffers(BrowserView inner) {
        // Sizes every table from the page header, fields of the inner reader. Links and form
        // elements share one link total, since both become focusable. Memory exhaustion returns
        // false so readPage can free memory and try again.
        boolean ready = false;
        if (inner != null) {
            try {
                buffer = new OutputBuffer(BrowserView.roundBufferSize(inner.stackDepth));
                out = new DataOutputStream(buffer);

                // the link tables
                int linkTotal = inner.scrollBarHeight + inner.pendingDragY;
                focusableNodes = new int[linkTotal];
                linkEndOffsets = new int[linkTotal];
                linkStartLines = new int[linkTotal];
                linkEndLines = new int[linkTotal];
                selectedIndex = inner.contentWidth;

                // the element table
                elements = new PageElement[inner.pendingDragY];

                // the image table
                imageLimit = inner.anchorLine;
                imageCache = new Image[imageLimit];
                imageOffsets = new int[imageLimit];

                // the anchor table
                anchorNames = new String[inner.navState];
                anchorLines = new int[inner.navState];

                // the line tables
                lineStarts = new int[inner.leftMargin];
                lineHeights = new int[inner.leftMargin];
                lineAlign = new int[inner.leftMargin];
                lineBottoms = new int[inner.leftMargin];
                pageState[5] = new Short((short) inner.viewWidth);
                pageState[6] = new Short((short) inner.scrollBarTop);

                // the font table
                baseOffset = inner.rightPadding;
                // The page reserves rightPadding slots for its own fonts, so the 13 built-in
                // styles move to rightPadding..rightPadding+12 and font definitions fill from slot
                // 0.
                initFontTable(inner.rightPadding + 13);
                if (inner.rightPadding > 0) {
                    nextFontSlot = 0;
                } else {
                    nextFontSlot = 13;
                }
                // The first line begins where the buffer currently ends.
                lineStarts[0] = buffer.size();
            } catch (OutOfMemoryError e1) {
                return false;
            }
            // The starting color that flushLine writes at each new line until a color tag changes
            // it.
            currentColor = 16777215;
            ready = true;
        }
        return ready;
    }

    /**
     * Type 65 reads resource "/l". Types without bit 0x40 read the stored list record, cached in
     * listData; a missing record clears hasListData and throws. Types with bit 0x40 read resource
     * "/v". readSpan then positions the stream for the type.
     */
    public static DataInputStream openListStream(int type) throws IOException {
        if (type == 65) {
            return new DataInputStream(getResource("/l"));
        }
        DataInputStream stream;
        if ((type & 0x40) == 0) {
            if (BrowserView.listData == null) {
                BrowserView.listData = BrowserView.readRecord(1, "r");
            }
            if (BrowserView.listData == null) {
                BrowserView.hasListData = false;
                throw new IOException();
            }
            stream = new DataInputStream(new ByteArrayInputStream(BrowserView.listData));
        } else {
            stream = new DataInputStream(getResource("/v"));
        }
        BrowserView.readSpan(type, stream);
        return stream;
    }

    /**
     * Creates the table and fills the 13 built-in styles from baseOffset on. Style numbers in
     * writeText index this range: 1 and 3 are bold, 7 and 8 are the link styles, and 12 (flags 18)
     * is bold and centered.
     */
    private void initFontTable(int fontCount) {

        // initialize size tables
        fontColors = new int[fontCount];
        fontAligns = new int[fontCount];
        fonts = new Font[fontCount];

        initFont(0, 0, baseOffset);
        initFont(2, 0, 1 + baseOffset);
        initFont(0, 0, 2 + baseOffset);
        initFont(2, 0, 3 + baseOffset);
        initFont(0, 8421504, 4 + baseOffset);
        initFont(0, 10066329, 5 + baseOffset);
        initFont(2, 16777215, 6 + baseOffset);
        initFont(0, 18858, 7 + baseOffset);
        initFont(2, 18858, 8 + baseOffset);
        initFont(0, 16777215, 9 + baseOffset);
        initFont(2, 16711680, 10 + baseOffset);
        initFont(2, 56576, 11 + baseOffset);
        initFont(18, 0, 12 + baseOffset);
    }

    /**
     * Loads a list of items from the record store or from a resource.
     *
     * @return the items read, null when the records are empty
     */
    public static Vector loadList(boolean fromRecords, String name, int type) {
        // Builds a list either from a record store, one record per item, or from a packed list
        // stream whose first byte is the count. Records named "h1" give 14-slot history items with
        // a String in slot 3. "eurls" gives plain strings, and other names give 4-slot items with
        // a Byte of flags. An empty store returns null, and a read error returns whatever was read
        // so far.
        Vector list = null;
        DataInputStream stream = null;
        int isHistory = 0;
        Vector records = null;
        try {
            int count;
            if (fromRecords) {
                count = (records = BrowserView.readAllRecords(name)).size();
                if (count == 0) {
                    return null;
                }
                isHistory = name.equals("h1") ? 1 : 0;
            } else {
                count = (stream = openListStream(type)).readUnsignedByte();
            }
            list = new Vector(count);
            for (int i = 0; i < count; i++) {
                if (fromRecords) {
                    stream = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
                }
                if (fromRecords && name.equals("eurls")) {
                    list.addElement(stream.readUTF());
                    continue;
                }
                if (fromRecords) {
                    // Each stored record starts with one byte that is skipped here.
                    stream.read();
                }
                Object[] item = new Object[isHistory * 10 + 4];
                item[0] = stream.readUTF();
                item[1] = stream.readUTF();
                BrowserView.skipFully(stream, stream.readShort());
                if (isHistory != 0) {
                    item[3] = stream.readUTF();
                } else {
                    item[3] = new Byte(stream.readByte());
                }
                // Items titled "o:X" or with URL "o:u" are left out of the list.
                if (item[1].equals("o:X")) {
                    continue;
                }
                if (item[0].equals("o:u")) {
                    continue;
                }
                list.addElement(item);
            }
            return list;
        } catch (IOException e) {
            return list;
        } finally {
            BrowserView.closeQuietly(stream);
        }
    }

    /**
     * Writes as much of the text as fits on the current line, breaking at spaces or after hyphens,
     * then ends the line and recurses on the rest.
     */
    private void writeWrappedText(int tag, char[] text, int begin, int length, boolean isAlreadyStyled)
            throws IOException {

        // ignore first blank text
        if (currentX == lineStart && text[begin] == ' ') {
            begin++;
            length--;
        }
        int clipLength;
        int remaining = length;
        int position = begin;
        fit:
        {
            if (currentX < lineMaxWidth) {
                while (remaining > 0) {

                    // get the next word segment to the next space or hyphen
                    int wordLength;
                    // A segment is a single leading space, or a run up to the next space that also
                    // ends just after a hyphen.
                    if (text[position] == ' ') {
                        wordLength = 1;
                    } else {
                        wordLength = 0;
                    }
                    for (; wordLength < remaining && text[position + wordLength] != ' '; wordLength++) {
                        if (text[position + wordLength] == '-') {
                            wordLength++;
                            break;
                        }
                    }

                    // test to see if this segment fits within page bounds
                    int wordWidth = measureText(text, position, wordLength);
                    currentX += wordWidth;
                    if (currentX > lineMaxWidth) {

                        // a word wider than the page is split by characters
                        if (wordWidth > lineMaxWidth) {
                            currentX -= wordWidth;
                            int partLength = wordLength * (lineMaxWidth * 100 / wordWidth) / 100;
                            int partialWordWidth = measureText(text, position, partLength);
                            while (currentX + partialWordWidth < lineMaxWidth) {
                                partialWordWidth += measureText(text, position + partLength, 1);
                                partLength++;
                            }
                            while (currentX + partialWordWidth > lineMaxWidth) {
                                partLength--;
                                partialWordWidth -= measureText(text, position + partLength, 1);
                            }
                            currentX += partialWordWidth;
                            clipLength = length - remaining + partLength;
                            break fit;
                        }
                        // A word that does not fit but is not wider than a line moves whole to the
                        // next line.
                        currentX -= wordWidth;
                        clipLength = length - remaining;
                        break fit;
                    }
                    remaining -= wordLength;
                    position += wordLength;
                }
                clipLength = length;
            } else {
                // A pen already at or past the edge fits nothing, so the line is ended and the
                // whole text retried.
                clipLength = 0;
            }
        }

        // write the post-truncated text
        if (clipLength == 0) {
            flushLine();
        } else {
            // The line grows to the font's height and takes the font's alignment.
            if (currentFont != -1 && fonts != null && fonts[currentFont] != null) {
                updateLineHeight(BrowserCanvas.getFontHeight(fonts[currentFont]));
                currentAlign = fontAligns[currentFont];
            }
            if (isAlreadyStyled) {
                writeStyleReset();
            }
            out.write(tag);

            // write the unicode text
            int numBytes = BrowserView.encodeUtf8(text, begin, clipLength, scratch, 4, false);
            BrowserView.writeShortAt(measureText(text, begin, clipLength), scratch, 0);
            BrowserView.writeShortAt(numBytes, scratch, 2);
            out.write(scratch, 0, numBytes + 4);
            begin += clipLength;
        }

        // if there is more text left to write
        if (clipLength < length) {
            // The continuation passes false, since flushLine has already restated the font for the
            // new line.
            writeWrappedText(tag, text, begin, length - clipLength, false);
        }
    }

    private void updateLineHeight(int height) {
        // A line's height only ever grows, to its tallest item.
        lineHeights[currentLine] = Math.max(lineHeights[currentLine], (short) height);
    }

    /**
     * Scan forward for a link.
     */
    public final int findElementAfter(int offset, boolean restart) {
        // Returns the first link start after the offset. With restart set and none found, it
        // searches once more from offset 0.
        if (linkEndOffsets == null) {
            return -1;
        }
        for (int i = 0; i < linkCount; i++) {
            int linkOffset;
            if ((linkOffset = focusableNodes[i]) > offset) {
                return linkOffset;
            }
        }

        // if not found repeat at the beginning of the document
        if (restart) {
            return findElementAfter(0, false);
        }
        return -1;
    }

    /**
     * Finds the link that starts at the offset.
     */
    public final int itemIndexOf(int offset) {
        // Binary search over the ascending link starts. The loop keeps posArray[startPos] <=
        // offset < posArray[endPos]. Example: starts [10, 40, 90] give index 1 for offset 40 and
        // -1 for offset 41.
        if (pageData != null && offset >= 0 && offset <= pageData.length) {
            int[] posArray = focusableNodes;
            int endPos = linkCount;
            int startPos = -1;
            while (endPos - startPos > 1) {
                int testPos = endPos + startPos >>> 1;
                if (posArray[testPos] > offset) {
                    endPos = testPos;
                    continue;
                }
                startPos = testPos;
            }
            if (startPos != -1 && posArray[startPos] == offset) {
                return startPos;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Scan backward for a link.
     */
    public final int findElementBefore(int offset, boolean restart) {
        // Returns the last link start before the offset. With restart set and none found, it
        // searches once more from the end of the page data.
        for (int i = linkCount - 1; i >= 0; i--) {
            int linkOffset;
            if ((linkOffset = focusableNodes[i]) < offset) {
                return linkOffset;
            }
        }

        // if not found repeat at the end of the document
        if (restart && pageData != null) {
            return findElementBefore(pageData.length, false);
        }
        return -1;
    }

    /**
     * Finds the line that contains the offset.
     */
    public final int findLineOf(int offset) {
        int startLine = 0;
        int endLine = currentLine;
        while (endLine - startLine > 1) {
            int testLine = endLine + startLine >>> 1;
            if (lineStarts[testLine] < offset) {
                startLine = testLine;
                continue;
            }
            endLine = testLine;
        }
        if (lineStarts[endLine] < offset) {
            return endLine;
        }
        return startLine;
    }

    /**
     * Resolved against this class. Returns null when the resource is missing.
     */
    public static InputStream getResource(String name) {
        return PageLoader.class.getResourceAsStream(name);
    }
}
