/*
 * Static helpers that build, take apart, query and rewrite expression trees, together with the
 * base visitors they are built on. Most helpers run an anonymous visitor over the tree. Walk
 * visits every node, AbstractVisitor sends any case it does not override to defaultImplementation,
 * DefaultVisitor returns a fixed value there, and Copy rebuilds composite nodes while sharing
 * leaves. The substitution helpers extend Copy and replace nodes either by symbol name or by
 * expression key. The flattening helpers and the building helpers are inverses: applications nest
 * to the left and lambdas nest to the right.
 */
package church.compiler.expr;

import church.compiler.type.Types;
import church.compiler.util.Arrays2;
import church.compiler.util.Interval;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper methods for expressions.
 */
public class Expressions {

    /**
     * Used only by asSymbol to report an expression that is not a symbol.
     */
    private static final Logger LOG = LogManager.getLogger(Expressions.class);

    /**
     * Replace the symbols {@code A -> B, C -> D, ...} in {@code a}
     */
    public static Expression substitute(Expression a, Map<String, Expression> substitutions) {
        // A replacement value is inserted as it is and is not visited again, so symbols inside it
        // are not substituted.
        return new Substitute(substitutions).of(a);
    }

    public static Expression substitute(Expression a, String name, Expression value) {
        return substitute(a, Collections.singletonMap(name, value));
    }

    /**
     * Each node is looked up before it is copied. A hit returns the mapped value without
     * descending into it, and a miss copies the node. Matching follows the map's own key rule:
     * equality for most maps and reference identity for IdentityHashMap.
     */
    public static Expression substitute2(Expression a, Map<Expression, Expression> substitutions) {
        return new Copy() {
            @Override
            public Expression of(Expression e) {
                final Expression x = substitutions.get(e);
                return (x == null) ? super.of(e) : x;
            }
        }.of(a);
    }

    public static Expression substitute2(Expression e, List<Expression> of, Expression... to) {
        // The identity map pairs of.get(i) with to[i] by reference, so only those exact node
        // objects are replaced. If the same object is listed twice, the later pair wins.
        final Map<Expression, Expression> m = new IdentityHashMap<>();
        final int l = to.length;
        assert of.size() == l;
        for (int i = 0; i < l; ++i) {
            m.put(of.get(i), to[i]);
        }
        return substitute2(e, m);
    }

    public static Expression substitute2(Expression a, Expression x, Expression y) {
        // A singleton map matches any node equal to x through the node's equals, so reaching a
        // Many node, whose equals throws, fails the call.
        return substitute2(a, Collections.singletonMap(x, y));
    }

    public static Expression substitute3(Expression a, Expression x, Expression y) {
        // Wrapping the pair in an IdentityHashMap matches x by reference only. Equal copies
        // elsewhere are left alone, and Many nodes are compared without calling their equals.
        return substitute2(a, new IdentityHashMap<>(Collections.singletonMap(x, y)));
    }

    /**
     * @return all symbols of given {@code e}
     */
    public static Set<Symbol> variables(Expression e) {
        // The LinkedHashSet keeps first-visit order and drops duplicates by Symbol.equals. Walk
        // also visits lambda variables, so bound names are included: x -> f x gives [x, f].
        final Set<Symbol> result = new LinkedHashSet<>();
        e.accept(new Walk() {
            @Override
            public Void of(Symbol e) {
                result.add(e);
                return null;
            }
        });
        return result;
    }

    /**
     * @param e {@code ((f a) b) c ...}
     * @return {@code [f, a, b, c, ...]}
     */
    public static List<Expression> applicationToList(Expression e) {
        // The visitor recurses into fun before adding arg, so the head comes first, then the
        // arguments from left to right. ((f a) b) gives [f, a, b]. An argument that is itself an
        // application stays whole, and a non-application gives a one-element list.
        final List<Expression> r = new ArrayList<>();
        new AbstractVisitor<Void>() {
            @Override
            public Void of(Application a) {
                of(a.fun);
                r.add(a.arg);
                return null;
            }

            @Override
            public Void defaultImplementation(Expression e) {
                r.add(e);
                return null;
            }
        }.of(e);
        return r;
    }

