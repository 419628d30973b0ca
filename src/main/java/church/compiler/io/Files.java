package church.compiler.io;

import church.compiler.util.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Utility class for helper methods for files and directories.
 */
public class Files {

    public static final File HOME = new File(System.getProperty("user.home"));

    public static final File CURRENT = new File(System.getProperty("user.dir"));

    public static URL toURL(File file) {
        try {
            return file.toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void writeFile(File path, byte[] bytes) {
        // Parent directories are created first; a failed mkdirs is ignored and shows up as the
        // IOException below.
        path.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream stream =
                new BufferedOutputStream(new FileOutputStream(path))) {
            stream.write(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Text holds a char per byte, as fromStream reads it (the lexer's alphabet is bytes), and is written back byte for byte.
    public static void writeFile(File path, String contents) {
        writeFile(path, contents.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static void writeFile(File path, CharSequence contents) {
        writeFile(path, contents.toString());
    }

    public static void writeFile(String path, byte[] contents) {
        writeFile(new File(path), contents);
    }

    public static void writeFile(String path, String contents) {
        writeFile(new File(path), contents);
    }

    public static void writeFileInHome(String path, String contents) {
        writeFile(new File(HOME, path), contents);
    }

    public static String fromFile(String path) {
        return fromFile(new File(path));
    }

    public static String fromFile(File path) {
        try (InputStream stream = new BufferedInputStream(new FileInputStream(path))) {
            return fromStream(stream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each byte 0-255 becomes one char, i.e. ISO-8859-1 decoding. Reads one byte per call, so
     * callers should pass a buffered stream. The caller owns and closes the stream.
     */
    public static String fromStream(InputStream stream) {
        assert stream != null;
        StringBuilder builder = new StringBuilder();
        try {
            int c = stream.read();
            while (c != -1) {
                builder.append((char) c);
                c = stream.read();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return builder.toString();
    }

    /**
     * Assumes child is parent plus a separator and more: "/a" and "/a/b/c" give "b/c". A shorter
     * child is returned whole; equal lengths give "" without comparing contents.
     */
    public static String relativePath(String parent, String child) {
        int i = parent.length();
        int j = child.length();
        return (j < i)
            ? child
            : (j == i)
                ? ""
                : child.substring(parent.length() + 1);
    }

    public static String relativePath(File parent, File child) {
        return relativePath(parent.getAbsolutePath(), child.getAbsolutePath());
    }

    public static String getCurrentDirectoryRelativeToHome() {
        return relativePath(System.getProperty("user.home"), System.getProperty("user.dir"));
    }

    /**
     * Returns an empty array when path is not a readable directory. Sorting by name keeps
     * traversal order the same from run to run.
     */
    public static File[] listFilesInOrder(File path) {
        File[] files = path.listFiles();
        if (files == null) {
            return new File[0];
        } else {
            Arrays.sort(files, Comparator.comparing(File::getName));
            return files;
        }
    }

    /**
     * A directory whose listing fails counts as empty.
     */
    public static final FileFilter IS_EMPTY_DIRECTORY =
        f -> {
            if (!f.isDirectory()) {
                return false;
            }
            String[] names = f.list();
            return names == null || names.length == 0;
        };

    /**
     * Depth-first with each directory before its contents; path itself is included if it matches.
     */
    public static File[] findFiles(File path, FileFilter filter) {
        List<File> files = new ArrayList<>();

        new Object() {
            void recurse(File file) {
                if (filter.accept(file)) {
                    files.add(file);
                }
                if (file.isDirectory()) {
                    for (File file2 : listFilesInOrder(file)) {
                        recurse(file2);
                    }
                }

            }
        }.recurse(path);
        return files.toArray(new File[0]);
    }

    /**
     * Deletion failures are ignored. Directories come before their contents, so a matching
     * directory that still holds files stays.
     */
    public static void recursivelyRemoveAllFilesMatching(File path, FileFilter filter) {
        for (File file : findFiles(path, filter)) {
            file.delete();
        }
    }

    public static final String CHURCH_EXTENSION = "church";
    private static final String JAVA_EXTENSION = "java";
    private static final String CLASS_EXTENSION = "class";
    private static final String HTML_EXTENSION = "html";
    public static final String OUTPUT_EXTENSION = "output.txt";

    /**
     * Matches on the name suffix only, so directories match too; OUTPUT_EXTENSION needs names
     * ending ".output.txt".
     */
    public static FileFilter getFileFilter(String extension) {
        return f -> (f.getName().endsWith("." + extension));
    }

    public static final FileFilter
        CHURCH_FILE_TYPE = getFileFilter(CHURCH_EXTENSION),
        JAVA_FILE_TYPE = getFileFilter(JAVA_EXTENSION),
        CLASS_FILE_TYPE = getFileFilter(CLASS_EXTENSION),
        HTML_FILE_TYPE = getFileFilter(HTML_EXTENSION),
        OUTPUT_FILE_TYPE = getFileFilter(OUTPUT_EXTENSION);

    public static FileFilter and(FileFilter u, FileFilter v) {
        return f -> u.accept(f) && v.accept(f);
    }

    public static FileFilter or(FileFilter u, FileFilter v) {
        return f -> u.accept(f) || v.accept(f);
    }

    public static String getClassNameFromRelativePath(File root, File sourceFile) {
        return Strings.getClassNameFromFileName(relativePath(root, sourceFile));
    }

    /**
     * Each match keeps its path relative to source under target. A matching directory is copied as
     * an empty directory, and source itself maps to target.
     */
    public static void copyRecursively(File source, File target, FileFilter accept, CopyOption... options) throws IOException {
        for (File file : findFiles(source, accept)) {
            File copy = new File(target, relativePath(source, file));
            copy.getParentFile().mkdirs();
            java.nio.file.Files.copy(file.toPath(), copy.toPath(), options);
        }
    }
}
