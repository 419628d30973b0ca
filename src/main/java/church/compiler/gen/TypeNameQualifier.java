package church.compiler.gen;

import church.compiler.expr.Application;
import church.compiler.expr.Expression;
import church.compiler.expr.ExpressionMatcher;
import church.compiler.expr.Expressions;
import church.compiler.expr.Lambda;
import church.compiler.expr.Symbol;
import church.compiler.reflect.Class2;
import church.compiler.type.Type;
import church.compiler.type.TypeApplication;
import church.compiler.type.TypeSymbol;
import church.compiler.type.Types;
import church.compiler.util.Arrays2;
import church.compiler.util.Logger;

import java.util.List;

import static church.compiler.expr.Expression.UNKNOWN_ORIGIN;
import static church.compiler.expr.ExpressionMatcher.match0;
import static church.compiler.expr.Expressions.applicationToList;
import static church.compiler.expr.Expressions.substitute2;
import static church.compiler.type.Types.UNKNOWN_TYPE;
import static church.compiler.type.Types.toExpression;
import static church.compiler.type.Types.toTypeExpression2;
import static church.compiler.util.LogManager.getLogger;
import static church.compiler.util.TypeUtilities.javaTypeNameToChurchType;

/**
 * Rewrites the simple type names in a subexpression to fully qualified names.
 *
 */
public class TypeNameQualifier {
    private static final Logger LOG = getLogger(TypeNameQualifier.class);

    /**
     * Java's separator in the binary names of nested classes: createInnerClassName("a.B", "C")
     * gives "a.B$C".
     */
    private static final char CLASS_INNER_CLASS_SEPARATOR = '$';

    public final CompilationContext context;

    public TypeNameQualifier(CompilationContext context) {
        this.context = context;
    }

    /**
     * Given a {@link CompilationContext}, a list valid TypeSymbol names (for example if a type {@code A}
     *  is defined as a type parameter in a generic function defintion) and a Church type,
     * return a new type derived from {@code type} where the all the TypeSymbol names that are
     *  not contained in {@code typeParameters} are rewritten to their qualified names.
     *
     * @param typeParameters TypeSymbol names that should not be rewritten.
     * @param type A Church type.
     */
    public static Type qualifyTypeNames0(CompilationContext context, String[] typeParameters, Type type) {
        // Names in typeParameters stay as written. A dotted name counts as already qualified, and
        // a simple one is looked up in context. A name that stays unknown becomes UNKNOWN_TYPE and
        // can be reported twice, once for the lookup and once for the definition check.
        return type.accept(new Types.Copy() {
            // True only outside any TypeApplication. There, a name with a Class2 is replaced by
            // that class's own type.
            boolean couldBeRaw = true;

            @Override public Type of(TypeSymbol typeSymbol) {
                String typeName = typeSymbol.name;

                if (Arrays2.contains(typeParameters, typeName)) {
                    return typeSymbol;
                } else {
                    String qualifiedClassName;

                    if (typeName.contains(".")) {
                        // This could be a type like "church.Lang.String".
                        qualifiedClassName = typeName;
                    } else {
                        // Try to resolve a simple class name like "String".
                        qualifiedClassName = context.getQualifiedClassNameFromSimpleClassName(typeName);
                    }

                    if (qualifiedClassName == null) {
                        // Fall back to the name as written.
                        LOG.error(context.getLocationDescription(UNKNOWN_ORIGIN) + ": " + "Undefined type: " + typeName);
                        qualifiedClassName = typeName;
                    }

                    if (couldBeRaw) {
                        Class2 class2 = context.getOrDefaultClass2(qualifiedClassName, null);

                        if (class2 != null) {
                            // This is a fully qualified name of a class. Return that class's type.
                            return class2.type;
                        }
                    }

                    if (context.isClassNameDefined(qualifiedClassName)) {
                        // Convert the Java type name to a Church type.
                        return javaTypeNameToChurchType(qualifiedClassName);
                    }

                    LOG.error("Type is not defined: " + qualifiedClassName);

                    return UNKNOWN_TYPE;
                }
            }

            @Override public Type of(TypeApplication typeApplication) {
                // Inside an application, its name and arguments are converted from their Java
                // names and never swapped for a Class2 type. The old flag is restored so nested
                // applications leave the outer state as it was.
                boolean couldBeRawOld = couldBeRaw;
                couldBeRaw = false;
                Type result = super.of(typeApplication);
                couldBeRaw = couldBeRawOld;
                return result;
            }
        });
    }

    public static String createInnerClassName(String className, String innerClassName) {
        return className + CLASS_INNER_CLASS_SEPARATOR + innerClassName;
    }

    /**
     * Qualifies type names in a subexp by converting type
     *  names to (if necessary) qualified type names that can be used to refer to the class without
     * confusion (given import statements, and package membership).
     */
    protected Expression qualifyTypeNames(Expression exp) {
        String[] typeParameters = new String[0];

        List<Expression> funTemplateMatch = match0(ExpressionMatcher.GENERIC_FUNCTION_DEFINITION1, exp);

        // Match 0 holds the type parameter names and match 2 the type template. The template is
        // qualified with those names excluded and put back into exp.
        if (!funTemplateMatch.isEmpty()) {
            // The type parameters of a generic function definition are not qualified.
            typeParameters =
                    applicationToList(funTemplateMatch.get(0)).
                    stream().map(e -> ((Symbol) e).name).toArray(String[]::new);

            Expression classTypeTemplate = funTemplateMatch.get(2);
            Type fullType = toTypeExpression2(classTypeTemplate);
            Type fullType2 = qualifyTypeNames0(context, typeParameters, fullType);
            Expression newClassTypeTemplate = toExpression(fullType2);
            exp = substitute2(exp, classTypeTemplate, newClassTypeTemplate);
        }

        // The same parameter names stay unqualified in every typed node below.
        final String[] finalTypeParameters = typeParameters;

        // Only typed nodes are rebuilt with qualified types and their names unchanged; an untyped
        // Symbol is returned as it is.
        return exp.accept(new Expressions.Copy() {
            @Override
            public Expression of(Symbol symbol) {
                if (symbol.isTyped()) {
                    return new Symbol(qualifyTypeNames0(context, finalTypeParameters, symbol.type), symbol.name);
                }
                return symbol;
            }

            @Override
            public Expression of(Lambda lambda) {
                if (lambda.isTyped()) {
                    return new Lambda(
                            qualifyTypeNames0(context, finalTypeParameters, lambda.type),
                            of(lambda.var),
                            of(lambda.exp)
                    );
                }
                return super.of(lambda);
            }

            @Override
            public Expression of(Application application) {
                if (application.isTyped()) {
                    return new Application(
                            qualifyTypeNames0(context, finalTypeParameters, application.type),
                            of(application.fun),
                            of(application.arg)
                    );
                }
                return super.of(application);
            }
        });
    }
}
