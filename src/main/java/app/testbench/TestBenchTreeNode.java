package app.testbench;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A leaf of the results tree: shows the test's name and, through the tree renderer, its status
 * icon.
 */
public class TestBenchTreeNode extends DefaultMutableTreeNode {
    final TestProgramResult result;

    public TestBenchTreeNode(String name, TestProgramResult result) {
        super(name, false);
        this.result = result;
    }
}
