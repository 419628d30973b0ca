/*
 * Checks the compiler's error reports: each gives file, line and column, then the source line and
 * a line of marks under the offending span. The second test calls the art printer directly with a
 * character interval over a small file.
 */
package church.compiler.util;

import church.compiler.Compiler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiagnosticsTest {
    @TempDir
    Path dir;

    /**
     * Joining with "\n" requires the message, source line and marks to appear consecutively in the
     * captured output.
     */
    private static void assertReported(String err, String... lines) {
        assertTrue(err.contains(String.join("\n", lines)), err);
    }

    @Test
    void errorsAreReportedWithTheirPlaceAndTheSourceMarked() {
        Compiler c = new Compiler(dir)
                .source("e/Syntax.church", "a = 1", "b = 2 + * 3", "main (String[]: args) =", "    out << a + zzz")
                .source("e/Mismatch.church", "main (String[]: args) =", "    out << 1 + \"one\"")
                .source("e/Pattern.church", "type Point = Point(int: x, int: y)", "norm (Point a) = a", "after = yyy")
                .main("e/Syntax.church", "e/Mismatch.church", "e/Pattern.church");
        // Strips the absolute church/ directory prefix and ANSI color codes so the expected text
        // does not depend on the temporary path or terminal colors.
        String err = c.err.replace(dir.resolve("church").toString() + "/", "").replaceAll("\u001B\\[[0-9]*m", "");
        assertReported(err, "e/Syntax.church:[2, 9]: Unexpected token: '*'", "b = 2 + * 3", "        ~");
        assertReported(err, "e/Syntax.church:[4, 16]: Unbound variable: 'zzz'", "    out << a + zzz", "               ~~~");
        // Column 16 is the string literal, marked with ~; the ^ marks span 1 +, the partly applied
        // operator it is passed to.
        assertReported(err, "e/Mismatch.church:[2, 16]: Supplied type, String, is incompatible with required type, int.",
                "    out << 1 + \"one\"", "           ^^^ ~~~~~");
        // Column 7 starts (Point a), the parameter pattern the message reports.
        assertReported(err, "e/Pattern.church:[2, 7]: wrong number of arguments in function definition",
                "norm (Point a) = a", "      ~~~~~~~");
        assertReported(err, "e/Pattern.church:[3, 9]: Unbound variable: 'yyy'");
    }

    @Test
    void theArtMarksEachLineThatTheIntervalSpans() throws Exception {
        Path file = dir.resolve("F.church");
        java.nio.file.Files.writeString(file, "ab\ncde\nf\n");
        java.io.PrintStream stderr = System.err;
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(err, true));
        try {
            // Offsets 1 up to but not including 5 cover b, the newline, c and d, so lines ab and
            // cde are each printed with their marks and line f is not shown.
            Diagnostics.showLocationDiagnosticArt(file.toString(), new Interval(1, 5));
            // The interval at -1 must print nothing, as the expected output holds only the first
            // call's art.
            Diagnostics.showLocationDiagnosticArt(file.toString(), new Interval(-1, -1));
        } finally {
            System.setErr(stderr);
        }
        assertEquals("ab\n ~\ncde\n~~\n", err.toString());
    }
}
