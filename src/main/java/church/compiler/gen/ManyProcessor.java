package church.compiler.gen;

import church.compiler.expr.Application;
import church.compiler.expr.Expression;
import church.compiler.expr.Expressions;
import church.compiler.expr.Lambda;
import church.compiler.expr.Many;
import church.compiler.expr.Symbol;
import church.compiler.parser.ChurchGrammarDelegate;
import church.compiler.reflect.Class2;
import church.compiler.type.Type;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a function defined by several clauses, which ToJava merges into a Many of lambdas,
 * into one function that picks the clause from its arguments: a constant parameter is compared
 * with the argument, a variable is bound to it, and the first clause that matches is taken
 * (the last one when none does); a parameter that names a constant of an enum type is a constant.
 * A unary function whose clauses match constructors of a data type that is not an enum becomes a
 * visitor literal applied to the argument.
 */
public class ManyProcessor {
    private static final Symbol EQUAL = Symbol.get(ChurchGrammarDelegate.EQL);
    private static final Symbol AND = Symbol.get(ChurchGrammarDelegate.AND);

    /**
     * @return whether {@code a} and {@code b} take parameters of different declared types:
     * implementations of a generic function at two types, rather than two clauses of one function
     */
    public static boolean isOverload(Expression a, Expression b) {
        // Both parameters must declare a type; an untyped clause never counts as an overload.
        return a instanceof Lambda && b instanceof Lambda && ((Lambda) a).var.isTyped() && ((Lambda) b).var.isTyped()
                && !((Lambda) a).var.type.equals(((Lambda) b).var.type);
    }

    public Expression handleMLambdas(Expression statement) {
        return new Expressions.Copy() {
            @Override
            public Expression of(Many many) {
                // Inner Many nodes are merged first, before this one.
                Expression[] clauses = Arrays.stream(many.elements).map(this::of).toArray(Expression[]::new);
                // A Many with any element that is not a lambda is kept, with its elements still
                // processed.
                return Arrays.stream(clauses).allMatch(c -> c instanceof Lambda) ? merge(clauses) : new Many(many.origin, many.type, clauses);
            }
        }.of(statement);
    }

    private static Expression merge(Expression[] clauses) {
        // Arity is the fewest parameters of any clause; a longer clause keeps its extra parameters
        // as a lambda in its body. Needs at least one clause.
        int arity = Arrays.stream(clauses).mapToInt(c -> Expressions.functionToList(c).size() - 1).min().getAsInt();
        Symbol[] parameters = new Symbol[arity];
        for (int i = 0; i < arity; i++) {
            // Fresh parameters $p0, $p1 and so on take the first declared type found at their
            // position among the clauses, or null.
            parameters[i] = new Symbol(typeOfParameter(clauses, i), "$p" + i);
        }
        // Needs every clause's single pattern to be an application, such as a constructor with
        // fields, or the name of a constructor that is not an enum constant.
        if (arity == 1 && Arrays.stream(clauses).allMatch(c -> ((Lambda) c).var instanceof Application || namesConstructor(((Lambda) c).var, false))) {
            Expression visitor = Expressions.application(ChurchGrammarDelegate.DOT_SYMBOL,
                    Expressions.application(ChurchGrammarDelegate.VISITOR_LITERAL_SYMBOL, new Many(clauses)),
                    ChurchGrammarDelegate.VISITORS_VISIT_METHOD_SYMBOL);
            return new Lambda(parameters[0], new Application(visitor, parameters[0]));
        }
        Expression result = null;
        // Built from the last clause back, so the first clause ends outermost and is tested first.
        for (int c = clauses.length - 1; c >= 0; c--) {
            List<Expression> parts = Expressions.functionToList(clauses[c]);
            Map<String, Expression> bindings = new HashMap<>();
            Expression condition = null;
            for (int i = 0; i < arity; i++) {
                Expression pattern = parts.get(i);
                // A plain symbol is a variable unless it names an enum constant, which is compared
                // like a literal.
                if (pattern instanceof Symbol && !namesConstructor(pattern, true)) {
                    // A name used twice in one clause binds to its later position only.
                    bindings.put(((Symbol) pattern).name, parameters[i]);
                } else {
                    Expression test = Expressions.application(EQUAL, parameters[i], pattern);
                    // Tests join from the left: (t0 and t1) and t2.
                    condition = condition == null ? test : Expressions.application(AND, condition, test);
                }
            }
            Expression body = Expressions.substitute(Expressions.function(parts.subList(arity, parts.size())), bindings);
            // The last clause is taken untested, and a clause with no test replaces all after it.
            // E.g. f 0 = 1; f n = n * f(n - 1) gives if($p0 == 0, 1, $p0 * f($p0 - 1)).
            result = result == null || condition == null ? body : Expressions.application(ChurchGrammarDelegate.IF_SYMBOL, condition, body, result);
        }
        return Expressions.function(parameters, result);
    }

    /**
     * @return whether {@code pattern} names a constructor of a data type that is an enum or, with
     * {@code ofEnum} false, one that is not
     */
    private static boolean namesConstructor(Expression pattern, boolean ofEnum) {
        // Only symbols can name constructors.
        if (!(pattern instanceof Symbol)) return false;
        CompilationContext context = CompilationContext.getInstance();
        Class2 type = context.getClass2(context.getDefiningClassNameForSymbol(((Symbol) pattern).name));
        // For an enum the constants are its fields; other data types are matched by constructor
        // name. A null Class2 gives false.
        return type != null && type.isEnum == ofEnum && (type.isEnum ? type.isField(((Symbol) pattern).name)
                : Arrays.stream(type.constructors).anyMatch(c -> c.symbol.name.equals(((Symbol) pattern).name)));
    }

    /**
     * The first typed plain symbol at position i decides; later typed ones are ignored even if
     * they differ.
     */
    private static Type typeOfParameter(Expression[] clauses, int i) {
        return Arrays.stream(clauses).map(c -> Expressions.functionToList(c).get(i))
                .filter(p -> p instanceof Symbol && p.isTyped()).map(p -> p.type).findFirst().orElse(null);
    }
}
