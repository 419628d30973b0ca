/*
 * Tracks the character offset reached in the source and the offsets of every newline seen in
 * whitespace tokens, so an offset can be turned into a row and column. Whitespace must reach it
 * through get, not advancePast alone, or its newlines go unrecorded and later rows come out too
 * small.
 */
package church.compiler.parser;

import church.compiler.regex.Patterns;
import church.compiler.regex.Token;
import church.compiler.util.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineCounter {
	private List<Integer> newLines = new ArrayList<>();
	private int currentChar = 0;
	public LineCounter() {
		// The -1 entry stands before the first character, so any offset of zero or more finds a
		// row of at least 1 and columns start at 1.
		newLines.add(-1);
	}
	public void advancePast(CharSequence sequence) {
		currentChar += sequence.length();
	}
	private void handleWhiteSpace(CharSequence sequence) {
		// record newlines
		for (int index = 0; index < sequence.length(); index++) {
			if (sequence.charAt(index) == '\n'){
				newLines.add(currentChar + index);
			}
		}
	}
	public int getCurrentChar() {
		return currentChar;
	}
	public int getLine() {
		return getRowCol(getCurrentChar())[0];
	}
    public int getColumn() {
        return getRowCol(getCurrentChar())[1];
    }
	private int[] getRowCol(int index) {
		int row = 0;
		// With newlines at [-1, 2] for the text ab, newline, c, index 3 passes both entries,
		// giving row 2 and column 3 - 2 = 1.
		while (row < newLines.size() && newLines.get(row) <= index) {
			row++;
		}
		int col = index - newLines.get(row - 1);
		return new int[]{ row, col };
	}
	public String getLocationString(int index) {
		// an index of -1 has no known location
		return index == -1 ? "[?, ?]" : Arrays.toString(getRowCol(index));
	}
	public String getOriginString(Interval interval) {
		return getLocationString(interval.min);
	}
	public Parser get(Parser parser, Token token) {
		if (token.type == Patterns.WHITE_SPACE_NEWLINE_OR_COMMENTS){
			handleWhiteSpace(token.characters);
		} else {
			parser = parser.get(token);
		}
		advancePast(token.characters);
		return parser;
	}
}
