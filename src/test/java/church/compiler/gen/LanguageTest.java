/*
 * Compiles small Church programs with -run through the Compiler helper and compares what they
 * print. The programs cover operators, literals, collection literals and indexing, data types with
 * patterns, enums and functions imported from other files, generic functions, clauses and blocks,
 * assignments, imported Java classes and assertions. Some tests write several files so that their
 * imports are compiled along the way.
 */
package church.compiler.gen;

import church.compiler.Compiler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Church programs compiled and run with -run, as the launcher does.
 */
class LanguageTest {
    @TempDir
    Path dir;

    /**
     * The program is written as demo/P.church, and the run fails unless it compiled and logged no
     * error, so each caller compares only what the program printed.
     */
    private String run(String... lines) {
        Compiler c = new Compiler(dir).source("demo/P.church", lines).main("-run", "demo/P.church");
        assertTrue(c.out.contains("Compiled: demo.P"), c.out + c.err);
        assertTrue(!c.err.contains("ERROR"), c.err);
        return c.output();
    }

    @Test
    void operatorsOfTheRuntimeTypes() {
        // The expected text follows the runtime's rules: 7 / 2 is integer division giving 3, ^ is
        // power (2 ^ 10 = 1024, 4.0 ^ 0.5 = 2.0), and ~ is exclusive or, so true ~ true is false.
        assertEquals("10 4 21 3 1 1024 -4\n8.5 6.5 3.0 3.5 1.5 2.0\ntrue false true false true false true\n"
                + "false true false false true\nabcd true false true\n", run(
                "main (String[]: args) =",
                "    out << 7 + 3 << \" \" << 7 - 3 << \" \" << 7 * 3 << \" \" << 7 / 2 << \" \" << 7 % 3 << \" \" << 2 ^ 10 << \" \" << -(4) << \"\\n\"",
                "    out << 7.5 + 1.0 << \" \" << 7.5 - 1.0 << \" \" << 1.5 * 2.0 << \" \" << 7.0 / 2.0 << \" \" << 7.5 % 2.0 << \" \" << 4.0 ^ 0.5 << \"\\n\"",
                "    out << (1 < 2) << \" \" << (2 <= 1) << \" \" << (3 > 2) << \" \" << (3 >= 4) << \" \" << (1 == 1) << \" \" << (1 != 1) << \" \" << !(1 == 2) << \"\\n\"",
                "    out << (true & false) << \" \" << (true | false) << \" \" << !true << \" \" << (true ~ true) << \" \" << (false ~ true) << \"\\n\"",
                "    out << \"ab\" + \"cd\" << \" \" << (\"ab\" == \"ab\") << \" \" << (\"ab\" != \"ab\") << \" \" << (\"ab\" < \"b\") << \"\\n\""));
    }

    @Test
    void literalsKeepTheirText() {
        // A string literal may span a line break and hold escaped quotes and non-ASCII characters,
        // 0x1F prints as 31, and ;{x} inside a string stays plain text.
        assertEquals("a\"b\nc h\u00e9llo \u20ac 31 ;{x}\n", run(
                "main (String[]: args) =",
                "    out << \"a\\\"b",
                "c\" << \" h\u00e9llo \u20ac \" << 0x1F << \" ;{x}\\n\""));
    }

    @Test
    void collectionLiterals() {
        // {1, 2, 3} prints as a list, -> pairs build a map, #[...] builds a vector, and a[1]
        // indexes from zero, giving 20; the newline character literal holds a raw line break.
        assertEquals("[1, 2, 3] {1=one, 2=two} [1, 2] [] 20 3\n", run(
                "import church.lang.Array",
                "letter = 'c'",
                "newline = '", "'",
                "main (String[]: args) =",
                "    a = [10, 20, 30]",
                "    out << {1, 2, 3} << \" \" << {1 -> \"one\", 2 -> \"two\"} << \" \" << #[1, 2] << \" \" << {} << \" \" << a[1] << \" \" << a.length << \"\\n\""));
    }

