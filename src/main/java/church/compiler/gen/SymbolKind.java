package church.compiler.gen;

/**
 * Each kind has its own simple-name to qualified-name map in the compilation context.
 */
public enum SymbolKind {
    /**
     * @example functions defined with the type keyword
     */
    TYPE,

    /**
     * @example names of functions defined inside a type definition
     */
    ABSTRACT_METHOD,

    /**
     * @example names of implementations of abstract methods for records
     *          and functions defined outside of type definitions.
     */
    METHOD
}
