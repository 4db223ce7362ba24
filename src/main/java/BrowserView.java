/*
 * Static helpers for URL percent-coding, UTF-8 and big-endian bytes, record stores, settings and
 * drawing sit beside a scrolling page view. A view shows one PageLoader's byte-coded content:
 * scrollOffset runs from 0 down to viewHeight minus the page height, and paint draws the visible
 * lines through drawLine, which also rebuilds the pointer hit areas. Keys and pointer events move
 * the focus or scroll, then request repaints. navigate saves the current history entry and calls
 * tryLoad, which starts a PageLoader reported through onLoadEvent or swaps in a cached or pending
 * one. A stream-built instance instead parses tags: readHeader first, then readTag once per tag.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BrowserView
{
    /**
     * Runs once when the class loads and sets the shared defaults. Order matters here because
     * activeServer is read from serverUrls, which must already be assigned. The -1 values
     * (localeCode, cacheRecordId, cacheRecordAlt, serverState) mean "not set", and writeRecord
     * treats a record id of -1 as a request to add a new record.
     */
    static
    {
        connectLock = new Object();
        collapsedFlags = new boolean[0];
        serverStatus = new int[0];
        cacheSlots = new Object[14];
        charCache = new char[512];
        images = new Image[3];
        emptyString = "";
        paintLock = new Object();
        isInitialized = true;
        // Direction code that scrollBy and moveFocus take as downwards; those methods treat 0 as
        // upwards, so the two values must stay distinct.
        directionDown = 1;
        // Codes compared with navState: restoreFocus ignores the pending focus under navKeepFocus,
        // paint jumps to anchorLine under navAnchor and applies restoreScrollOffset under
        // navRestore; 0 means no pending action.
        navKeepFocus = 1;
        navAnchor = 2;
        navRestore = 3;
        // Pixel width kept free at the right edge for the scroll bar; the canvas constructor
        // subtracts it from viewWidth to get contentWidth, and paint, drawLineFrame and the
        // pointer handlers use it to locate the bar's column.
        scrollBarWidth = 6;
        serverUrls = new String[] {
            "http://proxy.example:80/",
            "http://203.0.113.10:80/"
        };
        textBoxMaxSize = 400;
        // handleKey treats a repeat count above this as a long press, which scrolls by smallStep
        // instead of moving the focus.
        scrollThreshold = 1000;
        localeCode = -1;
        fontSize = 8;
        refreshCount = -2;
        cacheRecordId = -1;
        cacheRecordAlt = -1;
        serverInfo = new String[3];
        versionLabel = "";
        chunkCount = 256;
        isHistoryEnabled = true;
        partnerId = "vendor-m";
        // Starts on the first serverUrls entry; loadSettings may replace it with the value saved
        // in version 9 settings.
        activeServer = BrowserView.serverUrls[0];
        serverState = -1;
    }

    /**
     * Fills the area with a vertical gradient from one color to another.
     */
    public static void drawFilledGradient(Graphics graphics, int x, int y, int width, int height, int color, int endColor)
    {
        // Each channel is kept as 8.8 fixed point, with its 8-bit value in bits 8..15 and a
        // fraction below, so the per-row step can be fractional. Red comes down from bits 16..23,
        // green already sits there, and blue is moved up from bits 0..7.
        int red = (color >> 8) & 0xff00;
        int green = color & 0xff00;
        int blue = (color << 8) & 0xff00;
        // Integer division by height gives the step per row, so a height of 0 throws
        // ArithmeticException. Example: red going from 0x00 to 0xFF over 16 rows starts at 0 and
        // steps by 0xFF00 / 16 = 0xFF0, just under 16 levels per row.
        int redStep = (((endColor >> 8) & 0xff00) - red) / height;
        int greenStep = ((endColor & 0xff00) - green) / height;
        int blueStep = (((endColor << 8) & 0xff00) - blue) / height;
        final int x1 = x + width - 1;
        final int y1 = y + height - 1;

        // Draws one full-width line per row from y to y1 inclusive, so exactly height rows are
        // painted.
        while (y <= y1)
        {
            // Masking with 0xff00 drops each channel's fractional byte before the three channels
            // are packed back into 0xRRGGBB.
            graphics.setColor((red & 0xff00) << 8 | (green & 0xff00) | (blue >> 8));
            graphics.drawLine(x, y, x1, y);
            red += redStep;
            green += greenStep;
            blue += blueStep;
            y++;
        }
    }

    /**
     * With excludeElement null every form's elements are included but no element of the four
     * submit-like types; with an element given, only elements sharing its formId are kept and it
     * is the only submit-like element sent. Example: a text field, an unchecked element of type 99
     * and the activated button of one form give "text-part&button-part".
     */
    public static String buildQueryString(PageElement[] elements, PageElement excludeElement)
    {
        final StringBuffer query = new StringBuffer();

        for (int i = 0; i < elements.length; ++i)
        {
            PageElement current;
            if ((current = elements[i]) == null)
            {
                continue;
            }

            // Elements of other forms are skipped only when an element is given; a null
            // excludeElement keeps every form.
            if (excludeElement != null && current.formId != excludeElement.formId)
            {
                continue;
            }

            // submit-like controls are only sent when they are the one being activated
            if ((current.type == 98 || current.type == 117 || current.type == 101 || current.type == 105) &&
                (current != excludeElement))
            {
                continue;
            }

            // Types 99 and 114 are the ones handleKey toggles or checks within a group; they
            // contribute only when checked, while every other non-submit type is always sent.
            if ((current.type != 99 && current.type != 114) || current.checked)
            {
                // The separator goes before every part but the first, so the result never starts
                // or ends with '&' and is empty when nothing qualifies.
                if (query.length() > 0)
                {
                    query.append('&');
                }

                query.append(current.toQueryString());
            }
        }

        return query.toString();
    }

    /**
     * Catches Throwable rather than only ClassNotFoundException, so linkage errors for a class
     * that is present but cannot load also give false; loading the class may run its static
     * initializer.
     */
    public static boolean classExists(String s)
    {
        try
        {
            Class.forName(s);
            return true;
        }
        catch (Throwable throwable)
        {
            return false;
        }
    }

    public static void drawFramedImage(Graphics graphics, int color, int x, int y, int width, int height, Image img)
    {
        // The background is filled first so the image and frame lines drawn next sit on top of it.
        fillColorRect(graphics, x, y, width, height, color);
        graphics.setColor(0x5C5C5C);

        if (img != null)
        {
            // Anchored VCENTER|LEFT at half the height plus one, so the image is centered
            // vertically and inset 3 pixels from the left edge.
            graphics.drawImage(img, x + 3, y + (height >> 1) + 1, Graphics.VCENTER | Graphics.LEFT);
        }

        // drawRect covers width+1 by height+1 pixels, so the dark outline reaches one pixel beyond
        // the filled area on the right and bottom; the light lines drawn after it form an inner
        // highlight on the top and left.
        graphics.drawRect(x, y, width, height);
        graphics.setColor(0xD0D0D0);
        graphics.drawLine(x + 1, y + 1, (x + width) - 1, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 1, (y + height) - 1);
    }

    /**
     * colorTable must already be loaded (loadServerInfo sets it) because entry 4 is read here; the
     * view paints itself last so its content lands inside the frame and the input box.
     */
    public static void drawFocusBox(Graphics graphics, BrowserView view)
    {
        if (graphics != null && view != null)
        {
            graphics.setColor(BrowserView.colorTable[4]);
            graphics.drawRect(view.viewLeft, view.viewTop - 2, view.viewWidth - 1, view.viewHeight + 2);
            drawInputBox(graphics, view.viewLeft - 2, view.viewTop - 2, view.viewWidth + 4, view.viewHeight + 4);
            view.paint(graphics);
        }
    }

    public static String stripVersionPrefix(String s)
    {
        int i;
        if (s != null && (i = s.indexOf('/')) != -1 && Character.isDigit(s.charAt(0)))
        {
            return s.substring(i + 1);
        }

        return s;
    }

    public static void appendHexByte(StringBuffer sb, int i)
    {
        // Emits %XX for one byte; Integer.toHexString gives lowercase digits and values under 16
        // get a leading zero, e.g. 10 becomes "%0a". A value above 255 would produce more than two
        // digits, so callers pass single bytes.
        sb.append('%');

        if (i < 16)
        {
            sb.append('0');
        }

        sb.append(Integer.toHexString(i));
    }

    /**
     * Leaves every instance field at its default, so historyEntries, hitAreas, indexStack and
     * display are null and only the static members are meaningful on such an object.
     */
    public BrowserView()
    {
    }

    public static void closeQuietly(Object resource)
    {
        try
        {
            // The instanceof tests are separate ifs rather than else-if, so an object of several
            // of these types is closed through each matching type. Any Throwable ends the method
            // silently, which also skips the remaining tests, and null matches none of them.
            if (resource instanceof RecordStore)
            {
                ((RecordStore)resource).closeRecordStore();
            }

            if (resource instanceof OutputStream)
            {
                ((OutputStream)resource).close();
            }

            if (resource instanceof InputStream)
            {
                ((InputStream)resource).close();
            }

            if (resource instanceof Connection)
            {
                ((Connection)resource).close();
            }
        }
        catch (Throwable e)
        {
        }
    }

    public static final String formatString(int stringId, String value)
    {
        // Only the first "%s" is replaced, e.g. "Open %s" with "x" gives "Open x"; a template
        // without "%s" is returned unchanged and value is dropped.
        String template = BrowserCanvas.getString(stringId);
        final int index = template.indexOf("%s");
        return
                index >= 0 ?
                        template.substring(0, index) + value + template.substring(index + 2) :
                        template;
    }

    /**
     * Percent-encodes (encode == true) or decodes a URL component.
     */
    public static String convertUrl(String u, boolean escapeReserved, boolean encode)
    {
        // Null passes through unchanged. The buffer is sized to the input length only as a
        // starting capacity, since encoding can make the result longer.
        if (u == null)
        {
            return u;
        }
        final StringBuffer resultBuf = new StringBuffer(u.length());
        int index = 0;
        while (index < u.length())
        {
            char ch = u.charAt(index);
            if (encode)
            {
                // For ASCII, printable characters other than '%' are copied, while space, control
                // characters and '%' itself become escapes so that decoding later is unambiguous.
                if (ch <= '\u007F')
                {
                    if (ch != '%' && ch > ' ')
                    {
                        // With escapeReserved the delimiters & = ? # : are escaped too, so the
                        // encoded text can sit inside another URL's parameter value.
                        if (escapeReserved && "&=?#:".indexOf(ch) >= 0)
                        {
                            appendHexByte(resultBuf, ch);
                            index++;
                            continue;
                        }
                        resultBuf.append(ch);
                        index++;
                        continue;
                    }
                    appendHexByte(resultBuf, ch);
                    index++;
                    continue;
                }

                // Characters above 0x7FF take three UTF-8 bytes, the rest two. Example: 'é' (0xE9)
                // gives lead byte 0xC0 | 0x03 and continuation 0x80 | 0x29, written as "%c3%a9".
                // Each 16-bit char is encoded on its own, so a surrogate pair becomes two 3-byte
                // sequences.
                if (ch > '\u07FF')
                {
                    appendHexByte(resultBuf, 0xE0 | ch >> 12 & 0xF);
                    appendHexByte(resultBuf, 0x80 | ch >> 6 & 0x3F);
                }
                else
                {
                    appendHexByte(resultBuf, 0xC0 | ch >> 6 & 0x1F);
                }

                appendHexByte(resultBuf, 0x80 | ch & 0x3F);
                index++;
                continue;
            }

            // Decoding reads the two hex digits after '%'; a non-hex digit throws
            // NumberFormatException and a '%' too close to the end throws from substring, both
            // passed to the caller.
            if (ch == '%')
            {
                int parsed;
                // Values below 32 are not decoded: the '%' is copied and only one position is
                // skipped, so the two digits are then copied as text by the following iterations
                // and "%0A" stays "%0A".
                if ((parsed = Integer.parseInt(u.substring(index + 1, index + 3), 16)) < 32)
                {
                    resultBuf.append(ch);
                }
                else if (parsed <= 127)
                {
                    // 32..127 is a single character; index moves 2 here plus 1 below, past all
                    // three chars of "%XX".
                    resultBuf.append((char)parsed);
                    index += 2;
                }
                else if (parsed <= 223)
                {
                    // 128..223 is taken as a two-byte lead with the second escape right after it,
                    // its digits at index+4 and index+5, for a total advance of 6. Example:
                    // "%c3%a9" gives ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) = 0xE9.
                    resultBuf.append((char)((parsed & 0x1F) << 6 |
                                        Integer.parseInt(u.substring(index + 4, index + 6), 16) & 0x3F));
                    index += 5;
                }
                else if (parsed <= 239)
                {
                    // 224..239 is a three-byte lead with escapes at index+3 and index+6, advancing
                    // 9 in total. A value above 239 matches no branch, so only the '%' is skipped
                    // and its digits are copied as text.
                    resultBuf.append((char)((parsed & 0xF) << 12 |
                                        (Integer.parseInt(u.substring(index + 4, index + 6), 16) & 0x3F) << 6 |
                                        Integer.parseInt(u.substring(index + 7, index + 9), 16) & 0x3F));
                    index += 8;
                }

                // Shared step past the '%' itself, taken by every branch above.
                index++;
                continue;
            }

            resultBuf.append(ch);
            index++;
        }

        return resultBuf.toString();
    }

    /**
     * Reads one of the three serverInfo slots; an unset slot gives "" instead of null, and an
     * index outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    public static String getSetting(int index)
    {
        if (BrowserView.serverInfo[index] != null)
        {
            return BrowserView.serverInfo[index];
        }

        return "";
    }

    public static int[] resize(int[] input, int newLength)
    {
        // The whole input is copied, so newLength must be at least input.length or arraycopy
        // throws; a null input or a negative length returns input as it is.
        if (input != null && newLength >= 0)
        {
            final int[] result = new int[newLength];
            System.arraycopy(input, 0, result, 0, input.length);
            return result;
        }

        return input;
    }

    public static String getParamValue(String query, String param)
    {
        if (query != null && param != null)
        {
            // Wrapping in '&' lets the first and last parameters match the same "&name=" pattern
            // as the middle ones. Example: query "a=1&b=2" with param "b" gives "&a=1&b=2&"; "&b="
            // is found at 4, so start = 4 + 1 + 2 = 7, the next '&' is at 8, and the result is
            // "2".
            final String temp = '&' + query + '&';
            // A bare parameter without '=' counts as present with an empty value; this test runs
            // first, so "x&x=5" yields "". Matching is case-sensitive and the value is not
            // percent-decoded.
            if (temp.indexOf('&' + param + '&') != -1)
            {
                return "";
            }
            int index;
            if ((index = temp.indexOf('&' + param + '=')) != -1)
            {
                final int start;
                return temp.substring(start = index + (param.length() + 2), temp.indexOf('&', start));
            }
        }
        // null means the parameter is absent or an argument was null, which getFlag relies on.
        return null;
    }

    public static final String getSystemProperty(String s)
    {
        try
        {
            // Any Throwable, such as a SecurityException on a restricted platform, gives null just
            // like an undefined property.
            return (System.getProperty(s));
        }
        catch (Throwable throwable)
        {
            return null;
        }
    }

    public static void drawText(Graphics graphics, Font font, String s, int x, int y)
    {
        graphics.setFont(font);
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static String decodeString(byte[] data)
    {
        try
        {
            // Bytes 4..5 of a history entry hold the URL's char count and the UTF-8 text starts at
            // byte 6. The count sizes the char array and decodeUtf8 stops at whichever runs out
            // first; a negative count or any other failure gives null.
            final char[] chars = new char[readShortAt(data, 4)];
            decodeUtf8(data, 4 + 2, data.length - (4 + 2), chars);
            return (new String(chars));
        }
        catch (Throwable throwable)
        {
            return null;
        }
    }

    public static byte[] padRecord(byte[] data)
    {
        // Data shorter than minRecordSize is padded with zero bytes; longer or equal data is
        // returned as the same array. While minRecordSize keeps its default of 0 nothing is
        // padded.
        if (data.length < BrowserView.minRecordSize)
        {
            final byte padded[] = new byte[BrowserView.minRecordSize];
            System.arraycopy(data, 0, padded, 0, data.length);
            return padded;
        }

        return data;
    }

    /**
     * Positions the stream at the resource with the given index and returns its length.
     */
    public static int readSpan(int recordIndex, DataInputStream stream) throws IOException
    {
        // Only the low 6 bits of the index are used, so 71 selects entry 7 and skips 14 bytes of
        // the table of 2-byte offsets; this entry's offset and the next one are read as a pair.
        skipFully(stream, 2 * (recordIndex & 0x3F));
        final short off = stream.readShort();
        // The offset counts from the position after the pair and the next offset from two bytes
        // later, hence the +2. Example: entry 0 with offsets 10 and 25 gives length 25 + 2 - 10 =
        // 17, and after skipping 10 the stream sits at byte 14, where that data begins.
        int len = stream.readShort() + 2 - off;
        skipFully(stream, off);
        return len;
    }

    public static final void skipFully(InputStream is, long bytes) throws IOException
    {
        // InputStream.skip may skip fewer bytes than asked, so it is called until the whole count
        // is consumed.
        while (bytes > 0L)
        {
            bytes -= is.skip(bytes);
        }
    }

    public final String getHistoryString(int historyEntry)
    {
        try
        {
            // An index outside the Vector or an entry that fails to decode gives null through the
            // catch.
            return decodeString((byte[])historyEntries.elementAt(historyEntry));
        }
        catch (Throwable throwable)
        {
            return null;
        }
    }

    public static int readShortAt(byte data[], int offset)
    {
        // Big-endian 16-bit read cast to short, so the result is sign-extended: bytes 0xFF 0xFE
        // give -2, and stored values above 32767 come back negative.
        return (short)(((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF));
    }

    public static void writeShortAt(int value, byte data[], int p)
    {
        // Writes the low 16 bits of value big-endian; higher bits are dropped, so readShortAt
        // gives back the same number only for values in the short range.
        data[p] = (byte)(value >>> 8 & 0xFF);
        data[p + 1] = (byte)(value & 0xFF);
    }

    public static int readIntAt(byte data[], int p)
    {
        // Big-endian 32-bit read; + gives the same result as OR here because the four shifted
        // bytes never overlap.
        return
                ((data[p] & 0xFF) << 24) +
                ((data[p + 1] & 0xFF) << 16) +
                ((data[p + 2] & 0xFF) << 8) +
                (data[p + 3] & 0xFF);
    }

    public static int decodeUtf8(byte data[], int offset, int utfLen, char out[])
    {
        // Decodes at most utfLen bytes from offset and writes at most out.length chars; the
        // returned count of chars written is what callers use as the text length instead of
        // out.length.
        int i = offset;
        final int j = utfLen + offset;
        int k = 0;
        final int l = out.length;

        while (true)
        {
            if (i >= j || k >= l)
            {
                break;
            }

            int ch = data[i] & 0xFF;

            // The top nibble of the lead byte selects the sequence length: 0..7 one byte, 12..13
            // two bytes, 14 three bytes. Any other lead, such as a stray continuation byte or a
            // 4-byte lead, stops decoding and returns the chars decoded so far.
            switch (ch >> 4)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    i++;
                    out[k++] = (char)ch;
                    break;

                case 12:
                case 13:
                    // i is advanced before the check, so a sequence cut off by the end of the
                    // range stops decoding instead of reading past it.
                    i += 2;

                    if (i > j)
                    {
                        return (k);
                    }

                    byte byte2 = data[i - 1];

                    if ((byte2 & 0xC0) != 128)
                    {
                        return (k);
                    }

                    // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
                    out[k++] = (char)((ch & 0x1F) << 6 | byte2 & 0x3F);
                    break;

                case 14:
                    i += 3;

                    if (i > j)
                    {
                        return (k);
                    }

                    byte byte1 = data[i - 2];
                    byte2 = data[i - 1];

                    // Both continuation bytes must match the 10xxxxxx pattern, otherwise the
                    // method stops and returns the partial count.
                    if ((byte1 & 0xC0) != 128 || (byte2 & 0xC0) != 128)
                    {
                        return (k);
                    }

                    out[k++] = (char)((ch & 0xF) << 12 | (byte1 & 0x3F) << 6 | byte2 & 0x3F);
                    break;

                default:
                    return (k);
            }
        }

        return (k);
    }

    public static byte[] readRecord(int recordId, String storeName)
    {
        RecordStore rs = null;
        byte data[];

        try
        {
            // Opens with create set, so a missing store is created empty and getRecord then throws
            // for any id, giving null. The store is closed on both paths.
            data = (rs = RecordStore.openRecordStore(storeName, true)).getRecord(recordId);
        }
        catch (Throwable throwable)
        {
            closeQuietly(rs);
            return null;
        }

        closeQuietly(rs);
        return data;
    }

    public static int roundBufferSize(int size)
    {
        // Without largeMemoryMode the size is returned unchanged. Otherwise it is rounded up to
        // one of three sizes, e.g. 5000 becomes 8182, and anything above 8182 becomes 16364 even
        // when it is larger than that.
        if (!BrowserView.largeMemoryMode)
        {
            return size;
        }

        if (size <= 4091)
        {
            return 4091;
        }

        if (size <= 8182)
        {
            return 8182;
        }

        return 16364;
    }

    /**
     * Returns the type character of an internal "o:" link, or -1.
     */
    public static final int getLinkType(String url)
    {
        // Example: "o:x" returns 'x' (120); "o:" alone and URLs without the prefix give -1.
        // Callers compare the result with character codes.
        if (url != null && url.length() > 2 && url.startsWith("o:"))
        {
            return url.charAt(2);
        }

        return -1;
    }

    /**
     * Encodes chars as UTF-8 into buf; with countOnly set only the byte count is returned.
     */
    public static int encodeUtf8(char chars[], int offset, int len, byte buf[], int i, boolean countOnly)
    {
        // Bytes are written from index i of buf and the return value is the number of bytes, so
        // buf may be null when countOnly is set. Example: "aé€" counts 1 + 2 + 3 = 6 bytes.
        int adjustedOffset = i;
        int j = offset;

        int ch;
        while (j < offset + len)
        {
            if ((ch = chars[j]) <= '\177')
            {
                if (countOnly)
                {
                    j++;
                    adjustedOffset++;
                }
                else
                {
                    buf[adjustedOffset++] = (byte)ch;
                    j++;
                }
            }
            else if (ch > '\u07FF')
            {
                if (countOnly)
                {
                    adjustedOffset += 3;
                    j++;
                }
                else
                {
                    buf[adjustedOffset++] = (byte)(0xE0 | ch >> 12 & 0xF);
                    buf[adjustedOffset++] = (byte)(0x80 | ch >> 6 & 0x3F);
                    buf[adjustedOffset++] = (byte)(0x80 | ch & 0x3F);
                    j++;
                }
            }
            else if (countOnly)
            {
                adjustedOffset += 2;
                j++;
            }
            else
            {
                buf[adjustedOffset++] = (byte)(0xC0 | ch >> 6 & 0x1F);
                buf[adjustedOffset++] = (byte)(0x80 | ch & 0x3F);
                j++;
            }
        }

        return adjustedOffset - i;
    }

    public static byte[] readResourceBytes()
    {
        DataInputStream is = null;

        try
        {
            is = new DataInputStream(PageLoader.getResource("/v"));
            int length;
            // The stream from "/v" is a table read through readSpan; entry 71 (entry 7 after
            // masking) gives the length, and readFully then reads exactly that many bytes or
            // throws EOFException, which gives null.
            byte b[] = new byte[length = readSpan(71, is)];
            is.readFully(b, 0, length);
            return b;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            // Closed in finally so the stream is released whether the read succeeded or not.
            closeQuietly(is);
        }
    }

    public static int charsWidth(Font f, char chars[], int length)
    {
        return f.charsWidth(chars, 0, length);
    }

    public static void loadStrings()
    {
        DataInputStream is = null;

        try
        {
            // List 65 begins with a format byte; any value other than 1 leaves versionLabel and
            // labels untouched.
            if ((is = PageLoader.openListStream(65)).readByte() != 1)
            {
                return;
            }

            BrowserView.versionLabel = is.readUTF();
            // The stored count includes one string that is read and discarded next, so a count of
            // 5 gives 4 labels.
            BrowserView.labels = new String[is.readShort() - 1];
            is.readUTF();
            for (int i = 0; i < BrowserView.labels.length; i++)
            {
                BrowserView.labels[i] = is.readUTF();
            }
        }
        catch (IOException e)
        {
            // An IOException midway leaves labels filled only up to the last string read, with
            // nulls after it.
            return;
        }
        finally
        {
            closeQuietly(is);
        }
    }

    private static int addRecord(RecordStore store, byte[] data) throws RecordStoreException
    {
        // Padding is applied before every add so each stored record reaches minRecordSize; the
        // returned id is the one RecordStore assigned.
        byte[] padded = padRecord(data);
        return store.addRecord(padded, 0, padded.length);
    }

    /**
     * The store is deleted and recreated so the new records are numbered from 1 in order, which
     * readAllRecords relies on. record takes precedence over elements. If opening failed, store is
     * null and the close throws, which also gives false.
     */
    public static final synchronized boolean saveRecords(String storeName, byte record[], Vector elements)
    {
        RecordStore store = null;
        boolean result = true;

        try
        {
            deleteStore(storeName);
            store = RecordStore.openRecordStore(storeName, true);

            if (record != null)
            {
                addRecord(store, record);
            }
            else if (elements != null)
            {
                for (int i = 0; i < elements.size(); i++)
                {
                    addRecord(store, (byte[])elements.elementAt(i));
                }
            }
        }
        catch (Throwable e)
        {
            result = false;
        }

        try
        {
            store.closeRecordStore();
        }
        catch (Throwable e)
        {
            result = false;
        }

        return result;
    }

    public static final synchronized Vector readAllRecords(String storeName)
    {
        RecordStore rs = null;
        Vector v = new Vector();
        int recordCount = 0;

        try
        {
            // Opens without create, so a missing store throws and an empty Vector is returned.
            rs = RecordStore.openRecordStore(storeName, false);
            rs.getSizeAvailable();
            recordCount = rs.getNumRecords();

            // Ids 1..getNumRecords are tried in order; an id that was deleted throws
            // RecordStoreException and is skipped, so gaps make the Vector shorter and records
            // with ids above the count are never read.
            for (int i = 1; i <= recordCount; i++)
            {
                try
                {
                    v.addElement(rs.getRecord(i));
                }
                catch (RecordStoreException e)
                {
                }
            }
        }
        catch (Throwable e)
        {
            closeQuietly(rs);

            return v;
        }

        closeQuietly(rs);

        return v;
    }

    /**
     * Writes a record, adding it when recordId is -1; returns the record id or -1 on failure.
     */
    public static final synchronized int writeRecord(int recordId, byte data[], String storeName, boolean deleteExisting)
    {
        // Deleting first discards every record, so a concrete recordId then fails in setRecord and
        // -1 is returned; only a recordId of -1 works together with deleteExisting.
        if (deleteExisting)
        {
            deleteStore(storeName);
        }

        RecordStore rs = null;
        int result;

        try
        {
            rs = RecordStore.openRecordStore(storeName, true);

            if (recordId == -1)
            {
                result = addRecord(rs, data);
            }
            else
            {
                byte[] padded = padRecord(data);
                // The record keeps its id; setRecord throws for an id that does not exist, which
                // gives -1.
                rs.setRecord(recordId, padded, 0, padded.length);
                result = recordId;
            }
        }
        catch (Throwable e)
        {
            closeQuietly(rs);
            return -1;
        }

        closeQuietly(rs);
        return result;
    }

    private int readUtfChars(char[] out) throws IOException
    {
        // Reads a 2-byte length and that many UTF-8 bytes into lineBuffer, which holds 1536 bytes
        // so longer text makes readFully throw, then decodes into out; readTag stores the returned
        // char count in pageScroll.
        int length = input.readUnsignedShort();
        input.readFully(lineBuffer, 0, length);
        return decodeUtf8(lineBuffer, 0, length, out);
    }

    public static final void loadSettings()
    {
        try
        {
            byte data[];
            // Settings live in the first record of store "s"; an empty or missing store makes
            // firstElement throw, which the catch turns into an early return with the defaults
            // kept.
            if ((data = (byte[])readAllRecords("s").firstElement()) == null)
            {
                return;
            }

            DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
            int version;

            // Versions below 9 use an older layout: 5 bytes, a string and 1 byte are skipped, and
            // only a second string of exactly 64 chars is kept as serverInfo[1].
            if ((version = is.readUnsignedByte()) < 9)
            {
                skipFully(is, 5L);
                is.readUTF();
                skipFully(is, 1L);
                String info;
                if ((info = is.readUTF()).length() == 64)
                {
                    BrowserView.serverInfo[1] = info;
                }
                return;
            }

            // Only version 9 is read in full; any newer version is ignored and the defaults stay.
            if (version != 9)
            {
                return;
            }

            // From here fields are read in a fixed order that must match the layout written to the
            // store, since a wrong order would shift every later field.
            BrowserView.serverInfo[1] = is.readUTF();
            BrowserView.activeServer = is.readUTF();
            skipFully(is, 16L);

            // A byte of 32 must follow the 16 skipped bytes; any other value stops reading and
            // keeps the remaining defaults.
            if (is.readUnsignedByte() != 32)
            {
                return;
            }

            BrowserView.showImages = is.readBoolean();
            BrowserView.highQuality = is.readBoolean();
            BrowserView.isWide = is.readBoolean();
            BrowserView.isHistoryEnabled = is.readBoolean();
            BrowserView.altLayout = is.readBoolean();
            BrowserView.trafficIn = is.readLong();
            BrowserView.trafficOut = is.readLong();
            BrowserView.versionLabel = is.readUTF();
            BrowserView.serverInfo[0] = is.readUTF();

            String s;
            if ((s = is.readUTF()) != null)
            {
                BrowserView.partnerId = s;
            }

            // An exception from any read below leaves the fields already assigned in place, so a
            // truncated record applies only part of the settings.
            BrowserView.serverState = is.readInt();
            BrowserView.fontSize = is.readInt();
            BrowserView.isFirstRun = is.readBoolean();
            BrowserView.logoVariant = is.readByte();
            BrowserView.cacheRecordId = is.readInt();
            BrowserView.cacheRecordAlt = is.readInt();
            is.readByte();
            is.readBoolean();
            is.readBoolean();
            BrowserView.versionCode = is.readShort();
            BrowserView.resumeId = is.readInt();
            BrowserView.isStandalone = is.readBoolean();
            // The tail is skipped as 57 fixed bytes and then three blocks, each preceded by its
            // length as an unsigned byte, short and short, before the final flag.
            skipFully(is, 57L);
            skipFully(is, is.readUnsignedByte());
            skipFully(is, is.readUnsignedShort());
            skipFully(is, is.readUnsignedShort());
            BrowserView.autoFontSize = is.readBoolean();
        }
        catch (Throwable throwable)
        {
            return;
        }
    }

    public static void loadServerInfo()
    {
        DataInputStream is = null;

        try
        {
            is = PageLoader.openListStream(64);
            // List 64 holds six strings, 31 colors and four flags in that order.
            BrowserView.buildVariant = is.readUTF();
            BrowserView.buildFlavor = is.readUTF();
            BrowserView.homeTitle = is.readUTF();
            BrowserView.clientVersion = is.readUTF();
            BrowserView.userAgent = is.readUTF();
            BrowserView.homePage = is.readUTF();
            // True when the home page is not an internal "o:" link.
            BrowserView.homeIsPlainUrl = getLinkType(BrowserView.homePage) == -1;
            // Only 31 of the 32 slots are read, so the last color stays 0. palette and colorTable
            // share this one array, so a change through either name shows through both.
            int paletteColors[] = new int[32];
            for (int i = 0; i < 31; i++)
            {
                paletteColors[i] = is.readInt();
            }

            BrowserView.palette = paletteColors;
            BrowserView.colorTable = paletteColors;
            BrowserView.showImages = is.readBoolean();
            BrowserView.highQuality = is.readBoolean();
            // The third flag is read only to keep the stream position and is discarded.
            is.readBoolean();
            BrowserView.isWide = is.readBoolean();
        }
        catch (Throwable throwable)
        {
            // A failure keeps the fields assigned so far; palette and colorTable stay unset if it
            // happens before they are assigned.
            return;
        }
        finally
        {
            closeQuietly(is);
        }
    }

    /**
     * Reads the saved focus item (field 0) or scroll offset (field 1) of a history entry.
     */
    private int readHistoryField(int fieldId, int entryIndex)
    {
        try
        {
            // Fields 0 and 1 are bytes 0..1 and 2..3 of the entry, sign-extended by readShortAt.
            byte data[] = (byte[]) historyEntries.elementAt(entryIndex);

            switch (fieldId)
            {
                case 0:
                    return readShortAt(data, 0);
                case 1:
                    return readShortAt(data, 2);
            }
        }
        catch (Throwable throwable)
        {
        }

        // -1 covers an unknown fieldId, a missing entry and a stored value of -1 alike.
        return -1;
    }

    private int findHitIndex(int x, int y)
    {
        // Areas are searched in insertion order and the first match wins; edges are inclusive, and
        // an area counts only while its node (entry 4) still maps to an item through itemIndexOf.
        for (int i = 0; i < hitAreas.size(); i++)
        {
            final int area[] = (int[])hitAreas.elementAt(i);

            if (y >= area[1] && y <= area[1] + area[3] &&
                x >= area[0] && x <= area[0] + area[2] && loader.itemIndexOf(area[4]) != -1)
            {
                return i;
            }
        }

        return -1;
    }

    public static void loadState(DataInput input)
    {
        try
        {
            // The state holds a name, a mode byte and two blobs, each preceded by an unsigned
            // short length.
            String name = input.readUTF();
            byte mode = input.readByte();
            int length;
            byte[] data = new byte[length = input.readUnsignedShort()];
            input.readFully(data, 0, length);
            // The first blob goes to store "b" under cacheRecordAlt and the second under
            // cacheRecordId; an id of -1 adds a record and keeps its new id, otherwise the
            // existing record is overwritten.
            BrowserView.cacheRecordAlt = writeRecord(BrowserView.cacheRecordAlt, data, "b", false);

            // The first buffer is reused when the second blob has the same length.
            if ((length = input.readUnsignedShort()) != data.length)
            {
                data = new byte[length];
            }

            input.readFully(data, 0, length);
            BrowserView.cacheRecordId = writeRecord(BrowserView.cacheRecordId, data, "b", false);

            // Name and mode are applied only after both blobs were stored, so a failed write
            // leaves partnerId and logoVariant as they were.
            if (BrowserView.cacheRecordId == -1 || BrowserView.cacheRecordAlt == -1)
            {
                throw new Exception();
            }
            BrowserView.partnerId = name;
            BrowserView.logoVariant = mode;
            BrowserCanvas.reset();
            BrowserView.hasError = false;
            // Clears the first cached image so it is built again from the new data.
            BrowserView.images[0] = null;
        }
        catch (Throwable throwable)
        {
            // Any failure, including a short stream, sets hasError and forgets both record ids so
            // the next save adds fresh records.
            BrowserView.hasError = true;
            BrowserView.cacheRecordId = -1;
            BrowserView.cacheRecordAlt = -1;
        }
    }

    /**
     * Probes whether the platform decodes "/mini.jpg" as a 1-pixel-wide image. Any Exception or
     * Error leaves acceptJpeg false, and devices with soft keys skip the probe.
     */
    public static final void checkSmallImageSupport()
    {
        BrowserView.acceptJpeg = false;

        if (BrowserView.hasSoftKeys)
        {
            return;
        }

        try
        {
            final Image smallImg;
            if ((smallImg = Image.createImage("/mini.jpg")) != null &&
                smallImg.getWidth() == 1)
            {
                BrowserView.acceptJpeg = true;
            }
        }
        catch (Exception e)
        {
            return;
        }
        catch (Error error)
        {
            return;
        }
    }

    public static final Object[] getPageRecord(int index)
    {
        if (pageRecords != null)
        {
            // An index outside pageRecords throws ArrayIndexOutOfBoundsException; null comes back
            // only when no records were set.
            return (Object[])pageRecords.elementAt(index);
        }
        return null;
    }

    public static final void deleteStore(String storeName)
    {
        try
        {
            // A missing store raises RecordStoreNotFoundException, a subclass of
            // RecordStoreException, and an open store raises RecordStoreException; both are
            // ignored.
            RecordStore.deleteRecordStore(storeName);
        }
        catch (RecordStoreException ex)
        {
        }
    }

    public static final Image loadImage()
    {
        try
        {
            byte imgData[];

            // A null from readResourceBytes throws NullPointerException here, which the catch
            // turns into null just like an empty resource.
            if ((imgData = readResourceBytes()).length == 0)
            {
                return null;
            }
            return Image.createImage(imgData, 0, imgData.length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static final Image loadRecordImage(int recordIndex)
    {
        try
        {
            byte imgData[];

            // Reads from store "b", where loadState keeps its blobs under cacheRecordId and
            // cacheRecordAlt; a missing or empty record gives null.
            if ((imgData = readRecord(recordIndex, "b")) == null ||
                imgData.length <= 0)
            {
                return null;
            }
            return Image.createImage(imgData, 0, imgData.length);
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Without acceptJpeg only data starting with the PNG signature byte is decoded; anything else
     * gives null, as does a decode failure.
     */
    public static Image createImage(byte[] data, int offset, int length)
    {
        Image image = null;

        // With copyImageData set, data at a non-zero offset is copied into a fresh array starting
        // at 0 before decoding.
        if (BrowserView.copyImageData && offset != 0)
        {
            byte temp[] = new byte[length];
            System.arraycopy(data, offset, temp, 0, length);
            data = temp;
            offset = 0;
        }

        // -119 is the first byte of the PNG signature
        if (BrowserView.acceptJpeg || data[offset] == -119)
        {
            try
            {
                // createImage throws IllegalArgumentException for data it cannot decode, which
                // gives null.
                image = Image.createImage(data, offset, length);
            }
            catch (IllegalArgumentException e)
            {
                return null;
            }
        }

        return image;
    }

    public static TextBox newUrlBox()
    {
        try
        {
            return new TextBox(BrowserCanvas.getString(42), "www.", 400, TextField.URL);
        }
        catch (IllegalArgumentException e)
        {
            // The TextBox constructor throws IllegalArgumentException when the platform rejects
            // the size or the constraint, so a 200-char unconstrained box is tried instead.
            return new TextBox(BrowserCanvas.getString(42), "www.", 200, TextField.ANY);
        }
    }

    public static final String formatSize(long size)
    {
        if (size < 1024L)
        {
            return size + " B";
        }

        // Shifting by 10 divides by 1024 and truncates, so 1536 bytes shows "1 kB" while 1023
        // shows "1023 B".
        return (size >> 10) + " kB";
    }

    public static void drawInputBox(Graphics g, int x, int y, int width, int height)
    {
        // The white fill is inset by 2 so the outline and the bevel lines around it stay visible.
        fillColorRect(g, x + 2, y + 2, width - 3, height - 3, 0xFFFFFF);
        g.setColor(0x5C5C5C);
        g.drawRect(x, y, width - 1, height);
        g.setColor(0xFFFFFF);
        g.drawLine(x + 1, y + 1, (x + width) - 2, y + 1);
        g.drawLine(x + 1, y + 2, x + 1, (y + height) - 1);
        // Light gray on the bottom and right inner edges against white on the top and left gives a
        // sunken look.
        g.setColor(0xCECECE);
        g.drawLine(x + 2, (y + height) - 1, (x + width) - 2, (y + height) - 1);
        g.drawLine((x + width) - 2, y + 2, (x + width) - 2, (y + height) - 1);
    }

    public static void fillColorRect(Graphics g, int x, int y, int width, int height, int color)
    {
        // Leaves g's color set to color; paint passes g.getColor() back into a later call.
        g.setColor(color);
        g.fillRect(x, y, width, height);

        if (BrowserView.underlineLinks && height > 0 && width > 0)
        {
            g.drawLine(x, (y + height) - 1, (x + width) - 1, (y + height) - 1);
        }
    }

    public final void setViewHeight(int h)
    {
        // The derived sizes are recalculated only here, so code that assigns viewHeight directly,
        // as onLoadEvent does, keeps the old steps. Example: height 160 with a 16-pixel default
        // font gives smallStep 20, quarterViewHeight 40 and pageScroll 140, so consecutive page
        // steps overlap by one line plus 4 pixels.
        if (h != viewHeight)
        {
            viewHeight = h;
            smallStep = viewHeight >> 3;
            quarterViewHeight = viewHeight >> 2;
            pageScroll = viewHeight - BrowserCanvas.getFontHeight(BrowserCanvas.defaultFont) - 4;
        }
    }

    private static void drawFocusFrame(Graphics g, int x, int y, int width, int height, int colorIndex)
    {
        // Three colors come from colorTable at 13, 14 and 15 plus colorIndex; getFocusColorIndex
        // passes 0 or 13, so entries 13..15 or 26..28 are used. The single-pixel lines at the
        // corners sit two pixels outside the box.
        g.setColor(BrowserView.colorTable[13 + colorIndex]);
        g.drawLine(x - 2, y - 2, x - 2, y - 2);
        g.drawLine(x - 2, y + height + 1, x - 2, y + height + 1);
        g.drawLine(x + width + 1, y - 2, x + width + 1, y - 2);
        g.drawLine(x + width + 1, y + height + 1, x + width + 1, y + height + 1);
        g.drawLine(x - 1, y + height, x + width, y + height);
        g.drawLine(x + width, y + height, x + width, y - 1);
        g.setColor(BrowserView.colorTable[14 + colorIndex]);
        g.drawLine(x - 2, y + height, x - 2, y - 1);
        g.drawLine(x - 1, y - 2, x + width, y - 2);
        g.setColor(BrowserView.colorTable[15 + colorIndex]);
        g.drawLine(x - 1, y + height + 1, x + width, y + height + 1);
        g.drawLine(x + width + 1, y + height, x + width + 1, y - 1);
        g.drawLine(x - 1, (y + height) - 1, x - 1, y - 1);
        g.drawLine(x, y - 1, (x + width) - 1, y - 1);
    }

    public final boolean containsPoint(int x, int y)
    {
        // Edges are inclusive, so the test covers viewWidth + 1 by viewHeight + 1 pixels.
        if (x >= viewLeft && x <= viewLeft + viewWidth && y >= viewTop && y <= viewTop + viewHeight)
        {
            return true;
        }

        return false;
    }

    public static boolean getFlag(String query, String param)
    {
        // A bare parameter with no value also counts as set, since getParamValue returns "" for
        // it.
        if (getParamValue(query, param) != null)
        {
            return true;
        }

        return false;
    }

    public static void notifyLock(Object obj)
    {
        // notify must be called while holding the object's monitor, hence the synchronized block;
        // it wakes at most one waiting thread.
        synchronized (obj)
        {
            obj.notify();
        }
    }

    /**
     * Waits at most timeout milliseconds, where 0 waits until notified. An interrupt simply ends the
     * wait.
     */
    public static void waitFor(Object obj, int timeout)
    {
        // wait releases the monitor while waiting and may only be called while holding it.
        synchronized (obj)
        {
            try
            {
                obj.wait(timeout);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Returns the index of the entry whose URL (or alternate URL) equals url, or -1.
     */
    public static int findServerIndex(String url, Vector entries, int field)
    {
        // Returns -1 for a null URL or list.
        if (url == null || entries == null)
        {
            return -1;
        }

        String nextData = null;
        String alternateData = null;
        for (int i = 0; i < entries.size(); i++)
        {
            final Object[] objects = (Object[])entries.elementAt(i);
            String data = (String)objects[0];
            // Only with field 0 are the path (entry 3) and the alternate URL (entry 4) read; for
            // any other field both stay null and only entry 0 is compared.
            if (field == 0)
            {
                nextData = (String)objects[3];
                alternateData = (String)objects[4];
            }

            if (data != null && data.length() != 0 && nextData != null && nextData.length() > 0)
            {
                if (data.charAt(data.length() - 1) != '/' && nextData.charAt(0) != '/')
                {
                    data += "/";
                }
                data += nextData;
            }

            if (url.equals(data) || url.equals(alternateData))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads one tag from the input stream into the tag fields.
     */
    public final void readTag() throws IOException
    {
        // Flags and strings are cleared first so a tag without payload leaves nothing from the
        // previous tag behind.
        isNavigating = false;
        focusDrawn = false;
        tagText = null;
        tagValue = null;
        DataInputStream stream = input;
        int tag;
        try
        {
            tag = stream.readUnsignedByte();
        }
        catch (IOException e)
        {
            // End of stream is reported as tag 0 with needsLayout false, which callers can use to
            // stop reading.
            targetHistoryIndex = 0;
            needsLayout = false;
            return;
        }
        // targetHistoryIndex doubles as the current tag code while reading a stream.
        targetHistoryIndex = tag;
        switch (targetHistoryIndex)
        {
            // Tags of this group carry two strings, read after the switch into tagText and
            // tagValue.
            case 37:
            case 97:
            case 98:
            case 101:
            case 104:
            case 105:
            case 112:
            case 117:
                break;
            case 43:
                // A prefix tag: the following tag is read and its code replaces this one. The flag
                // is set after the recursive call because readTag clears isNavigating and
                // focusDrawn when it starts.
                readTag();
                isNavigating = true;
                return;
            case 48:
                historyPosition = input.readUnsignedByte();
                return;
            case 50:
                scrollOffset = input.readInt();
                return;
            case 51:
                scrollOffset = input.readInt();
                return;
            case 64:
                historyPosition = input.readUnsignedByte();
                prevFocus = input.readUnsignedByte();
                tagText = input.readUTF();
                return;
            case 65:
                tagValue = input.readUTF();
                return;
            case 67:
                readTag();
                focusDrawn = true;
                return;
            case 68:
            case 82:
                historyPosition = input.readInt();
                return;
            case 70:
                tagText = input.readUTF();
                historyPosition = input.readUnsignedByte();
                input.readUTF();
                return;
            case 73:
                historyPosition = input.readUnsignedShort();
                prevFocus = input.readUnsignedShort();
                focusedNode = input.readUnsignedShort();
                // The text goes into charBuffer and its length into pageScroll, which this reader
                // uses as a char count.
                pageScroll = readUtfChars(charBuffer);
                return;
            case 74:
                historyPosition = input.readUnsignedShort();
                prevFocus = input.readUnsignedShort();
                return;
            case 75:
                historyPosition = input.readUnsignedShort();
                prevFocus = input.readUnsignedShort();
                focusedNode = input.readUnsignedShort();
                return;
            case 76:
            case 80:
            case 84:
            case 87:
            case 90:
            case 94:
            case 109:
                pageScroll = readUtfChars(charBuffer);
                return;
            case 77:
                // tagValue is read first, then execution falls through to read tagText as well.
                tagValue = input.readUTF();
                // fall through
            case 78:
            case 85:
                tagText = input.readUTF();
                return;
            case 81:
                // Clears needsLayout and then ends like the default; tags not listed are taken to
                // carry no payload.
                needsLayout = false;
                // fall through
            default:
                return;
            case 83:
                smallStep = input.readByte();
                quarterViewHeight = input.readInt();
                input.readByte();
                return;
            case 88:
                input.readUnsignedByte();
                input.readUnsignedByte();
                focusedNode = input.readUnsignedShort();
                return;
            case 89:
                focusedNode = input.readUnsignedByte();
                return;
            case 99:
            case 114:
                // The extra short is present only when readHeader read an empty host name, so
                // readHeader must run before these tags; with hostName still null this line
                // throws.
                if (hostName.length() == 0)
                {
                    historyPosition = input.readShort();
                }
                tagText = input.readUTF();
                tagValue = input.readUTF();
                isActiveLink = input.readByte() != 0;
                return;
            case 107:
                historyPosition = input.readUnsignedByte();
                tagText = input.readUTF();
                return;
            case 111:
                tagText = input.readUTF();
                tagValue = input.readUTF();
                isActiveLink = input.readByte() != 0;
                return;
            case 115:
                tagText = input.readUTF();
                isActiveLink = input.readByte() != 0;
                historyPosition = input.readShort();
                return;
            case 120:
                // The byte is sign-extended before the char cast, so -1 becomes 65535; this tag
                // then also reads the two trailing strings.
                historyPosition = (char) input.readByte();
                break;
            case 121:
                focusedNode = input.readUnsignedShort();
                return;
            case 122:
                historyPosition = input.readUnsignedShort();
                return;
        }
        tagText = input.readUTF();
        tagValue = input.readUTF();
    }

    /**
     * Reads the page header fields from the input stream.
     */
    public final void readHeader() throws IOException
    {
        // The header has a fixed layout; the values read and discarded keep the stream aligned
        // with the fields that follow.
        stackDepth = input.readInt();
        scrollBarHeight = input.readUnsignedShort();
        input.readUnsignedShort();
        pendingDragY = input.readUnsignedShort();
        anchorLine = input.readUnsignedShort();
        input.readUnsignedShort();
        input.readInt();
        leftMargin = input.readUnsignedShort();
        viewWidth = input.readUnsignedShort();
        scrollBarTop = input.readUnsignedShort();
        input.readUnsignedShort();
        rightPadding = input.readUnsignedShort();
        navState = input.readUnsignedShort();
        contentWidth = input.readByte();
        restoreScrollOffset = input.readUnsignedShort();
        input.readUnsignedShort();
        // hostName decides how tags 99 and 114 are read in readTag.
        hostName = input.readUTF();
    }

    /**
     * Creates a reader for tagged page data.
     */
    public BrowserView(InputStream stream) throws IOException
    {
        // needsLayout starts true so readTag can report the end of the stream by clearing it.
        needsLayout = true;
        lineBuffer = new byte[1536];
        input = new DataInputStream(stream);
        // The first byte of the stream is read and discarded before any header.
        input.readUnsignedByte();
        charBuffer = new char[512];
    }

    /**
     * Creates a view of the given size and position on the display.
     */
    public BrowserView(final BrowserCanvas display, final int viewWidth, int viewHeight, final int viewLeft, final int viewTop, final int leftMargin, final int rightPadding)
    {
        // -1 marks no focus, no previous focus, no history position and no pending drag or anchor;
        // historyEntries and recentItems start with room for 10, matching their limits.
        focusedNode = -1;
        prevFocus = -1;
        recentItems = new Vector(10);
        historyEntries = new Vector(10);
        historyPosition = -1;
        targetHistoryIndex = -1;
        indexStack = new int[20];
        hitAreas = new Vector();
        pendingDragY = -1;
        needsScrollReset = true;
        anchorLine = -1;

        this.display = display;
        this.viewWidth = viewWidth;
        // Called instead of assigning so smallStep, quarterViewHeight and pageScroll are derived
        // from the height.
        setViewHeight(viewHeight);
        this.viewLeft = viewLeft;
        this.viewTop = viewTop;
        this.leftMargin = leftMargin;
        this.rightPadding = rightPadding;
        contentWidth = this.viewWidth - scrollBarWidth;
        // textBuffer is static and shared by every view, so only the first view allocates it.
        if (textBuffer == null)
        {
            textBuffer = new char[512];
        }
    }

    /**
     * Registers a pointer hit area for the innermost enclosing focusable node.
     */
    private void addHitArea(int x, int y, int width, int height, boolean highlightPass)
    {
        int j;
        // Walks the element stack from the top down: the first node whose byte is neither 80 nor
        // 90 owns the area, and the bottom entry owns it regardless. With an empty stack
        // (stackDepth -1) no area is added.
        int depth = stackDepth;
        do
        {
            if (depth < 0)
            {
                j = -1;
                break;
            }
            int node = indexStack[depth];
            if (depth == 0 || (loader.getByteAt(node) != 80) && loader.getByteAt(node) != 90)
            {
                j = node;
                break;
            }
            depth--;
        }
        while (true);

        // Areas are recorded only in the normal pass, since the highlight passes redraw the same
        // items, and only when the canvas reports pointer events. Each entry is {x, y, width,
        // height, node}, the layout findHitIndex reads.
        if (j != -1 && !highlightPass && ((Canvas) display).hasPointerEvents())
        {
            int[] entry = {x, y, width, height, j};
            hitAreas.addElement(entry);
        }
    }

    public final void setFocusedNode(int nodeIndex)
    {
        // The previous focus is kept for updateCursor, which repaints both items. The values -1
        // (none) and -2 (pointer on empty space) are stored as given.
        prevFocus = focusedNode;
        focusedNode = nodeIndex;

        if (loader != null)
        {
            focusedItem = loader.itemIndexOf(focusedNode);

            // Only an index that maps to an item is saved in the loader, so a later restore never
            // uses a negative index.
            if (focusedItem >= 0)
            {
                loader.savedFocus = focusedItem;
            }
        }
    }

    public final boolean isLoadingState()
    {
        // displayStates 1, 2, 3, 5 and 6 count as still loading.
        return loadingDocument != null &&
               (loadingDocument.displayState == 1 || loadingDocument.displayState == 2 ||
                loadingDocument.displayState == 3 || loadingDocument.displayState == 5 ||
                loadingDocument.displayState == 6);
    }

    public final void cancelLoad(boolean displayErrorOnFailure)
    {
        // A loader already in state 8 is left alone; otherwise it is cancelled and forgotten. The
        // status display is hidden in every case.
        if (loadingDocument != null && loadingDocument.displayState != 8)
        {
            loadingDocument.cancel();
            loadingDocument = null;

            if (displayErrorOnFailure)
            {
                display.showAlert(formatString(100, BrowserCanvas.getString(37) + " > " + BrowserCanvas.getString(9))
                                  + " (Error: t" + 240 + ")");
            }
        }
        display.hideStatus();
    }

    /**
     * Returns the pixel height of the line or item containing the node, or -1.
     */
    private int getLinkHeight(int nodeIndex)
    {
        try
        {
            // Nodes outside pageData give -1, as does any exception while reading the tables.
            if (nodeIndex < 0 || nodeIndex >= loader.pageData.length)
            {
                return -1;
            }

            if (loader.pageData[nodeIndex] == 76 || loader.pageData[nodeIndex] == 87 ||
                loader.pageData[nodeIndex] == 94 || loader.pageData[nodeIndex] == 109 ||
                loader.pageData[nodeIndex] == 90)
            {
                // These block types can span lines, so their height runs from the top of the start
                // line to the bottom of the end line. Example: a start line with bottom 40 and
                // height 12 and an end line with bottom 64 give 64 - 40 + 12 = 36.
                int itemIndex = loader.itemIndexOf(nodeIndex);

                if (itemIndex < 0 || itemIndex >= loader.focusableNodes.length)
                {
                    return -1;
                }

                return (loader.lineBottoms[loader.linkEndLines[itemIndex]] - loader.lineBottoms[loader.linkStartLines[itemIndex]]) +
                       loader.lineHeights[loader.linkStartLines[itemIndex]];
            }

            // Other nodes take the height of their own line; a line beyond the last laid-out one
            // gives -1.
            int currentLine = loader.findLineOf(nodeIndex);

            if (currentLine < 0 || currentLine > loader.currentLine)
            {
                return -1;
            }

            return loader.lineHeights[currentLine];
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    private int getFocusColorIndex()
    {
        // 13 shifts drawFocusFrame's color entries from 13..15 to 26..28 for nodes of type 90.
        if (loader.getByteAt(focusedNode) == 90)
        {
            return 13;
        }

        return 0;
    }

    /**
     * Navigates to a URL, retrying the load a few times before reporting an error.
     */
    public final void navigate(String url, boolean forceReload, boolean addToRecent, String baseUrl, String postData, byte postBody[])
    {
        // Any "o:" link other than type 65 clears navState, so no pending anchor jump or restore
        // applies to it.
        if (getLinkType(url) != -1 && getLinkType(url) != 65)
        {
            navState = 0;
        }

        // These feed URLs set isNavigating, which makes the saveHistoryEntry call below and the
        // next recordVisit leave the history alone.
        if (stripVersionPrefix(url).startsWith("feed:unsubscribe") ||
            stripVersionPrefix(url).startsWith("feed:subscribe") ||
            stripVersionPrefix(url).startsWith("feed:reload") ||
            (stripVersionPrefix(url).startsWith("feed:") && forceReload))
        {
            isNavigating = true;
        }

        // The current page's focus and scroll are saved before loading, so going back later
        // restores them.
        saveHistoryEntry();
        boolean navigated = false;
        // Up to four attempts (i = 0..3) are made, stopping at the first success; setStatus
        // receives the number of each failed attempt.
        for (int i = 0; i <= 3 && !navigated; i++)
        {
            navigated = tryLoad(url, forceReload, addToRecent, baseUrl, postData, postBody);
            if (!navigated)
            {
                display.setStatus(i);
            }
        }

        if (!navigated)
        {
            display.hideStatus();
            display.showAlert(BrowserCanvas.getString(63));

            // After the final failure the menu is shown unless the client runs standalone.
            if (!isStandalone)
            {
                display.showMenu();
            }
        }
    }

    private int findDefaultFocus()
    {
        if (loader == null || loader.lineStarts == null)
        {
            return -1;
        }

        // lineAtOffset is given the negative scroll offset, the same way paint calls it.
        int currentLineIndex = loader.lineAtOffset(scrollOffset);

        if (currentLineIndex >= loader.lineStarts.length || currentLineIndex < 0)
        {
            return -1;
        }

        // If the first visible line starts above the view top, i.e. is cut off, the search starts
        // from the next line. Example: scrollOffset -100 and a line whose top is 90 move on to the
        // following line.
        if (loader.lineBottoms[currentLineIndex] - loader.lineHeights[currentLineIndex] < -scrollOffset)
        {
            currentLineIndex++;

            if (currentLineIndex >= loader.lineStarts.length)
            {
                return -1;
            }
        }

        // Passing the line start minus 1 lets an element that begins exactly at the line start be
        // found.
        return loader.findElementAfter(loader.lineStarts[currentLineIndex] - 1, loader.wrapAround);
    }

    public static void addHelpCommand(Screen sc)
    {
        if (sc != null && BrowserView.commandsEnabled)
        {
            // Adds command 13 of BrowserCanvas.commands when commands are enabled; a null screen
            // is ignored.
            sc.addCommand(BrowserCanvas.commands[13]);
        }
    }

    public final void reloadPage()
    {
        if (loader == null)
        {
            return;
        }
        // Scroll and focus are captured so paint and restoreFocus put the reloaded page back where
        // it was; forceReload below also keeps tryLoad from resetting restoreScrollOffset.
        navState = navRestore;
        restoreScrollOffset = scrollOffset;
        pendingFocusIndex = focusedItem;
        // The post data and raw body are sent again so a form result reloads with the same
        // request.
        navigate(loader.getUrl(), true, false, loader.referrer, loader.getPostData(),
                 loader.getRawData());
    }

    /**
     * Starts loading a page, or switches to a cached or pending one.
     */
    private boolean tryLoad(String url, boolean forceReload, boolean addToRecent, String baseUrl, String postData, byte postBody[])
    {
        if (loader != null)
        {
            // The outgoing page remembers its scroll and focus, which are restored if it later
            // comes back from the cache or as the pending document.
            loader.savedScroll = scrollOffset;
            loader.savedFocus = focusedItem;
            try
            {
                if (!isHistoryEnabled)
                {
                    // pages kept for going back keep their tables
                    loader.releaseBuffers();
                }
            }
            catch (Throwable e)
            {
                // Returning false here makes navigate retry.
                return false;
            }
        }

        try
        {
            // An unfinished load is cancelled unless keepLoading is set.
            if (!keepLoading)
            {
                cancelLoad(false);
            }

            if (isHistoryEnabled)
            {
                display.addToHistory(loader);
            }

            if (stripVersionPrefix(url).startsWith("feed:manage"))
            {
                display.cachedPages.removeElement(loader);
            }

            PageLoader cachedLoader = null;
            // A cached page is used only for a request without post data, with history enabled and
            // no forced reload; findCached gets the URL for both arguments.
            boolean cached = postData == null && isHistoryEnabled && !forceReload
                             && (cachedLoader = display.findCached(url, url)) != null;
            // A pending document takes precedence unless the URL is an "o:" link of type 118.
            boolean usePending = pendingDocument != null && getLinkType(url) != 118;

            PageLoader targetLoader = usePending ? pendingDocument : cachedLoader;

            needsScrollReset = true;
            // Each attempt gets a new request number; paint restores focus and scroll only for the
            // loader whose requestId equals requestCounter, so late events from older loaders
            // leave the view alone.
            requestCounter++;

            if (!usePending && (!cached || isNavigatingBack))
            {
                // Going back or forward reads focus and scroll from the target history entry; a
                // fresh load starts at the top unless it is a reload, which keeps the values
                // reloadPage set.
                if (isNavigatingBack)
                {
                    restoreScrollOffset = readHistoryField(1, targetHistoryIndex);
                    pendingFocusIndex = readHistoryField(0, targetHistoryIndex);
                    navState = navRestore;
                }
                else if (!forceReload)
                {
                    restoreScrollOffset = 0;
                }
            }
            else
            {
                // A cached or pending page restores the position it had when it was left.
                restoreScrollOffset = targetLoader.savedScroll;
                pendingFocusIndex = targetLoader.savedFocus;
                navState = navRestore;
            }

            if (!usePending && !cached)
            {
                // The new loader becomes current when onLoadEvent sees state 5; until then loader
                // still holds the old page.
                loadingDocument = new PageLoader(display, this, url, baseUrl, postData, postBody);
                targetLoader = loadingDocument;
                targetLoader.requestId = requestCounter;
                targetLoader.addToRecent = addToRecent;
                loadingDocument.load(forceReload);
            }
            else
            {
                if (usePending)
                {
                    // The pending document is used once and then cleared.
                    pendingDocument = null;
                    focusedNode = -1;
                }

                targetLoader.requestId = requestCounter;
                display.prepareNewPage();
                // Reads the outgoing page's history URL before it is replaced; with no current
                // page this throws and the attempt counts as failed.
                loader.getHistoryUrl(true);
                loader = targetLoader;
                needsScrollReset = true;
                // Passing true keeps the recent-items list unchanged while the history is still
                // updated.
                recordVisit(true);
                needsLayout = true;
                onPageReady();
                display.refreshPage();
            }

            // The display is told about the loader whether it is new, cached or pending.
            display.trackLoader(targetLoader, false);
            return true;
        }
        catch (Throwable throwable)
        {
            return false;
        }
    }

    /**
     * Stores the current focus and scroll position in the current history entry.
     */
    private void saveHistoryEntry()
    {
        // Nothing is saved for pages in formState 2, during feed-style navigation, for a position
        // outside the Vector, for pages without a history URL, or for "eula:" pages.
        if (loader != null && loader.formState != 2 && !isNavigating &&
            historyPosition > -1 && historyPosition < historyEntries.size())
        {
            String historyUrl;
            if ((historyUrl = loader.getHistoryUrl(true)) == null)
            {
                return;
            }
            if (stripVersionPrefix(historyUrl).startsWith("eula:"))
            {
                return;
            }
            byte entry[];
            final char[] chars = historyUrl.toCharArray();
            // Entry layout: bytes 0..1 focused item, 2..3 scroll offset, 4..5 URL length in chars,
            // then the UTF-8 URL from byte 6. The size is 6 plus the encoded byte count, e.g. 9
            // bytes for "a.b".
            if ((entry = new byte[4 + encodeUtf8(chars, 0, historyUrl.length(), null, 6, true) + 2]) != null &&
                entry.length >= 4)
            {
                writeShortAt((short) focusedItem, entry, 0);
                writeShortAt((short) scrollOffset, entry, 2);
                encodeUtf8(chars, 0, historyUrl.length(), entry, 6, false);
                // The length field counts chars, not bytes; decodeString uses it to size its char
                // array.
                writeShortAt((short) historyUrl.length(), entry, 4);
                // Replaces the entry in place, keeping its position in the history.
                historyEntries.setElementAt(entry, historyPosition);
            }
        }
    }

    public final boolean canGoBack()
    {
        // True when at least one entry lies before the current position.
        if (!historyEntries.isEmpty() && historyPosition > 0)
        {
            return true;
        }
        return false;
    }

    public final boolean canGoForward()
    {
        if (!historyEntries.isEmpty() && historyPosition + 1 < historyEntries.size())
        {
            return true;
        }
        return false;
    }

    /**
     * Records the current page in the recent items and the navigation history.
     */
    public final void recordVisit(boolean noHistory)
    {
        // Recent items are kept only for loaders flagged addToRecent for which isServerPage is
        // true, and never when noHistory is set.
        if (loader != null && loader.addToRecent && loader.isServerPage() && !noHistory)
        {
            final PageLoader page = this.loader;
            if (page != null && page.pageState != null && page.getUrl() != null)
            {
                int index;
                // The page is looked up first by its history URL and then by its plain URL,
                // against entries joined from fields 0 and 3 or taken from field 4.
                if ((index = findServerIndex(page.getHistoryUrl(false), recentItems, 0)) == -1)
                {
                    index = findServerIndex(page.getUrl(), recentItems, 0);
                }

                if (index == -1)
                {
                    // New pages go to the front and a known page is moved there, so the list runs
                    // from most recent to oldest.
                    recentItems.insertElementAt(page.pageState, 0);
                }
                else
                {
                    final Object[] item = (Object[]) recentItems.elementAt(index);
                    recentItems.removeElementAt(index);
                    recentItems.insertElementAt(item, 0);
                }

                // The list is capped at 10 by dropping the oldest entry.
                if (recentItems.size() > 10)
                {
                    recentItems.removeElement(recentItems.lastElement());
                }
            }
        }

        if (loader != null && !isNavigating)
        {
            final String historyUrl = loader.getHistoryUrl(true);
            if (historyUrl != null && (loader == null || loader.formState != 2))
            {
                // A target different from the current position means a back or forward move
                // landed, so the position jumps to it.
                if (targetHistoryIndex != -1 && (targetHistoryIndex < historyPosition ||
                                                 targetHistoryIndex > historyPosition))
                {
                    historyPosition = targetHistoryIndex;
                }
                else if (targetHistoryIndex == historyPosition)
                {
                    // Same target: the same URL only refreshes the stored focus and scroll, a
                    // different URL is appended. On a fresh view both indexes are -1,
                    // getHistoryString(-1) gives null, and the first page is appended at position
                    // 0.
                    String s;
                    if ((s = getHistoryString(historyPosition)) != null && historyUrl.equals(s))
                    {
                        saveHistoryEntry();
                    }
                    else if (!isNavigatingBack && !stripVersionPrefix(historyUrl).startsWith("eula:"))
                    {
                        appendHistory(historyUrl);
                    }
                }
            }
        }

        // Both flags are cleared on every call, so they last for one visit only.
        isNavigating = false;
        isNavigatingBack = false;
    }

    private void appendHistory(String url)
    {
        // Moving past position 9 drops the oldest entry, keeping at most 10. Example: position 9
        // with 10 entries becomes 10, entry 0 is removed and the position returns to 9, where the
        // new entry is added as the tenth.
        historyPosition++;

        if (historyPosition >= 10 && historyEntries.size() > 0)
        {
            historyEntries.removeElementAt(0);
            historyPosition--;
        }

        final char[] chars = url.toCharArray();
        // Same layout as in saveHistoryEntry: focus, scroll, char count and the UTF-8 URL from
        // byte 6.
        final byte[] entry = new byte[4 + encodeUtf8(chars, 0, url.length(), null, 6, true) + 2];

        writeShortAt((short) focusedItem, entry, 0);
        writeShortAt((short) scrollOffset, entry, 2);

        encodeUtf8(chars, 0, url.length(), entry, 6, false);
        writeShortAt((short) url.length(), entry, 4);

        if (historyPosition > -1 && historyPosition < historyEntries.size())
        {
            historyEntries.setElementAt(entry, historyPosition);
        }
        else
        {
            historyEntries.addElement(entry);
        }

        // Entries after the new position are removed, so opening a page after going back discards
        // the forward history. Example: 5 entries at position 2 end as 4 entries at position 3.
        for (int i = historyEntries.size() - 1; i > historyPosition; i--)
        {
            historyEntries.removeElementAt(i);
        }

        // Setting the target to the new position makes the next recordVisit see them equal and
        // refresh this entry instead of adding another.
        targetHistoryIndex = historyPosition;
    }

    /**
     * Handles a key press; repeatCount is how long the key has been held.
     */
    public final void handleKey(int key, int repeatCount)
    {
        // A key counts as a long press only once repeatCount passes scrollThreshold, and only on
        // pages that do not wrap the focus around.
        boolean isRepeat = repeatCount > 0;
        boolean isLongPress = repeatCount > BrowserView.scrollThreshold && loader != null && !loader.wrapAround;

        try
        {
            if (display.pendingKeyCheck)
            {
                // The shortcut mode applies to one key: it is cleared first, handled keys return,
                // and any other key carries on as a normal key.
                display.pendingKeyCheck = false;
                boolean unhandled = false;

                switch (key)
                {
                    case 35: // '#'
                        display.mainView.goForward();
                        break;

                    case 42: // '*'
                        break;

                    case 48: // '0'
                        display.go(BrowserCanvas.getPageUrl(84));
                        break;

                    case 49: // '1'
                        display.showUrlBox(null);
                        break;

                    case 50: // '2'
                        display.go(BrowserCanvas.getPageUrl(97));
                        break;

                    case 51: // '3'
                        // Key 3 cycles through the page: at the bottom it goes to the top, past
                        // the marked line it goes to the bottom, before it it jumps to the marked
                        // line, and with no marked line it goes to the bottom.
                        int offset = Math.abs(display.mainView.scrollOffset);

                        if (display.mainView.loader != null && display.mainView.loader.lineBottoms != null)
                        {
                            int sectionCount = display.mainView.loader.markedLine;

                            if (offset == display.mainView.loader.totalHeight - display.mainView.viewHeight)
                            {
                                display.mainView.scrollToTop();
                            }
                            else if (sectionCount > 0 && offset >= display.mainView.loader.lineBottoms[sectionCount - 1])
                            {
                                display.mainView.scrollToBottom();
                            }
                            else if (sectionCount > 0 && offset >= 0)
                            {
                                display.mainView.scrollToLine(sectionCount);
                            }
                            else if (sectionCount <= 0 && offset >= 0)
                            {
                                display.mainView.scrollToBottom();
                            }
                        }

                        break;

                    case 52: // '4'
                        display.go(homePage);
                        break;

                    case 53: // '5'
                        display.go(BrowserCanvas.getPageUrl(87));
                        break;

                    case 54: // '6'
                        if (loader != null && !display.mainView.loader.isSpecialUrl())
                        {
                            display.go(BrowserCanvas.getPageUrl(77));
                        }
                        break;

                    case 55: // '7'
                        if (loader != null && !display.mainView.loader.isSpecialUrl())
                        {
                            display.go(BrowserCanvas.getPageUrl(90));
                        }
                        break;

                    case 56: // '8'
                        display.go(BrowserCanvas.getPageUrl(73));
                        break;

                    default:
                        unhandled = true;
                        break;
                }

                if (!unhandled)
                {
                    return;
                }
            }

            // digits typed into a focused input field act as "select"
            if (key >= 48 && key <= 57 &&
                (loader.getByteAt(focusedNode) == 120 || loader.getByteAt(focusedNode) == 112))
            {
                key = 8;
            }

            // The values match Canvas.UP (1), LEFT (2), RIGHT (5), DOWN (6) and FIRE (8); '*' also
            // activates the focused item.
            switch (key)
            {
                case 1:
                    // At the top a long press has nothing to scroll, so it moves the focus
                    // instead.
                    if (scrollOffset == 0)
                    {
                        isLongPress = false;
                    }

                    if (isLongPress)
                    {
                        scrollBy(0, smallStep, true);
                        return;
                    }

                    moveFocus(0, quarterViewHeight);
                    return;

                case 2:
                    // A first press on a wide screen scrolls a page in animated steps; a held key
                    // scrolls in one jump.
                    if (!isRepeat && isWide)
                    {
                        scrollAnimated(0, pageScroll);
                        return;
                    }
                    scrollBy(0, pageScroll, true);
                    return;

                case 5:
                    if (!isRepeat && isWide)
                    {
                        scrollAnimated(directionDown, pageScroll);
                        return;
                    }
                    scrollBy(directionDown, pageScroll, true);
                    return;

                case 6:
                    // At the bottom a long press has nothing to scroll, so it moves the focus
                    // instead.
                    if (loader != null && loader.totalHeight <= Math.abs(scrollOffset) + viewHeight)
                    {
                        isLongPress = false;
                    }

                    if (isLongPress)
                    {
                        scrollBy(directionDown, smallStep, true);
                        return;
                    }

                    moveFocus(directionDown, quarterViewHeight);
                    return;

                case 8:
                case 42: // '*'
                    if (loader == null)
                    {
                        return;
                    }
                    // Only items at least partly in view can be activated.
                    if (!isLinkVisible(focusedNode, 1))
                    {
                        return;
                    }

                    int code = loader.getByteAt(focusedNode);
                    if (focusedNode < 0)
                    {
                        return;
                    }

                    if (code == 76 || code == 90)
                    {
                        String url = loader.getPageText(focusedNode);
                        // For type 90 the URL follows the first char 0 in the item text.
                        if (code == 90)
                        {
                            url = url.substring(url.indexOf(0) + 1);
                        }
                        String query = null;
                        if (url != null)
                        {
                            // javascript: links carry the values of every form on the page.
                            if (stripVersionPrefix(url).startsWith("javascript:"))
                            {
                                query = buildQueryString(loader.elements, null);
                            }
                            display.isAutoLoadFlag = BrowserView.isAutoLoad && key == 8 &&
                                                     getLinkType(url) == 81;
                            // An in-page anchor only scrolls: the position is saved, the view
                            // moves to the anchor line and the fragment is appended to the history
                            // without a load.
                            if (url.startsWith("#"))
                            {
                                saveHistoryEntry();
                                scrollToLine(loader.findAnchorLine(url.substring(1)));
                                ((Canvas) display).serviceRepaints();
                                appendHistory(url);
                                return;
                            }
                            if (getLinkType(url) == 80)
                            {
                                // Clears every server status and collapsed flag along with the
                                // version and resume values, then starts task 9 on its own thread.
                                for (int i = 0; i < BrowserView.serverStatus.length; i++)
                                {
                                    BrowserView.serverStatus[i] = 0;
                                    collapsedFlags[i] = false;
                                }
                                versionCode = 0;
                                resumeId = 0;
                                BrowserCanvas.reset();
                                PageLoader.startThread(new TimeoutTask(display, 9));
                                return;
                            }
                            if (url != null && loader.getUrl() != null &&
                                loader.getUrl().startsWith(BrowserCanvas.getPageUrl(118)) &&
                                !url.startsWith(BrowserCanvas.getPageUrl(118)))
                            {
                                PageElement pe = null;
                                PageLoader form = pendingDocument;
                                if (url.startsWith("fcb://"))
                                {
                                    int l = url.indexOf("//") + 2;
                                    int i1 = url.lastIndexOf('/');
                                    int elementIndex = Integer.parseInt(url.substring(l, i1));
                                    int optionIndex = Integer.parseInt(url.substring(i1 + 1));
                                    pe = form.elements[elementIndex];
                                    pe.reset();
                                    pe.pendingSelection[optionIndex] = true;
                                    pe.selected = pe.pendingSelection;
                                    pe.cachedText = null;
                                }

                                activeElement = null;
                                goBack(false);
                                submitElement(pe, form);
                                return;
                            }
                            // Other links cancel any unfinished load and load the URL with the
                            // current page's referrer.
                            cancelLoad(false);
                            display.loadUrl(url, loader.referrer, query);
                        }
                        return;
                    }

                    if (code == 109)
                    {
                        if (loader.getPageText(focusedNode) != null)
                        {
                            display.showAlert(BrowserCanvas.getString(92));
                        }
                        return;
                    }

                    if (code == 117 || code == 105)
                    {
                        PageElement pe = getElementAt(focusedNode);
                        String action = null;

                        if (pe != null)
                        {
                            action = pe.action;
                        }

                        // Only this button and the other elements of its form are sent; the
                        // element's action wins over the page's referrer.
                        String query = buildQueryString(loader.elements, pe);
                        navigate(action != null ? action : loader.referrer, false, true,
                                 loader.referrer, query, null);
                        return;
                    }

                    if (code == 120 || code == 112)
                    {
                        PageElement pe = getElementAt(focusedNode);

                        if (pe == null)
                        {
                            return;
                        }

                        String text = pe.value != null ? pe.value : "";

                        if (pe.action != null && pe.action.equals("goto:///"))
                        {
                            display.isAutoLoadFlag = BrowserView.isAutoLoad && key == 8;
                            display.commandItem = pe;
                            display.showUrlBox(text.equals("") ? "www." : text);
                            return;
                        }

                        // Default capacity is 5524 chars; a positive maxItemLength overrides it,
                        // and otherwise longer existing text raises it to the text's length.
                        int maxSize = 5524;
                        if (BrowserView.maxItemLength > 0)
                        {
                            maxSize = BrowserView.maxItemLength;
                        }
                        else if (text.length() > 5524)
                        {
                            maxSize = text.length();
                        }

                        // shrink the box until the device accepts its size
                        while (maxSize > 255)
                        {
                            if (text.length() > maxSize)
                            {
                                text = text.substring(0, maxSize);
                            }

                            ElementTextBox tb;
                            try
                            {
                                tb = new ElementTextBox(pe.getLabel(), text, maxSize, pe.inputMode, pe);
                            }
                            catch (Throwable t)
                            {
                                // Each rejected size is cut by a tenth, e.g. 5524, 4972, 4475;
                                // once it falls to 255 or below no box is shown.
                                maxSize -= maxSize / 10;
                                continue;
                            }

                            // The title shows the capacity the platform actually accepted.
                            tb.setTitle(pe.getLabel() + " (" + tb.getMaxSize() + ")");
                            tb.addCommand(BrowserCanvas.commands[10]);
                            tb.addCommand(BrowserCanvas.commands[11]);
                            addHelpCommand(tb);
                            display.isAutoLoadFlag = BrowserView.isAutoLoad && key == 8;
                            tb.setCommandListener(display);
                            display.display.setCurrent(tb);
                            return;
                        }
                        return;
                    }

                    if (code == 115)
                    {
                        PageElement pe = getElementAt(focusedNode);
                        // Opens the option list: the current page becomes the pending document and
                        // this element the active one, so the choice made on page 118 can be
                        // written back to it.
                        loader.ensureFreeMemory(pe.rows * 6);
                        pendingDocument = loader;
                        activeElement = pe;
                        display.go(BrowserCanvas.getPageUrl(118));
                        return;
                    }

                    if (code == 37)
                    {
                        display.go(BrowserCanvas.getPageUrl(114));
                        return;
                    }

                    PageElement pe;
                    if (code != 99 && code != 114 || (pe = getElementAt(focusedNode)) == null)
                    {
                        return;
                    }

                    if (pe.type == 99)
                    {
                        pe.checked = !pe.checked;
                        // While an option list is open, the toggle is mirrored into its element's
                        // selected array at this option's index.
                        if (activeElement != null)
                        {
                            activeElement.selected[pe.optionIndex] = pe.checked;
                        }

                        isPainted = false;
                        display.requestRedraw();
                    }
                    else if (pe.type == 114 && !pe.checked)
                    {
                        // Only an unchecked grouped element gets here; checking one that is
                        // already checked does nothing.
                        pe.checked = true;

                        if (loader != null && loader.elements != null)
                        {
                            int count = loader.elements.length;

                            // uncheck the other radio buttons of the same group
                            for (int i = 0; i < count; i++)
                            {
                                PageElement element = loader.elements[i];

                                if ((element instanceof PageElement) &&
                                    element != pe &&
                                    element.type == 114 &&
                                    element.groupName.equals(pe.groupName))
                                {
                                    element.checked = false;
                                }
                            }
                        }

                        isPainted = false;
                        display.requestRedraw();
                    }

                    // Changing a choice submits its form only for elements marked autoSubmit.
                    submitElement(pe, loader);
                    return;

                default:
                    return;
            }
        }
        catch (Throwable throwable)
        {
            // Running out of memory is reported through display.setStatus(2) instead of an alert.
            if (throwable instanceof OutOfMemoryError)
            {
                display.setStatus(2);
                return;
            }
            // Other failures show a generic error, stop key repeat and return to the menu unless
            // standalone.
            display.showAlert(BrowserCanvas.getString(63));
            display.stopRepeat();
            if (!isStandalone)
            {
                display.showMenu();
            }
        }
    }

    /**
     * Moves the focus to the next or previous focusable item, scrolling when needed.
     */
    private void moveFocus(int direction, int amount)
    {
        if (loader == null)
        {
            return;
        }

        needsScrollReset = false;
        // -2 keeps restoreFocus from replacing the focus the user is moving.
        pendingFocusIndex = -2;

        // A focus scrolled out of view is dropped so the search starts from what is on screen.
        if (!isLinkVisible(focusedNode, 1))
        {
            focusedNode = -1;
        }

        int nextFocus;
        if (loader != null && loader.lineStarts != null && loader.lineBottoms != null &&
            loader.lineHeights != null)
        {
            boolean isWrapMode = loader.wrapAround;
            int f = focusedNode;

            if (direction == directionDown)
            {
                if (focusedNode == -1)
                {
                    // Without focus, moving down starts at the first visible line, or at the next
                    // line when the first one is cut off at the top.
                    final int fv = loader.lineAtOffset(scrollOffset);
                    if (fv == -1)
                    {
                        nextFocus = -1;
                    }
                    else
                    {
                        if (loader.lineBottoms[fv] - loader.lineHeights[fv] < Math.abs(scrollOffset))
                        {
                            f = loader.lineStarts[fv + 1];
                        }
                        else
                        {
                            f = loader.lineStarts[fv];
                        }
                        nextFocus = loader.findElementAfter(f, isWrapMode);
                    }
                }
                else
                {
                    nextFocus = loader.findElementAfter(f, isWrapMode);
                }
            }
            else if (focusedNode == -1)
            {
                final int viewBottom = Math.min(Math.abs(scrollOffset) + viewHeight, loader.totalHeight);
                final int fvw = loader.lineAtOffset(viewBottom);
                if (fvw == -1)
                {
                    nextFocus = -1;
                }
                else
                {
                    // A bottom line that is fully in view is searched as well.
                    f = loader.lineStarts[loader.lineBottoms[fvw] > viewBottom ? fvw : fvw + 1];
                    nextFocus = loader.findElementBefore(f, isWrapMode);
                }
            }
            else
            {
                nextFocus = loader.findElementBefore(f, isWrapMode);
            }
        }
        else
        {
            nextFocus = -1;
        }

        // Without wrap-around, if no item lies further and the view already sits at that end,
        // nothing happens; viewHeight - totalHeight is the lowest scroll offset.
        if (!loader.wrapAround && nextFocus == -1 &&
            (direction == 0 && scrollOffset == 0 ||
             direction == directionDown && scrollOffset == viewHeight - loader.totalHeight))
        {
            return;
        }

        boolean focusInView = false;
        boolean scrollAdjusted = false;

        // In wrap mode at an end, with the next item off screen, the view jumps to the opposite
        // end and focuses it there.
        if (loader.wrapAround && !isLinkVisible(nextFocus, 1) &&
            (scrollOffset == 0 && direction == 0 ||
             scrollOffset == viewHeight - loader.totalHeight && direction == directionDown))
        {
            if (direction == 0)
            {
                scrollToBottom();
            }
            else
            {
                scrollToTop();
            }
            setFocusedNode(nextFocus);
            focusInView = true;
        }

        int focusHeight = getLinkHeight(nextFocus);
        // A fully visible item just takes the focus; a partly visible one takes it and scrolls; an
        // invisible one leaves the focus and scrolls by amount.
        if (isLinkVisible(nextFocus, 0))
        {
            setFocusedNode(nextFocus);
        }
        else if (isLinkVisible(nextFocus, 1))
        {
            setFocusedNode(nextFocus);

            // Items taller than the view scroll by the step amount instead of being fitted into
            // view.
            if (focusHeight > viewHeight)
            {
                focusInView = focusInView || scrollBy(direction, amount, false);
            }
            else if (loader != null && loader.lineHeights != null && loader.lineBottoms != null)
            {
                // scroll just enough to bring the focused item fully into view
                int line = loader.findLineOf(focusedNode);
                if (line >= 0 && line <= loader.lineHeights.length)
                {
                    int itemHeight = getLinkHeight(focusedNode);
                    int itemTop = loader.lineBottoms[line] - loader.lineHeights[line];
                    int itemBottom = itemTop + itemHeight;
                    int absOffset = Math.abs(scrollOffset);
                    int oldScrollOffset = scrollOffset;

                    // Example: view height 100, scrollOffset -50, item top 140 and height 20 give
                    // bottom 160 > 150, so scrollOffset becomes -(160 - 100) = -60.
                    if (itemTop < absOffset)
                    {
                        scrollOffset = -itemTop;
                    }
                    else if (itemBottom > absOffset + viewHeight)
                    {
                        scrollOffset = -(itemBottom - viewHeight);
                    }

                    if (loader.totalHeight > viewHeight)
                    {
                        // The offset is clamped to the range viewHeight - totalHeight to 0 when
                        // the page is taller than the view.
                        scrollOffset = Math.min(0, Math.max(scrollOffset, viewHeight - loader.totalHeight));
                    }

                    scrollAdjusted = oldScrollOffset != scrollOffset;
                }
            }
        }
        else
        {
            focusInView = focusInView || scrollBy(direction, amount, false);
        }

        // After a scroll the whole view is redrawn; otherwise updateCursor repaints only the old
        // and new items.
        updateCursor(focusInView || scrollAdjusted);
    }

    public final void handlePointerPress(int x, int y)
    {
        isDragging = false;
        lastY = y;
        final int hitAreaIndex = findHitIndex(x, y);
        // The scroll bar column counts only while a scroll bar is shown.
        if (x > viewLeft + viewWidth - (hasScrollbar ? scrollBarWidth : 0))
        {
            int thumbTop = scrollBarTop;
            // A press on the thumb starts a drag. A press above or below it pages in that
            // direction and records the press point so scrollBy stops the repeat when the thumb
            // gets there; setScrollState gets the same codes as LEFT and RIGHT in handleKey.
            if (y > thumbTop && y < thumbTop + scrollBarHeight)
            {
                isDragging = true;
                return;
            }
            if (y < thumbTop)
            {
                pendingDragY = y;
                display.setScrollState(2);
                scrollBy(0, pageScroll, true);
                return;
            }
            if (y > thumbTop + scrollBarHeight)
            {
                pendingDragY = y;
                display.setScrollState(5);
                scrollBy(directionDown, pageScroll, true);
            }
        }
        else
        {
            if (hitAreaIndex != -1)
            {
                setFocusedNode(((int[]) hitAreas.elementAt(hitAreaIndex))[4]);
            }
            else
            {
                // -2 marks a press on empty space, which lets handlePointerDrag scroll the page
                // with the finger.
                setFocusedNode(-2);
            }

            if (!needsRedraw)
            {
                ((Canvas) display).repaint();
            }
        }
    }

    public final void handlePointerDrag(int touchX, int touchY)
    {
        if (isDragging)
        {
            int delta;

            if ((delta = touchY - lastY) == 0)
            {
                return;
            }

            // Thumb movement is scaled to content movement by (totalHeight - viewHeight) /
            // (viewHeight - thumb height). Example: page 1000, view 200, thumb 40 and an 8-pixel
            // drag scroll 8 * 800 / 160 = 40 pixels.
            int amount = Math.abs(delta * (loader.totalHeight - viewHeight) / (viewHeight - scrollBarHeight));

            if (touchY > lastY)
            {
                scrollBy(directionDown, amount, false);
            }
            else
            {
                scrollBy(0, amount, false);
            }

            lastY = touchY;

            // Redraws are limited to one per 100 ms while the thumb is dragged.
            if (System.currentTimeMillis() - lastScrollTime > 100)
            {
                display.requestRedraw();
                lastScrollTime = System.currentTimeMillis();
            }
        }
        else
        {
            // While a track press repeats, only the finger position is updated for scrollBy's stop
            // check.
            if (pendingDragY >= 0)
            {
                pendingDragY = touchY;
                return;
            }

            if (focusedNode == -2 && loader != null && !loader.isOverlay)
            {
                int touchOffset;
                if ((touchOffset = Math.abs(touchY - lastY)) == 0)
                {
                    return;
                }

                // Dragging the content up scrolls down, so the page follows the finger; redraws
                // are limited to one per 25 ms.
                if (touchY < lastY)
                {
                    scrollBy(directionDown, touchOffset, false);
                }
                else
                {
                    scrollBy(0, touchOffset, false);
                }

                lastY = touchY;

                if (System.currentTimeMillis() - lastScrollTime > 25)
                {
                    display.requestRedraw();
                    lastScrollTime = System.currentTimeMillis();
                }
            }
            else if (loader != null && loader.isOverlay)
            {
                final int hitAreaIndex = findHitIndex(touchX, touchY);
                int nextFocus = -2;

                if (hitAreaIndex != -1)
                {
                    nextFocus = ((int[]) hitAreas.elementAt(hitAreaIndex))[4];
                }

                // On overlays, sliding over a different item moves the focus to it as a new press
                // would.
                if (nextFocus != focusedNode)
                {
                    handlePointerPress(touchX, touchY);
                }
            }
        }
    }

    /**
     * Submits the element's form when the element submits automatically.
     */
    public final void submitElement(PageElement element, PageLoader pageLoader)
    {
        if (element == null || pageLoader == null)
        {
            return;
        }
        if (!element.autoSubmit)
        {
            return;
        }
        // The form is sent to the page's referrer with the values of that element's form.
        String queryString = buildQueryString(pageLoader.elements, element);
        display.loadUrl(pageLoader.referrer, pageLoader.referrer, queryString);
    }

    public final synchronized void onLoadEvent(PageLoader pageLoader)
    {
        if (pageLoader == null)
        {
            return;
        }

        switch (pageLoader.displayState)
        {
            case 1:
                // State 1 marks the start of a load: the status gives way to the progress display.
                loadStartTime = System.currentTimeMillis();
                display.hideStatus();
                display.showProgress();
                ((Canvas) display).repaint();
                return;

            case 5:
                if (!pageLoader.isOverlay)
                {
                    display.prepareNewPage();
                }

                // State 5 makes the loading document current and records the visit, including
                // recent items; focus and scroll start from the top.
                loader = loadingDocument;
                recordVisit(false);
                focusedNode = -1;
                scrollOffset = 0;

                if (!pageLoader.isOverlay && !pageLoader.isMenuMode)
                {
                    display.refreshPage();
                    return;
                }
                break;

            case 8:
                // For type 118 pages the selected option is scrolled into view if it lies outside.
                if (getLinkType(pageLoader.getUrl()) == 118 && pageLoader.focusableNodes != null &&
                    pageLoader.selectedIndex > -1 && pageLoader.selectedIndex < pageLoader.focusableNodes.length)
                {
                    int selectedNode = pageLoader.focusableNodes[pageLoader.selectedIndex];

                    if (!isLinkVisible(selectedNode, 1))
                    {
                        scrollToLine(pageLoader.findLineOf(selectedNode));
                    }
                }

                // A page no taller than the view needs layout, so paint clears the background
                // below it.
                if (pageLoader.totalHeight <= viewHeight)
                {
                    needsLayout = true;
                }

                // The loader's selected item becomes the pending focus unless the user already
                // moved the focus away from the default.
                if (pageLoader.selectedIndex != 0 && (focusedNode == -1 || focusedNode == findDefaultFocus()))
                {
                    pendingFocusIndex = pageLoader.selectedIndex;
                }

                switch (getLinkType(pageLoader.getUrl()))
                {
                    case 66: // 'B'
                    case 68: // 'D'
                        // Types 66 and 68 are sized to their content and placed at the
                        // bottom-left, with the scroll bar added to the width when the content is
                        // taller. viewHeight is assigned directly, so smallStep, quarterViewHeight
                        // and pageScroll keep their previous values.
                        viewHeight = Math.min(pageLoader.totalHeight, ((Canvas) display).getHeight() - 4);
                        viewTop = ((Canvas) display).getHeight() - viewHeight - 2;
                        viewWidth = pageLoader.maxLineWidth + leftMargin + rightPadding;
                        if (pageLoader.totalHeight > viewHeight)
                        {
                            viewWidth += scrollBarWidth;
                        }

                        viewWidth = Math.min(viewWidth, ((Canvas) display).getWidth() - 2);
                        viewLeft = 0;
                        needsLayout = false;
                        break;

                    case 67: // 'C'
                        viewHeight = Math.min(pageLoader.totalHeight, ((Canvas) display).getHeight() - 4);
                        // Type 67 sits 14 pixels above the header view but no higher than y 2, and
                        // its left edge is kept inside the screen.
                        viewTop = Math.min(display.headerView.viewTop - 14, ((Canvas) display).getHeight() - viewHeight - 2);
                        viewTop = Math.max(viewTop, 2);
                        viewWidth = pageLoader.maxLineWidth + leftMargin + rightPadding;
                        if (pageLoader.totalHeight > viewHeight)
                        {
                            viewWidth += scrollBarWidth;
                        }

                        viewWidth = Math.min(viewWidth, ((Canvas) display).getWidth() - 4);
                        viewLeft = Math.min(viewLeft, ((Canvas) display).getWidth() - viewWidth - 10);
                        viewLeft = Math.max(viewLeft, 2);
                        needsLayout = true;
                        break;

                    case 70: // 'F'
                        viewWidth = Math.max(64, pageLoader.maxLineWidth + leftMargin + rightPadding);
                        viewHeight = Math.min(pageLoader.totalHeight, ((Canvas) display).getHeight() -
                                                                     display.statusBarHeight - 10);
                        // Type 70 is centered on the canvas and at least 64 pixels wide.
                        viewLeft = ((Canvas) display).getWidth() - viewWidth >> 1;
                        viewTop = ((Canvas) display).getHeight() - viewHeight >> 1;
                        needsLayout = true;
                        break;

                    default:
                        break;
                }

                display.hideStatus();

                if (!pageLoader.isOverlay && pageLoader.isMenuMode)
                {
                    display.refreshPage();
                }

                ((Canvas) display).repaint();
                return;

            case 9:
                // State 9 shows the load error text.
                display.showAlert(BrowserCanvas.getString(62));
                return;

            case 10:
                // State 10 forces a fresh layout and a full repaint.
                display.hideStatus();
                needsLayout = true;
                display.requestRedraw();
                ((Canvas) display).repaint();
                break;

            default:
                break;
        }
    }

    public final PageElement getElementAt(int elementIndex)
    {
        // The two bytes after a form element's code hold its index into loader.elements, so
        // nodeIndex must point at such a code.
        return loader.elements[readShortAt(loader.pageData, elementIndex + 1)];
    }

    public final void goBack(boolean animateForward)
    {
        String url = null;
        // The target starts at the current position and is moved back below when appropriate.
        targetHistoryIndex = historyPosition;

        // Link types 98..102 always go back to a fixed page. formState 2 reloads the current
        // entry, and "sk:select" pages go back to the same index. With no history, or an index
        // with no entry, the home page is loaded.
        if (loader != null && getLinkType(loader.getUrl()) >= 98 &&
            getLinkType(loader.getUrl()) <= 102)
        {
            url = BrowserCanvas.getPageUrl(97);
        }
        else if (loader != null && loader.formState == 2)
        {
            isNavigating = true;
            url = getHistoryString(historyPosition);
        }
        else if (!historyEntries.isEmpty())
        {
            String currentUrl = "";

            if (loader != null)
            {
                currentUrl = loader.getHistoryUrl(true);
            }

            // "sk:select" pages reload the same entry instead of stepping back.
            if (!stripVersionPrefix(currentUrl).startsWith("sk:select"))
            {
                targetHistoryIndex--;
            }

            url = getHistoryString(targetHistoryIndex);
        }

        // isNavigatingBack makes tryLoad restore scroll and focus from the target entry and keeps
        // recordVisit from appending it again.
        isNavigatingBack = true;
        display.animateForward = animateForward;

        if (url != null)
        {
            navigate(url, false, false, null, null, null);
            return;
        }

        // no entry before this one: the home page takes the current entry's place
        targetHistoryIndex = historyPosition;
        navigate(homePage, false, false, null, null, null);
    }

    public final void goForward()
    {
        if (canGoForward())
        {
            targetHistoryIndex = historyPosition;
            // Forward targets the next entry; isNavigatingBack is set here too, so the stored
            // position is restored and no entry is added.
            targetHistoryIndex++;

            isNavigatingBack = true;
            navigate(getHistoryString(targetHistoryIndex), false, false, null, null, null);
        }
    }

    public final void onPageReady()
    {
        display.hideStatus();
        // Focus is restored before pendingFocusIndex is cleared, so later paints no longer reapply
        // it.
        restoreFocus();
        pendingFocusIndex = -1;
        isPainted = false;
        ((Canvas) display).repaint();

        // With autoRefresh, task 17 is scheduled to run after 4000 ms.
        if (autoRefresh && display.display != null && display.timer != null)
        {
            TimeoutTask task = new TimeoutTask(display, 17);
            display.timer.schedule(task, 4000);
        }
    }

    private void restoreFocus()
    {
        // A pending index inside the focusable list wins unless navState asks to keep the focus;
        // otherwise a default is chosen only when nothing is focused.
        if (loader != null && loader.focusableNodes != null && pendingFocusIndex > -1 &&
            pendingFocusIndex < loader.focusableNodes.length && navState != navKeepFocus)
        {
            setFocusedNode(loader.focusableNodes[pendingFocusIndex]);
            return;
        }

        if (focusedNode == -1)
        {
            setFocusedNode(findDefaultFocus());
        }
    }

    public final void scrollToTop()
    {
        needsScrollReset = false;

        // Only pages taller than the view scroll; the focus moves to the first item in view.
        if (loader != null && loader.totalHeight > viewHeight)
        {
            scrollOffset = 0;
            setFocusedNode(findDefaultFocus());
            display.requestRedraw();
        }
    }

    public final void scrollToBottom()
    {
        needsScrollReset = false;

        if (loader != null && loader.totalHeight > viewHeight)
        {
            // The lowest offset puts the page bottom at the view bottom, e.g. a 500-pixel page in
            // a 200-pixel view gives -300.
            scrollOffset = viewHeight - loader.totalHeight;
            setFocusedNode(findDefaultFocus());
            display.requestRedraw();
        }
    }

    private void scrollToLine(int lineNum)
    {
        needsScrollReset = false;

        if (loader != null && loader.totalHeight > viewHeight && loader.lineBottoms != null &&
            lineNum > 0 && lineNum <= loader.currentLine)
        {
            scrollOffset = -loader.lineBottoms[lineNum - 1];
            setFocusedNode(findDefaultFocus());
            display.requestRedraw();
        }
    }

    /**
     * Scrolls up (direction 0) or down by the given amount; returns whether the offset changed.
     */
    private boolean scrollBy(int direction, int scrollAmount, boolean forceUpdate)
    {
        final int oldScrollOffset = scrollOffset;
        needsScrollReset = false;
        // Any scroll cancels a pending focus restore.
        pendingFocusIndex = -2;

        if (loader != null)
        {
            int totalPageHeight = loader.totalHeight;

            // A page shorter than the view cannot scroll once it is at the top.
            if (totalPageHeight < viewHeight && scrollOffset == 0)
            {
                return false;
            }

            if (direction == 0)
            {
                if (scrollOffset == 0)
                {
                    return false;
                }

                // Scrolling up adds to the negative offset and stops at 0.
                scrollOffset = Math.min(scrollOffset + scrollAmount, 0);
            }
            else
            {
                if (scrollOffset == viewHeight - totalPageHeight)
                {
                    return false;
                }

                // Scrolling down stops at the bottom. Example: page 500, view 200, offset -250 and
                // step 100 give 250 + 200 + 100 = 550, not below 500, so the offset becomes -300.
                if (Math.abs(scrollOffset) + viewHeight + scrollAmount < totalPageHeight)
                {
                    scrollOffset -= scrollAmount;
                }
                else
                {
                    scrollOffset = viewHeight - totalPageHeight;
                }
            }
        }

        // When the thumb passes the recorded press point during a track-press repeat, the repeat
        // stops and the press turns into a thumb drag.
        if (pendingDragY >= 0)
        {
            int thumbTop = scrollBarTop;
            if ((pendingDragY > thumbTop && direction == 0) ||
                (pendingDragY < thumbTop + scrollBarHeight && direction == directionDown))
            {
                pendingDragY = -1;
                display.stopRepeat();
                isDragging = true;
            }
        }

        // Cleared so the next paint decides again which item is active.
        isActiveLink = false;

        if (forceUpdate)
        {
            display.requestRedraw();
        }

        if (oldScrollOffset != scrollOffset)
        {
            return true;
        }

        return false;
    }

    /**
     * Checks whether a node is visible; mode 0 requires it fully visible, mode 1 partly.
     */
    private boolean isLinkVisible(int linkIndex, int mode)
    {
        if (loader == null || loader.pageData == null || loader.lineHeights == null ||
            loader.lineBottoms == null || loader.lineStarts == null)
        {
            return false;
        }

        // Nodes outside pageData are not visible.
        if (linkIndex < 0 || linkIndex > loader.pageData.length)
        {
            return false;
        }

        int lineIndex = loader.findLineOf(linkIndex);

        // a block that starts at the very end of a line belongs to the next line
        if (loader.pageData[linkIndex] == 76 || loader.pageData[linkIndex] == 87 ||
            loader.pageData[linkIndex] == 94 || loader.pageData[linkIndex] == 80 ||
            loader.pageData[linkIndex] == 109 || loader.pageData[linkIndex] == 90)
        {
            int linkEnd = linkIndex + readShortAt(loader.pageData, linkIndex + 1) + 2;
            if (lineIndex < loader.currentLine && linkEnd == loader.lineStarts[lineIndex + 1] - 1)
            {
                lineIndex++;
            }
        }

        if (lineIndex == -1)
        {
            return false;
        }

        int linkHeight = getLinkHeight(linkIndex);
        int lineTop = loader.lineBottoms[lineIndex] - loader.lineHeights[lineIndex];
        int linkBottom = lineTop + linkHeight;
        int absOffset = Math.abs(scrollOffset);

        // Mode 1 needs only an overlap: the top above the view bottom and the bottom at or below
        // the view top. Example: a view from 100 to 300 and a line from 290 to 310 give partly but
        // not fully visible.
        boolean topBelowViewTop = lineTop >= absOffset;
        boolean topAboveViewBottom = lineTop < absOffset + viewHeight;
        boolean bottomBelowViewTop = linkBottom >= absOffset;
        boolean bottomAboveViewBottom = linkBottom < absOffset + viewHeight;

        switch (mode)
        {
            case 0:
                return topBelowViewTop && topAboveViewBottom && bottomBelowViewTop && bottomAboveViewBottom;

            case 1:
                return topAboveViewBottom && bottomBelowViewTop;

            default:
                return false;
        }
    }

    public final void paint(Graphics g)
    {
        if (display.isAnimating)
        {
            // While animating, the view follows animationX and is shifted one screen width to the
            // left when going back; needsLayout makes the background repaint at the new position.
            needsLayout = true;
            viewLeft = display.animationX;

            if (!display.animateForward)
            {
                viewLeft -= ((Canvas) display).getWidth();
            }
        }

        int startX = g.getClipX();
        int startY = g.getClipY();
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        int x0 = startX + width;
        int y0 = startY + height;
        PageLoader cachedLoader = loader;
        int defaultViewLeft = viewLeft;

        try
        {
            // intersection between the clip and the view bounds
            int displayX = Math.max(startX, defaultViewLeft);
            int displayY = Math.max(viewTop, startY);
            int displayX2 = Math.min(x0, viewWidth + viewLeft);
            int displayY2 = Math.min(y0, viewHeight + viewTop);

            // No overlap with the clip leaves nothing to draw; finally still restores the clip.
            if (displayX >= displayX2 || displayY >= displayY2)
            {
                return;
            }

            g.setClip(displayX, displayY, displayX2 - displayX, displayY2 - displayY);

            // When layout is needed the whole view is cleared to white, with the clip briefly
            // widened to the view, and the content is marked unpainted.
            if ((loader != null && g != null && needsLayout && !loader.showHeader) ||
                (loader == null && g != null && needsLayout))
            {
                int oldClipX = g.getClipX();
                int oldClipY = g.getClipY();
                int oldClipWidth = g.getClipWidth();
                int oldClipHeight = g.getClipHeight();

                g.setClip(viewLeft, viewTop, viewWidth, viewHeight);
                int viewColor = g.getColor();
                fillColorRect(g, viewLeft, viewTop, viewWidth, viewHeight, 0xFFFFFF);
                g.setColor(viewColor);
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

                isPainted = false;
            }

            needsLayout = false;

            // With navAnchor pending, anchorLine above 1 and enough content below it, the top of
            // that line is placed at the view top once.
            if (needsScrollReset && anchorLine > 1 && cachedLoader != null && cachedLoader.totalHeight > viewHeight &&
                cachedLoader.totalHeight - viewHeight > cachedLoader.lineBottoms[anchorLine] && navState == navAnchor)
            {
                scrollOffset = -cachedLoader.lineBottoms[anchorLine - 1];
                needsScrollReset = false;
                navState = 0;
                anchorLine = -1;
                focusedNode = -1;
                pendingFocusIndex = -2;
            }
            else if (needsScrollReset && !isCompact && navState == navRestore &&
                     cachedLoader != null && cachedLoader.requestId == requestCounter &&
                     (viewHeight - cachedLoader.totalHeight <= restoreScrollOffset ||
                      -restoreScrollOffset <= viewHeight) && cachedLoader.focusableNodes != null)
            {
                // The restore runs only for the loader of the current request and only when the
                // saved offset passes one of the two range tests, then it is clamped. Example:
                // page 500 and view 200 accept -250 as it is; -400 fails both tests and the
                // restore waits for a later paint.
                scrollOffset = Math.min(0, Math.max(viewHeight - cachedLoader.totalHeight, restoreScrollOffset));
                needsScrollReset = false;
                navState = 0;
            }

            if (!display.hideScrollbar)
            {
                if (loader != null && loader.totalHeight > viewHeight && loader.totalHeight > 0)
                {
                    hasScrollbar = true;
                    int oldColor = g.getColor();
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int trackHeight = viewHeight;
                    int trackX = Math.max(clipX, viewWidth + viewLeft - scrollBarWidth);
                    int trackY = Math.max(clipY, viewTop);
                    int innerHeight = trackHeight - 2;
                    // Thumb height is the visible fraction in 10-bit fixed point plus 3, and at
                    // least viewHeight/8 on devices with pointer motion. Example: view 200 and
                    // page 1000 give 1024*200/1000 = 204, then 204*198 >> 10 = 39, plus 3 = 42.
                    int thumbHeight = Math.max((1024 * trackHeight / loader.totalHeight * innerHeight >> 10) + 3,
                                               ((Canvas) display).hasPointerMotionEvents() ? viewHeight >> 3 : 0);
                    int thumbTop;
                    // At the bottom the thumb is pinned to the end of the track; otherwise its top
                    // follows the scrolled fraction, e.g. offset 400 with the numbers above gives
                    // 1024*400/800 = 512 and 512*158 >> 10 = 79.
                    if (Math.abs(scrollOffset) + viewHeight >= loader.totalHeight)
                    {
                        thumbTop = innerHeight - thumbHeight + 1;
                    }
                    else
                    {
                        thumbTop = Math.min(1024 * Math.abs(scrollOffset) / (loader.totalHeight - trackHeight) *
                                            (trackHeight - thumbHeight) >> 10,
                                            innerHeight - thumbHeight + 1);
                    }

                    // palette entries 16 to 24 must be loaded by loadServerInfo before the scroll
                    // bar can be drawn.
                    g.setColor(palette[16]);
                    g.drawRect(trackX, trackY, scrollBarWidth - 1, trackHeight - 1);

                    int aint[] = new int[4];
                    aint[0] = palette[21];
                    aint[1] = palette[22];
                    aint[2] = palette[23];
                    aint[3] = palette[24];
                    for (int i = 0; i < 4; i++)
                    {
                        g.setColor(aint[i]);
                        g.drawLine(trackX + 1 + i, trackY + 1, trackX + 1 + i, trackY + trackHeight - 2);
                    }

                    fillColorRect(g, trackX + 1 + 4, trackY + 1, scrollBarWidth - 6, trackHeight - 2, g.getColor());

                    int thumbX1 = trackX + 1;
                    int thumbY1 = thumbTop + viewTop;
                    int thumbX2 = thumbX1 + scrollBarWidth - 3;
                    int thumbY2 = thumbTop + viewTop + Math.max(thumbHeight, 4);
                    g.setColor(palette[16]);
                    g.drawLine(thumbX1 - 1, thumbY1, thumbX2 + 1, thumbY1);
                    g.drawLine(thumbX1 - 1, thumbY2, thumbX2 + 1, thumbY2);
                    g.setColor(palette[17]);
                    g.drawLine(thumbX1, thumbY1 + 1, thumbX1, thumbY2 - 1);
                    g.drawLine(thumbX1, thumbY1 + 1, thumbX2, thumbY1 + 1);
                    g.setColor(palette[18]);
                    g.drawLine(thumbX1 + 1, thumbY2 - 1, thumbX2, thumbY2 - 1);
                    g.drawLine(thumbX2, thumbY2 - 1, thumbX2, thumbY1 + 2);
                    fillColorRect(g, thumbX1 + 1, thumbY1 + 2, thumbX2 - thumbX1 - 1, thumbY2 - thumbY1 - 3,
                                  palette[19]);
                    g.setColor(palette[20]);
                    g.drawLine(thumbX2 - 1, thumbY1 + 3, thumbX2 - 1, thumbY2 - 2);

                    g.setColor(oldColor);
                    // The thumb geometry, relative to viewTop, is kept for the pointer handlers
                    // and scrollBy.
                    scrollBarHeight = thumbHeight;
                    scrollBarTop = thumbTop;
                }
                else
                {
                    hasScrollbar = false;
                }
            }

            // skip repainting the content when nothing has changed since the last paint
            if ((cachedLoader != null && cachedLoader.isOverlay) || isPaused || !isPainted ||
                lastPaintedScroll != scrollOffset || lastPaintedFocus != focusedNode)
            {
                isPainted = false;
            }
            else
            {
                isPainted = true;
            }

            PageLoader page = loader;
            focusDrawn = false;

            if (page != null && page.pageData != null && page.lineHeights != null &&
                page.lineBottoms != null && g != null && page.currentLine > 0 && !isPainted)
            {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();

                if (page.totalHeight > viewHeight)
                {
                    // The clip is narrowed so content does not paint over the scroll bar, and the
                    // offset is clamped into range.
                    final int scrollBarX = viewWidth - scrollBarWidth;

                    if (clipX + clipWidth >= scrollBarX && clipY + clipHeight >= 0 &&
                        scrollBarX + scrollBarWidth >= clipX && viewHeight >= clipY)
                    {
                        clipWidth = viewLeft + viewWidth - clipX - scrollBarWidth;
                    }

                    scrollOffset = Math.min(0, Math.max(scrollOffset, viewHeight - page.totalHeight));
                }

                // lineAtOffset works on negative offsets; the clip's top and bottom give the first
                // and last lines to draw, and -1 for the end means through the last line.
                int startLine = page.lineAtOffset(scrollOffset - (clipY - viewTop));
                int endLine = page.lineAtOffset(scrollOffset - (clipY - viewTop) - clipHeight);

                if (startLine != -1)
                {
                    if (endLine == -1)
                    {
                        endLine = page.currentLine;
                    }

                    int firstY = scrollOffset;
                    if (startLine > 0)
                    {
                        firstY += page.lineBottoms[startLine - 1];
                    }
                    // Hit areas and the element stack are rebuilt on every content paint, so areas
                    // from earlier positions are dropped.
                    hitAreas.removeAllElements();
                    stackDepth = -1;

                    if (page.requestId == requestCounter)
                    {
                        restoreFocus();
                    }

                    g.setClip(clipX, clipY, clipWidth, clipHeight);

                    int y = firstY + viewTop;
                    for (int i = startLine; i <= endLine; i++)
                    {
                        // The normal pass draws backgrounds and every line's content; the two
                        // passes below only touch the focused item.
                        drawLine(g, i, viewLeft, y, false, false);
                        y += page.lineHeights[i];
                    }

                    // Space below the last line inside the clip is cleared to white.
                    if (y < clipHeight + clipY)
                    {
                        fillColorRect(g, 0, y, viewWidth, clipHeight + clipY - y, 0xFFFFFF);
                    }

                    // The frame counts as painted only when the lines reached past the view height
                    // and no animation runs; the saved scroll and focus let the next paint skip
                    // the content if neither changed.
                    if (y > viewHeight)
                    {
                        if (!display.isAnimating)
                        {
                            isPainted = true;
                        }

                        lastPaintedScroll = scrollOffset;
                        lastPaintedFocus = focusedNode;
                    }

                    // draw the focus highlight over the focused item's lines
                    if (!page.isCompactPage && focusedItem != -1)
                    {
                        // The first highlight pass draws frames around focused images and
                        // elements; the second redraws the focused text with its highlight
                        // background.
                        int linePaintStartIndex = Math.max(startLine, page.linkStartLines[focusedItem]);
                        final int linePaintEndIndex = Math.min(endLine, page.linkEndLines[focusedItem]);
                        int focusY = scrollOffset + viewTop;

                        if (linePaintStartIndex > 0)
                        {
                            focusY += page.lineBottoms[linePaintStartIndex - 1];
                        }

                        int y1 = focusY;
                        for (int i = linePaintStartIndex; i <= linePaintEndIndex; i++)
                        {
                            drawLine(g, i, viewLeft, y1, true, true);
                            y1 += page.lineHeights[i];
                        }

                        for (; linePaintStartIndex <= linePaintEndIndex; linePaintStartIndex++)
                        {
                            drawLine(g, linePaintStartIndex, viewLeft, focusY, true, false);
                            focusY += page.lineHeights[linePaintStartIndex];
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // OutOfMemoryError is thrown on as a fresh error, any other failure ends the paint
            // quietly, and finally restores the caller's clip.
            if (e instanceof OutOfMemoryError)
            {
                throw new OutOfMemoryError();
            }
        }
        finally
        {
            g.setClip(startX, startY, width, height);
        }
    }

    public final void handlePointerRelease(int x, int y)
    {
        int hitIndex;
        int hitNode;
        // A release on the item that holds the focus activates it like FIRE; a press on an item
        // focuses it first, so a tap activates it, while a thumb drag never does.
        if (!isDragging && (hitIndex = findHitIndex(x, y)) != -1 &&
            (hitNode = ((int[])hitAreas.elementAt(hitIndex))[4]) == focusedNode)
        {
            setFocusedNode(hitNode);
            handleKey(8, 0);
        }

        // Ends any track-press tracking.
        pendingDragY = -1;
    }

    /**
     * Repaints the area covering the old and new focused items.
     */
    private synchronized void updateCursor(boolean selectionChanged)
    {
        if (loader == null || loader.lineHeights == null || loader.lineBottoms == null)
        {
            return;
        }

        // Pointer devices and scroll changes get a full redraw, because the hit areas must be
        // rebuilt.
        if (selectionChanged || ((Canvas) display).hasPointerEvents())
        {
            display.requestRedraw();
            return;
        }

        final int focusedItemIndex = loader.itemIndexOf(focusedNode);
        final int previousItemIndex = loader.itemIndexOf(prevFocus);
        // Repaints from the first line of the earlier item to the last line of the later one,
        // covering both the old and the new highlight.
        final int lowestLine = Math.min(loader.getItemStart(focusedItemIndex),
                                        loader.getItemStart(previousItemIndex));
        final int highestLine = Math.max(loader.getLineEnd(focusedItemIndex),
                                         loader.getLineEnd(previousItemIndex));

        if (lowestLine >= 0 && highestLine >= 0)
        {
            // On non-compact pages 3 pixels are added above and below for the focus frame drawn
            // outside the item. Example: lines from 40 to 70 repaint from 37 with a height of 36.
            final int space = (!loader.isCompactPage ? 1 : 0) * 3;
            final int top = loader.lineBottoms[lowestLine] - loader.lineHeights[lowestLine] - space;
            final int bottom = loader.lineBottoms[highestLine] + space;
            display.repaintRegion(viewLeft, viewTop + top + scrollOffset,
                                  viewWidth - (hasScrollbar ? scrollBarWidth : 0),
                                  bottom - top);
            return;
        }

        // When either item has no line range, the whole view is redrawn.
        display.requestRedraw();
    }

    private void drawLineFrame(int color, Graphics g, int x, int y, int lineIndex)
    {
        int i = viewWidth;
        if (hasScrollbar)
        {
            i -= scrollBarWidth;
        }

        // The fill stops at the clip bottom and leaves the scroll bar column alone;
        // currentBackground keeps the color for text drawn on it.
        int h = Math.min(loader.lineHeights[lineIndex],
                          (g.getClipY() + g.getClipHeight()) - y);
        currentBackground = color;
        fillColorRect(g, x, y, i, h, color);
    }

    /**
     * Draws a single line of content (text, images, form elements, links).
     */
    private void drawLine(Graphics g, int lineIndex, int startX, int startY, boolean ignoreHighlight, boolean drawFullLine)
    {
        PageLoader page;
        // Three passes use this method: ignoreHighlight false draws everything, true with
        // drawFullLine draws only focus frames, and true without it redraws the focused text.
        if ((page = loader) == null || page.pageData == null || page.lineStarts == null)
        {
            return;
        }

        int fontIndex = -1;
        // The line is decoded from its start offset up to the next line's start, so lineStarts
        // needs an entry after the last line.
        int pos = page.lineStarts[lineIndex];

        if (!ignoreHighlight && !page.isOverlay)
        {
            drawLineFrame(0xFFFFFF, g, startX, startY, lineIndex);
        }

        // lineAlign shifts the line horizontally from the left margin.
        int currentX = startX + (leftMargin + page.lineAlign[lineIndex]);

        do
        {
            char c = (char) page.pageData[pos];
            pos++;

            // is the current position inside the focused item?
            if (focusedItem >= 0 &&
                (!page.isCompactPage && focusedItem < loader.focusableNodes.length &&
                 pos >= loader.focusableNodes[focusedItem] && pos <= loader.linkEndOffsets[focusedItem] ||
                 page.isCompactPage && lineIndex >= page.linkStartLines[focusedItem] &&
                 lineIndex <= page.linkEndLines[focusedItem]))
            {
                focusDrawn = true;
                isActiveLink = true;
            }
            else
            {
                isActiveLink = false;
            }

            switch (c)
            {
                case '%':
                case 'c':
                case 'i':
                case 'p':
                case 'r':
                case 's':
                case 'u':
                case 'x':
                {
                    if (page.isCompactPage && isActiveLink)
                    {
                        drawLineFrame(page.highlightColor, g, currentX - leftMargin, startY, lineIndex);
                    }

                    // A 2-byte element index follows the code byte.
                    int elementIndex = readShortAt(page.pageData, pos);
                    pos += 2;
                    PageElement pe = page.elements[elementIndex];

                    if (c == '%')
                    {
                        currentX++;
                    }

                    if (ignoreHighlight)
                    {
                        if (isActiveLink && drawFullLine)
                        {
                            if (c == 'i')
                            {
                                imageHighlight = true;
                            }
                            else
                            {
                                drawFocusFrame(g, currentX + 2, startY + 2 + pe.offsetY,
                                               pe.getWidth() - 4, pe.getHeight() - 4, 0);
                            }
                        }
                    }
                    else
                    {
                        pe.paint(g, currentX, startY, page.lineHeights[lineIndex]);
                    }

                    // The element's node is pushed so hit areas land on it. For 'i' it stays
                    // pushed, and the image or box that follows uses the element's size for its
                    // hit area and then pops it.
                    indexStack[++stackDepth] = page.focusableNodes[pe.linkIndex];
                    if (c == 'i')
                    {
                        // the following image becomes the hit area of this element
                        focusedLink = pe;
                        break;
                    }

                    addHitArea(currentX, startY, pe.getWidth(), page.lineHeights[lineIndex], ignoreHighlight);
                    stackDepth--;
                    currentX += pe.getWidth();
                    isActiveLink = false;
                    break;
                }

                case 'D':
                    if (!ignoreHighlight && !page.isOverlay)
                    {
                        // A 4-byte color paints the line background, except in the highlight
                        // passes and on overlays.
                        drawLineFrame(readIntAt(page.pageData, pos), g, viewLeft, startY, lineIndex);
                    }
                    pos += 4;
                    break;

                case 'E':
                    isActiveLink = false;
                    stackDepth--;
                    // Closes a block; the depth never falls below -1.
                    if (stackDepth < -1)
                    {
                        stackDepth = -1;
                    }
                    break;

                case 'F':
                    // Skips a 2-byte length, that many bytes and one extra byte.
                    pos += readShortAt(page.pageData, pos) + 2 + 1;
                    break;

                case 'I':
                case 'K':
                {
                    // Four bytes are skipped, then come the image index and a flag byte.
                    pos += 2;
                    pos += 2;
                    int imageIndex = readShortAt(page.pageData, pos);
                    pos += 2;
                    byte imageAlignFlag = page.pageData[pos];
                    pos++;

                    if (c == 'I')
                    {
                        // Inline images also carry a name and their data, each with a length
                        // prefix, which are skipped here; getImage supplies the decoded image.
                        int nameLength = readShortAt(page.pageData, pos);
                        pos += 2;
                        int dataPos = pos + nameLength;
                        int dataLength = readIntAt(page.pageData, dataPos);
                        dataPos += 4;
                        pos = dataPos + dataLength;
                    }

                    Image img;
                    if ((img = page.getImage(imageIndex)) != null)
                    {
                        if ((imageAlignFlag & 1) != 0)
                        {
                            // Flag 1 centers the image in contentWidth, e.g. width 170 and an
                            // image of 50 give startX + 60; flag 2 removes the left margin.
                            currentX = startX + (contentWidth - img.getWidth() >> 1);
                        }
                        else if ((imageAlignFlag & 2) != 0)
                        {
                            currentX -= leftMargin;
                        }

                        // images shown only when focused (4) or only when not focused (8)
                        if ((imageAlignFlag & 4) != 0 ? isActiveLink : (imageAlignFlag & 8) != 0 && !isActiveLink)
                        {
                            break;
                        }

                        // Flag 0x10 aligns the image to the right edge and 0x20 to the left
                        // margin.
                        if ((imageAlignFlag & 0x10) != 0)
                        {
                            currentX = startX + viewWidth - img.getWidth();
                        }
                        else if ((imageAlignFlag & 0x20) != 0)
                        {
                            currentX = startX + leftMargin;
                        }

                        int imageY = startY + (page.lineHeights[lineIndex] - img.getHeight() >> 1);
                        // In the highlight passes a frame is drawn instead of the image;
                        // imageHighlight carries a focused 'i' element's highlight over to its
                        // image.
                        if (ignoreHighlight && !page.isCompactPage)
                        {
                            if ((isActiveLink && drawFullLine) || (drawFullLine && imageHighlight))
                            {
                                drawFocusFrame(g, currentX - 1, imageY - 1,
                                               img.getWidth() + 2, img.getHeight() + 2, getFocusColorIndex());
                                imageHighlight = false;
                            }
                        }
                        else if (img != null)
                        {
                            g.drawImage(img, currentX, imageY, Graphics.TOP | Graphics.LEFT);
                        }

                        if (focusedLink != null)
                        {
                            isActiveLink = false;
                            addHitArea(currentX, imageY, focusedLink.getWidth(), focusedLink.getHeight(), ignoreHighlight);
                            stackDepth--;
                            focusedLink = null;
                        }
                        else if (!page.isCompactPage)
                        {
                            addHitArea(currentX, imageY, img.getWidth(), img.getHeight(), ignoreHighlight);
                        }
                        currentX += img.getWidth();
                    }
                    break;
                }

                case 'J':
                {
                    // Placeholder box with 2-byte width and height; boxes larger than 38 pixels
                    // either way are centered.
                    int boxWidth = readShortAt(page.pageData, pos);
                    pos += 2;
                    int boxHeight = readShortAt(page.pageData, pos);
                    pos += 2;

                    if (boxWidth > 38 || boxHeight > 38)
                    {
                        currentX = startX + (contentWidth - boxWidth >> 1);
                    }

                    g.setColor(palette[25]);
                    g.drawRect(currentX, startY, boxWidth - 1, boxHeight - 1);

                    if (ignoreHighlight && !page.isCompactPage &&
                        ((isActiveLink && drawFullLine) || (drawFullLine && imageHighlight)))
                    {
                        drawFocusFrame(g, currentX - 1, startY - 1, boxWidth + 2, boxHeight + 2, getFocusColorIndex());
                        imageHighlight = false;
                    }

                    if (focusedLink != null)
                    {
                        isActiveLink = false;
                        addHitArea(currentX, startY, focusedLink.getWidth(), focusedLink.getHeight(), ignoreHighlight);
                        stackDepth--;
                        focusedLink = null;
                    }
                    else if (!page.isCompactPage)
                    {
                        addHitArea(currentX, startY, boxWidth, boxHeight, ignoreHighlight);
                    }
                    currentX += boxWidth;
                    break;
                }

                case 'L':
                case 'P':
                case 'W':
                case 'Z':
                case '^':
                case 'm':
                    // The block's own offset is pushed so content inside it is credited to this
                    // node by addHitArea, which passes over types 80 and 90 unless they are at the
                    // bottom of the stack.
                    indexStack[++stackDepth] = pos - 1;

                    if (page.isCompactPage)
                    {
                        // On compact pages the whole item gets one full-width hit area and a
                        // highlight covering all its lines.
                        int item = page.itemIndexOf(pos - 1);
                        int itemHeight = 0;

                        if (item >= 0)
                        {
                            for (int i = page.linkStartLines[item]; i <= page.linkEndLines[item]; i++)
                            {
                                itemHeight += page.lineHeights[i];
                            }
                        }
                        addHitArea(currentX - leftMargin, startY, viewWidth, itemHeight, ignoreHighlight);

                        if (isActiveLink)
                        {
                            if (page.isOverlay)
                            {
                                int frameWidth = viewWidth;
                                if (hasScrollbar)
                                {
                                    frameWidth -= scrollBarWidth;
                                }
                                fillColorRect(g, currentX - leftMargin, startY, frameWidth, itemHeight,
                                              page.highlightColor);
                            }
                            else
                            {
                                drawLineFrame(page.highlightColor, g, currentX - leftMargin, startY, lineIndex);
                            }
                        }
                    }

                    // Skips the 2-byte length and the block's own data so the content after it is
                    // read next.
                    pos += readShortAt(page.pageData, pos) + 2;
                    break;

                case 'R':
                {
                    int hrColor = readIntAt(page.pageData, pos);
                    pos += 4;
                    g.setColor(hrColor);
                    // A 4-byte color, then a rule across the width that the scroll bar leaves
                    // free.
                    g.drawLine(currentX, startY + 1, hasScrollbar ? viewWidth - scrollBarWidth - 2 : viewWidth - 2, startY + 1);
                    break;
                }

                case 'T':
                {
                    // A precomputed width, a byte length and the UTF-8 text follow; the text is
                    // decoded into the shared 512-char textBuffer.
                    int textWidth = readShortAt(page.pageData, pos);
                    pos += 2;
                    int length = readShortAt(page.pageData, pos);
                    pos += 2;
                    int lengthRead = decodeUtf8(page.pageData, pos, length, textBuffer);
                    pos += length;

                    // Text is drawn and measured only after 'Y' or 'y' selected a font on this
                    // line.
                    if (fontIndex != -1 && page.fonts != null && page.fonts[fontIndex] != null)
                    {
                        g.setFont(page.fonts[fontIndex]);
                        g.setColor(page.fontColors[fontIndex]);
                        int textHeight = page.fonts[fontIndex].getHeight();

                        // 255 means the width was not precomputed
                        if (textWidth >= 255)
                        {
                            textWidth = page.fonts[fontIndex].charsWidth(textBuffer, 0, lengthRead);
                        }

                        int textY = startY + (page.lineHeights[lineIndex] - textHeight >> 1);

                        // The normal pass draws text outside the focus and the last highlight pass
                        // draws the focused text; the frame pass draws none. Compact pages draw
                        // text in every pass.
                        if (ignoreHighlight == isActiveLink && !drawFullLine || page.isCompactPage)
                        {
                            int oldBackground = currentBackground;

                            if (isActiveLink)
                            {
                                if (!page.isCompactPage)
                                {
                                    // Focused text on a type 80 item gets background 11, other
                                    // focused text background 10, both with text color 12.
                                    if (page.getByteAt(focusedNode) == 80)
                                    {
                                        currentBackground = palette[11];
                                        fillColorRect(g, currentX - 1, textY, textWidth + 2, textHeight, palette[11]);
                                        g.setColor(palette[12]);
                                    }
                                    else
                                    {
                                        currentBackground = palette[10];
                                        fillColorRect(g, currentX - 1, textY, textWidth + 2, textHeight, palette[10]);
                                        g.setColor(palette[12]);
                                    }
                                }
                                else
                                {
                                    if (!page.isOverlay)
                                    {
                                        drawLineFrame(page.highlightColor, g, currentX - leftMargin, textY, lineIndex);
                                    }

                                    g.setColor(page.highlightTextColor);
                                }
                            }

                            // useDrawString builds a String for each run; otherwise the chars are
                            // drawn straight from the buffer.
                            if (useDrawString)
                            {
                                g.drawString(new String(textBuffer, 0, lengthRead), currentX, textY, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                g.drawChars(textBuffer, 0, lengthRead, currentX, textY, Graphics.TOP | Graphics.LEFT);
                            }

                            if (isActiveLink)
                            {
                                currentBackground = oldBackground;
                            }
                        }

                        if (!page.isCompactPage)
                        {
                            addHitArea(currentX, textY, textWidth, textHeight, ignoreHighlight);
                        }
                        currentX += textWidth;
                    }
                    break;
                }

                case 'Y':
                    // Selects a font by a 1-byte index; 'y' below does the same with a 2-byte
                    // index.
                    fontIndex = page.pageData[pos] & 0xff;
                    pos++;
                    break;

                case 'h':
                    pos += 2;
                    break;

                case 'y':
                    fontIndex = readShortAt(page.pageData, pos);
                    pos += 2;
                    break;

                case 'z':
                    // Horizontal gap given as a 2-byte width.
                    currentX += readShortAt(page.pageData, pos);
                    pos += 2;
                    break;

                // Unknown codes are taken as single bytes.
                default:
                    break;
            }
        }
        while (page != null && page.lineStarts != null && pos < page.lineStarts[lineIndex + 1]);
    }

    /**
     * Scrolls the view in several steps to give a smooth movement.
     */
    private void scrollAnimated(int direction, int delta)
    {
        // While a load runs with autoRefresh set, the scroll happens in one step.
        if (autoRefresh && isLoadingState())
        {
            scrollBy(direction, delta, true);
            return;
        }

        // The fractions add up to the full delta but each is rounded down, so a few pixels can be
        // lost: 140 gives 23 + 46 + 23 + 23 + 11 + 11 = 137 here and 35 + 46 + 46 + 11 = 138
        // below. serviceRepaints shows each step before the next one.
        if (smoothScroll)
        {
            scrollBy(direction, delta / 6, true);
            ((Canvas) display).serviceRepaints();
            scrollBy(direction, delta / 3, true);
            ((Canvas) display).serviceRepaints();
            scrollBy(direction, delta / 6, true);
            ((Canvas) display).serviceRepaints();
            scrollBy(direction, delta / 6, true);
            ((Canvas) display).serviceRepaints();
            scrollBy(direction, delta / 12, true);
            ((Canvas) display).serviceRepaints();
            scrollBy(direction, delta / 12, true);
            ((Canvas) display).serviceRepaints();
        }
        else
        {
            scrollBy(direction, delta >> 2, true);
            ((Canvas) display).serviceRepaints();
            scrollBy(direction, delta / 3, true);
            ((Canvas) display).serviceRepaints();
            scrollBy(direction, delta / 3, true);
            ((Canvas) display).serviceRepaints();
            scrollBy(direction, delta / 12, true);
            ((Canvas) display).serviceRepaints();
        }

        // With autoRefresh the canvas is made the current displayable again afterwards.
        if (autoRefresh)
        {
            display.display.setCurrent(display);
        }
    }

    public static String startUrl;
    public static boolean commandsEnabled;
    public Object[] editedItem;
    public static boolean[] collapsedFlags;
    public char[] charBuffer;
    /**
     * Current page; its pageData holds the byte-coded content and its line tables drive layout,
     * focus and hit testing. Null until a page is shown.
     */
    public PageLoader loader;
    public BrowserCanvas display;
    public byte[] lineBuffer;
    public static byte[] listData;
    /**
     * Shared buffer for decoded text runs in drawLine; only the count returned by decodeUtf8 is
     * valid.
     */
    public static char[] textBuffer;
    public static String versionLabel;
    public static String emptyString;
    public static String partnerId;
    public static String clientVersion;
    public static long trafficIn;
    public static Object connectLock;
    public static String[] serverUrls;
    /**
     * pageState arrays of recent pages, most recent first and at most 10.
     */
    public Vector recentItems;
    public static Object[] cacheSlots;
    /**
     * Three slots read through getSetting; slots 0 and 1 are filled by loadSettings.
     */
    public static final String[] serverInfo;
    public static String activeServer;
    public static boolean isCompact;
    public String hostName;
    public static int maxItemLength;
    public static int serverState;
    public static int logoVariant;
    public static boolean smoothScroll;
    public static long startTime;
    public PageElement focusedLink;
    public static BrowserCanvas stringTable;
    public static int textBoxMaxSize;
    public static int chunkSize;
    public static int minRecordSize;
    public static int resumeId;
    public static int directionDown;
    public static boolean isFullscreen;
    public static boolean isPortrait;
    public static int scrollThreshold;
    public static int localeCode;
    public static int fontSize;
    public static int[] keyGroups = {
        52, 52, 52, 54, 54, 54, 56, 50
    };
    public static int[] palette;
    public static int cacheRecordId;
    public static int[] serverStatus;
    public static boolean isSmall;
    public static String buildVariant;
    public static boolean isGrayscale;
    public static int chunkCount;
    public static boolean forceRepaint;
    public static boolean isRepaintPending;
    public static boolean isRightAligned;
    public static int refreshCount;
    public static boolean isAutoLoad;
    public static long trafficOut;
    public static long lastRepaintTime;
    public static boolean hasPointerEvents;
    /**
     * Node offsets pushed while drawLine walks a line, 20 deep, with stackDepth as the top.
     */
    public int[] indexStack;
    public static String[] labels;
    public static boolean isBusy;
    public static boolean isFocused;
    public static boolean underlineLinks;
    public static boolean isRunning;
    public static boolean copyImageData;
    public static boolean allowPrefetch;
    public static boolean isGCable;
    public static boolean imagesDisabled;
    public static boolean isEditable;
    public static boolean hasPointer;
    public static boolean largeMemoryMode;
    public static int errorCount = -1;
    public static boolean isEnabled;
    public static boolean isPaused;
    public static boolean isOffline;
    public static boolean reloadRequested;
    public static boolean isSecure;
    public static boolean useDrawString;
    public static boolean acceptJpeg;
    public static int navAnchor;
    public static boolean autoRefresh;
    public static boolean isRtl;
    public static boolean hasSoftKeys;
    public static boolean homeIsPlainUrl;
    public static boolean isWide;
    public static boolean useWrapping;
    /**
     * Shared counter stamped on each loader by tryLoad and compared with requestId in paint.
     */
    public static int requestCounter;
    public static int navKeepFocus;
    public static boolean autoFocus;
    public static int navRestore;
    public static boolean hasError;
    /**
     * Set only by the stream constructor; readHeader and readTag read from it.
     */
    public DataInputStream input;
    public static int cacheRecordAlt;
    public static boolean autoFontSize;
    public static boolean needsRedraw;
    public static boolean showImages;
    public static boolean isHistoryEnabled;
    public static boolean isSearchMode;
    public static boolean isFirstRun;
    public static boolean altLayout;
    public static boolean isDefaultView;
    public static boolean highQuality;
    public static boolean locationAvailable;
    public static int keyCount;
    public static String serverName;
    public static Vector pageRecords;
    public static int versionCode;
    public static String buildFlavor;
    public static String homeTitle;
    public static String homePage;
    public int prevFocus;
    public int lastY;
    /**
     * Item index to focus after a load; -1 means none and -2 means the user moved the focus.
     */
    public int pendingFocusIndex;
    /**
     * Vertical content offset: 0 at the top and negative below, between viewHeight - totalHeight
     * and 0.
     */
    public int scrollOffset;
    /**
     * Top index of indexStack; -1 when empty.
     */
    public int stackDepth;
    /**
     * Thumb height from the last paint, used with scrollBarTop by the pointer handlers.
     */
    public int scrollBarHeight;
    public int scrollBarTop;
    /**
     * Y of a track press being repeated; -1 when none.
     */
    public int pendingDragY;
    public int anchorLine;
    /**
     * One of navKeepFocus, navAnchor, navRestore or 0.
     */
    public int navState;
    public int contentWidth;
    public int leftMargin;
    public int rightPadding;
    public int viewWidth;
    public int viewHeight;
    /**
     * Offset paint applies under navRestore.
     */
    public int restoreScrollOffset;
    public int lastPaintedScroll;
    public boolean needsLayout;
    public boolean focusDrawn;
    /**
     * History index the current navigation heads for; in reader mode, the current tag code.
     */
    public int targetHistoryIndex;
    public int lastPaintedFocus;
    /**
     * Index of the current entry in historyEntries; -1 before any page.
     */
    public int historyPosition;
    /**
     * Byte offset of the focused item in pageData; -1 for none and -2 for a pointer press on empty
     * space.
     */
    public int focusedNode;
    /**
     * Key page step; in reader mode, the decoded char count.
     */
    public int pageScroll;
    public String tagText;
    public String tagValue;
    public boolean isNavigating;
    public boolean hasScrollbar;
    public boolean isActiveLink;
    public int quarterViewHeight;
    public int smallStep;
    public long loadStartTime;
    public PageLoader pendingDocument;
    public PageElement activeElement;
    /**
     * Encoded entries laid out as in saveHistoryEntry, at most 10.
     */
    public Vector historyEntries;
    /**
     * int[5] areas rebuilt on each content paint.
     */
    public Vector hitAreas;
    public long lastScrollTime;
    public PageLoader loadingDocument;
    /**
     * Set for a new page; paint applies the anchor jump or restore once and clears it.
     */
    public boolean needsScrollReset;
    public static int scrollBarWidth;
    public int viewLeft;
    public int viewTop;
    public int currentBackground;
    /**
     * Index into focusableNodes of the focused item, set by setFocusedNode.
     */
    public int focusedItem;
    public boolean imageHighlight;
    public boolean isDragging;
    /**
     * True when the content on screen matches lastPaintedScroll and lastPaintedFocus, letting
     * paint skip it.
     */
    public boolean isPainted;
    public boolean isNavigatingBack;
    public static boolean isInitialized;
    public static int displayWidth;
    public static int displayHeight;
    public static Object paintLock;
    public static int[] colorTable;
    public static boolean keepLoading;
    public static boolean isStandalone;
    public static boolean logEnabled;
    public static String userAgent;
    public static Image[] images;
    public static char[] charCache;
    public static String statusMessage;
    public static String lastErrorText;
    public static int defaultFontSize;
    public static Font mediumFont;
    public static Font largeFont;
    public static Font inputFont;
    public static String clientId;
    public static String deviceId;
    public static String platform;
    public static String lastUrl;
    public static String supportUrl = "http://www.vendor.example/";
    public static String reportUrl;
    public static long memorySize;
    public static int memoryClass;
    public static int lastTag;
    public static boolean hasConnected;
    public static boolean hasLoaded;
    public static boolean hasListData;
    public static boolean homeLoading;
    public static boolean isDebug;
    public static boolean isSafeMode;
    public static boolean noBold;
    public static boolean noTimeouts;
    public static boolean partnerChanged;
    public static boolean preconnect;
    public static boolean sendReset;
}
