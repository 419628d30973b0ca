/*
 * Wraps a parser so every token, whitespace included, passes through a LineCounter, which records
 * newlines and offsets and forwards only non-whitespace tokens to the wrapped parser.
 */
package church.compiler.parser;

import church.compiler.regex.Pattern;
import church.compiler.regex.Token;

public class Parsers {
	public static Parser getWhiteSpaceAwareParser(Parser nonWhiteSpaceParser, LineCounter lineCounter) {
		return new Parser() {
			private Parser parser = nonWhiteSpaceParser;
			@Override
			public boolean isEmpty() {
				return parser.isEmpty();
			}
			@Override
			public boolean containsEmptySequence() {
				return parser.containsEmptySequence();
			}
			@Override
			public boolean containsNonEmptySequence() {
				return parser.containsNonEmptySequence();
			}
			@Override
			public boolean accepts(Pattern pattern) {
				throw new UnsupportedOperationException();
			}
			@Override
			public Parser get(Token token) {
				// The wrapper returns itself and swaps in whatever inner state the counter hands
				// back, so callers keep using one object.
				parser = lineCounter.get(parser, token);
				return this;
			}
			@Override
			public String toString() {
				return "getWhiteSpaceAwareParser{" +
						"parser=" + parser +
		                '}';
			}
		};
	}
}
