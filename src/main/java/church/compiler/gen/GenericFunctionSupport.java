package church.compiler.gen;

import church.compiler.expr.Expression;
import church.compiler.expr.Expressions;
import church.compiler.expr.QualifiedSymbol;
import church.compiler.expr.Symbol;
import church.compiler.reflect.Class2;
import church.compiler.reflect.Method2;
import church.compiler.type.Type;
import church.compiler.type.TypeMatcher;
import church.compiler.type.Types;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;
import church.compiler.util.TypeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds the generic functions that a definition uses to their implementations.
 *
 * A generic function used at a known type becomes a static field of its Java interface type, holding the
 * implementation: a static method found by its type, a class literal, or a call of a factory method
 * (a function whose own generic dependencies are its parameters).
 */
public class GenericFunctionSupport {
    private static final Logger LOG = LogManager.getLogger(GenericFunctionSupport.class);

    private final CompilationContext context;
    /**
     * Kept across all definitions of the context, so a function bound once is reused; its size
     * numbers each new field.
     */
    public final Map<GenericFunction, String> staticGenericFunctionToName = new HashMap<>();

    public GenericFunctionSupport(CompilationContext context) {
        this.context = context;
    }

    /**
     * @return each qualified symbol in {@code definition}, at the type at which it is used, once
     */
    public List<GenericFunction> dependencies(Expression definition) {
        List<GenericFunction> result = new ArrayList<>();
        definition.accept(new Expressions.Walk() {
            @Override
            public Void of(Symbol symbol) {
                GenericFunction function = GenericFunction.create(symbol.type, symbol);
                // Symbols without a qualifier or without a type are skipped; the list keeps
                // first-use order and drops repeats found by equals.
                if (symbol.hasQualifier() && symbol.type != null && !result.contains(function)) {
                    result.add(function);
                }
                return null;
            }
        });
        return result;
    }

    /**
     * @return the type of the Java interface of the function's declaration, with the type parameters that its use implies
     */
    public Type getSpecialisedInterface(GenericFunction function) {
        // The symbol must be a QualifiedSymbol, or the cast throws ClassCastException.
        String interfaceName = NameConverter.getInterfaceNameFromSymbol((QualifiedSymbol) function.symbol);
        Class2 declaration = context.getClass2From(interfaceName);
        Map<String, Type> bindings = context.typeMatcher.match2c(declaration.getTypeOfSingleAbstractMethodIfPresent(), function.type);
        // When the method type does not match the use, match2c gives null and the interface type
        // is left unsubstituted.
        return Types.substituteSymbols(declaration.type, bindings == null ? new HashMap<>() : bindings);
    }

    /**
     * Goes the other way from getSpecialisedInterface: rebuilds the function an interface type
     * stands for.
     */
    private GenericFunction fromInterface(Type interfaceType) {
        String interfaceName = TypeUtilities.getRawTypeName(interfaceType);
        Class2 declaration = context.getClass2From(interfaceName);
        List<Type> arguments = Types.getArgs(Types.applicationToList(interfaceType));
        Map<String, Type> bindings = new HashMap<>();
        // The i-th type argument binds the i-th declared type parameter; there may be no more
        // arguments than parameters.
        for (int i = 0; i < arguments.size(); i++) {
            bindings.put(declaration.genericTypeParameters[i], arguments.get(i));
        }
        Type type = Types.substituteSymbols(declaration.getTypeOfSingleAbstractMethodIfPresent(), bindings);
        return GenericFunction.create(type, NameConverter.getSymbolFromInterfaceName(interfaceName));
    }

    /**
     * Tried in order: a class literal, a static method of matching type, then a factory; null when
     * none applies.
     */
    private String implementation(Encoder encoder, GenericFunction function) {
        Type interfaceType = getSpecialisedInterface(function);
        List<Type> classLiteral = TypeMatcher.match(TypeMatcher.CLASS_LITERAL, interfaceType);
        if (!classLiteral.isEmpty()) {
            return encoder.getClassFactoryLiteral(classLiteral.get(0));
        }
        String className = context.findClassNameOfMatchingImplementationOf(function);
        if (className != null) {
            return encoder.getStaticMethodLiteral(className, function.symbol);
        }
        // The first factory whose every parameter can itself be implemented wins; one with any
        // unresolved parameter is skipped.
        for (Method2 factory : encoder.getMethods(interfaceType)) {
            Map<String, Type> bindings = context.typeMatcher.match2c(factory.getReturnType(), interfaceType);
            // For a factory F<List<T>> make(F<T>) used at F<List<Integer>>, T binds to Integer and
            // the argument is the implementation at F<Integer>.
            String[] arguments = Arrays.stream(factory.getParameterTypes())
                    .map(t -> implementation(encoder, fromInterface(Types.substituteSymbols(t, bindings))))
                    .toArray(String[]::new);
            if (!Arrays.asList(arguments).contains(null)) {
                return encoder.getStaticMethodInvocation(factory, arguments);
            }
        }
        return null;
    }

    /**
     * Writes a static field for each function not already bound, and records its name.
     */
    public void spewGenericFunctionDefinitions(Encoder encoder, Expression definition, GenericFunction[] functions) {
        for (GenericFunction function : functions) {
            // An inlined function needs no field.
            if (staticGenericFunctionToName.containsKey(function) || encoder.isInlined(function)) {
                continue;
            }
            String implementation = implementation(encoder, function);
            if (implementation == null) {
                // The error is reported and the loop goes on, so every missing function of the
                // definition is reported in one pass.
                context.error(LOG, function.symbol, "No implementation of " + function.symbol.name + " at type: " + context.typeToString(function.type));
                continue;
            }
            // Numbered by the map's size: the first field gets index 0, the next 1, so no two
            // share a name.
            String name = encoder.staticVarName(staticGenericFunctionToName.size());
            encoder.writeStaticVariable(getSpecialisedInterface(function), name, implementation);
            // Recorded only after the field is written, so a function that found no implementation
            // is tried again at its next use.
            staticGenericFunctionToName.put(function, name);
        }
    }
}
