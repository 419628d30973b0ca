/*
 * Turns compiler expressions into Java source through an ordered list of pattern rules. Each rule
 * pairs an ExpressionMatcher pattern with an action that hands the captured subexpressions to a
 * JavaEncoder. write tries the rules in insertion order and stops at the first one whose pattern
 * matches and whose action returns true; if none does, it logs an error. The rules are filled only
 * by createJavaStatementWriter, so that factory must be used. The writer also holds the buffers
 * and flags the encoder shares across one compilation unit, plus static helpers for spotting
 * generic types, flattening statement sequences and joining arrays.
 */
package church.compiler.gen;

import church.compiler.expr.Expression;
import church.compiler.expr.ExpressionMatcher;
import church.compiler.expr.Expressions;
import church.compiler.expr.Lambda;
import church.compiler.expr.QualifiedSymbol;
import church.compiler.expr.Symbol;
import church.compiler.type.Type;
import church.compiler.type.TypeSymbol;
import church.compiler.type.Types;
import church.compiler.util.Arrays2;
import church.compiler.util.CollectionUtilities;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import static church.compiler.expr.ExpressionMatcher.ANY_CONSTANT;
import static church.compiler.expr.ExpressionMatcher.ANY_LAMBDA;
import static church.compiler.expr.ExpressionMatcher.ANY_MANY;
import static church.compiler.expr.ExpressionMatcher.ANY_SYMBOL;
import static church.compiler.expr.ExpressionMatcher.ARRAY_GET;
import static church.compiler.expr.ExpressionMatcher.ASSERT_STATEMENT;
import static church.compiler.expr.ExpressionMatcher.BINARY_FUNCTION_APPLICATION;
import static church.compiler.expr.ExpressionMatcher.BLOCK_EXP;
import static church.compiler.expr.ExpressionMatcher.COLLECTIONS_GET;
import static church.compiler.expr.ExpressionMatcher.GENERIC_FUNCTION_DEFINITION1;
import static church.compiler.expr.ExpressionMatcher.IF_EXP;
import static church.compiler.expr.ExpressionMatcher.IMPORT_STATEMENT;
import static church.compiler.expr.ExpressionMatcher.SUPER_BINARY_FUNCTION_APPLICATION;
import static church.compiler.expr.ExpressionMatcher.TYPE_DEFINITION;
import static church.compiler.expr.ExpressionMatcher.UNARY_FUNCTION_APPLICATION;
import static church.compiler.expr.ExpressionMatcher.VARIABLE_DEFINITION;
import static church.compiler.expr.ExpressionMatcher.VISITOR_LITERAL_EXP;
import static church.compiler.expr.ExpressionMatcher.match0;
import static church.compiler.expr.Expressions.asSymbol;
import static church.compiler.expr.Expressions.functionToArray;
import static church.compiler.type.TypeMatcher.GENERIC_ARRAY_TYPE;
import static church.compiler.type.TypeMatcher.match;
import static church.compiler.type.Types.variableList;
import static church.compiler.util.Arrays2.subArray;

public class StatementWriter {

    private static final Logger LOG = LogManager.getLogger(StatementWriter.class);

    // options
    public static final boolean CREATE_CONSTRUCTORS_AS_VISITOR = false;
    public static final boolean CREATE_ARRAY_LITERALS_EXPLICITLY = false;
    public static final boolean FORCE_BRACES_IN_IF_CLAUSES = true;
    public static final boolean USE_EXPLICIT_RECEIVER_IN_RECURSIVE_CALLS = false;
    public static final boolean USE_NARY_LAMBDAS = false;

    // private constants
    private static final Symbol NON_SYMBOL_PARAMETER = new Symbol("NON_SYMBOL_PARAMETER");

    // static functions
    public static final String VISITOR_INNER_CLASS_NAME = "Visitor";
    /**
     * For example, base name "Shape" gives "Shape$Visitor", the binary-style name of the nested
     * Visitor class.
     */
    public static String getVisitorNameFromBaseName(final String baseName) {
        return baseName + "$" + VISITOR_INNER_CLASS_NAME;
    }


