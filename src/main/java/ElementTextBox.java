import javax.microedition.lcdui.TextBox;

/**
 * Edits the text of one form control; the canvas writes it back on OK.
 */
public final class ElementTextBox extends TextBox
{
    public final PageElement element;

    public ElementTextBox(String title, String text, int maxSize, int constraints, PageElement element)
    {
        super(title, text, maxSize, constraints);
        this.element = element;
    }
}
