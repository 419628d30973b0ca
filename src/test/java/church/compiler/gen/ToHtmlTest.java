/*
 * Runs ToHtml over a package folder and its two Church files and checks the pages it writes. The
 * pages must contain spans for keywords, comments, strings and numbers, an import link to the
 * other file's page, a link back to the folder index, and an index that lists the files by name.
 */
package church.compiler.gen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ToHtmlTest {
    @TempDir
    Path dir;

    @Test
    void writesAPageForEachChurchFileAndAnIndexForEachFolder() throws Exception {
        Path acme = Files.createDirectories(dir.resolve("com/acme"));
        Files.writeString(acme.resolve("Util.church"), "twice x = x * 2\n");
        Files.writeString(acme.resolve("Main.church"), "import com.acme.Util\n// prints 42\nmain (String[]: args) = out << \"n = \" << twice 21\n");
        File root = dir.toFile();
        // Util is passed before Main, but the index lists Main first.
        new ToHtml(root).churchDoc(List.of(acme.toFile(), acme.resolve("Util.church").toFile(), acme.resolve("Main.church").toFile()));

        String page = Files.readString(acme.resolve("Main.church.html"));
        // The link climbs two levels from com/acme to the root and then gives the full path of the
        // imported file's page.
        assertTrue(page.contains("<span class=\"keyword\">import</span> <a href=\"../../com/acme/Util.church.html\">com.acme.Util</a>"), page);
        assertTrue(page.contains("</a><span class=\"comment\">\n// prints 42\n</span>"), page);
        assertTrue(page.contains("<span class=\"keyword\">out</span> &lt;&lt; "), page);
        assertTrue(page.contains("<span class=\"string\">\"n = \"</span>"), page);
        assertTrue(page.contains("<span class=\"number\">21</span>"), page);
        assertTrue(page.contains("<a href=index.html>package</a>"), page);
        String index = Files.readString(acme.resolve("index.html"));
        assertTrue(index.contains("<li><a href=Main.church.html>Main</a></li>\n<li><a href=Util.church.html>Util</a></li>"), index);
        assertTrue(Files.isRegularFile(acme.resolve("Util.church.html")));
    }
}
