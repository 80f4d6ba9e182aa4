/*
 * Pins the behaviour of StringTools helpers for hierarchy codes, number and date checks, timestamp
 * parsing, and escaping for HTML, XML and JavaScript. Each test is a set of independent input and
 * output pairs with no shared state.
 */
package net.sylaria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class StringToolsTest {

    /** New child codes of organisations, resources, classes; reordering of siblings. */
    @Test
    void hierarchyCodes() {
        assertEquals("001", StringTools.getHierarchy(null, null));          // first top-level node
        assertEquals("006", StringTools.getHierarchy(null, "005"));         // next top-level node
        assertEquals("002001", StringTools.getHierarchy("002", null));      // first child
        // Codes gain three digits per level, and a new sibling takes the last three digits of the
        // previous one plus one, zero-padded: 002009 gives 002010 under parent 002.
        assertEquals("002010", StringTools.getHierarchy("002", "002009"));  // carries into the tens
        // In both cases shown, the result is the given order as a three-digit zero-padded string.
        assertEquals("001", StringTools.getNextOrder("", 1));
        assertEquals("002", StringTools.getNextOrder("001", 2));
        // Each code is wrapped in single quotes and the codes are joined by commas in input order.
        assertEquals("'001002','001001'", StringTools.getStringArr(new String[] {"001002", "001001"}));
    }

    @Test
    void numberChecks() {
        // isInteger accepts only strings made of digits: a minus sign, a letter, an empty string
        // and null all give false.
        assertTrue(StringTools.isInteger("12345678901234567"));  // ID-card body, beyond long
        assertFalse(StringTools.isInteger("-1"));
        assertFalse(StringTools.isInteger("12a"));
        assertFalse(StringTools.isInteger(""));
        assertFalse(StringTools.isInteger(null));
        // isNumeric allows a sign and a leading decimal point but no exponent, and rejects null.
        assertTrue(StringTools.isNumeric("-3.25"));
        assertTrue(StringTools.isNumeric(".5"));
        assertFalse(StringTools.isNumeric("1e5"));
        assertFalse(StringTools.isNumeric(null));
    }

    @Test
    void dateChecksAndParsing() {
        assertTrue(StringTools.isDate("2024-02-29"));
        assertTrue(StringTools.isDate("2024/01/05 10:20"));
        // 2023 is not a leap year, so its February 29 is rejected while 2024's passes; trailing
        // text after the date also fails.
        assertFalse(StringTools.isDate("2023-02-29"));           // no such day
        assertFalse(StringTools.isDate("2024-01-05x"));
        assertFalse(StringTools.isDate(null));
        assertEquals(Timestamp.valueOf("2024-01-05 10:20:30"), StringTools.stringToTimestamp("2024-01-05 10:20:30"));
        // A slashed date without a time parses to midnight; blank input gives null, and the dotted
        // day-first format throws IllegalArgumentException.
        assertEquals(Timestamp.valueOf("2024-01-05 00:00:00"), StringTools.stringToTimestamp("2024/01/05"));
        assertNull(StringTools.stringToTimestamp(" "));
        assertThrows(IllegalArgumentException.class, () -> StringTools.stringToTimestamp("05.01.2024"));
    }

    @Test
    void htmlXmlAndJavaScriptEscaping() {
        assertEquals("", StringTools.toHtmlElementValue(null));
        // Both quote kinds are escaped, the single quote as the numeric reference &#39;.
        assertEquals("a&lt;b&gt; &amp; &quot;c&quot; &#39;d&#39;", StringTools.toHtmlElementValue("a<b> & \"c\" 'd'"));
        // toHtmlString turns CR LF and a lone LF alike into one <br>, after escaping the angle
        // brackets.
        assertEquals("x&lt;y&gt;<br>z<br>w", StringTools.toHtmlString("x<y>\r\nz\nw"));
        // XML escaping writes the single quote as &apos; rather than the numeric form used for
        // HTML.
        assertEquals("&lt;a t=&quot;1&quot;&gt;&amp;&apos;", StringTools.toXmlString("<a t=\"1\">&'"));
        assertEquals("", StringTools.toXmlString(null));
        assertEquals("it\\'s \\\"q\\\" \\\\ \\r\\n", StringTools.toJavaScript("it's \"q\" \\ \r\n"));
        // Tags are dropped, the paragraph ends in a line break after its text, and &amp; is
        // decoded back to &.
        assertEquals("a\nb & c", StringTools.htmlToText("<p>a</p><b>b</b> &amp; c"));
    }
}
