/*
 * Checks the string helpers of StringUtil for extracting enclosed text, editing and converting
 * strings, and formatting times and stack traces.
 */
package at.selretor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void extractsEnclosedStrings() {
		assertEquals("1.9", StringUtil.extractCVSRevision("$Revision: 1.9 $"));
		// The slashes of the CVS date become dashes.
		assertEquals("2006-07-21 17:58:39", StringUtil.extractCVSDate("$Date: 2006/07/21 17:58:39 $"));
		assertEquals("", StringUtil.extractEnclosedString("<>", "<", ">"));
		// A null input yields an empty string rather than an exception.
		assertEquals("", StringUtil.extractEnclosedString(null, "<", ">"));
	}

	@Test
	public void editsStrings() {
		assertEquals("abc", StringUtil.remove("a-b_c", "-_"));
		// Dots are dropped as thousands separators and the comma becomes the decimal point; a lone
		// "-" gives "0".
		assertEquals("1234.5", StringUtil.convertNumberString("1.234,5"));
		assertEquals("0", StringUtil.convertNumberString("-"));
		assertEquals("ab", StringUtil.substr("abc", 2));
		// substr keeps at most the given number of characters, so a limit past the end returns the
		// whole string.
		assertEquals("abc", StringUtil.substr("abc", 5));
		// Inserted text is not searched again, so "aa" becomes "baba" rather than looping.
		assertEquals("baba", StringUtil.replaceAll("aa", "a", "ba"));
		assertEquals("a_b_c_d_e_f_g_h_i_j_k", StringUtil.sanitizeFileName("a/b\\c?d*e\"f'g:h<i>j|k"));
	}

	@Test
	public void formatsTimesAndStackTraces() throws Exception {
		assertTrue(StringUtil.getDateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The shared dateFormat parses the same pattern getDateTime writes, so the time survives
		// the round trip.
		long t = StringUtil.dateFormat.parse("2006-07-21 17:58:39").getTime();
		assertEquals("2006-07-21 17:58:39", StringUtil.getDateTime(t));
		String trace = StringUtil.getStackTrace(new Exception("boom"));
		// The trace begins with the exception's text and includes the calling frames.
		assertTrue(trace, trace.startsWith("java.lang.Exception: boom") && trace.contains("StringUtilTest"));
	}
}
