package church.compiler.regex;

import org.junit.jupiter.api.Test;

import javax.swing.JTree;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PatternsTest {

    @Test
    void aPatternIsShownAsATreeOfItsCharacters() {
        JTree tree = new JTree(Patterns.treeNode("if", Patterns.pattern("if")));
        for (int row = 0; row < 3; row++) {
            tree.expandRow(row);
        }
        StringBuilder rows = new StringBuilder();
        for (int row = 0; row < tree.getRowCount(); row++) {
            rows.append(tree.getPathForRow(row).getLastPathComponent()).append(tree.getModel().isLeaf(tree.getPathForRow(row).getLastPathComponent()) ? "." : " ");
        }
        // the empty sequence that ends a match is shown as "" (and so are its own children)
        assertEquals("if i f \"\" ", rows.toString());
    }
}
