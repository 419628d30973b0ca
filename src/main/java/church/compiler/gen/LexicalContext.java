/*
 * Records which names are local at a point of the generated code: methods, parameters, variables,
 * type parameters, and the names under which generic functions are bound. The public constructor
 * gives the empty top-level context; each withAdditional method copies only the collection it
 * extends, shares the rest and marks the result as not top level, so an outer context keeps its
 * names while an inner one sees them plus the new ones. Lookups go by name alone.
 */
package church.compiler.gen;

import church.compiler.expr.Symbol;
import church.compiler.type.TypeSymbol;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * What is local at a point of the generated code. Each {@code withAdditional...} gives a new, nested context.
 */
public class LexicalContext {
    /**
     * True only for the context from the public constructor; any derived one is false, even if
     * nothing was added.
     */
    private final boolean topLevel;
    private final Set<String> localMethods;
    private final Set<String> localParameters;
    private final Set<String> localVariables;
    private final Set<String> typeParameters;
    public final Map<GenericFunction, String> localGenericFunctionToName;

    private LexicalContext(boolean topLevel, Set<String> localMethods, Set<String> localParameters, Set<String> localVariables,
                           Set<String> typeParameters, Map<GenericFunction, String> localGenericFunctionToName) {
        this.topLevel = topLevel;
        this.localMethods = localMethods;
        this.localParameters = localParameters;
        this.localVariables = localVariables;
        this.typeParameters = typeParameters;
        this.localGenericFunctionToName = localGenericFunctionToName;
    }

    public LexicalContext() {
        // These empty collections are Java's immutable ones; every withAdditional method builds a
        // new HashSet or HashMap instead of adding to them.
        this(true, Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), Collections.emptyMap());
    }

    /**
     * Copies set before adding, so set itself is left as it was; names already present collapse
     * into one.
     */
    private static <T> Set<String> plus(Set<String> set, Collection<T> more, Function<T, String> name) {
        Set<String> result = new HashSet<>(set);
        more.forEach(t -> result.add(name.apply(t)));
        return result;
    }

    public boolean isTopLevel() {
        return topLevel;
    }

    public boolean isLocalMethod(String name) {
        return localMethods.contains(name);
    }

    /**
     * Compares only symbol.name, so a symbol of a different type with the same name still counts
     * as local.
     */
    public boolean isLocalParameter(Symbol symbol) {
        return localParameters.contains(symbol.name);
    }

    public boolean isLocalVariable(Symbol symbol) {
        return localVariables.contains(symbol.name);
    }

    public boolean isTypeParameter(TypeSymbol symbol) {
        return typeParameters.contains(symbol.name);
    }

    public LexicalContext withAdditionalLocalMethods(Collection<String> names) {
        return new LexicalContext(false, plus(localMethods, names, s -> s), localParameters, localVariables, typeParameters, localGenericFunctionToName);
    }

    public LexicalContext withAdditionalLocalMethods(String... names) {
        return withAdditionalLocalMethods(Arrays.asList(names));
    }

    public LexicalContext withAdditionalLocalParameters(Collection<Symbol> parameters) {
        return new LexicalContext(false, localMethods, plus(localParameters, parameters, s -> s.name), localVariables, typeParameters, localGenericFunctionToName);
    }

    public LexicalContext withAdditionalLocalVariable(Symbol variable) {
        return new LexicalContext(false, localMethods, localParameters, plus(localVariables, Collections.singleton(variable), s -> s.name), typeParameters, localGenericFunctionToName);
    }

    public LexicalContext withAdditionalTypeParameters(Collection<TypeSymbol> parameters) {
        return new LexicalContext(false, localMethods, localParameters, localVariables, plus(typeParameters, parameters, s -> s.name), localGenericFunctionToName);
    }

    public LexicalContext withAdditionalLocalGenericFunctionToName(Map<GenericFunction, String> names) {
        Map<GenericFunction, String> result = new HashMap<>(localGenericFunctionToName);
        // putAll lets an inner name replace the one an outer context gave an equal
        // GenericFunction, and keys are equal when both type and symbol match.
        result.putAll(names);
        return new LexicalContext(false, localMethods, localParameters, localVariables, typeParameters, result);
    }
}
