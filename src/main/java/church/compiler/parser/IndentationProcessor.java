package church.compiler.parser;

import church.compiler.regex.Patterns;
import church.compiler.regex.Token;
import church.compiler.util.LogManager;
import church.compiler.util.Logger;
import church.compiler.util.Strings;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.function.Function;
import java.util.regex.Pattern;

public class IndentationProcessor {
	private static final Logger LOG = LogManager.getLogger(IndentationProcessor.class);
	/**
	 * Tabs weigh far more than spaces, so any tab outranks up to 99999 spaces: "\t  " measures
	 * 100002 and "    " measures 4.
	 */
	private static final int TAB_VS_SPACE_METRIC = 100000;
	private static final boolean DEBUG = false;

	private static boolean containsBlankLine(CharSequence sequence) {
		return Pattern.compile("\\n\\s*\\n").matcher(sequence).find();
	}
	private static int indentMetric(CharSequence sequence) {
		int metric = 0;
		for (int index = 0; index < sequence.length(); index++) {
			metric += sequence.charAt(index) == '\t' ? TAB_VS_SPACE_METRIC : 1;
		}
		return metric;
	}
	private static void printAndFlush(Token token) {
		System.out.println(token.characters);
	}

	public static Function<ExpressionStream, Parser> getIndentationProcessor(GrammarData data, LineCounter lineCounter, Function<ExpressionStream, Parser> factory) {
		Token semiColonToken  = new Token(data.lexer.getPattern(";"), ";");
		Token openCurlyToken  = new Token(data.lexer.getPattern("{"), "{");
		Token closeCurlyToken = new Token(data.lexer.getPattern("}"), "}");
		// keyword token types
		church.compiler.regex.Pattern thenType   = data.lexer.getPattern("then");
		church.compiler.regex.Pattern elseType   = data.lexer.getPattern("else");
		church.compiler.regex.Pattern defineType = data.lexer.getPattern("=");
		church.compiler.regex.Pattern lambdaType = data.lexer.getPattern("->");
		return new Function<ExpressionStream, Parser>() {
			public Parser apply(ExpressionStream stream) {
				Parser nonWhiteSpaceParser = factory.apply(stream);
				return new Parser() {
					private boolean initialised = false;
					private Parser parser = nonWhiteSpaceParser;
					// Starting as a semicolon means a newline before the first real token never
					// synthesises a leading semicolon.
					private church.compiler.regex.Pattern lastNonWhitespaceTokenType = semiColonToken.type;
					// -1 means no pending block; indent metrics are never negative.
					private int pendingOpenBlock = -1;
					private Deque<Integer> autoIndentsInScope;
					private int curlyCount = 0;
					private void synthesiseToken(Token token) {
						// A synthesised token the grammar cannot take here is dropped, and the
						// last token type stays unchanged.
						if (!parser.accepts(token.type)) {
							return;
						}
						// feed the synthesised token to the parser
						parser = parser.get(token);
						lastNonWhitespaceTokenType = token.type;
					}
					private void synthesiseSemiColon() {
						if (lastNonWhitespaceTokenType != semiColonToken.type) {
							// subtle: this check is the reason we need the "lastNonWhitespaceTokenType" because the newline
							// token is not fed through this processor so we don't know the true last token in the sequence.
							synthesiseToken(semiColonToken);
						}
					}
					private Deque<Integer> getAutoIndentsInScope(int initialIndent) {
						// Only the first call fixes the base indent; later arguments are ignored.
						if (!initialised) {
							// start with one scope at initial indentation of 0 if there was no newline before the first token
							// this keeps us in-scope at the base level of indentation at the start of the sequence to be parsed.
							autoIndentsInScope = new ArrayDeque<>(Collections.singletonList(initialIndent));
							initialised = true;
						}
						return autoIndentsInScope;
					}
					@Override
					public boolean accepts(church.compiler.regex.Pattern pattern) {
						// This wrapper must stay outermost; nothing may ask it what it accepts.
						throw new UnsupportedOperationException();
					}
					@Override
					public Parser get(Token token) {
						if (token.type == Patterns.WHITE_SPACE_NEWLINE_OR_COMMENTS) {
							CharSequence characters = token.characters;
							// The returned parser is ignored because whitespace is never passed to
							// the parser; only positions advance. Synthesised tokens have no
							// source text and never move the counter.
							lineCounter.get(parser, token); // update line location info
							int newlineIndex = Strings.lastOccurrenceOf(characters, '\n');
							if (newlineIndex != -1) {
								CharSequence lastLine = characters.subSequence(newlineIndex + 1, characters.length());
								// a blank line outside explicit curly brackets resets the indentation to the base level
								boolean containsBlank = containsBlankLine(characters);
								// Example: a last line of "\t\t" gives 200000 unless a blank line
								// outside braces forces 0.
								int indent = curlyCount == 0 && containsBlank ? 0 : indentMetric(lastLine);
								Deque<Integer> indents = getAutoIndentsInScope(indent);
								int lastIndent = indents.getLast();
								if (indent == lastIndent) {
									synthesiseSemiColon();
								} else if (indent > lastIndent) {
									 // scope will be increased by the next open curly if we have one
									pendingOpenBlock = indent;
								} else {
									// The bottom scope is never popped. Inside explicit braces the
									// user's own "}" closes the block, so none is synthesised.
									while (indent < indents.getLast() && indents.size() > 1) {
										synthesiseSemiColon();
										if (curlyCount == 0) {
											synthesiseToken(closeCurlyToken);
										}
										indents.removeLast();
									}
									// A dedent landing between recorded levels ends no statement.
									if (indent == indents.getLast()) {
										synthesiseSemiColon();
									}
								}
								// No doubled semicolon results, since synthesiseSemiColon skips
								// when the last token was already one.
								if (indent == 0 && curlyCount == 0) {
									// leave any outer scope by inserting a semicolon
									synthesiseSemiColon();
								}
							}
						} else {
							// get any indent scope for the current scope
							Deque<Integer> indents = getAutoIndentsInScope(0);
							// track the depth of explicit curly brackets
							if (token.type == openCurlyToken.type) {
								// The count is updated before the pending block is checked, so an
								// explicit "{" makes curlyCount nonzero and takes the second
								// branch on the next token.
								curlyCount++;
							} else if (token.type == closeCurlyToken.type) {
								curlyCount--;
							}
							if (pendingOpenBlock != -1) {
								// If "{" cannot follow here, the deeper line is a continuation and
								// the pending level is discarded.
								if (parser.accepts(openCurlyToken.type)) {
									if (curlyCount == 0 && (
										    lastNonWhitespaceTokenType == thenType   ||
											lastNonWhitespaceTokenType == elseType   ||
											lastNonWhitespaceTokenType == defineType ||
											lastNonWhitespaceTokenType == lambdaType
									)) {
										// record that the increased level of scoping is now in effect
										indents.add(pendingOpenBlock);
										synthesiseToken(openCurlyToken);
									} else if (lastNonWhitespaceTokenType == openCurlyToken.type) {
										indents.add(pendingOpenBlock);
									}
								}
								pendingOpenBlock = -1;
							}
							parser = parser.get(token);
							lastNonWhitespaceTokenType = token.type;
							lineCounter.advancePast(token.characters);
						}
						// The wrapper stays in place with its state in fields; only the inner
						// parser is replaced.
						return this;
					}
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
					public String toString() {
						return "getWhiteSpaceAwareParser{" +
								"parser=" + parser +
								'}';
					}
				};
			}
		};
	}
}