    // state
    private List<Rule> rules = new ArrayList<>();
    public final CompilationContext context;
    public final GenericFunctionSupport genericFunctionSupport;
    public final StringBuilder buffer = new StringBuilder();
    public final StringBuilder classInitBuffer = new StringBuilder();
    public final StringBuilder localInterfaceBuffer = new StringBuilder();
    public final StringBuilder staticGenericMethodReferences = new StringBuilder();
    /**
     * The import rule and the generic-function-definition rule set this to true; nothing in this
     * class resets it.
     */
    public boolean semicolonAlreadyWritten = false;
    public final Set<String> interfacesAlreadyWritten = new HashSet<>();
    public int localInterfaceCount = 0;

    public void writeStatics(StringBuilder out) {
        out.append(staticGenericMethodReferences);
        // The trailing newline is added only when at least one reference was collected, so an
        // empty buffer adds nothing.
        if (staticGenericMethodReferences.length() != 0) out.append("\n");
    }

    public void writeClassInitializer(StringBuilder out) {
        out.append(classInitBuffer);
    }

    public void writeLocalInterfaces(StringBuilder out) {
        out.append(localInterfaceBuffer);
    }

    public static GenericFunction toGenericFunction(Expression e) {
        return GenericFunction.create(e.type, (Symbol) e);
    }

    private static boolean hasVars(Type type) {
        // A one-element array is used because the anonymous visitor cannot assign a local
        // variable. The walk does not stop early, but any TypeSymbol node found sets the flag.
        final boolean[] result = new boolean[1];
        type.accept(new Types.Walk() {
            @Override
            public Void of(TypeSymbol that) {
                result[0] = true;
                return null;
            }
        });
        return result[0];
    }

    private static boolean isGeneric(Type type) {
        return hasVars(type);
    }

    /**
     * An empty list yields false.
     */
    public static boolean isGeneric(List<Type> types) {
        for (Type type : types) {
            if (isGeneric(type)) return true;
        }
        return false;
    }

    public static boolean isStaticGeneric(GenericFunction genericFunction) {
        // True only when none of the function's component types, as split by Types.functionToList,
        // contains a type symbol; isLocalGeneric below returns exactly the opposite.
        return Types.functionToList(genericFunction.type).stream()
                .noneMatch(StatementWriter::isGeneric);
    }

    public static boolean isLocalGeneric(GenericFunction genericFunction) {
        return Types.functionToList(genericFunction.type).stream()
                .anyMatch(StatementWriter::isGeneric);
    }

    public static boolean isExpression(Expression e) {
        // Starts as true and becomes false once any BLOCK_EXP is found in the tree.
        final boolean[] result = new boolean[] { true };
        e.accept(new Expressions.Walk() {
            @Override
            public Void of(Expression that) {
                if (!match0(ExpressionMatcher.BLOCK_EXP, that).isEmpty())
                    result[0] = false;
                return super.of(that);
            }

            // Returning null here stops the walk from entering lambda bodies, so a block inside a
            // lambda does not make the outer expression a statement.
            @Override
            public Void of(Lambda that) {
                // Don't search inside lambda expressions.
                return null;
            }
        });
        return result[0];
    }

    public static List<Expression> statementList(Expression e) {
        // Flattens a right-nested chain of SEQUENCE_PAIR applications into statements in source
        // order.
        return Expressions.rightNestedApplicationsToList(ExpressionMatcher.DEFAULT_MATCHER, ExpressionMatcher.SEQUENCE_PAIR, e);
    }

    public static <T> void writeArray(final T[] array,
                               final String left,
                               final String separator,
                               final String right,
                               final Consumer<String> writer,
                               final Consumer<T> transform) {
        // The separator goes only between elements. For example, [a, b, c] with "(", ", ", ")"
        // writes "(a, b, c)", and an empty array writes only "()".
        boolean first = true;
        writer.accept(left);
        for (T t : array) {
            if (first) {
                first = false;
            } else {
                writer.accept(separator);
            }
            transform.accept(t);
        }
        writer.accept(right);
    }

    /**
     * Private so callers use createJavaStatementWriter; an instance built without addRules has no
     * rules, and every write would only log an error.
     */
    private StatementWriter(final CompilationContext context) {
        this.context = context;
        genericFunctionSupport = new GenericFunctionSupport(context);
    }


    public static StatementWriter createJavaStatementWriter(
            final CompilationContext context) {
        final StatementWriter result = new StatementWriter(context);
        result.addRules();
        return result;
    }

