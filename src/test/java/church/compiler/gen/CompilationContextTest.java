/*
 * Checks what a CompilationContext learns from the classes its class loader can see: the type of a
 * symbol read from an imported, already compiled Church file, and a warning about overloaded
 * methods in a default import that names the file being compiled.
 */
package church.compiler.gen;

import church.compiler.Compiler;
import church.compiler.expr.QualifiedSymbol;
import church.compiler.parser.LineCounter;
import church.compiler.util.QualifiedName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What a compiled file learns from the classes that it imports.
 */
class CompilationContextTest {
    @TempDir
    Path dir;

    private static final File RUNTIME = new File(System.getProperty("church.home"), "RunTime/classes");

    @Test
    void anImportedHigherKindedParameterKeepsItsType() throws Exception {
        new Compiler(dir).source("hk/Sizes.church", "abstract <F, T> (F<T> -> int): size").main("hk/Sizes.church");
        // The loader sees the newly compiled classes folder and then the runtime classes, so the
        // context reads hk.Sizes from its class file and not from its source.
        ClassLoader loader = new URLClassLoader(new URL[]{dir.resolve("classes").toUri().toURL(), RUNTIME.toURI().toURL()});
        CompilationContext context = new CompilationContext("B.church", QualifiedName.create("p.B"), loader, new LineCounter());
        context.handleImport("hk.Sizes");
        assertEquals("(F T) -> int", context.getSymbolType(QualifiedSymbol.get("hk.Sizes", "size")).toString());
    }

    @Test
    void warningsAboutTheDefaultImportsNameTheFileBeingCompiled() throws Exception {
        // a runtime whose church.lang.Hash has overloaded methods
        ClassLoader loader = new URLClassLoader(new URL[]{RUNTIME.toURI().toURL()}) {
            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                // Returning java.lang.Math in place of church.lang.Hash gives the context a class
                // with overloaded methods such as abs, which it warns about and ignores.
                return name.equals("church.lang.Hash") ? Math.class : super.loadClass(name);
            }
        };
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // The warning is printed while the context is being built, so standard output is
            // captured around the constructor alone.
            new CompilationContext("First.church", QualifiedName.create("p.First"), loader, new LineCounter());
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("First.church:[?, ?]: Ignoring overloaded methods: [abs"), out.toString());
    }
}