    @Test
    void indexingVectorsAlsoBesideArrays() {
        // Both files are compiled in one run: vector indexing works with only Collections
        // imported, and also beside array indexing when Array is imported.
        Compiler c = new Compiler(dir)
                .source("demo/V.church", "import church.util.Collections", "main (String[]: args) =", "    v = #[7, 8, 9]", "    out << v[1] << \"\\n\"")
                .source("demo/B.church", "import church.lang.Array", "import church.util.Collections", "main (String[]: args) =",
                        "    v = #[7, 8, 9]", "    a = [1, 2, 3]", "    out << v[1] << \" \" << a[2] << \"\\n\"")
                .main("-run", "demo/V.church", "demo/B.church");
        assertEquals("8\n8 3\n", c.output(), c.out + c.err);
    }

    @Test
    void dataTypesPatternsAndVisitors() {
        // norm of Point(3, 4) is 9 + 16 = 25; for Circle 1.0, inner gets 10.0 * 2.0 = 20.0 from
        // the nested visitor on Square 2.0, then adds r = 1.0 to give 21.0; len counts two Cons
        // cells.
        assertEquals("25 3 3.0 4.0 2.0 2.0\n2 21.0\n", run(
                "type Point = Point(int: x, int: y)",
                "type Shape =",
                "    Circle(double: r)",
                "    Square(double: side)",
                "norm (Point a b) = a * a + b * b",
                "area s = {Circle r -> 3.0 * r * r, Square a -> a * a}.get s",
                "inner s = {Circle r -> {Circle r -> r, Square r -> 10.0 * r}.get (Square 2.0) + r, Square a -> a}.get s",
                "width (Circle r) = 2.0 * r",
                "width (Square a) = a",
                "type L = {Nil; Cons(int: h, L: t)}",
                "len Nil = 0",
                "len (Cons h t) = 1 + len t",
                "main (String[]: args) =",
                "    p = Point(3, 4)",
                "    out << norm p << \" \" << p.x << \" \" << area (Circle 1.0) << \" \" << area (Square 2.0) << \" \" << width (Circle 1.0) << \" \" << width (Square 2.0) << \"\\n\"",
                "    out << len (Cons 1 (Cons 2 Nil)) << \" \" << inner (Circle 1.0) << \"\\n\""));
    }

    @Test
    void enumConstantsOfATypeInAnotherFile() {
        // Red matches its own name clause while Blue falls through to the general one, and the
        // constants come from another file through two imports.
        Compiler c = new Compiler(dir).source("demo/Colors.church", "type Color = {Red; Green; Blue}")
                .source("demo/E.church", "import demo.Colors", "import Colors.Color", "name Red = \"red\"", "name c = \"other\"",
                        "main (String[]: args) = out << name Red << \" \" << name Blue << \" \" << (Red == Blue) << \"\\n\"")
                .main("-run", "demo/E.church");
        assertEquals("red other false\n", c.output(), c.out + c.err);
    }

    @Test
    void aFunctionNamedLikeAnOperatorInAnotherFile() {
        // xor from another file is an ordinary function, 1 * 10 + 2 = 12, while the ~ operator
        // still gives true for true ~ false.
        Compiler c = new Compiler(dir).source("demo/X.church", "xor a b = a * 10 + b")
                .source("demo/U.church", "import demo.X", "main (String[]: args) = out << xor 1 2 << \" \" << (true ~ false) << \"\\n\"")
                .main("-run", "demo/U.church");
        assertEquals("12 true\n", c.output(), c.out + c.err);
    }

    @Test
    void genericFunctionsAtSeveralTypes() {
        // describe is chosen by argument type, show 1 0 matches the literal-zero clause before the
        // general int one, twice works at int and double (42, 2.5), and the higher-kinded sizes
        // only has to compile.
        assertEquals("int double\n42 2.5\nint zero int double\n", run(
                "import java.util.List",
                "abstract <T> (T -> String): describe",
                "describe (int: i) = \"int\"",
                "describe (double: d) = \"double\"",
                "abstract <T> (T -> int -> String): show",
                "show (int: i) 0 = \"int zero\"",
                "show (int: i) n = \"int\"",
                "show (double: d) n = \"double\"",
                "abstract <F, T> (List<F<T>> -> int): sizes",
                "twice x = x + x",
                "main (String[]: args) =",
                "    out << describe 3 << \" \" << describe 2.5 << \"\\n\"",
                "    out << twice 21 << \" \" << twice 1.25 << \"\\n\"",
                "    out << show 1 0 << \" \" << show 1 2 << \" \" << show 1.5 0 << \"\\n\""));
    }

