/*
 * Compiles one Church source into the text of one Java class. generate parses the resource into
 * top-level statements through an ExpressionStream callback, which records imports and merges
 * repeated definitions of the same name. Each statement then passes in order through write, which
 * qualifies type names and symbols, rewrites pattern matches, registers types, type-checks and
 * hands the result to a StatementWriter. Every stage shares one CompilationContext. Finally the
 * package line, imports, class header and the writer's sections are joined and pretty-printed.
 */
package church.compiler.gen;

import church.compiler.expr.Application;
import church.compiler.expr.Expression;
import church.compiler.expr.ExpressionMatcher;
import church.compiler.expr.Symbol;
import church.compiler.io.PrettyPrinter;
import church.compiler.io.Resource;
import church.compiler.parser.ExpressionReader;
import church.compiler.parser.ExpressionStream;
import church.compiler.parser.GrammarData;
import church.compiler.parser.LineCounter;
import church.compiler.reflect.Class2;
import church.compiler.tcheck.TypeChecker;
import church.compiler.util.Arrays2;
import church.compiler.util.Logger;
import church.compiler.util.QualifiedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import static church.compiler.expr.ExpressionMatcher.DEFINE_EXP;
import static church.compiler.expr.ExpressionMatcher.IMPORT_STATEMENT;
import static church.compiler.expr.ExpressionMatcher.match0;
import static church.compiler.expr.Expressions.application;
import static church.compiler.expr.Expressions.matchTemplateRecursively;
import static church.compiler.expr.Many.union;
import static church.compiler.gen.CompilationContext.getInstance;
import static church.compiler.gen.SymbolQualifier.doIfMatches;
import static church.compiler.parser.ChurchGrammarDelegate.DEFINE_SYMBOL;
import static church.compiler.parser.ExpressionReader.PARSING_JAVA;
import static church.compiler.parser.ExpressionReader.getNonWhiteSpaceParser;
import static church.compiler.parser.IndentationProcessor.getIndentationProcessor;
import static church.compiler.util.Arrays2.arrayToString;
import static church.compiler.util.LogManager.getLogger;
import static church.compiler.util.Strings.getNestedSimpleName;
import static church.compiler.util.Strings.replaceInnerClassSeparatorsWithDots;

/**
 * Top level class that coordinates the compilation of one Church file.
 */
public class ToJava {
    private static final Logger LOG = getLogger(ToJava.class);

    public static final boolean PROMOTE_VISITOR_METHOD_VISIBILITY_TO_OUTER_CLASS = true;

    /**
     * Shared by every stage built in the constructor; it holds the imports, the known classes and
     * the location used in messages.
     */
    private final CompilationContext context;
    private final ManyProcessor manyProcessor;
    private final TypeNameQualifier typeNameQualifier;
    private final SymbolQualifier symbolQualifier;
    private final PatternMatchingRewriter patternMatchingRewriter;
    private final TypeRegistrar typeRegistrar;
    private final TypeChecker typeChecker;
    private final StatementWriter statementWriter;

    public ToJava(CompilationContext context) {
        this.context = context;
        manyProcessor = new ManyProcessor();
        typeNameQualifier = new TypeNameQualifier(context);
        symbolQualifier = new SymbolQualifier(context);
        patternMatchingRewriter = new PatternMatchingRewriter(context);
        typeRegistrar = new TypeRegistrar(context);
        typeChecker = new TypeChecker(context);
        // Collects the generated Java; generate reads its sections and buffer once every statement
        // has been written.
        statementWriter = StatementWriter.createJavaStatementWriter(context);
    }

    /**
     * Renders type parameters as a Java list, so {A, B} gives <A, B>. An empty array gives an
     * empty string, so a non-generic class gets no angle brackets.
     */
    private static String typeParams(String[] typeParameters) {
        if (typeParameters.length == 0) {
            return "";
        }

        return arrayToString(typeParameters, "<", ">", ", ", s -> s);
    }

