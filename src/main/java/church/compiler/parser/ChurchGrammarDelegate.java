/*
 * Turns Church source text into Expression trees. data() builds one shared GrammarData on first
 * use; its init() reads the Church.bnf resource, derives a lexer from the goal rule and registers
 * an action for each grammar rule name, while read() turns each token into a numeric, string or
 * character Constant, or into an alias-resolved Symbol carrying its character interval. The
 * actions rewrite parse results into curried applications headed by marker symbols such as define,
 * if, sequence, block and type, and by the collection literal heads. Helpers fold comma lists into
 * argument chains and turn definitions of the form f x = e into define f (x -> e). toExpression is
 * the entry point and pairs the shared data with a fresh LineCounter.
 */
package church.compiler.parser;

import church.compiler.expr.Application;
import church.compiler.expr.Constant;
import church.compiler.expr.Expression;
import church.compiler.expr.ExpressionMatcher;
import church.compiler.expr.Expressions;
import church.compiler.expr.Lambda;
import church.compiler.expr.Many;
import church.compiler.expr.QualifiedSymbol;
import church.compiler.expr.Symbol;
import church.compiler.grammar.BNFReader;
import church.compiler.grammar.Grammars;
import church.compiler.io.Files;
import church.compiler.regex.Patterns;
import church.compiler.type.Type;
import church.compiler.type.Types;
import church.compiler.util.Interval;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds operator spellings, marker symbols and rewriting helpers used by the grammar actions built
 * in data().
 */
public class ChurchGrammarDelegate {

    private static final Logger LOG = LogManager.getLogger(ChurchGrammarDelegate.class);
    /**
     * Created lazily by data() on its first call and reused by every later parse; nothing in this
     * class resets it.
     */
    private static GrammarData SHARED_INSTANCE;

    private static final String BNF_RESOURCE_NAME = "Church.bnf";

    public static final String
            LANGUAGE_EXTENSION = "church";

    /**
     * SUB, DIV and XOR are the binary forms that the sum, product and symmetric_difference actions
     * use in place of the prefix operators NEG, RCP and NOT when one of those tokens stands
     * between two operands.
     */
    public static final String
            SUM = "+",
            NEG = "-",
            SUB = "$sub$",
            PRD = "*",
            RCP = "/",
            DIV = "$div$",
            POW = "^",
            DOF = "/!",
            REM = "%";
    public static final String
            NOT = "!",
            AND = "&",
            OR  = "|",
            XOR = "$xor$";
    public static final String
            EQL = "==",
            NEQ = "!=",
            GT  = ">",
            LT  = "<",
            GTE = ">=",
            LTE = "<=";
    public static final String
            IF     = "if",
            DEFINE = "=",
            ASSIGN = ":=",
            ADD    = "+=",
            REMOVE = "-=",
            ENCODE = "<<";
    public static final String
            TRUE = "true",
            FALSE = "false";

    /**
     * Maps other spellings of the logical operators to one canonical token, filled once by the
     * static block below; read() passes every token that is not a literal through resolve().
     */
    private static final Map<String, String> aliases = new HashMap<>();

    private static void addAlias(String name, String other) {
        aliases.put(name, other);
    }

    /**
     * Gives the canonical spelling for a known alias and the text unchanged otherwise, e.g. "&&"
     * and "and" both give "&", while "foo" is not a key and stays "foo".
     */
    private static String resolve(String s) {
        String resolved = aliases.get(s);
        return resolved == null ? s : resolved;
    }

    static {
        addAlias(AND,  AND);
        addAlias("&&", AND);
        addAlias("and",AND);
        addAlias(OR,   OR);
        addAlias("||", OR);
        addAlias("or", OR);
        addAlias(NOT, NOT);
        addAlias("~", NOT);
        addAlias("not", NOT);
    }