    /**
     * @param e {@code ((f a) b) c ...}
     * @return {@code [f, a, b, c, ...]}
     */
    public static Expression[] applicationToArray(Expression e) {
        return applicationToList(e).toArray(new Expression[0]);
    }

    /**
     * @param e {@code f (a (b c))}
     * @return {@code [f, a, b, c]}
     */
    public static List<Expression> applicationToList2(Expression e) {
        // This follows the argument spine instead: each function part is added whole, and the last
        // argument ends the list.
        final List<Expression> r = new ArrayList<>();
        new AbstractVisitor<Void>() {
            @Override
            public Void of(Application a) {
                r.add(a.fun);
                of(a.arg);
                return null;
            }

            @Override
            public Void defaultImplementation(Expression e) {
                r.add(e);
                return null;
            }
        }.of(e);
        return r;
    }

    /**
     * @param l {@code [a, b, c, ...]}
     * @return {@code [b, c, ...]}
     */
    public static <T> List<T> getArgs(List<T> l) {
        // The result is a view backed by l and is not a copy. It requires at least one element.
        return l.subList(1, l.size());
    }

    /**
     * @param a {@code [a, b, c, ...]}
     * @return {@code [b, c, ...]}
     */
    public static <T> T[] getArgs(T[] a) {
        return Arrays2.subArray(a, 1, a.length);
    }

    /**
     * @param e {@code ((f a) b) c ...}
     * @return {@code f}
     * @see #applicationToList(Expression)
     */
    public static Expression getFun(Expression e) {
        // The visitor follows fun links down to the leftmost head. A non-application is returned
        // unchanged.
        return new AbstractVisitor<Expression>() {
            @Override
            public Expression of(Application a) {
                return of(a.fun);
            }

            @Override
            public Expression defaultImplementation(Expression e) {
                return e;
            }
        }.of(e);
    }

    /**
     * -1 marks an unknown bound, and the other value is taken instead. min2(-1, 5) is 5, min2(3,
     * 5) is 3, and both unknown stays -1.
     */
    private static int min2(int min, int e) {
        return min == -1 ? e : e == -1 ? min : Math.min(min, e);
    }

    public static Interval union(Interval a, Interval b) {
        // The maximum needs no special case, since -1 loses to any real end: [-1,-1] joined with
        // [3,7] gives [3,7].
        return new Interval(min2(a.min, b.min), Math.max(a.max, b.max));
    }

    /**
     * @return the interval spanning all parts of {@code e}
     */
    public static Interval getOrigin(Expression e) {
        // Leaves report their own origin. Lambdas, applications and Many nodes ignore their own
        // origin and span their children instead.
        return new AbstractVisitor<Interval>() {
            @Override
            public Interval defaultImplementation(Expression e) {
                return e.origin;
            }

            @Override
            public Interval of(Lambda e) {
                return union(of(e.var), of(e.exp));
            }

            @Override
            public Interval of(Application a) {
                return union(of(a.fun), of(a.arg));
            }

            @Override
            public Interval of(Many e) {
                // Starting from the unknown origin lets an empty Many return it unchanged.
                Interval min = Expression.UNKNOWN_ORIGIN;
                for (Expression x : e.elements) {
                    min = union(min, of(x));
                }
                return min;
            }
        }.of(e);
    }

    /**
     * {@code [f, a, b, c, ...]} -> {@code (((f a) b) c ...)}
     */
    public static Expression application(Expression e, Expression... args) {
        // The arguments are folded in from the left. With no args, e is returned as it is.
        for (Expression arg : args) {
            e = new Application(e, arg);
        }
        return e;
    }

    /**
     * {@code [f, a, b, c, ...]} -> {@code (((f a) b) c ...)}
     */
    public static Expression application0(Expression[] args) {
        // The array must be non-empty, which only the assertion checks.
        assert args.length > 0;
        Expression e = args[0];
        for (int i = 1; i < args.length; i++) {
            e = new Application(e, args[i]);
        }
        return e;
    }

