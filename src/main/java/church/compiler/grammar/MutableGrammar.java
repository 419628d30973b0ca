package church.compiler.grammar;

public abstract class MutableGrammar extends AbstractGrammar {

    /**
     * Integer.MIN_VALUE, outside any bit mask handed out below.
     */
    public static int UNSET = Integer.MIN_VALUE;

    private static int BIT = 0;

    /**
     * Each call returns a new single-bit mask, 1 up to 1 << 30; the 32nd call throws, so the sign
     * bit is never handed out.
     */
    public static int NEXT_AVAILABLE_BIT() {
        if (BIT == 31) {
            throw new RuntimeException("oof");
        }
        return 1 << BIT++;
    }

    protected int data = 0;
    protected int hashCode = UNSET;

    @Override
    public boolean containsEmptySequence() {
        return Grammars.containsEmptySequence(this);
    }

    @Override
    public boolean containsNonEmptySequence() {
        return Grammars.containsNonEmptySequence(this);
    }

    @Override
    public boolean isEmpty() {
        return Selections.isEmpty(this);
    }
}
