/*
 * Exercises Validator's static checks: dates and times in the default all-digit layout and in an
 * explicit pattern, then character-class, emptiness and length checks, each assertion standing
 * alone.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidatorTest {

    @Test
    void datesWithTheDefaultPatternAndLeapYears() {
        assertTrue(Validator.isValidDate("12312024"));
        // 2000 is a leap year because it divides by 400, while 1900 divides by 100 but not by 400,
        // so it has no February 29.
        assertTrue(Validator.isValidDate("02292000"));
        assertFalse(Validator.isValidDate("02292023"));
        assertFalse(Validator.isValidDate("02291900"));
        assertFalse(Validator.isValidDate("04312024"));
        assertFalse(Validator.isValidDate("13012024"));
        // Seven digits is one short of the eight-digit month, day and year layout, so the date
        // fails on length alone.
        assertFalse(Validator.isValidDate("1231202"));
        assertFalse(Validator.isValidDate(""));
    }

    @Test
    void datesWithAPattern() {
        assertTrue(Validator.isValidDate("2024-02-29", "YYYY-MM-DD"));
        assertTrue(Validator.isValidDate("12/25/20", "MM/DD/YY"));
        assertFalse(Validator.isValidDate("2023-02-29", "YYYY-MM-DD"));
        // The YY positions must hold digits, so an x there fails even though the month and day are
        // valid.
        assertFalse(Validator.isValidDate("12/25/2x", "MM/DD/YY"));
    }

    @Test
    void timesWithAndWithoutAPattern() {
        assertTrue(Validator.isValidTime("235959"));
        // Hours run from 0 to 23 and minutes and seconds from 0 to 59, so 24 hours and 60 minutes
        // are each out of range.
        assertFalse(Validator.isValidTime("240000"));
        assertFalse(Validator.isValidTime("236000"));
        assertTrue(Validator.isValidTime("23:59:59", "hh:mm:ss"));
        assertFalse(Validator.isValidTime("23:59:60", "hh:mm:ss"));
    }

    @Test
    void characterClassesAndLengths() {
        assertTrue(Validator.isNumeric("0123456789"));
        assertFalse(Validator.isNumeric("12a"));
        // The tests expect only ASCII letters and digits to pass, so an Arabic-Indic digit and an
        // accented letter are rejected.
        assertFalse(Validator.isNumeric("\u0661"));
        assertTrue(Validator.isAlpha("azAZ"));
        assertFalse(Validator.isAlpha("a1"));
        assertFalse(Validator.isAlpha("\u00e9"));
        assertTrue(Validator.isAlphaNumeric("a1Z9"));
        assertFalse(Validator.isAlphaNumeric("a_1"));
        assertTrue(Validator.isEmpty(null));
        // An empty string counts as empty but not as alphanumeric, and null fails the length check
        // even for a length of 0.
        assertFalse(Validator.isAlphaNumeric(""));
        assertTrue(Validator.isStringLength("abc", 3));
        assertFalse(Validator.isStringLength(null, 0));
    }
}