    /**
     * @return {@code [x, y, z, ...]} for given {@code (x -> (y -> (z -> t)))}
     */
    public static List<Expression> functionToList(Expression e) {
        // The visitor collects the variable of each nested lambda and ends with the innermost
        // body: x -> (y -> t) gives [x, y, t].
        final List<Expression> r = new ArrayList<>();
        new AbstractVisitor<Void>() {
            @Override
            public Void of(Lambda a) {
                r.add(a.var);
                of(a.exp);
                return null;
            }

            @Override
            public Void defaultImplementation(Expression e) {
                r.add(e);
                return null;
            }
        }.of(e);
        return r;
    }

    /**
     * @return [x, y, z, ...] for given (x -> (y -> (z -> t)))
     */
    public static Expression[] functionToArray(Expression e) {
        return functionToList(e).toArray(new Expression[0]);
    }

    /**
     * @return {@code (x -> (y -> (z -> ... e)))}
     */
    public static Expression function(List<? extends Expression> args, Expression e) {
        // Wrapping from the last argument outward makes the first argument the outermost binder:
        // [x, y] with e gives x -> (y -> e). Empty args return e.
        for (int i = args.size() - 1; i >= 0; --i) {
            final Expression x = args.get(i);
            e = new Lambda(x, e);
        }
        return e;
    }

    public static Expression function(Expression[] args, Expression e) {
        return function(Arrays.asList(args), e);
    }

    public static Expression typedFunction(List<? extends Expression> args, Expression e) {
        for (int i = args.size() - 1; i >= 0; --i) {
            final Expression x = args.get(i);
            // Inner lambdas are built first, so e.type is the inner lambda's type. For [x, y], the
            // inner lambda gets Types.function(y.type, body type), and the outer lambda gets
            // Types.function(x.type, that).
            e = new Lambda(Types.function(x.type, e.type), x, e);
        }
        return e;
    }

    public static Expression typedFunction(Expression[] args, Expression e) {
        return typedFunction(Arrays.asList(args), e);
    }

    /**
     * @return {@code (x -> (y -> (z -> ... t)))} for given {@code [x, y, z, ..., t]}
     */
    public static Expression function(Expression... args) {
        // The last element is the body, and a single element is returned as it is. The array must
        // have at least one element.
        Expression e = args[args.length - 1];
        for (int i = args.length - 2; i >= 0; --i) {
            final Expression x = args[i];
            e = new Lambda(x, e);
        }
        return e;
    }

    /**
     * @return {@code (x -> (y -> (z -> ... t)))} for given {@code [x, y, z, ..., t]}
     */
    public static Expression function(List<Expression> args) {
        return function(args.toArray(new Expression[0]));
    }

    /**
     * This delegates to a's equals, so a Many on the left throws.
     */
    public static boolean isEqual(Expression a, Expression b) {
        return a.equals(b);
    }

    /**
     * @param pattern e.g. {@code (f a)}
     * @param e       e.g. {@code (f (f a))}
     * @return e.g. {@code {f, a, a}}
     */
    public static Expression[] matchTemplateRecursively(Expression pattern, Expression e) {
        // A match is expected to yield at least two parts. The first part is searched again before
        // the second is appended, so the innermost unmatched remainder comes first, followed by
        // the second parts from the innermost match outward.
        final List<Expression> r = new ArrayList<>();
        new Object() {
            void rec(Expression e) {
                final List<Expression> m = ExpressionMatcher.match0(pattern, e);
                if (!m.isEmpty()) {
                    rec(m.get(0));
                    r.add(m.get(1));
                } else {
                    r.add(e);
                }
            }
        }.rec(e);
        return r.toArray(new Expression[0]);
    }

    /**
     * Every node is visited depth-first: fun before arg, var before body, and elements in order.
     * Subclasses override a leaf case to collect from it.
     */
    public static class Walk extends Expression.Visitor<Void> {

        @Override
        public Void of(Symbol e) {
            return null;
        }

        @Override
        public Void of(Constant e) {
            return null;
        }

        @Override
        public Void of(Application a) {
            of(a.fun);
            of(a.arg);
            return null;
        }

        @Override
        public Void of(Lambda a) {
            of(a.var);
            of(a.exp);
            return null;
        }

        @Override
        public Void of(Many e) {
            for (Expression x : e.elements) {
                of(x);
            }
            return null;
        }
    }

    /**
     * Throws {@link UnsupportedOperationException} for each unimplemented method.
     */
    public static class AbstractVisitor<T> extends Expression.Visitor<T> {