    public void writeStatement(
            final Expression statement) {
        // Each top-level statement gets a fresh encoder bound to this writer and its shared
        // buffers.
        final JavaEncoder encoder = JavaEncoder.topLevelEncoder(this);
        encoder.writeStatement(statement);
    }

    public static <T> T[] replaceDot(T[] array) {
        // Drops element 0 and swaps the next two. For example, [dot, x, f, y] becomes [f, x, y].
        // It needs at least three elements: with two, index 0 reads array[2], which is out of
        // range.
        return Arrays2.create(
                (Class<T>) array.getClass().getComponentType(),
                array.length - 1,
                index -> array[index == 0 ? 2 : index == 1 ? 1 : index + 1]);
    }

    public static Symbol safeAsSymbol(Expression e) {
        return Expressions.asSymbolOrDefault(e, NON_SYMBOL_PARAMETER);
    }

    public static String safeSymbolName(Expression e) {
        return safeAsSymbol(e).name;
    }

    private void addRules() {

        rules.add(rule(ANY_SYMBOL, (encoder, expressions) -> {
            encoder.writeSymbol(asSymbol(expressions[0]));
            return true;
        }));

        rules.add(rule(ANY_CONSTANT, (encoder, expressions) -> {
            encoder.writeLiteral(expressions[0]);
            return true;
        }));

        rules.add(rule(ASSERT_STATEMENT, (encoder, expressions) -> {
            encoder.writeAssertion(encoder, expressions[0]);
            return true;
        }));

        // Writes no output; it only marks the semicolon as already handled.
        rules.add(rule(IMPORT_STATEMENT, (encoder, expressions) -> {
            semicolonAlreadyWritten = true;
            return true;
        }));

        rules.add(rule(VARIABLE_DEFINITION, (encoder, expressions) -> {
            Symbol name = asSymbol(expressions[0]);
            Expression value = expressions[1];
            // functionToArray splits the value into its parameters followed by a final body
            // element, so arity is the number of parameters.
            Expression[] functionParameters = functionToArray(value);
            int arity = functionParameters.length - 1;
            // A zero-arity value defined in this file becomes a variable declaration when its type
            // has no variables outside the encoder's type parameters. A zero-arity, unqualified
            // local generic is skipped with a warning. Everything else, including qualified
            // zero-arity generics, falls through to a function definition.
            if (arity == 0 && encoder.isDefinedInThisFile(name)) {
                // The condition holds when no type variable of the value's type is missing from
                // the encoder's type-parameter environment; a type with no variables at all
                // therefore passes.
                if (!CollectionUtilities.containsElementsSatisfying(variableList(value.type), it -> !encoder.env.isTypeParameter(it))) {
                    encoder.writeVariableDeclaration(name, value);
                    return true;
                } else {
                    if (name.getQualifierOrDefault(null) == null) {
                        LOG.warn("Ignoring local generic: " + name.name);
                        return true;
                    }
                }
            }
            // The return type is taken from the final element produced by functionToArray.
            encoder.writeFunctionDefinition(
                    name,
                    value,
                    true,
                    false,
                    functionParameters[arity].type);
            return true;
        }));

        rules.add(rule(BLOCK_EXP, (encoder, expressions) -> {
            encoder.writeBlock(expressions[0]);
            return true;
        }));

        // Shared by ARRAY_GET and COLLECTIONS_GET. It emits array indexing only when the first
        // capture has a generic array type; otherwise it returns false so that later rules get a
        // try.
        Action arrayOrCollectionsGet = (encoder, expressions) -> {
            Expression e = expressions[0];
            if (!match(GENERIC_ARRAY_TYPE, expressions[0].type).isEmpty()) {
                encoder.writeArrayGet(e, expressions[1]);
                return true;
            }
            return false;
        };

        rules.add(rule(ARRAY_GET, arrayOrCollectionsGet));

        rules.add(rule(COLLECTIONS_GET, arrayOrCollectionsGet));

        rules.add(rule(ANY_MANY, (encoder, expressions) -> {
            encoder.writeArrayLiteral(expressions[0]);
            return true;
        }));

        rules.add(rule(TYPE_DEFINITION, (encoder, expressions) -> {
            // The type name and its parameters, as a flat application list, are used to look up
            // the generated class.
            List<Expression> typeFunctionApplication = Expressions.applicationToList(expressions[0]);
            String qualifiedName = TypeRegistrar.getQualifiedClassName(context, typeFunctionApplication);
            encoder.writeTypeDefinition(context.getClass2(qualifiedName));
            return true;
        }));

        rules.add(rule(GENERIC_FUNCTION_DEFINITION1, (encoder, expressions) -> {
            // Flattens the first capture, read as a type expression, into the array of declared
            // type parameters.
            Type[] typeParameters = Types.applicationToList(Types.toTypeExpression(expressions[0])).toArray(new Type[0]);
            Symbol name = asSymbol(expressions[1]);
            encoder.writeInterface(name, typeParameters, context.getSymbolType(name));
            this.semicolonAlreadyWritten = true;
            return true;
        }));

        // Captures are taken in the order condition, then-branch, else-branch.
        rules.add(rule(IF_EXP, (encoder, expressions) -> {
            Expression condition = expressions[0];
            Expression left = expressions[1];
            Expression right = expressions[2];
            encoder.writeIf(condition, left, right, false, false);
            return true;
        }));

        rules.add(rule(ANY_LAMBDA, (encoder, expressions) -> {
            // The last element is the lambda body and the elements before it are its parameters.
            Expression[] functionParameters = functionToArray(expressions[0]);
            int arity = functionParameters.length - 1;
            encoder.writeLambda(subArray(functionParameters, 0, arity), functionParameters[arity]);
            return true;
        }));

        rules.add(rule(VISITOR_LITERAL_EXP, (encoder, expressions) -> {
            encoder.writeVisitor(expressions[0]);
            return true;
        }));

        rules.add(rule(UNARY_FUNCTION_APPLICATION, (encoder, expressions) -> {
            encoder.writeUnaryFunctionApplication(toGenericFunction(expressions[0]), expressions);
            return true;
        }));

        rules.add(rule(BINARY_FUNCTION_APPLICATION, (encoder, expressions) -> {
            encoder.writeBinaryFunctionApplication(toGenericFunction(expressions[0]), expressions);
            return true;
        }));

        rules.add(rule(SUPER_BINARY_FUNCTION_APPLICATION, (encoder, expressions) -> {
            // Flattens the applied function, then appends the two extra arguments; for example,
            // ((f a) b) c gives the terms [f, a, b, c].
            List<Expression> terms = Expressions.applicationToList(expressions[0]);
            terms.add(expressions[1]);
            terms.add(expressions[2]);
            encoder.writeFunctionApplication(terms.toArray(new Expression[0]));
            return true;
        }));
    }