    /**
     * Heads of the applications that the grammar actions build; a define, if, sequence or block
     * form is recognised by its leading symbol.
     */
    public static final Symbol
            DEFINE_SYMBOL      = Symbol.get(DEFINE),
            IF_SYMBOL          = Symbol.get(IF),
            COMMA_SYMBOL       = Symbol.get(","),
            DOT_SYMBOL         = Symbol.get("."),
            SEQUENCE_SYMBOL    = Symbol.get("sequence"),
            BLOCK_SYMBOL       = Symbol.get("block");

    /**
     * Sentinel returned by the empty_list action; f_replace_comma compares against it by
     * reference, so an empty argument list adds no application at all.
     */
    private static final Symbol
            EMPTY_ARG_LIST_SYMBOL = Symbol.get("EMPTY_ARG_LIST");

    public static final String
            VISITORS_VISIT_METHOD_NAME             = "get",
            VISITORS_VISIT_METHOD_NAME_WITH_DEFAULT= "getOrDefault";

    public static final Symbol
            VISITORS_VISIT_METHOD_SYMBOL = Symbol.get(VISITORS_VISIT_METHOD_NAME);

    public static final String
            ARRAY_TYPE_NAME = "<ArrayTypeName>";

    private static final Symbol
            ARRAY_TYPE_SYMBOL = Symbol.get(ChurchGrammarDelegate.ARRAY_TYPE_NAME),
            ARRAY_LITERAL_SYMBOL = Symbol.get("array");

    public static final Symbol
            GET_SYMBOL = Symbol.get(VISITORS_VISIT_METHOD_NAME);

    public static final QualifiedSymbol
            ARRAY_GET_METHOD = GET_SYMBOL.withQualifier("church.lang.Array"),
            COLLECTIONS_GET_METHOD = GET_SYMBOL.withQualifier("church.util.Collections");

    public static final String
            VARARGS_TYPE_NAME = "<VarArgsTypeName>";

    private static final Symbol
            VARARGS_TYPE_SYMBOL = Symbol.get(ChurchGrammarDelegate.VARARGS_TYPE_NAME);

    public static final String
            MANY_TYPE_NAME = "<VarArgsTypeName>";

    public static final Symbol
            VISITOR_LITERAL_SYMBOL = Symbol.get("visitor-literal");

    private static final Symbol
            SET_LITERAL_SYMBOL   = Symbol.get("set"),
            EMPTY_SET_SYMBOL   = Symbol.get("empty_set"),
            VECTOR_LITERAL_SYMBOL = Symbol.get("vector");

    private static final String
            ENTRY_TYPE_NAME = "church.util.Entry";
    /**
     * Head used by toEntryExpression to turn each lambda-shaped entry of a map literal into an
     * entry call.
     */
    private static final QualifiedSymbol
            ENTRY_CONSTRUCTOR_SYMBOL = QualifiedSymbol.get(ENTRY_TYPE_NAME, "entry");
    private static final Symbol
            MAP_LITERAL_SYMBOL   = Symbol.get("map");

    public static final Symbol
            ASSERT_SYMBOL = Symbol.get("assert"),
            IMPORT_SYMBOL = Symbol.get("import"),
            DEFINE_GENERIC_FUNCTION_SYMBOL = Symbol.get("defineGenericFunction"),
            TYPE_SYMBOL = Symbol.get("type");

    /**
     * Marker heading the type-parameter chain built by the type_parameters action;
     * replaceTypeParametersSymbol and removeTypeParametersSymbol strip it again.
     */
    private static final Symbol
            TYPE_PARAMETERS_SYMBOL = Symbol.get("type_parameters");


    /**
     * Moves a declared type onto the value of a definition. The default visitor returns any other
     * expression kind unchanged.
     */
    private static Expression withType(Type type, Expression expression) {
        return expression.accept(new Expressions.DefaultVisitor<Expression>(expression) {
            @Override
            public Expression of(Symbol symbol) {
                // A Symbol or Application is rebuilt with the same parts and the new type.
                return new Symbol(type, symbol.name);
            }

            @Override
            public Expression of(Application application) {
                return new Application(type, application.fun, application.arg);
            }

            @Override
            public Expression of(Lambda lambda) {
                // A Lambda is rebuilt without a type and the visitor descends into its body, so
                // the type lands on the innermost body, e.g. for Int f x = x the value becomes x
                // -> (Int)x.
                return new Lambda(lambda.var, lambda.exp.accept(this));
            }
        });
    }

