/*
 * Tests the Church front end by comparing the printed form of parsed expressions with expected
 * strings. Single statements go straight through ChurchGrammarDelegate; whole files go through an
 * ExpressionReader wrapped in the indentation processor, which hands each finished statement to a
 * stream that collects it in a list. The printed forms show curried application: a binary operator
 * is applied to its left operand and the result to its right, so ((+ x) y) means x + y.
 */
package church.compiler.parser;

import church.compiler.expr.Expression;
import church.compiler.expr.Lambda;
import church.compiler.io.Resources;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChurchGrammarTest {
    @TempDir
    Path dir;

    /**
     * Appends the terminating semicolon the delegate needs, then prints the expression in its
     * curried form.
     */
    private static String parse(String statement) {
        return ChurchGrammarDelegate.toExpression(statement + ";").toString();
    }

    /** A reader as ToJava.generate makes it: through the indentation processor, one expression per statement. */
    private static ExpressionReader reader(String name) {
        GrammarData data = GrammarData.getGrammarData("church");
        LineCounter lineCounter = new LineCounter();
        // This is a static flag, so once set it stays on for every later reader in the same run.
        ExpressionReader.PARSING_JAVA = true;
        // The indentation processor gets a factory that builds the non-whitespace parser for each
        // stream it passes on, with name as the source name used in error reports.
        return new ExpressionReader(data, lineCounter, false, IndentationProcessor.getIndentationProcessor(data, lineCounter,
                stream -> ExpressionReader.getNonWhiteSpaceParser(data, lineCounter, stream, name)));
    }

    /** Reads a file as ToJava.generate does; the file's last line has no newline. */
    private List<String> read(String... lines) throws IOException {
        // Each call overwrites the same F.church in the temporary directory, so errors always name
        // that file's path.
        Path file = dir.resolve("F.church");
        Files.writeString(file, String.join("\n", lines));
        List<Expression> statements = new ArrayList<>();
        // The expression stream appends each finished statement to statements, in source order.
        reader(file.toString()).read(ExpressionStreams.getExpressionStream(statements), Resources.toResource(file.toFile()));
        return statements.stream().map(Expression::toString).collect(Collectors.toList());
    }

    @Test
    void statementsAndDefinitions() {
        assertEquals("(import ((. ((. java) lang)) Math))", parse("import java.lang.Math"));
        assertEquals("(assert ((== x) 3))", parse("assert x == 3"));
        assertEquals("((= x) 5)", parse("x = 5"));
        // A definition with parameters becomes an assignment of nested lambdas, one per parameter.
        assertEquals("((= add) x -> y -> ((+ x) y))", parse("add x y = x + y"));
        // The argument of the curried "=" application is the lambda for args; its variable carries
        // the declared array type.
        Lambda main = (Lambda) ((church.compiler.expr.Application) ChurchGrammarDelegate.toExpression("main (String[]: args) = 1;")).arg;
        assertEquals("args: (<ArrayTypeName> String)", main.var + ": " + main.var.type);
        assertEquals("x -> y -> ((* x) y)", parse("x -> y -> x * y"));
    }

    @Test
    void operatorsByPrecedence() {
        // ^ binds tighter than *, which binds tighter than +.
        assertEquals("((+ 1) ((* 2) ((^ 3) 2)))", parse("1 + 2 * 3 ^ 2"));
        // Some operators print under escaped names such as $sub$ and $div$ rather than their
        // symbols.
        assertEquals("(($sub$ a) (($div$ b) c))", parse("a - b / c"));
        assertEquals("((% a) b)", parse("a % b"));
        // The word forms and and or parse like && and ||, all printing as & and |; & groups first
        // and | is left-associative.
        assertEquals("((| ((| ((& a) b)) ((& c) d))) e)", parse("a && b || c and d or e"));
        assertEquals("((== ((< a) b)) ((>= c) d))", parse("a < b == c >= d"));
        assertEquals("((!= ((<= a) b)) ((> c) d))", parse("a <= b != c > d"));
        assertEquals("(($xor$ a) b)", parse("a ~ b"));
        // << is left-associative and binds looser than +; the string literal prints as its content
        // without quotes.
        assertEquals("((<< ((<< out) x)) ((+ 1) 2))", parse("out << \"x\" << 1 + 2"));
        // Prefix minus, prefix ! and not, and postfix ! all print as one-argument applications, so
        // n! and !n look alike.
        assertEquals("(- x) (! b) (! b) (! n)", parse("-x") + " " + parse("!b") + " " + parse("not b") + " " + parse("n!"));
        assertEquals("((:= x) 3) ((+= s) 1) ((-= s) 1)", parse("x := 3") + " " + parse("s += 1") + " " + parse("s -= 1"));
    }

    @Test
    void conditionalsAndBlocks() {
        // All three conditional syntaxes give the same curried if application.
        assertEquals("(((if c) a) b)", parse("if c then a else b"));
        assertEquals("(((if c) a) b)", parse("if (c) a else b"));
        assertEquals("(((if c) a) b)", parse("c ? a : b"));
        // A block's statements chain as nested sequence applications, ending with the value
        // expression.
        assertEquals("(block ((sequence ((= y) 2)) ((* y) 3)))", parse("{ y = 2; y * 3 }"));
    }

    @Test
    void literalsAndAccess() {
        assertEquals("(set [1, 2, 3])", parse("{1, 2, 3}"));
        // Empty braces print as empty_set rather than as an empty map or block.
        assertEquals("empty_set", parse("{}"));
        assertEquals("(map [((Entry:entry 1) one), ((Entry:entry 2) two)])", parse("{1 -> \"one\", 2 -> \"two\"}"));
        // Braces with constructor patterns left of -> give a visitor literal instead of a map.
        assertEquals("(visitor-literal [(Circle r) -> ((* 3.0) r), (Square s) -> ((* s) s)])", parse("{Circle r -> 3.0 * r, Square s -> s * s}"));
        // # before brackets makes a vector instead of an array; both accept an empty list.
        assertEquals("(array [1, 2, 3]) (array []) (vector [1, 2]) (vector [])", parse("[1, 2, 3]") + " " + parse("[]") + " " + parse("#[1, 2]") + " " + parse("#[]"));
        assertEquals("((get a) 0) ((. p) x)", parse("a[0]") + " " + parse("p.x"));
        // f() with no arguments is just f, while f(a, b) and f a b curry alike.
        assertEquals("((f a) b) ((f a) b) f", parse("f(a, b)") + " " + parse("f a b") + " " + parse("f()"));
    }

    @Test
    void typeAndGenericFunctionDeclarations() {
        assertEquals("((type Point) Constructor{signature=((Point x) y)})", parse("type Point = Point(int: x, int: y)"));
        assertEquals("((type Shape) [Constructor{signature=(Circle r)}, Constructor{signature=(Square side)}])",
                parse("type Shape = {Circle(double: r); Square(double: side)}"));
        assertEquals("((type Color) [Constructor{signature=Red}, Constructor{signature=Green}, Constructor{signature=Blue}])",
                parse("type Color = {Red; Green; Blue}"));
        assertEquals("((type (Box T)) Constructor{signature=(Box item)})", parse("type Box T = Box(T: item)"));
        // abstract with type parameters wraps a typed assignment in defineGenericFunction; several
        // parameters print as one grouped list.
        assertEquals("((defineGenericFunction T) ((= show) T -> String))", parse("abstract <T> (T -> String): show"));
        assertEquals("((defineGenericFunction (T U)) ((= combine) T -> U -> T))", parse("abstract <T, U> (T -> U -> T): combine"));
        // The declared parameter type does not show in the printed lambda.
        assertEquals("((= f) xs -> xs)", parse("f (List<T>: xs) = xs"));
    }

    @Test
    void layoutByIndentation() throws IOException {
        // Indented lines continue the statement above: the definition nested in main becomes the
        // first sequence of a block, and the indented << "x" line joins out << f 2, leaving three
        // top-level statements.
        assertEquals(List.of(
                "((= sign) n -> (((if ((< n) 0)) (- 1)) 1))",
                "((= main) args -> (block ((sequence ((= f) x -> ((+ x) 1))) ((sequence ((<< ((<< out) (f 2))) x)) ((<< out) 3)))))",
                "((= last) 1)"), read(
                "sign n =",
                "    if n < 0 then",
                "        -1",
                "    else",
                "        1",
                "main (String[]: args) =",
                "    f x =",
                "        x + 1",
                "    out << f 2",
                "        << \"x\"",
                "    out << 3",
                "last = 1"));
        // Indented constructor lines under type Shape = give the same result as the
        // braces-and-semicolons form.
        assertEquals(List.of("((type Shape) [Constructor{signature=(Circle r)}, Constructor{signature=(Square side)}])"),
                read("type Shape =", "    Circle(double: r)", "    Square(double: side)"));
    }

    @Test
    void aLineThatDoesNotParseIsReportedAndTheRestIsRead() throws IOException {
        // stderr is captured so the parse error can be checked; the finally block restores it even
        // if reading throws.
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        List<String> statements;
        List<Expression> fromText = new ArrayList<>();
        try {
            statements = read("a = 1", "b = 2 + * 3", "c = 3");
            reader("text").read(ExpressionStreams.getExpressionStream(fromText), "a = 1\nb = 2 + * 3\nc = 3\n");
        } finally {
            System.setErr(stderr);
        }
        assertEquals(List.of("((= a) 1)", "((= c) 3)"), statements);
        assertTrue(err.toString().contains("F.church:[2, 9]: Unexpected token: '*'"), err.toString());
        assertEquals(statements, fromText.stream().map(Expression::toString).collect(Collectors.toList()));
        assertTrue(err.toString().contains("Unknown source:[2, 9]: Unexpected token: '*'"), err.toString());
    }
}
