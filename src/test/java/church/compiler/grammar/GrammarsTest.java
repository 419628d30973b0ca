/*
 * Checks that grammar equality and hashing compare structure through cycles, so differently looped
 * graphs of the same shape match.
 */
package church.compiler.grammar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GrammarsTest {

    @Test
    void equalCyclicGrammarsAreEqualAndHashAlikeWhateverTheirCycles() {
        Terminal t = new Terminal("t");
        Union one = new Union();
        one.init(t, one);
        // first and second form a two-node cycle that unrolls to the same infinite shape as the
        // self-referring one.
        Union first = new Union(), second = new Union();
        first.init(t, second);
        second.init(t, first);
        assertTrue(Grammars.equals2(one, first));
        assertTrue(Grammars.equals2(second, one));
        assertEquals(Grammars.hashCode2(one), Grammars.hashCode2(first));
        assertEquals(Grammars.hashCode2(one), Grammars.hashCode2(second));
    }
}
