/*
 * Exercises the FileUtil helpers for writing, copying, moving, deleting, closing, reading lines
 * and clearing directories on temporary files.
 */
package at.selretor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(String fileName) throws Exception {
		return new String(Files.readAllBytes(new File(fileName).toPath()));
	}

	@Test
	public void writesCopiesMovesAndDeletes() throws Exception {
		String a = tmp.getRoot() + "/a", b = tmp.getRoot() + "/b", c = tmp.getRoot() + "/c";
		// false replaces the file content and true appends, so a holds "onetwo".
		FileUtil.addText("one", a, false, null);
		FileUtil.addText("two", a, true, null);
		FileUtil.copy(a, b, null);
		// The second copy appends to b, which gives "onetwoonetwo"; copying a missing source
		// throws instead.
		FileUtil.copy(a, b, true, null);
		assertThrows(Exception.class, () -> FileUtil.copy(tmp.getRoot() + "/none", b, true, null));
		assertEquals("onetwoonetwo", read(b));
		FileUtil.move(b, c, null);
		assertFalse(new File(b).exists());
		assertEquals("onetwoonetwo", read(c));
		// delete reports true only when a file was removed: a second call and a non-empty
		// directory both give false.
		assertTrue(FileUtil.delete(c, null));
		assertFalse(FileUtil.delete(c, null));
		assertFalse(FileUtil.delete(tmp.getRoot(), null));
		assertTrue(FileUtil.close(new ByteArrayOutputStream(), null));
		// close returns true after closing a stream and false for null.
		assertFalse(FileUtil.close((InputStream) null, null));
	}

	@Test
	public void moveCopiesAndDeletesWhereRenameFails() throws Exception {
		// /dev/shm usually lies on a different file system from the temporary folder, so a plain
		// rename fails there and move must copy and delete; the test is skipped where the
		// directory does not exist.
		File shm = new File("/dev/shm");
		Assume.assumeTrue(shm.isDirectory());
		File source = File.createTempFile("move", null, shm);
		source.deleteOnExit();
		Files.write(source.toPath(), "data".getBytes());
		String target = tmp.getRoot() + "/moved";
		FileUtil.move(source.getPath(), target, null);
		assertFalse(source.exists());
		assertEquals("data", read(target));
	}

	@Test
	public void readLineEndsAtLfOrCrLf() throws Exception {
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream("one\r\ntwo\nth\rree\nlast".getBytes()));
		// Only LF or CR LF ends a line, so a lone CR stays inside "th\rree", and the final line
		// needs no terminator.
		assertArrayEquals(new String[] {"one", "two", "th\rree", "last"}, new String[] {
				FileUtil.readLine(in), FileUtil.readLine(in), FileUtil.readLine(in), FileUtil.readLine(in)});
	}

	@Test
	public void handlesNamesAndDirectories() throws Exception {
		// The extension is cut at the first dot of the name, not of the path, and a name that
		// starts with a dot is kept whole.
		assertEquals("a", FileUtil.getNameWithoutExtension("/x.y/a.tar.gz"));
		assertEquals(".profile", FileUtil.getNameWithoutExtension(".profile"));
		String dir = FileUtil.createAndCheckDir(tmp.getRoot() + "/new/dir");
		// Missing parent directories are created, and the canonical path comes back with a
		// trailing slash.
		assertEquals(tmp.getRoot().getCanonicalPath() + "/new/dir/", dir);
		File old = new File(dir, "old"), fresh = new File(dir, "fresh");
		old.createNewFile();
		fresh.createNewFile();
		new File(dir, "sub").mkdir();
		// Makes old three days old, past the two day limit, while fresh keeps the current time.
		old.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		assertTrue(FileUtil.clearDirectory(dir, 2, true, null));
		assertArrayEquals(new String[] {"fresh", "sub"}, sorted(new File(dir).list()));
		// With the flag false, fresh is removed as well, and the subdirectory stays in both
		// passes.
		assertTrue(FileUtil.clearDirectory(dir, 2, false, null));
		assertArrayEquals(new String[] {"sub"}, new File(dir).list());
		// A folder that does not exist yields false.
		assertFalse(FileUtil.clearDirectory(dir + "none/", 2, false, null));
	}

	private static String[] sorted(String[] l) {
		java.util.Arrays.sort(l);
		return l;
	}
}