    /**
     * @return The java source text for the start of a Java class.
     */
    private String createClassString(String fileNameAndClassName, String className) {
        // When the context does not know the class, a plain public class header is produced;
        // otherwise the abstract flag and generic parameters come from its Class2.
        Class2 class2 = context.getOrDefaultClass2(fileNameAndClassName, null);
        String adjConcrete;
        String typeParams;
        String s;

        if (class2 == null) {
            return "public class " + className + " {";
        } else {
            adjConcrete = (class2.isAbstract ? "abstract " : "") + "class ";
            typeParams = typeParams(class2.genericTypeParameters);
            s = "public " + adjConcrete + className + typeParams + " {";
        }

        return s;
    }

    /**
     * Returns true when the definition was folded into an earlier statement and false when the
     * caller must append it. A name seen before whose new right side is not an overload of the
     * stored one is combined with it through union, stored back at the old index and marked
     * synthetic. A first definition, or an overload, instead records the index it will get once
     * appended.
     */
    private static boolean mergeMLambdas(
            List<Expression> statements, Map<String, Integer> defs,
            Set<Integer> synthetics, Expression lhs, Expression rhs
    ) {
        String name = ((Symbol) lhs).name;
        Integer previouslySeenIndex = defs.get(name);

        if (previouslySeenIndex != null && !ManyProcessor.isOverload(((Application) statements.get(previouslySeenIndex)).arg, rhs)) {
            Expression previousExpression = statements.get(previouslySeenIndex);
            Application previousApplication = (Application) previousExpression;
            Expression union = union(previousApplication.arg, rhs);
            Expression newDef = application(DEFINE_SYMBOL, lhs, union);
            statements.set(previouslySeenIndex, newDef);
            synthetics.add(previouslySeenIndex);
        } else {
            defs.put(name, statements.size());
            return false;
        }
        return true;
    }

    private static void writeStaticImport(StringBuilder sb, String statement) {
        // Emits a wildcard static import, so the members of each imported class can be used
        // unqualified.
        sb.append("import static " + statement + ".*;");
    }

    /**
     * Generates Java source code for the provided .church Resource for
     *  the class with the provided className.
     *
     * @param resource A .church file.
     * @param className The full classname of the main class defined in .church file named {@code resource}.
     */
    public static CharSequence generate(
            Resource resource, String className, String fileExtension, ClassLoader extraClassPath
    ) {
        QualifiedName qualifiedName = QualifiedName.create(className);
        LineCounter lineCounter = new LineCounter();

        // A new context is built for each call and used by every stage for this file.
        CompilationContext context =
            new CompilationContext(resource.getExternalForm(), qualifiedName, extraClassPath, lineCounter);

        try {
            GrammarData data = GrammarData.getGrammarData(fileExtension);

            final List<Expression> statements = new ArrayList<>();
            final Map<String, Integer> defs = new HashMap<>();
            final Set<Integer> synthetics = new HashSet<>(); // the indexes of merged statements

            ExpressionStream expressionStream = new ExpressionStream() {
                @Override
                public ExpressionStream add(Expression statement) {
                    if (ExpressionReader.DEBUG) {
                        LOG.info("Read: " + statement);
                    }

                    // Imports are resolved as soon as they are read, before any statement is
                    // written.
                    analyseImport(context, statement);

                    List<Expression> list = match0(DEFINE_EXP, statement);

                    // Non-definitions and unmerged definitions are appended, while merged ones are
                    // not, which keeps the indexes held in defs pointing at the right statements.
                    if (list.isEmpty() || !mergeMLambdas(statements, defs, synthetics, list.get(0), list.get(1))) {
                        statements.add(statement);
                    }

                    return this;
                }
            };

            ToJava toJava = new ToJava(context);

            Function indentationProcessor =
                    getIndentationProcessor(
                        data,
                        lineCounter,
                        expressionStream1 -> getNonWhiteSpaceParser(
                                data, lineCounter, expressionStream1, toJava.context.resourcePath)
                    );

            PARSING_JAVA = true;
            new ExpressionReader(data, lineCounter, false, indentationProcessor).read(expressionStream, resource);

            // Statements are written in source order; only indexes marked synthetic are passed
            // through handleMLambdas first.
            for (int index = 0; index < statements.size(); index++) {
                Expression statement = statements.get(index);
                // Clauses are merged as they are written, once the types declared before them are known.
                toJava.write(synthetics.contains(index) ? toJava.manyProcessor.handleMLambdas(statement) : statement);
            }

            StringBuilder sb = new StringBuilder();

            // A class in the default package gets no package line.
            if (!qualifiedName.packageName.isEmpty()) {
                sb.append("package " + qualifiedName.packageName + ";");
            }

            sb.append("\n");

            // Every import yields a wildcard static import. A plain import is added only when the
            // simple name resolves to nothing or to this same class; for example, an import whose
            // simple name maps to a different class gets the static import alone.
            for (String s : context.importsList) {
                String s2 = replaceInnerClassSeparatorsWithDots(s);
                String owner = context.getQualifiedClassNameFromSimpleClassName(getNestedSimpleName(s));
                if (owner == null || owner.equals(s)) sb.append("import " + s2 + ";"); // not a default class that an import shadows
                writeStaticImport(sb, s2);
            }

            if (!context.importsList.isEmpty()) {
                sb.append("\n");
            }

            // Unchecked warnings are suppressed for the whole generated class.
            sb.append("@SuppressWarnings(\"unchecked\")\n");
            sb.append(toJava.createClassString(qualifiedName.name, qualifiedName.simpleName));

            StatementWriter statementWriter = toJava.statementWriter;

            // Section order in the output: static members, then the class initializer, then local
            // interfaces, then the statements in the order they were written.
            statementWriter.writeStatics(sb);
            statementWriter.writeClassInitializer(sb);
            statementWriter.writeLocalInterfaces(sb);

            sb.append(statementWriter.buffer);
            sb.append("}");

            return PrettyPrinter.format(sb);

        } catch (AssertionError | RuntimeException e) {
            // Report the file being compiled before rethrowing.
            System.err.println(" in file: " + resource);
            // The same exception is rethrown after the file is named on stderr, so callers still
            // see the failure.
            throw e;
        }
    }

