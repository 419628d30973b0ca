/*
 * Lets subclasses supply only getChildCount and getChildAt, deriving the other TreeNode methods
 * from them.
 */
package church.compiler.regex;

import javax.swing.tree.TreeNode;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A TreeNode whose subclasses give only their children, so that a JTree can show it.
 */
public abstract class AbstractTreeNode implements TreeNode {

    @Override
    public TreeNode getParent() {
        // Nodes do not track a parent, so upward navigation from any node stops here.
        return null;
    }

    @Override
    public int getIndex(TreeNode node) {
        // Rebuilds the child list on each call, so the lookup is linear; a node that is not a
        // child gives -1.
        return children(this).indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return getChildCount() == 0;
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.enumeration(children(this));
    }

    private static List<TreeNode> children(TreeNode node) {
        return IntStream.range(0, node.getChildCount()).mapToObj(node::getChildAt).collect(Collectors.toList());
    }
}
