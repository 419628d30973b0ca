/*
 * Builds one combined pattern from an array of token patterns, in which each pattern i may be
 * followed by the escape character and then the character with code i. getIndex runs that union
 * over an input and then over the escape character, and the first transition left gives the index
 * of a matching pattern. getPattern maps that index back to the pattern array.
 */
package church.compiler.regex;

import church.compiler.util.IdentityHashSet;

import java.util.Collection;
import java.util.Set;

public class Lexer {

    public static final char DEFAULT_ESCAPE = 255;

    private final Pattern[] patterns;

    private final char escape;

    /**
     * Because each pattern i carries an optional escape-then-i tail, a matched input can be
     * followed through the escape character to read which pattern accepted it.
     */
    public final Pattern union;

    private Lexer(Pattern[] patterns, char escape) {
        this.patterns = patterns;
        this.escape = escape;
        union = indexedUnion(patterns, escape);
    }

    public Lexer(Pattern[] patterns) {
        this(patterns, DEFAULT_ESCAPE);
    }

    private static Pattern indexedUnion(Pattern[] patterns, char c) {
        // Indices are written as single characters (char) i, and the assertion caps the count at
        // 255 patterns.
        assert patterns.length < 256;
        Pattern result = Patterns.EMPTY;
        for (int i = 0; i < patterns.length; i++) {
            // Example: with escape 255 and patterns [a, b], the result accepts a, a followed by
            // 255 and char 0, b, and b followed by 255 and char 1.
            result = Patterns.union(Patterns.append(patterns[i], Patterns.optional(Patterns.append(c,
                                                                                                  Patterns.pattern((char) i)))),
                                    result);
        }
        return result;
    }

    /**
     * Throws if any pattern overlaps the union of the patterns before it, so passing means no
     * input is accepted by two patterns.
     */
    private static void check(Pattern[] patterns) {
        Pattern accum = Patterns.EMPTY;
        for (Pattern pattern : patterns) {
            if (Patterns.intersects(pattern, accum)) {
                throw new RuntimeException("oof");
            }
            accum = Patterns.union(pattern, accum);
        }
    }

    /**
     * Counts the transitions that copyInto hands to it and remembers the target of the last one.
     */
    private static class BranchDetector implements Pattern.Mutable {

        int transitionCount;

        Pattern last;

        @Override
        public void put(char c, Pattern last) {
            transitionCount++;
            this.last = last;
        }

    }

    /**
     * Follows the pattern one transition at a time and returns false as soon as a state has more
     * than one outgoing transition; reaching a state with no non-empty sequence returns true.
     */
    private static boolean containsOneElement(Pattern pattern) {
        BranchDetector branchDetector = new BranchDetector();
        while (pattern.containsNonEmptySequence()) {
            pattern.copyInto(branchDetector);
            if (branchDetector.transitionCount > 1) {
                return false;
            } else {
                pattern = branchDetector.last;
                // Resets the count so the next state starts from zero; last is overwritten by the
                // next copyInto.
                branchDetector.transitionCount = 0;
            }
        }
        return true;
    }

    private static Set<Pattern> singletons(Pattern[] patterns) {
        Set<Pattern> set = new IdentityHashSet<>();
        for (Pattern pattern : patterns) {
            if (containsOneElement(pattern)) {
                set.add(pattern);
            }
        }
        return set;
    }

    /**
     * Returns a copy of the array in which each pattern that is not single-path has the union of
     * the single-path patterns removed. Array order and length are kept, and the input array is
     * left unchanged.
     */
    private static Pattern[] makeDistinct(Pattern[] patterns) {
        Pattern[] result = new Pattern[patterns.length];
        System.arraycopy(patterns, 0, result, 0, patterns.length);
        Collection<Pattern> singletonSet = singletons(patterns);
        Pattern singletonUnion = Patterns.union(singletonSet.toArray(new Pattern[0]));
        for (int i = 0; i < result.length; i++) {
            Pattern current = result[i];
            if (!singletonSet.contains(current)) {
                if (Patterns.intersects(current, singletonUnion)) {
                    result[i] = Patterns.setdiff(current, singletonUnion);
                }
            }
        }
        return result;
    }

    public int getIndex(CharSequence sequence) {
        Footprint footprint = new Footprint();
        // Advances the union over the whole sequence and then over the escape character, then
        // takes the first marker transition reported as the index; if none is reported, the result
        // stays Footprint.UNSET (255).
        Patterns.get(union, sequence).get(escape).copyInto(footprint);
        return footprint.c;
    }

    public Pattern getPattern(CharSequence sequence) {
        int index = getIndex(sequence);
        // UNSET maps to EMPTY instead of being used as an array index.
        return index == Footprint.UNSET ? Patterns.EMPTY : patterns[index];
    }

    /**
     * Keeps only the first character offered; when the state is a DefaultPattern or
     * CompactPattern, copyInto's ascending order makes that the lowest marker index.
     */
    private static class Footprint implements Pattern.Mutable {

        private static char UNSET = 255;

        public char c = UNSET;

        @Override
        public void put(char c, Pattern pattern) {
            if (this.c == UNSET) {
                this.c = c;
            }
        }

    }

}
