/*
 * Holds one form control of a page and works out its size, its drawing and its part of a form
 * query, choosing by type. Types are stored as character codes: 99 'c', 104 'h', 105 'i', 112 'p',
 * 114 'r', 115 's', 120 'x'; every other code is handled as a button. A select keeps its options
 * in three parallel arrays that addOption grows by one each time. Its shown text is built once
 * into cachedText, which must be cleared whenever the options or the choice change. Sizes come
 * from the input font and maxWidth, and paint centers the control vertically in the line it is
 * given.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A form control of a page: 'x' text, 'p' password, 'c' checkbox, 'r' radio button, 's' select,
 * 'u' submit, 'i' image submit, 'h' hidden and '%'.
 */
public final class PageElement
{
    /**
     * A character code; for example, 115 is 's'.
     */
    public int type;
    public int index;
    public int formId;
    public String action;
    public String value;
    public boolean checked;
    public String groupName;
    public int inputMode;
    public int rows;
    public int optionIndex;
    public boolean isMultiple;
    public int optionCount;
    /**
     * optionLabels, optionValues and selected always have optionCount entries. They start empty,
     * so a select with no options sends nothing and is min(maxWidth, 16) wide.
     */
    public String[] optionLabels = new String[0];
    public String[] optionValues = new String[0];
    public boolean[] selected = new boolean[0];
    /**
     * reset replaces it with a new all-false array as long as the current option count.
     */
    public boolean[] pendingSelection;
    public int selection;
    /**
     * Built on demand for selects. It is cleared by addOption and reset, and by the canvas before
     * a chosen select is submitted.
     */
    public String cachedText;
    public boolean autoSubmit;
    public int linkIndex;
    /**
     * Set by paint to the vertical offset that centers the control in its line.
     */
    public int offsetY;
    public int width;
    public int height;
    private String name;
    /**
     * Caps the width of text fields, password fields, selects and buttons.
     */
    private int maxWidth;

    /**
     * Text fields, buttons and hidden values; inputMode is the TextField constraint.
     */
    public PageElement(int type, String name, String value, String action, int formId, int maxWidth,
                       int inputMode)
    {
        this.type = type;
        this.name = name;
        this.value = value;
        this.action = action;
        this.formId = formId;
        this.maxWidth = maxWidth;
        this.inputMode = inputMode;
    }

    /**
     * A select; its options follow with addOption.
     */
    public PageElement(int type, String name, String value, String action, int formId, int maxWidth,
                       boolean isMultiple, int rows)
    {
        // A select has no text constraint, so inputMode is 0.
        this(type, name, value, action, formId, maxWidth, 0);
        this.isMultiple = isMultiple;
        this.rows = rows;
    }

    /**
     * A checkbox or radio button; radio buttons of one name form a group.
     */
    public PageElement(int type, String name, String value, String action, boolean checked, int formId,
                       int maxWidth, short optionIndex)
    {
        this(type, name, value, action, formId, maxWidth, 0);
        this.checked = checked;
        // The name doubles as the group name, so radio buttons with the same name form one group.
        this.groupName = name;
        this.optionIndex = optionIndex;
    }

    public final void addOption(String label, String optionValue, boolean isSelected)
    {
        // Each call copies all three arrays, so adding n options costs about n²/2 element copies.
        optionLabels = grow(optionLabels);
        optionValues = grow(optionValues);
        boolean[] grown = new boolean[optionCount + 1];
        System.arraycopy(selected, 0, grown, 0, optionCount);
        selected = grown;
        optionLabels[optionCount] = label;
        optionValues[optionCount] = optionValue;
        selected[optionCount] = isSelected;
        optionCount++;
        cachedText = null;
    }

    private String[] grow(String[] items)
    {
        String[] grown = new String[optionCount + 1];
        System.arraycopy(items, 0, grown, 0, optionCount);
        return grown;
    }

    /**
     * Starts a new choice of options: none chosen.
     */
    public final void reset()
    {
        // selected is left as it is; only the pending array is replaced, at the current option
        // count.
        pendingSelection = new boolean[optionCount];
        cachedText = null;
    }

    /**
     * A single select with nothing chosen shows and sends its first option.
     */
    private boolean isChosen(int i)
    {
        // With options [F, F, F], a single select counts option 0 as chosen; with [F, T, F], only
        // option 1 is chosen. A multiple select counts only options whose selected entry is true.
        if (selected[i])
        {
            return true;
        }
        if (isMultiple || i != 0)
        {
            return false;
        }
        for (int j = 1; j < optionCount; j++)
        {
            if (selected[j])
            {
                return false;
            }
        }
        return true;
    }

    public final String toQueryString()
    {
        // Every type other than 's' gives one pair from name and value; checked is not looked at
        // here.
        if (type != 115)
        {
            return encode(name) + "=" + encode(value);
        }
        StringBuffer query = new StringBuffer();
        // Gives one pair per chosen option, joined with '&'. For example, a multiple select "c"
        // with values a and b both chosen gives c=a&c=b. It is empty when nothing is chosen.
        for (int i = 0; i < optionCount; i++)
        {
            if (isChosen(i))
            {
                if (query.length() > 0)
                {
                    query.append('&');
                }
                query.append(encode(name)).append('=').append(encode(optionValues[i]));
            }
        }
        return query.toString();
    }