        /**
         * Throwing here makes any case a subclass leaves unhandled fail loudly instead of
         * returning a value.
         */
        public T defaultImplementation(Expression e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public T of(Constant e) {
            return defaultImplementation(e);
        }

        @Override
        public T of(Symbol e) {
            return defaultImplementation(e);
        }

        @Override
        public T of(Lambda e) {
            return defaultImplementation(e);
        }

        @Override
        public T of(Application e) {
            return defaultImplementation(e);
        }

        @Override
        public T of(Many e) {
            return defaultImplementation(e);
        }
    }

    /**
     * Every case that is not overridden returns defaultValue, which may be null.
     */
    public static class DefaultVisitor<T> extends AbstractVisitor<T> {
        public final T defaultValue;

        public DefaultVisitor(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public T defaultImplementation(Expression e) {
            return defaultValue;
        }
    }

    /**
     * Composite nodes are rebuilt with the same origin and type, while symbols and constants are
     * returned as the same instances, so a copy shares its leaves with the source. Children go
     * through of(Expression), which substitute2 overrides to intercept any node.
     */
    public static class Copy extends Expression.Visitor<Expression> {

        @Override
        public Expression of(Symbol e) {
            return e;
        }

        @Override
        public Expression of(Constant e) {
            return e;
        }

        @Override
        public Expression of(Application a) {
            return new Application(a.origin, a.type, of(a.fun), of(a.arg));
        }

        @Override
        public Expression of(Lambda a) {
            return new Lambda(a.origin, a.type, of(a.var), of(a.exp));
        }

        @Override
        public Expression of(Many e) {
            return new Many(e.origin, e.type, Arrays.stream(e.elements).map(this::of).toArray(Expression[]::new));
        }
    }

    /**
     * Each Symbol whose name is bound is replaced. QualifiedSymbol inherits Symbol's accept, so it
     * is matched by name alone, whatever its qualifier.
     */
    public static class Substitute extends Copy {
        protected final Map<String, Expression> bindings;

        public Substitute(Map<String, Expression> bindings) {
            this.bindings = bindings;
        }

        @Override
        public Expression of(Symbol e) {
            final Expression x = bindings.get(e.name);
            return x == null ? e : x;
        }
    }

    public static Object constantValue(Expression e) {
        // Non-constants give null, which fails the assertion when assertions are enabled.
        // Otherwise the null is returned.
        Object r = e.accept(new DefaultVisitor<Object>(null) {
            @Override
            public Object of(Constant e) {
                return e.value;
            }
        });
        assert r != null;
        return r;
    }

    public static Symbol asSymbolOrDefault(Expression e, Symbol def) {
        // A QualifiedSymbol is accepted too, since it dispatches to of(Symbol).
        return e.accept(new DefaultVisitor<Symbol>(def) {
            @Override
            public Symbol of(Symbol e) {
                return e;
            }
        });
    }

    public static Symbol asSymbol(Expression e) {
        // A non-symbol is only logged. Callers get null back, and symbolName then throws
        // NullPointerException.
        final Symbol sym = asSymbolOrDefault(e, null);
        if (sym == null) {
            LOG.error("Symbol expected, but found: " + e);
        }
        return sym;
    }

    public static String symbolName(Expression e) {
        return asSymbol(e).name;
    }

    public static Expression[] elements(Expression e) {
        // The Many's own array is returned, so writes to it change the node.
        final Expression[] r = e.accept(new DefaultVisitor<Expression[]>(null) {
            @Override
            public Expression[] of(Many e) {
                return e.elements;
            }
        });
        assert r != null;
        return r;
    }

    public static List<Expression> rightNestedApplicationsToList(ExpressionMatcher.AtomicMatcher matcher, Expression template, Expression e) {
        // Each match adds its first part and continues on the second. Parts therefore come out
        // outermost first, and the first expression that does not match ends the list.
        final List<Expression> r = new ArrayList<>();
        new Object() {
            void rec(Expression e) {
                final List<Expression> m = ExpressionMatcher.match(matcher, template, e);
                if (m.isEmpty()) {
                    r.add(e);
                } else {
                    r.add(m.get(0));
                    rec(m.get(1));
                }
            }
        }.rec(e);
        return r;
    }
}