    /**
     * Rewrites a definition lhs = rhs into define(name, value) by peeling arguments off the left
     * side into lambdas. Trace for f x y = b: the left side is Application(Application(f, x), y),
     * which gives defineMacro(Application(f, x), y -> b), then defineMacro(f, x -> y -> b), and
     * finally define(f, x -> y -> b).
     */
    private static Expression defineMacro(Expression lhs, Expression rhs) {
        // A left side matching the dot pattern is rebuilt as an application of its second matched
        // term to its first and then handled like any other application.
        List<Expression> terms = ExpressionMatcher.match0(ExpressionMatcher.DOT_EXP_SYMBOL, lhs);
        if (!terms.isEmpty()) {
            return defineMacro(
                    new Application(terms.get(1), terms.get(0)),
                    rhs
            );
        }
        if (lhs instanceof Application) {
            Application application = (Application) lhs;
            return defineMacro(application.fun, new Lambda(application.arg, rhs));
        }
        if (lhs instanceof Symbol) {
            Symbol symbol = (Symbol) lhs;
            // A type written on the defined name is moved onto the value by withType, so the
            // define form always receives an untyped Symbol.
            if (lhs.isTyped()) {
                rhs = withType(symbol.type, rhs);
                symbol = Symbol.get(symbol.name);
            }
            return Expressions.application(
                    DEFINE_SYMBOL,
                    symbol,
                    rhs
            );
        }
        // Any other left-hand side is reported on standard error, and the bare right-hand side is
        // returned instead of a define form.
        System.err.println("Cannot have " + lhs + " as first term in define. ");
        return rhs;
    }

    /**
     * One constructor signature of a type declaration; the constructors action collects these in a
     * List inside a Constant, and type_declaration wraps a lone one directly in a Constant.
     */
    public static class Constructor {
        public final Expression signature;
        public Constructor(Expression signature) {
            this.signature = signature;
        }
        @Override
        public String toString() {
            return "Constructor{" +
                    "signature=" + signature +
                    '}';
        }
    }

    /**
     * Turns a call with comma-separated arguments into curried applications. The comma tree nests
     * to the left, so for f(a, b, c) the argument is ,(,(a, b), c), which gives
     * application(replaceComma(f, ,(a, b)), c) and then ((f a) b) c. A term without a comma gives
     * just f term.
     */
    private static Expression replaceComma(Expression fun, Expression term) {
        List<Expression> terms = ExpressionMatcher.match0(ExpressionMatcher.COMMA_EXP_EXP, term);
        if (!terms.isEmpty()) {
            Expression arg1 = terms.get(0);
            Expression arg2 = terms.get(1);
            return Expressions.application(
                    replaceComma(fun, arg1),
                    arg2
            );
        }
        return new Application(fun,term);
    }

    /**
     * Flattens a tree of comma applications into an array of its elements.
     */
    private static Expression[] commaSeparatedListToArray(Expression e) {
        return Expressions.matchTemplateRecursively(ExpressionMatcher.COMMA_EXP_EXP, e);
    }

    /**
     * The lambda's variable and body become the two arguments of the entry constructor.
     */
    private static Expression toEntryExpression(Lambda lambda) {
        return Expressions.application(ENTRY_CONSTRUCTOR_SYMBOL, lambda.var, lambda.exp);
    }

