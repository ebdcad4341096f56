/*
 * Checks the phone number and date formatting helpers against fixed inputs and the results they
 * must give.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UtilFormatTest {

    @Test
    public void phoneNumbersGetTheNationalForm() {
        // With +49, 0049 or a bare 49, the country code becomes the national leading 0; other
        // codes, such as +43, keep a 00 prefix.
        assertEquals("01711234567", PhoneNumberFormatter.format("+49 171 1234567"));
        assertEquals("01711234567", PhoneNumberFormatter.format("0049 171/1234567"));
        assertEquals("01711234567", PhoneNumberFormatter.format("491711234567"));
        assertEquals("01711234567", PhoneNumberFormatter.format("0171 123 45 67"));
        assertEquals("0043664123", PhoneNumberFormatter.format("+43 664 123"));
    }

    @Test
    public void datesRoundTrip() {
        // Calendar months count from zero, so the constant MARCH is used instead of 3.
        Calendar cal = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30, 15);

        // With true, the request date carries the time, and parse reads it back to the same
        // second.
        assertEquals(cal.getTime(), DateFormatter.parse(DateFormatter.formatRequestDate(cal, true)).getTime());
        assertEquals("2024-03-05", DateFormatter.formatRequestDate(cal, false));
        assertEquals("05.03.2024", DateFormatter.formatDate(DateFormatter.parse("2024-03-05")));
        assertEquals("05.03.2024 14:30", DateFormatter.formatDateTime(DateFormatter.parse("05.03.2024 14:30")));
        assertNull(DateFormatter.parse("5. März"));
        assertNull(DateFormatter.parse(null));

        Calendar expiry = Calendar.getInstance();
        expiry.setTime(DateFormatter.parseExpiryDate("02/28"));
        // 02/28 is read as the last day of February 2028, a leap year, so the day is 29.
        assertEquals(29, expiry.get(Calendar.DAY_OF_MONTH));
        assertEquals("02/28", DateFormatter.formatMonthYear(expiry));
        assertNull(DateFormatter.parseExpiryDate("13/28"));
    }
}
