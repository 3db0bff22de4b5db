/*
 * Static file helpers for copying, moving, deleting, appending text, creating directories,
 * clearing directory contents and quietly closing readers, writers and streams. Failures inside
 * delete and the close methods are logged to the optional Logger at the levels held in the three
 * static Level fields and reported as false instead of thrown. copy and addText clean up on
 * failure by closing what they opened and, when not appending, deleting the partial target; move
 * falls back on copy and delete. Each Logger argument may be null, in which case nothing is
 * logged.
 */
package at.selretor.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtil {

	/**
	 * The levels used by all logging in this class; being public and non-final, a caller can
	 * change them for every method at once.
	 */
	public static Level _levelError = Level.SEVERE;
	public static Level _levelWarning = Level.WARNING;
	public static Level _levelDebug = Level.FINER;

	public static void copy(String source, String target, Logger appLogger) throws Exception {
		copy(source, target, false, appLogger);
	}

	public static void copy(String source, String target, boolean append, Logger appLogger) throws Exception {
		
		// Copies in 32 KiB chunks (32768 bytes) for as long as the input reports bytes available.
		byte[] buffer = new byte[32*1024];
		FileInputStream input = null;
		FileOutputStream output = null;
		try {
			input = new FileInputStream(source);
			output = new FileOutputStream(target, append);			
			while (input.available() > 0) {
				int read = input.read(buffer);
				output.write(buffer, 0, read);
			}
			output.flush();
			output.close();
			input.close();
		}
		catch (Exception e) {
			// Both close calls accept null, so this works whichever stream failed to open; the
			// target is deleted only when overwriting, so an existing file being appended to is
			// kept.
			close(input, appLogger);
			close(output, appLogger);
			if (!append)
				delete(target, appLogger);
			throw e;
		}
	}

	public static void move(String source, String target, Logger appLogger) throws Exception {

		try {
			File fileSource = new File(source);
			File fileTarget = new File(target);
			if (appLogger != null && appLogger.isLoggable(_levelDebug))
				appLogger.log(_levelDebug, "moving file '" + fileSource.getCanonicalPath() + "' to '" + fileTarget.getCanonicalPath() + "'.");
			// renameTo returns false rather than throwing, so a failed rename is turned into an
			// exception to reach the copy-and-delete fallback below.
			if (!fileSource.renameTo(fileTarget))
				throw new Exception();
		}
		catch (Exception e) {
			if (appLogger != null)
				appLogger.log(_levelDebug, "rename failed - trying copy&delete.");
			copy(source, target, appLogger);
			// If the source cannot be removed, the copy is deleted again so the file does not end
			// up in both places, and the move fails.
			if (!delete(source, appLogger)) {
				delete(target, appLogger);
				throw new Exception("error deleteing source file '" + source + "'");
			}
		}
	}

	public static boolean delete(String fileName, Logger appLogger) {
		return delete(new File(fileName), appLogger);
	}

	public static boolean delete(File file, Logger appLogger) {

		try {
			if (file == null) {
				if (appLogger != null) appLogger.log(_levelDebug, "file is null.");
				return false;
			}
			// Directories and missing paths are refused here, so delete never removes a directory;
			// getCanonicalPath may throw, which the catch turns into false.
			if (!file.isFile()) {
				if (appLogger != null) appLogger.log(_levelError, "cannot delete '" + file.getCanonicalPath() + "' - it's not a file.");
				return false;
			}

			if (appLogger != null && appLogger.isLoggable(_levelDebug)) appLogger.log(_levelDebug, "deleteing file '" + file.getCanonicalPath() + "'.");
			return file.delete();
		}
		catch (Exception e) {
			if (appLogger != null) appLogger.log(_levelError, "error deleteing file", e);
			return false;
		}
	}

	public static boolean close(Reader reader, Logger appLogger) {

		try {
			if (reader == null) {
				if (appLogger != null) appLogger.log(_levelDebug, "reader is null.");
				return false;
			}
			else
				reader.close();
			return true;
		}
		catch (Exception e) {
			if (appLogger != null) appLogger.log(_levelWarning, "error closeing", e);
			return false;
		}
	}

	/**
	 * Flushes before closing; returns true only for a non-null writer that closed without error,
	 * and false for null or any exception.
	 */
	public static boolean close(Writer writer, Logger appLogger) {

		try {
			if (writer == null) {
				if (appLogger != null) appLogger.log(_levelDebug, "writer is null.");
				return false;
			}
			else {
				writer.flush();
				writer.close();
			}
			return true;
		}
		catch (Exception e) {
			if (appLogger != null) appLogger.log(_levelWarning, "error closeing", e);
			return false;
		}
	}

	public static boolean close(InputStream inputStream, Logger appLogger) {

		try {
			if (inputStream == null) {
				if (appLogger != null) appLogger.log(_levelDebug, "inputstream is null.");
				return false;
			}
			else
				inputStream.close();
			return true;
		}
		catch (Exception e) {
			if (appLogger != null) appLogger.log(_levelWarning, "error closeing", e);
			return false;
		}
	}

	public static boolean close(OutputStream outputStream, Logger appLogger) {

		try {
			if (outputStream == null) {
				if (appLogger != null) appLogger.log(_levelDebug, "outputstream is null.");
				return false;
			}
			else {
				outputStream.flush();
				outputStream.close();
			}
			return true;
		}
		catch (Exception e) {
			if (appLogger != null) appLogger.log(_levelWarning, "error closeing", e);
			return false;
		}
	}

	/**
	 * Delegates to the File overload; any failure, such as a null name, yields an empty string.
	 */
	public static String getNameWithoutExtension(String fileName) {
		try {
			return getNameWithoutExtension(new File(fileName));
		}
		catch (Exception e) {
			return "";
		}
	}

	public static String getNameWithoutExtension(File file) {
		try {
			String fileName = file.getName();
			// Cuts at the first dot, so 'archive.tar.gz' gives 'archive'; a name with no dot or
			// starting with one, such as '.profile', is returned whole.
			int i = fileName.indexOf('.');
			if (i <= 0) return fileName;
			return fileName.substring(0, i);
		}
		catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Reads bytes until a line break or until no more bytes are available without blocking,
	 * turning each byte directly into a char; the break itself is not included.
	 */
	public static String readLine(BufferedInputStream bis) throws Exception {
		StringBuffer result = new StringBuffer();
		int ch;
		while (bis.available() > 0) {
			ch = bis.read();
			if ((char)ch == '\r') {
				if (bis.available() > 0) {
					// A CR followed by LF counts as one break and the LF is consumed; otherwise
					// the peeked byte is pushed back with reset.
					bis.mark(1);
					if ((char)bis.read() == '\n')
						ch = '\n';
					else
						bis.reset();
				}
			}
			if ((char)ch == '\n') break;
			result.append((char)ch);
		}
		return result.toString();
	}
	
	public static void addText(String text, String fileName, boolean append, Logger appLogger) throws Exception {
		
		FileOutputStream output = null;
		try {
			// Writes the text in the platform default charset; on failure a non-appending target
			// is deleted, as in copy.
			output = new FileOutputStream(fileName, append);			
			output.write(text.getBytes());
			output.flush();
			output.close();
		}
		catch (Exception e) {
			close(output, appLogger);
			if (!append)
				delete(fileName, appLogger);
			throw e;
		}
	}
	
	public static String createAndCheckDir(String dirName) throws Exception {
		File f = new File(dirName);
		// The canonical path is taken before the directory is created; the returned name always
		// ends with the separator, so callers can append file names directly.
		String fullName = f.getCanonicalPath();
		if (!f.exists()) {
			f.mkdirs();
			if (!f.exists())
				throw new Exception("error creating directory '" + f.getCanonicalPath() + "'");
		}
		if (!fullName.endsWith(File.separator))
			fullName += File.separator;
		return fullName;
	}
	
	public static boolean clearDirectory(String dirName, int deleteOlderThanDays, boolean isDeleteOnlyOlder, Logger appLogger) {
	
		// list returns null when dirName is not a readable directory, which is reported as false.
		String[] files = new File(dirName).list();
		if (files == null)
			return false;
		// Cast to long before multiplying so the product cannot overflow int: 7 days gives
		// 7*24*3600*1000 = 604800000 ms.
		long ageLimit = (long) deleteOlderThanDays*24*3600*1000;
		long now = System.currentTimeMillis();
		boolean result = true;
		for (int i = 0; i < files.length; i++)
			try {
				// Names are joined without a separator, so dirName must end with one, as
				// createAndCheckDir returns it.
				File f = new File(dirName+files[i]);
				// Subdirectories are skipped; a file is deleted when older than the limit, or
				// regardless of age when isDeleteOnlyOlder is false; a failed deletion sets result
				// to false, but the loop continues.
				if (f.isFile())
					if (now-f.lastModified() > ageLimit || !isDeleteOnlyOlder)
						if (!FileUtil.delete(f, appLogger))
							result = false;
			}
			catch (Exception e) {
				result = false;
			}
		return result;
	}
}