    /**
     * When definedSymbol is headed by the type-parameter marker, args is applied to the marker's
     * arguments instead of the marker itself; otherwise args is applied to definedSymbol as a
     * whole.
     */
    private static Expression replaceTypeParametersSymbol(Expression definedSymbol, Expression args) {

        Expression[] terms = Expressions.applicationToArray(definedSymbol);

        if (terms[0].equals(TYPE_PARAMETERS_SYMBOL))
            return Expressions.application(args, Expressions.getArgs(terms));
        else return Expressions.application(args, definedSymbol);
    }

    /**
     * Drops the type-parameter marker and rebuilds an application from its arguments alone; an
     * expression without the marker is returned as it is.
     */
    private static Expression removeTypeParametersSymbol(Expression definedSymbol) {

        Expression[] terms = Expressions.applicationToArray(definedSymbol);

        if (terms[0].equals(TYPE_PARAMETERS_SYMBOL))
            return Expressions.application0(Expressions.getArgs(terms));
        else return definedSymbol;
    }

    /**
     * terms[1] is the content between the brackets. Its comma tree is flattened and wrapped in one
     * Many, so fun always receives exactly one argument, however many elements the literal has.
     */
    private static Expression createCollectionLiteral(Symbol fun, Expression[] terms) {
        Expression[] args = commaSeparatedListToArray(terms[1]);
        return Expressions.application(fun, new Many(args));
    }

