/*
 * Defines the file jobs (browse, read, write, create folder, delete, move) that each provider test
 * inherits, with the subclass supplying only openRoot. JUnit runs open before and close after
 * every test, so each test starts with a new manager and an empty root. The helpers write through
 * the root's output stream and read whole contents back as UTF-8. fresh drops the manager's cache
 * before resolving, so checks see what the server stores rather than remembered objects.
 */
package com.lf.vfslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lf.vfslib.core.VFSLibSettings;
import com.lf.vfslib.dropbox.DbxClientWrapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.util.RandomAccessMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs that every scheme offers, run through a DefaultFileSystemManager as a program runs them. */
public abstract class FileSystemJobsTest {

    /**
     * Replaced before every test, so objects cached by one test never reach the next; openRoot
     * registers its provider on this instance.
     */
    protected DefaultFileSystemManager manager;
    protected FileObject root;

    /** Adds the provider to the manager under its scheme and resolves the root of an empty file system. */
    protected abstract FileObject openRoot() throws Exception;

    @Before
    public void open() throws Exception {
        manager = new DefaultFileSystemManager();
        manager.init();
        // init runs first because the subclass adds its provider to, and resolves through, the
        // started manager.
        root = openRoot();
    }

    @After
    public void close() {
        manager.close();
    }

    protected FileObject write(String path, String text) throws Exception {
        FileObject file = root.resolveFile(path);
        // The stream is closed before returning, so the write has finished when a caller checks
        // it. The same object is returned so tests can read through it as well as through fresh.
        try (OutputStream out = file.getContent().getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    protected static String read(FileObject file) throws Exception {
        try (InputStream in = file.getContent().getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The file at path as the server has it now, not as this manager remembers it. */
    protected FileObject fresh(String path) throws Exception {
        // Clearing this file system's cache makes the next resolve build a new object, which asks
        // the provider again for type, size and times.
        manager.getFilesCache().clear(root.getFileSystem());
        return root.resolveFile(path);
    }

    protected static String[] names(FileObject folder) throws Exception {
        // Base names are sorted so expected arrays don't depend on the order in which a server
        // lists children.
        return Arrays.stream(folder.getChildren()).map(child -> child.getName().getBaseName()).sorted().toArray(String[]::new);
    }

    /** The connect error text for the server, as the wrapper class words it. */
    protected static void assertConnectError(Class<?> wrapper, String server, Exception error) {
        // The key is the class's toString plus a suffix, e.g. "class
        // com.lf.vfslib.dropbox.DbxClientWrapper_CONNECT_ERROR". %server% in the text becomes the
        // root URL, so the test matches the provider's wording without copying it.
        String text = VFSLibSettings.getUserText(wrapper + "_CONNECT_ERROR").replace("%server%", server);
        assertTrue(error.getMessage(), error.getMessage().contains(text));
    }

    @Test
    public void browse() throws Exception {
        // A 2000 ms margin on both sides lets a server time that is rounded or slightly off still
        // fall within the test run.
        long before = System.currentTimeMillis() - 2000;
        write("docs/a.txt", "hello");
        write("b.txt", "world!");
        assertEquals(FileType.FOLDER, fresh("").getType());
        // docs is expected as a folder although it only came about as the parent of docs/a.txt.
        assertArrayEquals(new String[] {"b.txt", "docs"}, names(fresh("")));
        FileObject file = fresh("docs/a.txt");
        assertEquals(FileType.FILE, file.getType());
        // 5 is the byte length of "hello" in UTF-8.
        assertEquals(5, file.getContent().getSize());
        assertTrue(file.getContent().getLastModifiedTime() >= before);
        assertTrue(file.getContent().getLastModifiedTime() <= System.currentTimeMillis() + 2000);
        assertFalse(fresh("docs/missing.txt").exists());
    }

    @Test
    public void read() throws Exception {
        write("r/data.bin", "0123456789");
        FileObject file = fresh("r/data.bin");
        assertEquals("0123456789", read(file));
        try (RandomAccessContent content = file.getContent().getRandomAccessContent(RandomAccessMode.READ)) {
            // Seeks go forward, then back. Position 7 reads '7'; seeking to 2 and reading one byte
            // leaves the pointer at 3; skipping 2 brings it to 5; seeking back to 3 must read that
            // byte again.
            content.seek(7);
            assertEquals('7', content.readByte());
            content.seek(2);
            assertEquals('2', content.readByte());
            content.skipBytes(2);
            assertEquals(5, content.getFilePointer());
            content.seek(3);
            assertEquals('3', content.readByte());
            // A negative position must be refused with the invalid-position text.
            FileSystemException error = assertThrows(FileSystemException.class, () -> content.seek(-1));
            assertTrue(error.getMessage().contains(VFSLibSettings.getUserText(DbxClientWrapper.class + "_RANDOM_ACCESS_INVALID_POSITION_ERROR")));
        }
        FileSystemException folder = assertThrows(FileSystemException.class, () -> read(fresh("r")));
        assertTrue(folder.getMessage().contains(VFSLibSettings.getUserText(DbxClientWrapper.class + "_READ_NOT_FILE_ERROR")));
    }

    @Test
    public void write() throws Exception {
        FileObject file = write("w/new.txt", "first");
        assertEquals("first", read(file));
        // The second text is longer than the first, so a stale size, or content cut to the old
        // length, would fail. 14 is its byte count, checked through the original object and then
        // through fresh.
        write("w/new.txt", "second, longer");
        assertEquals("second, longer", read(file));
        assertEquals(14, file.getContent().getSize());
        assertEquals("second, longer", read(fresh("w/new.txt")));
    }

    @Test
    public void createFolder() throws Exception {
        // a does not exist yet, so creating a/b must create a too.
        root.resolveFile("a/b").createFolder();
        assertEquals(FileType.FOLDER, fresh("a/b").getType());
        assertArrayEquals(new String[] {"b"}, names(fresh("a")));
    }

    @Test
    public void delete() throws Exception {
        write("d/keep.txt", "k");
        write("d/gone.txt", "g");
        write("d/sub/inner.txt", "i");
        assertTrue(root.resolveFile("d/gone.txt").delete());
        assertArrayEquals(new String[] {"keep.txt", "sub"}, names(fresh("d")));
        // sub still holds inner.txt, so deleteAll must remove the folder together with its
        // content.
        root.resolveFile("d/sub").deleteAll();
        assertFalse(fresh("d/sub").exists());
        assertArrayEquals(new String[] {"keep.txt"}, names(fresh("d")));
    }

    @Test
    public void renameAndMove() throws Exception {
        write("m/old.txt", "moved");
        write("m/folder/inner.txt", "inner");
        root.resolveFile("target").createFolder();
        // Moving within m/ is a rename. The next move takes a folder with content into another
        // folder under a new name, and the last check shows its old path is gone.
        root.resolveFile("m/old.txt").moveTo(root.resolveFile("m/new.txt"));
        root.resolveFile("m/folder").moveTo(root.resolveFile("target/folder2"));
        assertArrayEquals(new String[] {"new.txt"}, names(fresh("m")));
        assertEquals("moved", read(fresh("m/new.txt")));
        assertEquals("inner", read(fresh("target/folder2/inner.txt")));
        assertFalse(fresh("m/folder/inner.txt").exists());
    }
}
