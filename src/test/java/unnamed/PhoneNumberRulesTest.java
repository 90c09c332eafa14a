package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * How numbers are put in shape. Contact sync itself (SyncSession, ContactSyncer, SyncJob) sends the
 * numbers as the phone book holds them; the phone book gets them from the contact editor, which saves only
 * AppUtils.extractPhoneDigits of each number. The own number is made from a country of countries.tsv and the
 * national number without its trunk prefix.
 */
public class PhoneNumberRulesTest {

    @Test
    public void theContactEditorKeepsOnlyDigitsAndALeadingPlus() {
        assertEquals("+4915112345678", AppUtils.extractPhoneDigits("+49 (151) 123-456 78"));
        assertEquals("00491511234567", AppUtils.extractPhoneDigits("0049 151 1234567"));   // '00' stays as typed
        assertEquals("01511234567", AppUtils.extractPhoneDigits("0151/123 45 67"));
        assertEquals("12345", AppUtils.extractPhoneDigits("12+3.4-5"));                   // a later '+' is dropped
        assertEquals("+123", AppUtils.extractPhoneDigits(" +1+2 3"));
    }

    @Test
    public void aNationalNumberBecomesInternationalWithItsCountry() throws Exception {
        Country de = CountryTable.lookupExact("49");
        assertEquals("DE", de.isoCode);
        String national = de.stripTrunkPrefix("01511234567");
        assertEquals("1511234567", national);
        assertTrue(de.hasValidLength(national));
        assertEquals("+49 1511234567", AppUtils.computeKey(de.dialCode, national));

        Country ru = CountryTable.lookupExact("7");
        assertEquals("9161234567", ru.stripTrunkPrefix("89161234567"));     // Russia's trunk prefix is 8
        Country it = CountryTable.lookupExact("39");
        assertEquals("0612345678", it.stripTrunkPrefix("0612345678"));      // Italy has none: the 0 stays
        assertNull(CountryTable.lookupExact("999"));
    }

    @Test
    public void theNumberLengthIsCheckedAfterTheTrunkPrefix() throws Exception {
        Country gb = CountryTable.lookupExact("44");                         // 9 or 10 digits
        assertTrue(gb.hasValidLength("07911123456"));
        assertFalse(gb.hasValidLength("0791112345678"));
        assertTrue("too long", "0791112345678".length() > gb.expectedLength("0791112345678"));
        assertFalse(gb.hasValidLength("0791112"));
        assertFalse("too short", "0791112".length() > gb.expectedLength("0791112"));
    }

    @Test
    public void aNumberIsShownWithTheCountryCodeOnlyAbroad() {
        assertEquals("151 123 456 78", PhoneFormatter.format("+4915112345678", "DE", false));
        assertEquals("+49 151 123 456 78", PhoneFormatter.format("4915112345678", "GB", false));
        assertEquals("+49 151 123 456 78", PhoneFormatter.format("+4915112345678", "DE", true));
        assertEquals("+49 151-123", PhoneFormatter.format("+49 151-123", "DE", false));   // not all digits: as given
        assertEquals("+999123456", PhoneFormatter.format("+999123456", "DE", false));     // no such country
    }
}