    private static String encode(String s)
    {
        // A null becomes "", so a control without a value gives "name=".
        return BrowserView.convertUrl(s == null ? "" : s, true, true);
    }

    public final String getLabel()
    {
        return name != null ? name : "";
    }

    /**
     * The text shown in the control.
     */
    private String getText()
    {
        if (type == 115)
        {
            if (cachedText == null)
            {
                StringBuffer text = new StringBuffer();
                for (int i = 0; i < optionCount; i++)
                {
                    if (isChosen(i))
                    {
                        // The chosen labels are joined with ", ".
                        text.append(text.length() > 0 ? ", " : "").append(optionLabels[i]);
                    }
                }
                cachedText = text.toString();
            }
            return cachedText;
        }
        String text = value != null ? value : "";
        // A password field shows one '*' per character; for example, "abc" is shown as "***".
        if (type == 112)
        {
            StringBuffer hidden = new StringBuffer();
            for (int i = 0; i < text.length(); i++)
            {
                hidden.append('*');
            }
            return hidden.toString();
        }
        return text;
    }

    private static Font font()
    {
        return BrowserView.inputFont != null ? BrowserView.inputFont : BrowserCanvas.defaultFont;
    }

    public final int getWidth()
    {
        switch (type)
        {
            // Hidden fields take no space. Image submits use the width and height fields as set on
            // the element. Checkboxes and radio buttons are square, so their width equals their
            // height.
            case 104:
                return 0;
            case 105:
                return width;
            case 99:
            case 114:
                return getHeight();
            case 112:
            case 120:
                return maxWidth;
            case 115:
                int widest = 0;
                for (int i = 0; i < optionCount; i++)
                {
                    widest = Math.max(widest, BrowserCanvas.measureString(font(), optionLabels[i]));
                }
                // The extra 16 pixels cover the 8-pixel arrow and the padding.
                return Math.min(maxWidth, widest + 16);
            default:
                return Math.min(maxWidth, BrowserCanvas.measureString(font(), getText()) + 10);
        }
    }

    public final int getHeight()
    {
        switch (type)
        {
            case 104:
                return 0;
            case 105:
                return height;
            case 99:
            case 114:
                // For example, a 16-pixel font gives 14-pixel checkboxes and radio buttons, and
                // 22-pixel fields and buttons.
                return BrowserCanvas.getFontHeight(font()) - 2;
            default:
                return BrowserCanvas.getFontHeight(font()) + 6;
        }
    }

    public final void paint(Graphics g, int x, int y, int lineHeight)
    {
        int w = getWidth();
        int h = getHeight();
        // The shift binds more loosely than the minus, so this is (lineHeight - h) / 2. For
        // example, a 24-pixel line and a 14-pixel control give 5; it is negative when the control
        // is taller than the line.
        offsetY = lineHeight - h >> 1;
        y += offsetY;
        switch (type)
        {
            case 104:
            case 105:
                return;
            case 99:
                BrowserView.drawInputBox(g, x, y, w, h - 1);
                if (checked)
                {
                    g.setColor(0);
                    // The tick is two lines, from the middle of the left side down to the bottom
                    // and up to the top right.
                    g.drawLine(x + 3, y + h / 2, x + w / 2 - 1, y + h - 4);
                    g.drawLine(x + w / 2 - 1, y + h - 4, x + w - 3, y + 3);
                }
                return;
            case 114:
                g.setColor(0xFFFFFF);
                g.fillArc(x, y, w - 1, h - 1, 0, 360);
                g.setColor(0x5C5C5C);
                g.drawArc(x, y, w - 1, h - 1, 0, 360);
                if (checked)
                {
                    g.setColor(0);
                    // The dot sits 3 pixels inside the ring.
                    g.fillArc(x + 3, y + 3, w - 7, h - 7, 0, 360);
                }
                return;
            case 112:
            case 115:
            case 120:
                BrowserView.drawInputBox(g, x, y, w, h - 1);
                // The text gets 3 pixels of padding on each side; a select also gives up 8 pixels
                // for its arrow.
                int textWidth = w - 6;
                if (type == 115)
                {
                    // the arrow of a select
                    textWidth -= 8;
                    g.setColor(0x5C5C5C);
                    for (int i = 0; i < 4; i++)
                    {
                        // Four lines of widths 7, 5, 3 and 1 pixels, each one row lower, make a
                        // downward triangle.
                        g.drawLine(x + w - 11 + i, y + h / 2 - 2 + i, x + w - 5 - i, y + h / 2 - 2 + i);
                    }
                }
                g.setColor(0);
                BrowserView.drawText(g, font(), BrowserCanvas.fitText(font(), getText(), textWidth, null), x + 3,
                                     y + 3);
                return;
            default:
                // Covers 'u' and every other type not named above: a gray frame with the text
                // starting 5 pixels in.
                BrowserView.drawFramedImage(g, 0xE0E0E0, x, y, w - 1, h - 1, null);
                g.setColor(0);
                BrowserView.drawText(g, font(), BrowserCanvas.fitText(font(), getText(), w - 6, null), x + 5, y + 3);
                return;
        }
    }
}
