/*
 * Checks HTML forms from end to end. Each test opens form.html fresh, drives its controls through
 * keys and text boxes, and then reads the outcome from the result page the server returns or from
 * BrowserView.buildQueryString. The element indexes follow the order of the controls on the test
 * page, and form[7] and form[9] submit its two forms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormTest extends Harness
{
    private static PageElement[] openForm() throws Exception
    {
        canvas.go(site("form.html"));
        final PageLoader shown = waitForPage("form.html");
        // reloaded, for a form as the server sent it
        canvas.go("o:T");
        // A wait on form.html alone would match the old loader at once, so this first waits for a
        // loader other than the one shown, and only then takes the new page's elements.
        waitFor(new Check()
        {
            public boolean ok()
            {
                return canvas.mainView.loader != shown;
            }
        });
        return waitForPage("form.html").elements;
    }

    /**
     * Select on a select control opens the option list o:v; select on the focused option picks it
     * and brings form.html back.
     */
    private static void choose(PageElement select, int option) throws Exception
    {
        select(select);
        PageLoader list = waitForPage("o:v");
        focus(canvas.mainView, list.focusableNodes[option]);
        key(-5);
        waitForPage("form.html");
    }

    @Test
    public void theFilledInFormReachesTheServer() throws Exception
    {
        PageElement[] form = openForm();
        type(form[0], "Ann Lee", true);
        type(form[1], "pw&1", true);
        select(form[2]);
        select(form[4]);
        choose(form[5], 1);
        select(form[7]);
        // form[7] submits the first form, so "other", which belongs to the second form, must not
        // appear.
        PageLoader result = waitForPage("result.html");
        assertEquals("Form data", result.pageState[1]);
        String text = text(canvas.mainView);
        assertTrue(text.contains("name = Ann Lee"));
        assertTrue(text.contains("secret = pw&1"));
        assertTrue(text.contains("news = yes"));
        assertTrue(text.contains("size = l"));
        assertTrue(text.contains("color = g"));
        assertTrue(text.contains("h = x y"));
        assertTrue(text.contains("go = Send"));
        assertFalse(text.contains("other"));
    }

    @Test
    public void cancelKeepsTheTextAndAnEmptyFieldIsSentEmpty() throws Exception
    {
        PageElement[] form = openForm();
        // With false the box is left by Cancel, so the field keeps "old".
        type(form[0], "changed", false);
        assertEquals("old", form[0].value);
        type(form[0], "", true);
        assertEquals("", form[0].value);
        // An empty field is still sent by name with an empty value, as in name=&.
        assertTrue(BrowserView.buildQueryString(form, form[7]).startsWith("name=&secret=&size=s&color=r"));
    }

    @Test
    public void aRadioButtonUnchecksTheOthersOfItsGroup() throws Exception
    {
        PageElement[] form = openForm();
        assertTrue(form[3].checked);
        select(form[4]);
        assertTrue(form[4].checked);
        assertFalse(form[3].checked);
        // selecting it again leaves it checked
        select(form[4]);
        assertTrue(form[4].checked);
    }

    @Test
    public void onlyTheSubmittedFormsControlsAreSent() throws Exception
    {
        PageElement[] form = openForm();
        // One control of the second form is sent with an empty name, as =Other, and the hidden
        // value x y is encoded as x%20y.
        assertEquals("other=no&=Other&m=2", BrowserView.buildQueryString(form, form[9]));
        assertEquals("name=old&secret=&size=s&color=r&h=x%20y&go=Send", BrowserView.buildQueryString(form, form[7]));
    }

    @Test
    public void theChosenOptionIsWrittenBack() throws Exception
    {
        PageElement[] form = openForm();
        choose(form[5], 1);
        PageElement select = canvas.mainView.loader.elements[5];
        assertEquals("color=g", select.toQueryString());
        choose(select, 0);
        assertEquals("color=r", select.toQueryString());

        // a multiple select: its options are checkboxes, and OK takes them back
        select(form[10]);
        PageLoader list = waitForPage("o:v");
        focus(canvas.mainView, list.focusableNodes[0]);
        key(-5);
        // Select toggles the first option on, and -6 gives OK; m=2, already selected, stays, so
        // the result is m=1&m=2.
        key(-6);
        waitForPage("form.html");
        assertEquals("m=1&m=2", canvas.mainView.loader.elements[10].toQueryString());
    }
}
