/*
 * Tests the regex patterns: the Swing tree view of a pattern, and that a compact pattern keeps
 * each character's transition separate for codes above 256.
 */
package church.compiler.regex;

import org.junit.jupiter.api.Test;

import javax.swing.JTree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class PatternsTest {

    @Test
    void aPatternIsShownAsATreeOfItsCharacters() {
        JTree tree = new JTree(Patterns.treeNode("if", Patterns.pattern("if")));
        // Expanding the first three rows opens the pattern down to the node after f, so every row
        // is visible when the next loop reads them.
        for (int row = 0; row < 3; row++) {
            tree.expandRow(row);
        }
        StringBuilder rows = new StringBuilder();
        for (int row = 0; row < tree.getRowCount(); row++) {
            // Appends each row's node text, then "." for a leaf or " " otherwise; the expected
            // string contains no ".", so no visible row is a leaf.
            rows.append(tree.getPathForRow(row).getLastPathComponent()).append(tree.getModel().isLeaf(tree.getPathForRow(row).getLastPathComponent()) ? "." : " ");
        }
        // the empty sequence that ends a match is shown as "" (and so are its own children)
        assertEquals("if i f \"\" ", rows.toString());
    }

    @Test
    void aCompactPatternKeepsEachCharactersOwnTransitionBeyond256() {
        CompactPattern set = new CompactPattern(false);
        Pattern[] targets = new Pattern[300];
        // Even codes 0 to 598 each get their own target, while the odd codes between them stay
        // unset.
        for (char c = 0; c < 300; c++) {
            targets[c] = Patterns.pattern("p" + (int) c);
            set.put((char) (2 * c), targets[c]);
        }
        for (char c = 0; c < 300; c++) {
            assertSame(targets[c], set.get((char) (2 * c)));
            // Unset codes must give Patterns.EMPTY rather than null.
            assertSame(Patterns.EMPTY, set.get((char) (2 * c + 1)));
        }
    }
}