    /**
     * The dotted name after import is flattened, for example to a.b.C, and is first tried as a
     * full class name. If that fails but its first part names a class in the current package, the
     * rest is read as nested classes: for package p and import Outer.Inner it tries p.Outer$Inner.
     * Otherwise an error is logged and the import is not recorded.
     */
    private static void analyseImport(CompilationContext context, Expression statement) {
        doIfMatches(IMPORT_STATEMENT, statement, elems -> {
            // Sets the shared CompilationContext instance's current expression to the head of the
            // import before resolving it.
            getInstance().currentExpression = ((Application) statement).fun;
            Expression dotPart = elems.get(0);

            String[] matchArray =
                Arrays.stream(matchTemplateRecursively(ExpressionMatcher.DOT_EXP_EXP, dotPart)).

                map(e -> ((Symbol) e).name).
                toArray(String[]::new);

            String matchStr = Arrays2.arrayToString(matchArray, "", "", ".", s -> s);

            if (context.isClassName(matchStr)) {
                context.handleImport(matchStr);
            } else if (context.isClassName(context.className.packageName + "." + matchArray[0])) {
                // Try to modify it to an innerclass.

                String innerClassName = context.className.packageName + "." + matchStr.replace('.', '$');
                if (!context.isClassName(innerClassName)) {
                    LOG.error("Couldn't find class referred to in import: " + matchStr);
                } else {
                    context.handleImport(innerClassName);
                }

            } else {
                LOG.error("Couldn't find class referred to in import: " + matchStr);
            }
        });
    }

    /**
     * Writes Java code for the provided topLevelExp.
     *
     * @param topLevelExp A Church expression corresponding to a java statement.
     */
    private void write(Expression topLevelExp) {
        // The order is fixed: names are qualified before pattern rewriting, and types are
        // registered before type checking, so the checker sees them; only the typed result is
        // written.
        Expression e1 = typeNameQualifier.qualifyTypeNames(topLevelExp);
        Expression e2 = symbolQualifier.qualifySymbols(e1);
        Expression e3 = patternMatchingRewriter.rewritePatternMatchingExpressions(e2);

        typeRegistrar.registerTypes(e3);
        Expression e4 = typeChecker.getTypedExpression(e3);

        statementWriter.writeStatement(e4);
    }

    @Override public String toString() {
        return "ToJava{" +
            "file: " + context.className.name +
            '}';
    }
}