    /**
     * The anonymous subclass calls init() from its instance initializer, so the lexer and the
     * action table are filled before the instance is stored and returned.
     */
    public static GrammarData data() {
        if (SHARED_INSTANCE == null)
            SHARED_INSTANCE = new GrammarData() {

                { init(); }

                // Used for operators with both a prefix and an infix reading: terms is operand,
                // operator, operand. When the operator equals the prefix symbol a, it is swapped
                // for the binary symbol b, e.g. x - y becomes $sub$ x y, while x + y stays + x y.
                GrammarData.InternalFunction conditionallyReplaceUnaryOpInBinExp(Symbol a, Symbol b) {
                    return (terms) -> Expressions.application(
                            terms[1].equals(a)
                                    ? b
                                    : terms[1],
                            terms[0], terms[2]
                    );
                }

                @Override
                public void init() {
                    BNFReader reader = new BNFReader();
                    // Identifiers, Java-style strings and chars, and numbers all reach read() as
                    // identifier tokens, and read() then sorts them into constants and symbols.
                    reader.put("identifier", Patterns.union(Patterns.IDENTIFIER, Patterns.JAVA_STRING, Patterns.JAVA_CHAR, Patterns.NUMBER));

                    // read the BNF grammar
                    InputStream resource = ChurchGrammarDelegate.class.getResourceAsStream(ChurchGrammarDelegate.BNF_RESOURCE_NAME);
                    // Without the grammar resource nothing can be parsed, so the error is logged
                    // and the JVM exits with status 1.
                    if (resource == null) {
                        LOG.error("Couldn't find BNF resource: "+ChurchGrammarDelegate.BNF_RESOURCE_NAME);
                        System.exit(1);
                    }
                    reader.readGrammar(Files.fromStream(resource), false);
                    // The goal rule is the start rule of the whole grammar, and the lexer is
                    // derived from its expression.
                    this.expression = reader.get("goal");
                    this.lexer = Grammars.getLexer(this.expression);

                    // set actions
                    actions = new IdentityHashMap<>();
                    // common actions
                    InternalFunction f_fuse_terms_application  = (terms) -> Expressions.application(terms[0], terms[1]),
                            f_fuse_terms_infix        = (terms) -> Expressions.application(terms[1], terms[0], terms[2]);
                    // typed_identifier
                    actions.put(
                            "typed_identifier", (terms) -> {
                                // terms[0] is the type and terms[2] the annotated expression. A
                                // Symbol keeps its name, while a Lambda or Application is rebuilt
                                // with the same parts plus the type. Lambda and Application are
                                // matched by exact class, so any other expression kind, including
                                // a subclass, throws.
                                Expression expression = terms[2];
                                Type type = Types.toTypeExpression(terms[0]);
                                if (expression instanceof Symbol) {
                                    Symbol symbol = (Symbol) expression;
                                    return new Symbol(type, symbol.name);
                                } else if (expression.getClass() == Lambda.class) {
                                    Lambda al = (Lambda) expression;
                                    return new Lambda(type, al.var, al.exp);
                                } else if (expression.getClass() == Application.class) {
                                    Application ap = (Application) expression;
                                    return new Application(type, ap.fun, ap.arg);
                                } else throw new RuntimeException("Type declarations are not currently supported here. ");

                            });
                    // member_access
                    actions.put(
                            "member_access", (terms) -> Expressions.application(DOT_SYMBOL, terms[0], terms[2])
                    );
                    // parenthesised_expression, semicolon_separated_or_terminated_statement, semicolon_separated_statements
                    actions.put(
                            "parenthesised_expression",
                                    (terms) -> {
                                        // Parentheses around a sequence of statements give a block
                                        // form; a single expression is returned unwrapped, so (x)
                                        // is just x.
                                        List<Expression> shouldBeTwoExpressions = ExpressionMatcher.match0(ExpressionMatcher.SEQUENCE_PAIR, terms[1]);
                                        if (!shouldBeTwoExpressions.isEmpty())
                                            return Expressions.application(BLOCK_SYMBOL, terms[1]);
                                        else return terms[1];
                                    }
                    );
                    // Two terms mean one statement followed only by its semicolon, which gives the
                    // statement itself; otherwise the statements on either side of the separator
                    // become sequence(first, rest).
                    actions.put(
                            "semicolon_separated_or_terminated_statement",
                                    (terms) -> terms.length == 2
                                            ? terms[0]
                                            : Expressions.application(SEQUENCE_SYMBOL, terms[0], terms[2])
                    );
                    actions.put(
                            "semicolon_separated_or_terminated_statements",
                                    (terms) -> Expressions.application(SEQUENCE_SYMBOL, terms[0], terms[2])
                    );
                    actions.put(
                            "semicolon_separated_statements",
                                    (terms) -> Expressions.application(SEQUENCE_SYMBOL, terms[0], terms[2])
                    );
                    actions.put(
                            "separated_statements",
                                    (terms) -> Expressions.application(SEQUENCE_SYMBOL, terms[0], terms[2])
                    );
                    // comma_separated_statements
                    actions.put(
                            "comma_separated_statements",
                                    (terms) -> Expressions.application(COMMA_SYMBOL, terms[0], terms[2])
                    );
                    // set
                    actions.put(
                            "set", (terms) -> {
                                // An empty pair of braces has only its two delimiter tokens and
                                // gives empty_set, with an origin covering both of them.
                                if (terms.length == 2)
                                    return EMPTY_SET_SYMBOL.withOrigin(
                                            Expressions.union(terms[0].origin, terms[1].origin)
                                    );
                                // The literal's origin runs from the opening brace to the closing
                                // brace.
                                Interval origin = Expressions.union(terms[0].origin, terms[2].origin);
                                Expression[] entries = commaSeparatedListToArray(terms[1]);
                                // The kind of literal is decided by the first entry alone. A
                                // lambda that matches MAP_ENTRY makes a map, any other lambda
                                // makes a visitor literal, and a non-lambda makes a set. For a
                                // map, each entry is cast to Lambda and rebuilt as an entry call.
                                if (entries[0] instanceof Lambda) {
                                    if (!ExpressionMatcher.match0(ExpressionMatcher.MAP_ENTRY, entries[0]).isEmpty())
                                        return Expressions.application(
                                                MAP_LITERAL_SYMBOL.withOrigin(origin),
                                                new Many(
                                                    Arrays.stream(entries)
                                                            .map(e -> toEntryExpression((Lambda)e))
                                                            .toArray(Expression[]::new)
                                                )
                                        );
                                    else return Expressions.application(
                                            VISITOR_LITERAL_SYMBOL.withOrigin(origin),
                                            new Many(entries)
                                    );
                                } else return Expressions.application(
                                        SET_LITERAL_SYMBOL.withOrigin(origin),
                                        new Many(entries)
                                    );
                            }
                    );
                    // block
                    actions.put(
                            "block", (terms) -> {
                                // Same rule as parenthesised_expression: only a sequence pair is
                                // wrapped in block, and a single statement passes through.
                                Expression statements = terms[1];
                                List<Expression> shouldBeTwoExpressions = ExpressionMatcher.match0(ExpressionMatcher.SEQUENCE_PAIR, statements);
                                if (!shouldBeTwoExpressions.isEmpty())
                                    return Expressions.application(BLOCK_SYMBOL, statements);
                                else return statements;
                            }
                    );
                    // array_access
                    actions.put(
                            "array_access", (terms) -> Expressions.application(GET_SYMBOL, terms[0], terms[2])
                    );
                    // array_literal
                    actions.put(
                            "empty_array", (terms) -> Expressions.application(
                                    ARRAY_LITERAL_SYMBOL, new Many()
                            )
                    );
                    // terms[1], the separator, becomes the head over its two neighbouring
                    // elements, the same shape that comma_separated_expressions builds with
                    // f_fuse_terms_infix.
                    actions.put(
                            "array_elements", (terms) -> Expressions.application(terms[1], terms[0], terms[2])
                    );
                    // Array and vector literals both pass through createCollectionLiteral, so a
                    // three-element array literal becomes array applied to one Many holding the
                    // three elements; the empty forms build an empty Many directly.
                    actions.put(
                            "array_literal", (terms) -> createCollectionLiteral(ARRAY_LITERAL_SYMBOL, terms)
                    );
                    actions.put(
                            "empty_vector", (terms) -> Expressions.application(
                                    VECTOR_LITERAL_SYMBOL, new Many()
                            )
                    );
                    actions.put(
                            "vector_literal", (terms) -> createCollectionLiteral(VECTOR_LITERAL_SYMBOL, terms)
                    );
                    // comma_separated_expressions
                    actions.put(
                            "comma_separated_expressions", f_fuse_terms_infix
                    );
                    // argument_list
                    actions.put(
                            "empty_list", (terms) -> EMPTY_ARG_LIST_SYMBOL
                    );
                    // Keeps only the content between the parentheses; an empty pair is handled by
                    // empty_list and its sentinel.
                    actions.put(
                            "argument_list", (terms) -> terms[1]
                    );
                    // implicit_invocation, explicit_invocation
                    InternalFunction f_replace_comma = (terms) -> terms[1] == EMPTY_ARG_LIST_SYMBOL
                            ? terms[0]
                            : replaceComma(terms[0], terms[1]);
                    // Both invocation styles share f_replace_comma: f() gives f itself, f(a) gives
                    // f a, and f(a, b) gives (f a) b.
                    actions.put(
                            "implicit_invocation", f_replace_comma
                    );
                    actions.put(
                            "explicit_invocation", f_replace_comma
                    );
                    // power
                    actions.put(
                            "power", f_fuse_terms_infix
                    );
                    // prefix_operation
                    actions.put(
                            "prefix_operation", f_fuse_terms_application
                    );
                    // product
                    actions.put(
                            "product", conditionallyReplaceUnaryOpInBinExp(Symbol.get(RCP), Symbol.get(DIV))
                    );
                    // sum
                    actions.put(
                            "sum", conditionallyReplaceUnaryOpInBinExp(Symbol.get(NEG), Symbol.get(SUB))
                    );
                    // relation
                    actions.put(
                            "relation", f_fuse_terms_infix
                    );
                    // equality
                    actions.put(
                            "equality", f_fuse_terms_infix
                    );
                    // negation
                    actions.put(
                            "negation", f_fuse_terms_application
                    );
                    // conjunction
                    actions.put(
                            "conjunction", f_fuse_terms_infix
                    );
                    // symmetric_difference
                    actions.put(
                            "symmetric_difference", conditionallyReplaceUnaryOpInBinExp(Symbol.get(ChurchGrammarDelegate.NOT), Symbol.get(ChurchGrammarDelegate.XOR))
                    );
                    // disjunction
                    actions.put(
                            "disjunction", f_fuse_terms_infix
                    );
                    // ternary, Algol_if, C_if
                    actions.put(
                            "ternary", (terms) -> Expressions.application(IF_SYMBOL, terms[0], terms[2], terms[4])
                    );
                    // Each conditional syntax gives if(condition, then, else); the three syntaxes
                    // differ only in which token positions hold those three parts.
                    actions.put(
                            "Algol_if", (terms) -> Expressions.application(IF_SYMBOL, terms[1], terms[3], terms[5])
                    );
                    actions.put(
                            "C_if", (terms) -> Expressions.application(IF_SYMBOL, terms[2], terms[4], terms[6])
                    );
                    // assignment
                    actions.put(
                            "assignment", f_fuse_terms_infix
                    );
                    // definition
                    actions.put(
                            "definition", (terms) -> defineMacro(terms[0], terms[2])
                    );
                    // unary_anonymous_function
                    actions.put(
                            "unary_anonymous_function", (terms) -> new Lambda(terms[0], terms[2])
                    );
                    // postfix_operation
                    actions.put(
                            "postfix_operation", (terms) -> Expressions.application(terms[1], terms[0])
                    );
                    // statement
                    actions.put(
                            "statement", (terms) -> Expressions.application(terms[0], terms[1])
                    );
                    // type_literal
                    actions.put(
                            "type_literal", (terms) -> {
                                // A trailing [] token, or [ followed by ], marks an array type,
                                // and ... marks varargs; each wraps the element type in terms[0]
                                // with its marker. Any other form is a parameterised type, whose
                                // chain in terms[2] has the base type in terms[0] applied in place
                                // of the marker.
                                if (Symbol.get("[]").equals(terms[1]) || (Symbol.get("[").equals(terms[1]) && Symbol.get("]").equals(terms[2])))
                                    return Expressions.application(ARRAY_TYPE_SYMBOL, terms[0]);
                                else if (Symbol.get("...").equals(terms[1]))
                                    return Expressions.application(VARARGS_TYPE_SYMBOL, terms[0]);
                                else return replaceTypeParametersSymbol(terms[2], terms[0]);
                            }
                    );
                    // constant_or_function
                    actions.put(
                            "constant_or_function", (terms) -> replaceComma(terms[0], terms[1])
                    );
                    // constructors, constructor_or_constructors
                    actions.put(
                            "constructors", (terms) -> {
                                // The rule folds to the left. The first pair creates a mutable
                                // List of two Constructors inside a new Constant, and each later
                                // match appends to that same List and returns the same Constant. A
                                // Constant holding anything other than a List throws.
                                if (terms[0] instanceof Constant) {
                                    Constant constant = (Constant) terms[0];
                                    if (constant.value instanceof List)
                                        ((List) constant.value).add(new Constructor(terms[2]));
                                    else throw new UnsupportedOperationException();
                                    return constant;
                                } else {
                                    List<Constructor> list = new ArrayList<>();
                                    list.add(new Constructor(terms[0]));
                                    list.add(new Constructor(terms[2]));
                                    return new Constant(list);
                                }
                            }
                    );
                    actions.put(
                            "constructor_or_constructors", (terms) -> terms[1]
                    );
                    // type_declaration
                    actions.put(
                            "type_declaration", (terms) -> {
                                // A single constructor arrives as a plain expression and is
                                // wrapped as Constant(Constructor), so type(name, c) always
                                // receives a Constant, holding either one Constructor or a List of
                                // them.
                                Expression c = terms[3];
                                if (!(c instanceof Constant))
                                    c = new Constant(new Constructor(c));
                                return Expressions.application(TYPE_SYMBOL, terms[1], c);
                            }
                    );
                    actions.put(
                            "type_parameters",
                            (terms) -> {
                                // The marker is added only when terms[0] is not already headed by
                                // it, as judged by Expressions.getFun; terms[2] is then applied to
                                // the result.
                                Expression definedSymbol = terms[0];
                                if (!Expressions.getFun(definedSymbol).equals(TYPE_PARAMETERS_SYMBOL))
                                    definedSymbol = Expressions.application(TYPE_PARAMETERS_SYMBOL, definedSymbol);
                                return Expressions.application(definedSymbol, terms[2]);
                            }
                    );
                    // The parameter chain in terms[2] loses its marker, and terms[6] is defined as
                    // terms[4] through defineMacro; both become the arguments of
                    // defineGenericFunction.
                    actions.put(
                            "generic_function_declaration",
                            (terms) -> Expressions.application(
                                    DEFINE_GENERIC_FUNCTION_SYMBOL,
                                    removeTypeParametersSymbol(terms[2]),
                                    defineMacro(terms[6], terms[4])
                            )
                    );
                    // goal
                    actions.put(
                            "goal", (terms) -> terms[0]

                    );
                }


                @Override
                public Expression read(LineCounter counter, CharSequence characters) {
                    // One-character tokens are interned, so repeated single-character operators
                    // share one String instance.
                    String string = characters.toString();
                    if (string.length() == 1)
                        string = string.intern();

                    Interval origin = ChurchGrammarDelegate.getOrigin(counter, string);

                    // The checks run in a fixed order: INTEGER comes before the other numeric
                    // patterns, and NUMBER is the last numeric fallback, parsed as a double.
                    if(Patterns.INTEGER.contains(string)) {
                        int value = Integer.parseInt(string);
                        return new Constant(origin, value);
                    }
                    else if(Patterns.FLOAT.contains(string)) {
                        // The last character, the literal's suffix, is removed before parsing; the
                        // DOUBLE branch below does the same.
                        float value = Float.parseFloat(string.substring(0, string.length() - 1));
                        return new Constant(origin, value);
                    }
                    else if(Patterns.DOUBLE.contains(string)) {
                        double value = Double.parseDouble(string.substring(0, string.length() - 1));
                        return new Constant(origin, value);
                    }
                    else if(Patterns.HEXADECIMAL.contains(string)) {
                        // The first two characters, the prefix, are skipped and the digits are
                        // read as an unsigned base-16 value, so values above 0x7FFFFFFF wrap to
                        // negative ints, e.g. 0xFFFFFFFF gives -1.
                        int value = Integer.parseUnsignedInt(string.substring(2), 16);
                        return new Constant(origin, value);
                    }
                    else if(Patterns.NUMBER.contains(string)) {
                        double value = Double.parseDouble(string);
                        return new Constant(origin, value);
                    }
                    else if(Patterns.JAVA_STRING.contains(string)) {
                        // Only the surrounding quotes are removed; anything between them is kept
                        // as written.
                        String value = string.substring(1, string.length() - 1);
                        return new Constant(origin, value);
                    }
                    else if(Patterns.JAVA_CHAR.contains(string)) {
                        // Takes the character just before the closing quote.
                        Character value = string.charAt(string.length() - 2);
                        return new Constant(origin, value);
                    }
                    else return new Symbol(origin, ChurchGrammarDelegate.resolve(string));
                }
            };
        return SHARED_INSTANCE;
    }

    /**
     * Each call gets a fresh LineCounter, while the grammar data is shared by all calls.
     */
    public static Expression toExpression(CharSequence chars) {
        return ExpressionReader.toExpression(new LineCounter(), data(), chars);
    }

    /**
     * The interval starts at the counter's current character and ends the token's length later,
     * e.g. a 3-character token at position 10 gives 10 to 13.
     */
    private static Interval getOrigin(LineCounter counter, String text) {
        int i0 = counter.getCurrentChar();
        int i1 = i0 + text.length();
        return new Interval(i0, i1);
    }
}
