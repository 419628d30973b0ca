/*
 * Incremental parser: get consumes one token and returns the state to continue with.
 */
package church.compiler.parser;

import church.compiler.regex.Pattern;
import church.compiler.regex.Token;

public interface Parser {
	boolean isEmpty();
	boolean containsEmptySequence();
	boolean containsNonEmptySequence();
	boolean accepts(Pattern pattern);
	Parser get(Token token);
}
