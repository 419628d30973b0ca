package church.compiler.grammar;

/**
 * Declares no state of its own; subclasses fix their answers directly.
 */
public abstract class ImmutableGrammar extends AbstractGrammar {
}
