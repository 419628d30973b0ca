/*
 * Static helpers for building, taking apart, rewriting, comparing and converting type trees made
 * of symbols, constants, applications and function types. Builders fold argument lists into
 * left-nested applications or right-nested function arrows, and the list helpers flatten those
 * spines back out. Rewrites and queries are anonymous subclasses of the visitor bases declared
 * here: Walk visits every node for side effects, Copy rebuilds the tree so overrides can swap
 * nodes, and AbstractVisitor and DefaultVisitor send constant, symbol and application nodes to one
 * fallback. Conversions to and from expression trees map each node kind to its counterpart.
 */
package church.compiler.type;

import church.compiler.expr.Application;
import church.compiler.expr.Constant;
import church.compiler.expr.Expression;
import church.compiler.expr.Lambda;
import church.compiler.expr.Many;
import church.compiler.expr.Symbol;
import church.compiler.util.Arrays2;
import church.compiler.util.TypeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class Types {
    /**
     * Each name string is also the value of the matching UNKNOWN_TYPE constant below, so a
     * constant built from the same string compares equal under Types.equals.
     */
    public static final String UNKNOWN_TYPE_NAME = "Unknown Type";
    public final static String UNKNOWN_TYPE_NAME2 = "Unknown Type 2";
    public final static Type UNKNOWN_TYPE = new TypeConstant(UNKNOWN_TYPE_NAME);
    public final static Type UNKNOWN_TYPE2 = new TypeConstant(UNKNOWN_TYPE_NAME2);
    public final static TypeConstant FUNCTION = new TypeConstant("->");
    /**
     * Built once during class initialization from the wrapper-to-primitive name table, with both
     * sides turned into Church types. Lookups through substitute2 depend on how the Type classes
     * define equals and hashCode.
     */
    private static final Map<Type, Type> TO_PRIMITIVE = toPrimitive();

    private static Map<Type, Type> toPrimitive() {
        Map<Type, Type> toPrimitive = new HashMap<>();
        for (Map.Entry<String, String> entry : TypeUtilities.WRAPPER_NAME_TO_PRIMITIVE_NAME.entrySet()) {
            String wrapperName = entry.getKey();
            String primitiveName = entry.getValue();
            toPrimitive.put(
                    TypeUtilities.javaTypeNameToChurchType(wrapperName),
                    TypeUtilities.javaTypeNameToChurchType(primitiveName)
            );
        }
        return toPrimitive;
    }

    /**
     * Only symbol leaves whose name is a key are replaced; constants and unbound symbols come back
     * as the same instances. A replacement is inserted as is and is not searched again, so
     * bindings are applied in a single pass.
     */
    public static Type substituteSymbols(Type type, Map<String, Type> bindings) {
        return new SubstituteSymbols(bindings).of(type);
    }

    public static Type substituteSymbols(Type type, String name, Type value) {
        return substituteSymbols(type, Collections.singletonMap(name, value));
    }

    /**
     * Unlike the symbol and constant substitutions, the keys here are whole types, so any subtree
     * (an application or a function, not just a leaf) can be swapped out.
     */
    public static Type substitute2(Type type, Map<Type, Type> bindings) {
        return new Copy() {
            @Override
            public Type of(Type t) {
                // The lookup happens before descending: a matching node is replaced whole and its
                // children are never visited. A node with no match goes to super.of, which
                // rebuilds it and calls back into this method for each child.
                Type replacement = bindings.get(t);
                return (replacement == null) ? super.of(t) : replacement;
            }
        }.of(type);
    }

    /**
     * Every subtree equal to a wrapper's Church type is replaced by the corresponding primitive's
     * type, at any depth.
     */
    public static Type convertWrappersToPrimitives(Type type) {
        return substitute2(type, TO_PRIMITIVE);
    }

    /**
     * Constant leaves are matched by their value, not by the TypeConstant object, so a binding
     * keyed by a value applies to every constant carrying that value.
     */
    public static Type substituteConstants(Type type, Map<Object, Type> bindings) {
        return new SubstituteConstants(bindings).of(type);
    }

    /**
     * Collects distinct symbols in first-seen order as Walk visits them: application fun before
     * arg, function var before exp. For (f a) -> f the result is [f, a].
     */
    public static List<TypeSymbol> variableList(Type type) {
        List<TypeSymbol> result = new ArrayList<>();
        type.accept(new Walk() {
            @Override
            public Void of(TypeSymbol typeSymbol) {
                // Deduplication uses List.contains, so it depends on TypeSymbol's equals and costs
                // a linear scan per symbol.
                if (!result.contains(typeSymbol))
                    result.add(typeSymbol);
                return null;
            }
        });
        return result;
    }

    public static TypeSymbol[] variables(Type type) {
        return variableList(type).toArray(new TypeSymbol[]{});
    }

    /**
     * Flattens a left-nested application spine: ((F a) b) gives [F, a, b]. Only the fun side is
     * unrolled, so an argument that is itself an application stays one element. A non-application
     * type gives a one-element list.
     */
    public static List<Type> applicationToList(Type type) {
        List<Type> list = new ArrayList<>();
        type.accept(new AbstractVisitor<Void>() {
            @Override
            public Void of(TypeApplication typeApplication) {
                // Recursing on fun before adding arg keeps the head first and the arguments in the
                // order they were applied.
                of(typeApplication.fun);
                list.add(typeApplication.arg);
                return null;
            }

            @Override
            public Void defaultImplementation(Type type) {
                list.add(type);
                return null;
            }
        });
        return list;
    }

    public static Type[] applicationToArray(Type type) {
        return applicationToList(type).toArray(new Type[]{});
    }

    /**
     * Mirror of applicationToList that unrolls the arg side instead: (F (G a)) gives [F, G, a],
     * while ((F a) b) gives [(F a), b].
     */
    public static List<Type> applicationToList2(Type type) {
        List<Type> list = new ArrayList<>();
        type.accept(new AbstractVisitor<Void>() {
            @Override
            public Void of(TypeApplication typeApplication) {
                list.add(typeApplication.fun);
                of(typeApplication.arg);
                return null;
            }

            @Override
            public Void defaultImplementation(Type type) {
                list.add(type);
                return null;
            }
        });
        return list;
    }

    /**
     * Returns a view from index 1, which usually drops the head produced by applicationToList;
     * writes to the view reach the original list. An empty list fails because start 1 is past end
     * 0.
     */
    public static <T> List<T> getArgs(List<T> list) {
        return list.subList(1, list.size());
    }

    public static <T> T[] getArgs(T[] list) {
        return Arrays2.subArray(list, 1, list.length);
    }

    /**
     * Follows fun links down to the head of an application spine: ((F a) b) gives F. Any other
     * constant or symbol is returned unchanged.
     */
    public static Type getFun(Type type) {
        return type.accept(new AbstractVisitor<Type>() {
            @Override
            public Type defaultImplementation(Type type) {
                return type;
            }

            @Override
            public Type of(TypeApplication typeApplication) {
                return of(typeApplication.fun);
            }
        });
    }

    public static TypeConstant constant(Object value) {
        return new TypeConstant(value);
    }

    public static Type symbol(String name) {
        return TypeSymbol.get(name);
    }

    /**
     * Left fold: application(F, a, b) builds ((F a) b), the inverse of applicationToArray. With no
     * args, a itself is returned.
     */
    public static Type application(Type a, Type... args) {
        Type b = a;
        for (Type arg : args)
            b = new TypeApplication(b, arg);
        return b;
    }

    /**
     * Requiring x guarantees at least one application, which is why the return type can be
     * TypeApplication.
     */
    public static TypeApplication application3(Type a, Type x, Type... args) {
        TypeApplication b = new TypeApplication(a, x);
        for (Type expr : args)
            b = new TypeApplication(b, expr);
        return b;
    }

    /**
     * The first element is the head and the rest are folded in as arguments. The assert only runs
     * with assertions enabled; otherwise an empty array fails at args[0].
     */
    public static Type application0(Type... args) {
        assert args.length > 0;
        Type b = args[0];
        for (int i = 1; i < args.length; i++) {
            Type arg = args[i];
            b = new TypeApplication(b, arg);
        }
        return b;
    }

    public static Type application(Type a, List<? extends Type> args) {
        return application(a, args.toArray(new Type[]{}));
    }

    /**
     * Flattens a right-nested arrow chain: a -> (b -> c) gives [a, b, c]. The var side is not
     * unrolled, so (a -> b) -> c gives [(a -> b), c].
     */
    public static List<Type> functionToList(Type type) {
        List<Type> list = new ArrayList<>();
        type.accept(new AbstractVisitor<Void>() {
            @Override
            public Void of(FunctionType functionType) {
                list.add(functionType.var);
                of(functionType.exp);
                return null;
            }

            @Override
            public Void defaultImplementation(Type type) {
                list.add(type);
                return null;
            }
        });
        return list;
    }

    public static Type[] functionToArray(Type type) {
        return functionToList(type).toArray(new Type[]{});
    }

    /**
     * Right fold from the last parameter inward: function([a, b], c) builds a -> (b -> c). An
     * empty list returns exprType unchanged.
     */
    public static Type function(List<? extends Type> types, Type exprType) {
        Type type = exprType;
        for (int i = types.size() - 1; i >= 0; i--) {
            Type currentType = types.get(i);
            type = FunctionType.function(currentType, type);
        }
        return type;
    }

    public static Type function(Type[] types, Type exprType) {
        return function(Arrays.asList(types), exprType);
    }

    /**
     * The last element is the result type and the rest are parameters, so function(a, b, c) equals
     * a -> (b -> c), the inverse of functionToArray. A single element is returned as is; an empty
     * array fails on index -1.
     */
    public static Type function(Type... types) {
        Type type = types[types.length - 1];
        for (int i = types.length - 2; i >= 0; i--) {
            Type currentType = types[i];
            type = FunctionType.function(currentType, type);
        }
        return type;
    }

    public static Type function(List<Type> types) {
        return function(types.toArray(new Type[]{}));
    }

    /**
     * Visits every node and does nothing at the leaves; subclasses override the leaf methods to
     * collect or flag what they find.
     */
    public static class Walk extends Type.Visitor<Void> {
        @Override
        public Void of(TypeSymbol typeSymbol) {
            return null;
        }

        @Override
        public Void of(TypeConstant typeConstant) {
            return null;
        }

        @Override
        public Void of(TypeApplication typeApplication) {
            of(typeApplication.fun);
            of(typeApplication.arg);
            return null;
        }

        @Override
        public Void of(FunctionType functionType) {
            of(functionType.var);
            of(functionType.exp);
            return null;
        }
    }

    /**
     * Constant, symbol and application nodes all go to defaultImplementation, which throws unless
     * overridden. Function types are not routed here and keep the Type.Visitor behaviour, so
     * subclasses that expect them override of(FunctionType) themselves.
     */
    public static class AbstractVisitor<T> extends Type.Visitor<T> {
        public T defaultImplementation(Type type) {
            throw new UnsupportedOperationException();
        }

        @Override
        public T of(TypeConstant typeConstant) {
            return defaultImplementation(typeConstant);
        }

        @Override
        public T of(TypeSymbol typeSymbol) {
            return defaultImplementation(typeSymbol);
        }

        @Override
        public T of(TypeApplication typeApplication) {
            return defaultImplementation(typeApplication);
        }
    }

    /**
     * Turns the fallback into a fixed answer, for example false in equals, so callers override
     * only the node kinds they care about.
     */
    public static class DefaultVisitor<T> extends AbstractVisitor<T> {
        public final T defaultValue;

        public DefaultVisitor(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public T defaultImplementation(Type type) {
            return defaultValue;
        }
    }

    /**
     * Rebuilds applications and functions from copied children while returning leaves as the same
     * instances. Overriding one node kind, or the generic of, turns this into a rewrite.
     */
    public static class Copy extends Type.Visitor<Type> {
        @Override
        public Type of(TypeSymbol typeSymbol) {
            return typeSymbol;
        }

        @Override
        public Type of(TypeConstant typeConstant) {
            return typeConstant;
        }

        @Override
        public Type of(TypeApplication typeApplication) {
            // Children go through of, so an override in a subclass applies at every depth, not
            // only at the root.
            return new TypeApplication(of(typeApplication.fun), of(typeApplication.arg));
        }

        @Override
        public Type of(FunctionType functionType) {
            return FunctionType.function(of(functionType.var), of(functionType.exp));
        }
    }

    /**
     * Bindings are keyed by symbol name, so any TypeSymbol with that name matches, whichever
     * instance it is.
     */
    private static class SubstituteSymbols extends Copy {
        protected final Map<String, Type> bindings;

        public SubstituteSymbols(Map<String, Type> bindings) {
            this.bindings = bindings;
        }

        @Override
        public Type of(TypeSymbol typeSymbol) {
            return bindings.getOrDefault(typeSymbol.name, typeSymbol);
        }
    }

    private static class SubstituteConstants extends Copy {
        protected final Map<Object, Type> bindings;

        public SubstituteConstants(Map<Object, Type> bindings) {
            this.bindings = bindings;
        }

        @Override
        public Type of(TypeConstant typeConstant) {
            return bindings.getOrDefault(typeConstant.value, typeConstant);
        }
    }

    /**
     * Maps expression nodes one for one: lambdas become function types and applications become
     * type applications. A Many node has no type form and throws UnsupportedOperationException.
     */
    public static Type toTypeExpression(Expression expression) {
        return expression.accept(new Expression.Visitor2<Type>() {

            @Override
            public Type constant(Object value) {
                return new TypeConstant(value);
            }

            @Override
            public Type symbol(String value) {
                return new TypeSymbol(value);
            }

            @Override
            public Type lambda(Expression var, Expression exp) {
                return FunctionType.function(var.accept(this), exp.accept(this));
            }

            @Override
            public Type application(Expression a, Expression b) {
                return new TypeApplication(a.accept(this), b.accept(this));
            }

            @Override
            public Type many(Expression[] expressions) {
                throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * Unlike toTypeExpression, a symbol that already carries a type is replaced by that type. Only
     * a symbol with a null type becomes a TypeSymbol with its name.
     */
    public static Type toTypeExpression2(Expression expression) {
        return expression.accept(new Expression.Visitor<Type>() {

            @Override
            public Type of(Constant constant) {
                return new TypeConstant(constant.value);
            }

            @Override
            public Type of(Symbol symbol) {
                Type type = symbol.type;
                if (type == null)
                    return new TypeSymbol(symbol.name);
                return type;
            }

            @Override
            public Type of(Lambda lambda) {
                return FunctionType.function(lambda.var.accept(this), lambda.exp.accept(this));
            }

            @Override
            public Type of(Application application) {
                return new TypeApplication(application.fun.accept(this), application.arg.accept(this));
            }

            @Override
            public Type of(Many many) {
                throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * Reverse mapping from type to expression: function types become Lambda nodes and applications
     * become Application nodes. Symbols are obtained through Symbol.get rather than constructed.
     */
    public static Expression toExpression(Type type) {
        return type.accept(new Type.Visitor2<Expression>() {
            @Override
            public Expression constant(Object value) {
                return new Constant(value);
            }

            @Override
            public Expression symbol(String value) {
                return Symbol.get(value);
            }

            @Override
            public Expression lambda(Type var, Type exp) {
                return new Lambda(var.accept(this), exp.accept(this));
            }

            @Override
            public Expression application(Type a, Type b) {
                return new Application(a.accept(this), b.accept(this));
            }
        });
    }

    /**
     * Structural comparison. The outer visitor picks the node kind of type, and an inner
     * DefaultVisitor(false) checks other. Leaves compare value or name with Objects.equals, and
     * inner nodes recurse on both children.
     */
    public static boolean equals(Type type, Type other) {
        return type.accept(new AbstractVisitor<Boolean>() {
            @Override
            public Boolean of(TypeConstant first) {
                // For constant, symbol and application nodes on the other side, a kind mismatch
                // falls to the default and gives false.
                return other.accept(new DefaultVisitor<Boolean>(false) {
                    @Override
                    public Boolean of(TypeConstant typeConstant) {
                        return Objects.equals(first.value, typeConstant.value);
                    }
                });
            }

            @Override
            public Boolean of(TypeSymbol first) {
                return other.accept(new DefaultVisitor<Boolean>(false) {
                    @Override
                    public Boolean of(TypeSymbol typeSymbol) {
                        return Objects.equals(first.name, typeSymbol.name);
                    }
                });
            }

            @Override
            public Boolean of(FunctionType first) {
                return other.accept(new DefaultVisitor<Boolean>(false) {
                    @Override
                    public Boolean of(FunctionType functionType) {
                        return Types.equals(first.var, functionType.var) && Types.equals(first.exp, functionType.exp);
                    }
                });
            }

            @Override
            public Boolean of(TypeApplication first) {
                return other.accept(new DefaultVisitor<Boolean>(false) {
                    @Override
                    public Boolean of(TypeApplication typeApplication) {
                        return Types.equals(first.fun, typeApplication.fun) && Types.equals(first.arg, typeApplication.arg);
                    }
                });
            }
        });
    }

    /**
     * The tree is always walked to the end, even after a match has been found.
     */
    public static boolean containsConstantWithValue(Type type, Object constantValue) {
        // A one-element array so the anonymous Walk can set the flag; a captured local must be
        // effectively final.
        boolean[] result = {false};
        type.accept(new Walk() {
            @Override
            public Void of(TypeConstant typeConstant) {
                if (Objects.equals(typeConstant.value, constantValue))
                    result[0] = true;
                return null;
            }
        });
        return result[0];
    }

    /**
     * Only the root node is inspected. The mapper runs for a constant root, and defaultValue is
     * returned for symbol and application roots.
     */
    public static <T> T applyIfConstant(Type type, Function<TypeConstant, T> mapper, T defaultValue) {
        return type.accept(new DefaultVisitor<T>(defaultValue) {
            @Override
            public T of(TypeConstant typeConstant) {
                return mapper.apply(typeConstant);
            }
        });
    }

    /**
     * Like applyIfConstant, but the mapper runs only when the root is an application, with no
     * search below it.
     */
    public static <T> T applyIfApplication(Type type, Function<TypeApplication, T> mapper, T defaultValue) {
        return type.accept(new DefaultVisitor<T>(defaultValue) {
            @Override
            public T of(TypeApplication typeApplication) {
                return mapper.apply(typeApplication);
            }
        });
    }

    /**
     * Looks for a type variable applied to arguments, such as (m a) with m a symbol. Leaves give
     * false, and arrows and applications are searched on both sides. For ((m a) b) the outer fun
     * is not a symbol, so the search recurses into (m a) and returns true.
     */
    public static boolean hasHigherKindedTypes(Type type) {
        return type.accept(new DefaultVisitor<Boolean>(false) {
            @Override
            public Boolean of(FunctionType functionType) {
                return functionType.var.accept(this) ||
                        functionType.exp.accept(this);
            }

            @Override
            public Boolean of(TypeApplication typeApplication) {
                // Checked before recursing, so the first such application settles the answer
                // without visiting its argument.
                if (typeApplication.fun instanceof TypeSymbol) {
                    return true;
                }
                return typeApplication.fun.accept(this) || typeApplication.arg.accept(this);
            }
        });
    }

    /**
     * Drops the argument of each application whose head is a symbol, keeping only the symbol. For
     * ((m a) b) the outer node is copied, and its fun (m a) becomes m, giving (m b).
     */
    public static Type withoutHigherKindedTypes(Type type) {
        return type.accept(new Copy() {
            @Override
            public Type of(TypeApplication typeApplication) {
                // Returning fun directly means nothing inside the dropped argument is visited or
                // copied.
                if (typeApplication.fun instanceof TypeSymbol) {
                    return typeApplication.fun;
                }
                return super.of(typeApplication);
            }
        });
    }
}
