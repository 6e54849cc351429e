/*
 * Selection requests arrive through setSelectionPaths or addSelectionPaths. Both filter the paths
 * through leaves() and pass only the remaining paths to the default model. The constructor sets
 * single-selection mode.
 */
package ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Single selection that accepts only leaves: a path ending in a branch is ignored and the current
 * selection stays.
 */
@SuppressWarnings("serial")
public class LeafOnlyTreeSelectionModel extends DefaultTreeSelectionModel {

    public LeafOnlyTreeSelectionModel() {
        setSelectionMode(SINGLE_TREE_SELECTION);
    }

    @Override
    public void setSelectionPaths(TreePath[] paths) {
        // A null or empty array still reaches the superclass, so the selection can be cleared.
        if (paths == null || paths.length == 0) {
            super.setSelectionPaths(paths);
            return;
        }
        final TreePath[] leaves = leaves(paths);
        if (leaves.length > 0) super.setSelectionPaths(leaves);
    }

    @Override
    public void addSelectionPaths(TreePath[] paths) {
        if (paths == null) return;
        final TreePath[] leaves = leaves(paths);
        if (leaves.length > 0) super.addSelectionPaths(leaves);
    }

    private static TreePath[] leaves(TreePath[] paths) {
        final List<TreePath> list = new ArrayList<>();
        for (final TreePath path : paths) {
            // Null entries in the array are dropped rather than passed on.
            if (path == null) continue;
            final Object last = path.getLastPathComponent();
            // A last component that is not a TreeNode cannot be tested for being a leaf, so it is
            // kept.
            if (!(last instanceof TreeNode) || ((TreeNode) last).isLeaf()) {
                list.add(path);
            }
        }
        return list.toArray(new TreePath[0]);
    }
}
