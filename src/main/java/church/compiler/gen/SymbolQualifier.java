/*
 * Rewrites an expression tree so that global references name their defining class, while locally
 * bound names stay as written. qualifySymbols first records a top-level generic function or type
 * definition in the context's name maps. It then copies the tree with a visitor that keeps scope
 * stacks of local variables, local functions, type parameters, pattern variables and member names
 * after a dot; a symbol found in any of these is left unqualified. Dotted chains such as a.b.c are
 * resolved by finding a class-name prefix and rebuilding the rest as qualified symbols or DOT
 * applications. A name that cannot be resolved is reported as an error, or as a warning for
 * GET_SYMBOL.
 */
package church.compiler.gen;

import church.compiler.expr.Application;
import church.compiler.expr.Expression;
import church.compiler.expr.Expressions;
import church.compiler.expr.Lambda;
import church.compiler.expr.Symbol;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static church.compiler.expr.ExpressionMatcher.DEFINE_EXP;
import static church.compiler.expr.ExpressionMatcher.DOT_EXP_SYMBOL;
import static church.compiler.expr.ExpressionMatcher.GENERIC_FUNCTION_DEFINITION3;
import static church.compiler.expr.ExpressionMatcher.SEQUENCE_BINDING_PAIR;
import static church.compiler.expr.ExpressionMatcher.TYPE_DEFINITION;
import static church.compiler.expr.ExpressionMatcher.match0;
import static church.compiler.expr.Expressions.application;
import static church.compiler.expr.Expressions.applicationToList;
import static church.compiler.expr.Expressions.getArgs;
import static church.compiler.expr.Expressions.substitute2;
import static church.compiler.gen.JavaEncoder.shouldMakeInnerClass;
import static church.compiler.gen.SymbolKind.ABSTRACT_METHOD;
import static church.compiler.parser.ChurchGrammarDelegate.DOT_SYMBOL;
import static church.compiler.parser.ChurchGrammarDelegate.GET_SYMBOL;

/**
 * Qualifies symbols.
 *
 * Maps type and abstract method symbols to the unique,
 * fully qualified name where the symbol is defined.
 *
 * All other identifiers are disambiguated contextually.
 */
public class SymbolQualifier {
    private static final Logger LOG = LogManager.getLogger(SymbolQualifier.class);

    public final CompilationContext context;

    public SymbolQualifier(CompilationContext context) {
        this.context = context;
    }

    private Symbol qualify(String qualifiedClassName, Symbol that) {
        // Prefers an existing inner class named after the symbol. Otherwise the symbol is kept and
        // given the class as its qualifier.
        String innerClassName = TypeNameQualifier.createInnerClassName(qualifiedClassName, that.name);
        if (context.isClassName2(innerClassName))
            return Symbol.get(innerClassName);
        else
            return that.withQualifier(qualifiedClassName);
    }

    /**
     * Match pattern against e and do something if it matches.
     */
    public static void doIfMatches(Expression pattern, Expression e, Consumer<List<Expression>> action) {
        List<Expression> match = match0(pattern, e);
        if (!match.isEmpty()) {
            action.accept(match);
        }
    }

    private Expression dottedExpression(String qualifiedClassName, int index, List<Symbol> segments) {
        // Folds the segments from index onward, starting from the class-name symbol. While the
        // accumulator is exactly a Symbol, the next segment is qualified against its name; once it
        // is any other expression, the next segment is joined by a DOT application.
        return new Object() {
            private Expression recurse(Expression e, int i) {
                // Once all segments are used, the accumulated expression is returned; a chain with
                // one segment and index 1 returns just the class symbol.
                if (i == segments.size()) return e;
                else {
                    Symbol next = segments.get(i);
                    return recurse(e.getClass() == Symbol.class ?
                                    qualify(((Symbol) e).name, next) :
                            application(DOT_SYMBOL, e, next)
                            , i + 1);
                }
            }
        }.recurse(Symbol.get(qualifiedClassName), index);
    }