    @Test
    void functionsClausesAndBlocks() {
        // Clauses are tried from the top, so h gives a, b, c, d for (0,0), (1,5), (0,1), (0,7),
        // and g 1 0 reaches none; inc is add applied to 1.
        assertEquals("720 7 21 42 40 -1 1 big\nboth first none\nred green other\nabcd 6 5\n", run(
                "type Color = {Red; Green; Blue}",
                "name Red = \"red\"",
                "name Green = \"green\"",
                "name c = \"other\"",
                "fact 0 = 1",
                "fact n = n * fact (n - 1)",
                "pick 0 y = y",
                "pick x y = x * y",
                "g 0 0 = \"both\"",
                "g 0 y = \"first\"",
                "g x y = \"none\"",
                "h 0 0 = \"a\"",
                "h 1 y = \"b\"",
                "h 0 1 = \"c\"",
                "h 0 y = \"d\"",
                "add x y = x + y",
                "inc = add 1",
                "apply f x = f x",
                "sign n =",
                "    if n < 0 then",
                "        -1",
                "    else",
                "        1",
                "main (String[]: args) =",
                "    k = 5",
                "    m = k * 2 + 1",
                "    assert m == 11",
                "    out << fact 6 << \" \" << pick 0 7 << \" \" << pick 3 7 << \" \" << inc 41 << \" \" << apply (x -> x * 10) 4",
                "    out << \" \" << sign (-4) << \" \" << sign 4 << \" \" << (if m > 10 then \"big\" else \"small\") << \"\\n\"",
                "    out << g 0 0 << \" \" << g 0 1 << \" \" << g 1 0 << \"\\n\"",
                "    out << name Red << \" \" << name Green << \" \" << name Blue << \"\\n\"",
                "    dbl x = x * 2",
                "    incr x = x + 1",
                "    out << h 0 0 << h 1 5 << h 0 1 << h 0 7 << \" \" << dbl 3 << \" \" << incr 4 << \"\\n\""));
    }

    @Test
    void assignmentsToLocalVariables() {
        // x goes from 1 to 5 with := and then to 8 with +=; y goes from 2.5 to 1.5 with -=.
        assertEquals("8 1.5\n", run(
                "main (String[]: args) =",
                "    x = 1",
                "    x := 5",
                "    x += 3",
                "    y = 2.5",
                "    y -= 1.0",
                "    out << x << \" \" << y << \"\\n\""));
    }

    @Test
    void javaClassesAreImported() throws Exception {
        Files.createDirectories(dir.resolve("java/demo"));
        // The class sits under the java path, so it is compiled with javac; digits 1 2 3 gives 123
        // and twice (times 3) 2 gives 3 * 3 * 2 = 18.
        Files.writeString(dir.resolve("java/demo/J.java"), String.join("\n",
                "package demo;",
                "import church.lang.Functions.Function1;",
                "import java.util.function.IntUnaryOperator;",
                "public class J {",
                "    public static Function1<Integer, Function1<Integer, Integer>> digits(int x) { return y -> z -> x * 100 + y * 10 + z; }",
                "    public static int twice(IntUnaryOperator f, int x) { return f.applyAsInt(f.applyAsInt(x)); }",
                "    public static IntUnaryOperator times(int k) { return x -> k * x; }",
                "    public static java.sql.Date day(int x) { return new java.sql.Date(x); }",
                "    public static String show(java.sql.Date d) { return d.getClass().getName(); }",
                "}"));
        // d's type is java.sql.Date, which the simple name Date, imported from java.util, does not denote
        assertEquals("4.0 5.0 123 18 java.sql.Date\n", run(
                "import java.lang.Math",
                "import java.util.Date",
                "import demo.J",
                "d = J.day 5",
                "main (String[]: args) = out << Math.sqrt(16.0) << \" \" << Math.hypot(3.0, 4.0) << \" \" << J.digits 1 2 3 << \" \" << J.twice (J.times 3) 2 << \" \" << J.show d << \"\\n\""));
    }

    @Test
    void aFailedAssertionStopsTheProgram() {
        // The assert fails before anything is printed, so running throws out of Main and the
        // output is empty.
        Compiler c = new Compiler(dir).source("demo/A.church", "main (String[]: args) =", "    assert 1 == 2", "    out << \"not here\"");
        assertThrows(RuntimeException.class, () -> c.main("-run", "demo/A.church"));
        assertEquals("", c.output());
    }
}
