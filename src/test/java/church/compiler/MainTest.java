/*
 * Tests the command-line driver end to end, both by starting the ./church launcher as a separate
 * process and by calling Main in the same JVM through the Compiler helper, with sources in a
 * temporary folder. They cover the usage line, writing .java and .class files, running programs,
 * reports on missing and failing sources, and the -clean, -cp, -verbose and -internal options.
 */
package church.compiler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {
    @TempDir
    Path dir;

    @Test
    void launcherWithoutArgumentsPrintsTheUsageLine() throws Exception {
        // The script is started from the working directory, and its error output is merged with
        // standard output so the usage line is found on either stream.
        Process p = new ProcessBuilder("./church").redirectErrorStream(true).start();
        // The wait is bounded so a stuck process cannot hang the build; waitFor returns false when
        // the time runs out.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String printed = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.exitValue());
        assertTrue(printed.contains("e.g. church -verbose -internal -clean -churchpath"), printed);
    }

    @Test
    void launcherRunsAProgramWhoseOutputEndsWithoutANewline() throws Exception {
        new Compiler(dir).source("p/A.church", "main (String[]: args) = out << 6 * 7");
        Process p = new ProcessBuilder("./church", "-churchpath", dir.resolve("church").toString(), "-javaout", dir.resolve("out").toString(),
                "-classout", dir.resolve("classes").toString(), "-run", "p/A.church").start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String printed = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.exitValue());
        // The program prints 42 with no newline after it, so the captured text must end right
        // after the digits, which follow the running line.
        assertTrue(printed.endsWith("Running: p.A...\n42"), printed);
    }

    @Test
    void runsTheReadmeExample() {
        Compiler c = new Compiler(dir);
        // The examples folder is a relative path, so it resolves against the working directory.
        c.main("-churchpath", "examples", "-run", "com/acme/test/HelloWorld.church");
        assertTrue(c.out.contains("Compiled: com.acme.test.HelloWorld"), c.out + c.err);
        assertEquals("Hello, World!\n6! = 720\n", c.output());
    }

    @Test
    void compilesSeveralFilesIntoJavaAndClassFiles() {
        Compiler c = new Compiler(dir)
                .source("pkg/A.church", "a = 1")
                .source("pkg/B.church", "b x = x * 2")
                .main("pkg/A.church", "pkg/B.church");
        assertTrue(c.out.contains("Compiled: pkg.A") && c.out.contains("Compiled: pkg.B"), c.out + c.err);
        for (String name : new String[]{"out/pkg/A.java", "out/pkg/B.java", "classes/pkg/A.class", "classes/pkg/B.class"}) {
            assertTrue(Files.isRegularFile(dir.resolve(name)), name);
        }
        // Without -run nothing is executed, so the only lines printed are log lines.
        assertEquals("", c.output());
    }

    @Test
    void reportsMissingAndFailingFilesAndCompilesTheOthers() {
        Compiler c = new Compiler(dir)
                .source("pkg/Bad.church", "main (String[]: args) = out << 1 + \"one\"")
                .source("pkg/Good.church", "main (String[]: args) = out << \"good\\n\"")
                .main("-run", "pkg/Missing.church", "pkg/Bad.church", "pkg/Good.church");
        // The missing file is reported, Bad fails because it adds an int to a string, and Good is
        // still compiled and run, so one bad file does not stop the rest.
        assertTrue(c.out.contains("File 'pkg/Missing.church' provided in command line arguments does not exist."), c.out);
        assertTrue(c.err.contains("Failed to compile: " + dir.resolve("church/pkg/Bad.church")), c.err);
        assertTrue(c.out.contains("Compiled: pkg.Good"), c.out);
        assertEquals("good\n", c.output());
    }

    @Test
    void cleanRemovesOldJavaAndClassFilesFirst() throws Exception {
        Files.createDirectories(dir.resolve("out/old"));
        Files.createDirectories(dir.resolve("classes/old"));
        Files.writeString(dir.resolve("out/old/Old.java"), "class Old {}");
        // The class file can be empty because the test only checks that it is removed.
        Files.writeString(dir.resolve("classes/old/Old.class"), "");
        Compiler c = new Compiler(dir).source("pkg/A.church", "a = 1").main("-clean", "pkg/A.church");
        assertFalse(Files.exists(dir.resolve("out/old/Old.java")));
        assertFalse(Files.exists(dir.resolve("classes/old/Old.class")));
        assertTrue(c.out.contains("Compiled: pkg.A"), c.out + c.err);
    }

    @Test
    void cpNamesTheRuntimeClasses() throws Exception {
        Compiler c = new Compiler(dir).source("pkg/A.church", "main (String[]: args) = out << 6 * 7");
        // With a classpath that names a folder that does not exist, the runtime classes cannot be
        // found and compiling fails; the second run points -cp at the runtime folder under
        // church.home.
        c.main("-cp", new File(dir.toFile(), "nowhere").getPath(), "pkg/A.church");
        assertTrue(c.err.contains("Failed to compile"), c.out + c.err);
        c.main("-cp", System.getProperty("church.home") + "/RunTime/classes", "-run", "pkg/A.church");
        assertEquals("42", c.output().trim());
    }

    @Test
    void verboseAndInternalTurnOnInfoLinesAndTheirSourceOutsideACheckout() {
        String home = System.getProperty("church.home");
        String runtime = home + "/RunTime/classes";
        // With church.home set to a folder that is not a checkout, info lines and logger names
        // appear only when -verbose and -internal are given; the previous value is restored in
        // finally so later tests see it.
        System.setProperty("church.home", dir.resolve("sdk").toString());
        try {
            Compiler c = new Compiler(dir).source("p/A.church", "a = zzz");
            c.main("-cp", runtime, "p/A.church");
            assertFalse(c.out.contains("Generating:"), c.out);
            assertTrue(c.err.contains("Failed to compile") && !c.err.contains("Main: Failed to compile"), c.err);
            c.main("-cp", runtime, "-verbose", "-internal", "p/A.church");
            assertTrue(c.out.contains("ChurchClassLoader: Generating:"), c.out);
            assertTrue(c.err.contains("Main: Failed to compile"), c.err);
        } finally {
            System.setProperty("church.home", home);
        }
    }
}
