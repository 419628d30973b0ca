/*
 * Drives the Compiler test helper on a temporary directory. It checks that running a Church
 * program compiles the Church and Java sources it imports into classes, and that a source is
 * compiled again only when it is newer than its class.
 */
package church.compiler.util;

import church.compiler.Compiler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChurchClassLoaderTest {
    @TempDir
    Path dir;

    @Test
    void compilesImportedChurchAndJavaFiles() throws Exception {
        // The Java source sits under java/util but declares package util, and the assertion
        // expects its class under classes/util, so the declared package decides the output place.
        Files.createDirectories(dir.resolve("java/util"));
        Files.writeString(dir.resolve("java/util/Helper.java"),
                "package util; public class Helper { public static int triple(int x) { return 3 * x; } }");
        Compiler c = new Compiler(dir)
                .source("lib/Twice.church", "twice (int: x) = x * 2")
                .source("app/Main.church", "import lib.Twice", "import util.Helper",
                        "main (String[]: args) = out << twice 21 << \" \" << Helper.triple(5) << \"\\n\"")
                .main("-run", "app/Main.church");
        // twice 21 gives 42 and Helper.triple(5) gives 15; the failure message shows both output
        // streams.
        assertEquals("42 15\n", c.output(), c.out + c.err);
        assertTrue(Files.isRegularFile(dir.resolve("classes/lib/Twice.class")));
        assertTrue(Files.isRegularFile(dir.resolve("classes/util/Helper.class")));
    }

    @Test
    void compilesASourceOnlyWhenItIsNewerThanItsClass() throws Exception {
        Compiler c = new Compiler(dir).source("p/A.church", "main (String[]: args) = out << 1").main("-run", "p/A.church");
        Path generated = dir.resolve("out/p/A.java");
        // With the generated Java file deleted, its reappearance shows whether the next run
        // compiled the source again; it must stay absent while the class is up to date.
        Files.delete(generated);
        c.main("-run", "p/A.church");
        assertFalse(Files.exists(generated));
        assertEquals("1", c.output().trim());
        c.source("p/A.church", "main (String[]: args) = out << 2");
        // Sources are written under church/; moving the modification time five seconds ahead makes
        // the source newer than its class even if both fall within the same clock tick.
        Files.setLastModifiedTime(dir.resolve("church/p/A.church"),
                FileTime.fromMillis(System.currentTimeMillis() + 5000));
        c.main("-run", "p/A.church");
        assertTrue(Files.exists(generated));
        assertEquals("2", c.output().trim());
    }
}