    public boolean isMethod(Symbol symbol) {
        // Unqualified symbols are never methods. For qualified ones, the cast relies on
        // hasQualifier meaning the symbol is a QualifiedSymbol, and the class named by its
        // qualifier decides.
        if (!symbol.hasQualifier()) return false;
        QualifiedSymbol qualifiedSymbol = (QualifiedSymbol) symbol;
        return context.getClass2From(qualifiedSymbol.qualifier).isMethod(symbol.name);
    }

    private static class Rule {
        /**
         * Returns the captured subexpressions, or an empty list when there is no match.
         */
        private final Function<Expression, List<Expression>> matcher;
        private final Action action;

        private Rule(Function<Expression, List<Expression>> matcher, Action action) {
            this.matcher = matcher;
            this.action = action;
        }

        private boolean tryRule(final JavaEncoder encoder, final Expression e) {
            final List<Expression> result = matcher.apply(e);
            // The action runs only for a non-empty capture list; returning false passes control to
            // the next rule.
            return !result.isEmpty() && action.test(encoder, result.toArray(new Expression[0]));
        }
    }

    private interface Action {
        boolean test(JavaEncoder encoder, Expression[] expressions);
    }

    private Rule rule(
            final Expression matchExpression,
            final Action action) {
        // Wraps the pattern in match0 so that each rule tests the incoming expression against its
        // own pattern.
        return new Rule(e -> match0(matchExpression, e),
                       action);

    }

    public void write(JavaEncoder encoder, Expression e) {
        for (Rule rule : rules) {
            // The first rule whose pattern and action both succeed ends the search; when no rule
            // succeeds, nothing is written and an error is logged.
            if (rule.tryRule(encoder, e)) return;
        }
        LOG.error("Unknown expression: " + e);
    }
}