    /**
     * Return the list of symbols in a dot-separated symbol chain
     * if e is one of these symbol chains or null otherwise.
     *
     * A symbol chain has the form a.b.c and so on...
     *
     * @param invalidAsClassName a predicate that is tested against a symbol
     *                           in the symbol chain. If the predicate tests
     *                           true, then null is returned.
     */
    private List<Symbol> getDotSeparatedSymbols(Application e,
                                                Predicate<Symbol> invalidAsClassName) {
        // Symbols build up in one list shared across the recursion, so a.b.c yields [a, b, c].
        // Only the leftmost symbol is tested with the predicate, and any node that is neither a
        // symbol nor a dot-to-symbol application yields null through the default.
        return e.accept(new Expressions.DefaultVisitor<List<Symbol>>(null) {
            private List<Symbol> symbols = new ArrayList<>();
            @Override
            public List<Symbol> of(Symbol that) {
                if (!invalidAsClassName.test(that)) {
                    symbols.add(that);
                    return symbols;
                } else return null;
            }

            @Override
            public List<Symbol> of(Application that) {
                List<Expression> match = match0(DOT_EXP_SYMBOL, that);
                if (!match.isEmpty()) {
                    Expression left = match.get(0);
                    Symbol right = (Symbol) match.get(1);
                    // The right-hand symbol is appended only after the left side has succeeded,
                    // which keeps the list in left-to-right order.
                    if (left.accept(this) != null) {
                        symbols.add(right);
                        return symbols;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Fully disambiguates all references and definitions in the
     * expression tree.
     */
    public Expression qualifySymbols(Expression e) {

        // Registers the name as an abstract method of the current class before copying; only the
        // root expression is checked, not nested ones.
        doIfMatches(GENERIC_FUNCTION_DEFINITION3, e, match -> {
            Symbol name = (Symbol) Expressions.getFun(match.get(1));
            context.simpleNameToQualifiedName(ABSTRACT_METHOD).put(name.name, context.className.name);
        });

        doIfMatches(TYPE_DEFINITION, e, match -> {
            Symbol name = (Symbol) Expressions.getFun(match.get(0));
            // The qualified name is "Outer$Name" when shouldMakeInnerClass says the type becomes
            // an inner class; otherwise the type maps to the current class itself.
            String qualifiedName = shouldMakeInnerClass(context.className.simpleName, name.name)
                    ? context.className.name + "$" + name.name
                    : context.className.name;
            context.simpleNameToQualifiedName(SymbolKind.TYPE).put(name.name, qualifiedName);
        });

        return e.accept(new Expressions.Copy() {

            private Deque<String> localTypeParameters = new ArrayDeque<>();
            private boolean definingGeneric = false;
            private boolean definingType = false;
            private Deque<String> localFunctions = new ArrayDeque<>();
            private Deque<String> localVariables = new ArrayDeque<>();
            private Deque<String> fieldsAndMethods = new ArrayDeque<>();
            private List<Expression> patternMatchingVars = new ArrayList<>(); // an outer clause's variable stays when an inner one of its name ends

            /**
             * Return true if the symbol with the given name cannot
             * be converted to a fully qualified class name.
             */
            private boolean invalidAsClassName(Symbol e) {
                // Names bound in any local scope, pattern variables (compared as whole
                // expressions), member names after a dot, and built-in language construct names
                // are all excluded from qualification.
                return localVariables.contains(e.name) ||
                        localFunctions.contains(e.name) ||
                        localTypeParameters.contains(e.name) ||
                        patternMatchingVars.contains(e) ||
                        fieldsAndMethods.contains(e.name) ||
                        CompilationContext.LANGUAGE_CONSTRUCT_TYPES.containsKey(e.name);
            }

            @Override
            public Expression of(Symbol that) {
                // Local names and symbols that already carry a qualifier are returned unchanged.
                if (invalidAsClassName(that) || that.hasQualifier()) return that;
                else {
                    String definingClassName = context.getDefiningClassNameForSymbol(that.name);
                    if (CompilationContext.isAmbiguous(definingClassName)) {
                        // Ambiguity is reported, but processing goes on with the name the context
                        // returned.
                        context.error(LOG, that, "Ambiguous symbol: '" + that.name + "'");
                    }
                    if (definingClassName == null) {
                        // With no defining class, a class in the current package is tried; for
                        // example, Foo in package p becomes the symbol p.Foo when p.Foo is a
                        // class.
                        String b = context.className.packageName + "." + that.name;
                        if (context.isClassName(b, false))
                            return Symbol.get(b);
                    }
                    if (definingClassName != null) return that.withQualifier(definingClassName);
                    else {
                        // Unbound GET_SYMBOL is only a warning; any other unbound name is an
                        // error, and the symbol is still returned unqualified.
                        if (that.name.equals(GET_SYMBOL.name)) {
                            context.warn(LOG, that, "Unbound variable: '" + that.name + "'");
                        } else {
                            context.error(LOG, that, "Unbound variable: '" + that.name + "'");
                        }
                        return that;
                    }
                }
            }

            private Expression recurseWithAdditionalTypeParameters(Application that,
                                                                   List<String> typeParameterNames) {
                // Exactly as many names are popped as were pushed, which restores the outer scope
                // even when a name repeats.
                localTypeParameters.addAll(typeParameterNames);
                Expression result = super.of(that);
                for (int i = 0; i < typeParameterNames.size(); i++) {
                    localTypeParameters.removeLast();
                }
                return result;
            }

            @Override
            public Expression of(Application that) {
                List<Expression> match = match0(SEQUENCE_BINDING_PAIR, that);
                if (!match.isEmpty()) {
                    Expression defVar = match.get(0);
                    Expression value = match.get(1);
                    Expression body = match.get(2);
                    Symbol name = (Symbol) Expressions.applicationToList(defVar).get(0);
                    // A lambda value is pushed as a local function before the value is visited, so
                    // recursive references to it stay unqualified.
                    if (value instanceof Lambda) localFunctions.addLast(name.name);
                    Expression newValue = of(value);
                    // The name becomes a local variable only after the value is copied, so a
                    // non-lambda value cannot see it, but the definition itself and the body can.
                    localVariables.addLast(name.name);
                    Expression result = substitute2(that, match, of(defVar), newValue, of(body));
                    localVariables.removeLast();
                    if (value instanceof Lambda) localFunctions.removeLast();
                    return result;
                }

                // Reference equality: only the root passed to qualifySymbols counts as top level.
                final boolean topLevel = that == e; // that is top-level statement
                List<Expression> defineMatch = match0(DEFINE_EXP, that);
                if (!defineMatch.isEmpty() && topLevel) {
                    Symbol name = (Symbol) Expressions.applicationToList(defineMatch.get(0)).get(0);
                    // The definition keeps its existing defining class only when that qualified
                    // name is generic; otherwise it is bound to the current class. The mapping
                    // then replaces any earlier one, and processing continues into the later
                    // checks.
                    String qualifier = context.getDefiningClassNameForMethodOrAbstractMethod(name.name);
                    boolean generic = context.isGeneric(name.withQualifier(qualifier));
                    if (qualifier == null || !generic) {
                        qualifier = context.className.name;
                    }
                    context.putSymbolNameToQualifierReplacingPrevious(generic, name.name, qualifier);
                }

                // A nested definition outside generic and type definitions is warned about. Its
                // value is copied before its variables are bound, and the variables go into a
                // copied deque that is swapped back afterwards.
                if (!defineMatch.isEmpty() &&
                        !topLevel && !definingGeneric && !definingType) {
                    Expression defVar = defineMatch.get(0);
                    Expression value = defineMatch.get(1);

                    context.warn(LOG, defVar, "Redundant binding. ");

                    List<Expression> variables = applicationToList(defVar);
                    value = of(value);
                    Deque<String> old = localVariables;
                    localVariables = new ArrayDeque<>(localVariables);

                    for (Expression variable : variables) {
                        if (variable instanceof Symbol) {
                            localVariables.add(((Symbol) variable).name);
                        }
                    }
                    Expression result = substitute2(that, defineMatch, of(defVar), value);
                    localVariables = old;
                    return result;
                }

                // Transformations
                List<Expression> genericMatch = match0(GENERIC_FUNCTION_DEFINITION3, that);
                // The definition's type parameter names are in scope while its whole application
                // is copied; definingGeneric stops nested definitions from taking the
                // redundant-binding path.
                if (!genericMatch.isEmpty()) {
                    List<Expression> typeParams = applicationToList(genericMatch.get(0));
                    // parse list of type params
                    List<String> typeParameterNames = typeParams.stream().map(it -> ((Symbol) it).name).collect(Collectors.toList());
                    definingGeneric = true;
                    Expression result = recurseWithAdditionalTypeParameters(that, typeParameterNames);
                    definingGeneric = false;
                    return result;
                }
                List<Expression> typeMatch = match0(TYPE_DEFINITION, that);
                if (!typeMatch.isEmpty()) {
                    // getArgs skips the type's own name, so only its parameters are added as
                    // type-parameter names.
                    List<Expression> typeParams = getArgs(applicationToList(typeMatch.get(0)));
                    List<String> names = typeParams.stream().map(it -> ((Symbol) it).name).collect(Collectors.toList());
                    definingType = true;
                    Expression result = recurseWithAdditionalTypeParameters(that, names);
                    definingType = false;
                    return result;
                }
                // Resolution order: a simple class name known to the context, then a class in the
                // current package, then successively longer prefixes. For example, with
                // java.util.List.of, "java" and "java.util" fail and "java.util.List" matches,
                // leaving "of" from index 3. If nothing resolves, the dot handling below runs.
                List<Symbol> symbolChain = getDotSeparatedSymbols(that, this::invalidAsClassName);
                if (symbolChain != null) {
                    Symbol head = symbolChain.get(0);
                    String className = context.getQualifiedClassNameFromSimpleClassName(head.name);
                    if (className != null) return dottedExpression(className, 1, symbolChain);
                    className = context.className.packageName + "." + head.name;
                    if (context.isClassName(className)) {
                        return dottedExpression(className, 1, symbolChain);
                    }
                    assert !symbolChain.isEmpty();
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < symbolChain.size(); i++) {
                        Symbol symbol = symbolChain.get(i);
                        if (b.length() != 0) {
                            b.append(".");
                        }
                        b.append(symbol.name);
                        String name = b.toString();
                        if (context.isClassName(name)) {
                            return dottedExpression(name, i + 1, symbolChain);
                        }
                    }
                }

                // visit symbol within scope of dot
                List<Expression> dotMatch = match0(DOT_EXP_SYMBOL, that);
                // The member name after the dot is pushed while the application is copied, so that
                // name is not looked up as a global.
                if (!dotMatch.isEmpty()) {
                    Symbol symbol = (Symbol) dotMatch.get(1);
                    String name = symbol.name;
                    fieldsAndMethods.addLast(name);
                    Expression result = super.of(that);
                    fieldsAndMethods.removeLast();
                    return result;
                }

                return super.of(that);
            }

            @Override
            public Expression of(Lambda that) {
                // keep track of variables
                if (that.var instanceof Symbol) {
                    // A single variable is in scope only while the lambda body is copied.
                    localVariables.addLast(((Symbol) that.var).name);
                    Expression result = super.of(that);
                    localVariables.removeLast();
                    return result;
                } else {
                    if (that.var instanceof Application) {
                        List<Expression> args = getArgs(applicationToList(that.var));
                        // A pattern lambda binds its constructor arguments. Each one is removed
                        // once afterwards, so an equal variable pushed by an enclosing pattern
                        // still counts as bound.
                        patternMatchingVars.addAll(args);
                        Expression result = super.of(that);
                        args.forEach(patternMatchingVars::remove);
                        return result;
                    }
                    return super.of(that);
                }
            }

        });
    }
}
