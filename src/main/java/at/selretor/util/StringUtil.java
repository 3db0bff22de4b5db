/*
 * String helpers for timestamps in a shared yyyy-MM-dd HH:mm:ss format, stack traces as text,
 * extraction of text between markers such as expanded version keywords, character removal, number
 * string normalising, truncation, literal replacement and file name sanitising. sanitizeFileName
 * builds on replaceAll, and the CVS extractors build on extractEnclosedString.
 */
package at.selretor.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class StringUtil {

	/**
	 * Markers around expanded keyword values such as '$Revision: 1.5 $', from which
	 * extractCVSRevision returns '1.5'.
	 */
	static public final String CVS_DATE_PREFIX = "$Date: ";
	static public final String CVS_REVISION_PREFIX = "$Revision: ";
	static public final String CVS_POSTFIX = " $";
	
	/**
	 * Public and shared by both getDateTime overloads, so changing its pattern changes all their
	 * output.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static String getDateTime() {
	
		return dateFormat.format(new Date(System.currentTimeMillis()));
	}

	public static String getDateTime(long time) {
	
		return dateFormat.format(new Date(time));
	}

	public static String getStackTrace(Throwable t) {

		StringWriter sr = new StringWriter();
		t.printStackTrace(new PrintWriter(sr));
		return sr.toString();
	}

	public static String extractCVSDate(String versionString) {

		// Slashes in the extracted date are turned into dashes.
		return extractEnclosedString(versionString, CVS_DATE_PREFIX, CVS_POSTFIX).replace('/', '-');
	}

	public static String extractCVSRevision(String versionString) {

		return extractEnclosedString(versionString, CVS_REVISION_PREFIX, CVS_POSTFIX);
	}

	/**
	 * Returns the text after the first start marker up to the next end marker, or an empty string
	 * for a null source, a missing marker, or a start marker at the very end.
	 */
	public static String extractEnclosedString(String source, String start, String end) {
		
		if (source == null) return "";
		int i = source.indexOf(start);
		if (i >= 0) {
			i += start.length();
			if (i >= source.length()) return "";
			int j = source.indexOf(end, i+1);
			if (j >= 0)
				return source.substring(i,j);
		}
		return "";
	}
	
	public static String remove(String source, String toRemove) {
		StringBuffer buffer = new StringBuffer();
		// StringTokenizer treats toRemove as a set of delimiter characters, so every occurrence of
		// each of its characters is removed, not the string as a whole.
		StringTokenizer st = new StringTokenizer(source, toRemove);
		while(st.hasMoreTokens()) {
			buffer.append(st.nextToken());
		}
		return buffer.toString();
	}
	
	public static String convertNumberString(String source) {
	
		// '1.234,50' becomes '1234,50' and then '1234.50'; each '-' becomes '0'.
		return remove(source, ".").replace(',', '.').replace('-','0');
	}
	
	public static String substr(String s, int length) {
	
		return (s.length() <= length) ? s : s.substring(0, length);
	}
	
	public static String replaceAll(String source, String find, String replacement) {
	
		String result = source;
	
		int f, l, r;
		f = result.indexOf(find);
		l = find.length();
		r = replacement.length();
		// Searching resumes after the inserted replacement, so text inside it is not matched
		// again: replacing '.' with '..' in 'a.b' gives 'a..b'.
		while (f >=0) {
			result = result.substring(0, f) + replacement + result.substring(f + l);
			f = result.indexOf(find, f + r);
		}
		return result;
	}

	public static String sanitizeFileName(String filename) {
	
		// Each of these characters becomes '_', so 'a/b:c?' gives 'a_b_c_'.
		String result = replaceAll(filename, "/", "_");
		result = replaceAll(result, "\\", "_");
		result = replaceAll(result, "?", "_");
		result = replaceAll(result, "*", "_");
		result = replaceAll(result, "\"", "_");
		result = replaceAll(result, "'", "_");
		result = replaceAll(result, ":", "_");
		result = replaceAll(result, "<", "_");
		result = replaceAll(result, ">", "_");
		result = replaceAll(result, "|", "_");

		return result;
	}

}
