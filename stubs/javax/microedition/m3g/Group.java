// Stand-in for the Mobile 3D Graphics API (JSR-184): keeps the scene graph and draws nothing.
package javax.microedition.m3g;

import java.util.ArrayList;

public class Group extends Node {
    ArrayList<Node> children = new ArrayList<Node>();

    public Group() {
    }

    // As in JSR-184 a node has at most one parent, so it must be removed before being added again.
    public void addChild(Node child) {
        // Adding the group itself or a World passes here; JSR-184 throws.
        if (child.parent != null) {
            throw new IllegalArgumentException("child already has a parent");
        }
        children.add(child);
        child.parent = this;
    }

    // A null node or a node that is not a child is ignored.
    public void removeChild(Node child) {
        if (child != null && children.remove(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return children.get(index);
    }

    // Children are duplicated too.
    void duplicated() {
        super.duplicated();
        ArrayList<Node> old = children;
        children = new ArrayList<Node>();
        for (int i = 0; i < old.size(); i++) {
            Node copy = (Node) old.get(i).duplicate();
            copy.parent = this;
            children.add(copy);
        }
    }
}
