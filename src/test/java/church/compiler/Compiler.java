package church.compiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs Main as the launcher does, on Church sources written to a folder, and keeps what it prints.
 */
public class Compiler {
    public final Path dir;
    public String out = "";
    public String err = "";

    public Compiler(Path dir) {
        this.dir = dir;
    }

    /** Writes {@code church/name} with the given lines. */
    public Compiler source(String name, String... lines) {
        try {
            // Folders are created as needed, and the last line also ends with a newline.
            Path file = dir.resolve("church").resolve(name);
            Files.createDirectories(file.getParent());
            Files.writeString(file, String.join("\n", lines) + "\n");
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs Main with the given arguments; the church, java and output folders are under {@code dir} unless they name others. */
    public Compiler main(String... args) {
        String[] all = {"-churchpath", dir.resolve("church").toString(), "-javapath", dir.resolve("java").toString(),
                "-javaout", dir.resolve("out").toString(), "-classout", dir.resolve("classes").toString()};
        String[] arguments = new String[all.length + args.length];
        // The caller's arguments come first, then the default folders.
        System.arraycopy(args, 0, arguments, 0, args.length);
        System.arraycopy(all, 0, arguments, args.length, all.length);
        PrintStream stdout = System.out, stderr = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before it is read.
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            Main.main(arguments);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        out = o.toString();
        err = e.toString();
        return this;
    }

    /** @return the program's own output: what Main printed that is not a log line */
    public String output() {
        // Lines holding an escape sequence count as log lines and are dropped. Each kept line ends
        // with a newline.
        return out.lines().filter(l -> !l.contains("\u001B[")).reduce("", (a, b) -> a + b + "\n");
    }
}
