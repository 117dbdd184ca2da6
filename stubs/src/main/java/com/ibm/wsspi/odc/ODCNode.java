/* Stand-in for WebSphere's ODC (com.ibm.wsspi.odc): a node of an ODC tree - a typed, named child of its parent,
 * holding typed properties and links (edges) to other nodes. The host builds the cell with addChild, link, unlink,
 * setProperty and remove; each change is an event for the tree's listeners. A removed node keeps its parent, name
 * and properties, so listeners can still read it. */
package com.ibm.wsspi.odc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ODCNode {
    private final ODCTree tree;
    private final ODCNodeType type;
    private final String name;
    private final ODCNode parent;
    private final List<ODCNode> children = new ArrayList<ODCNode>();
    private final List<Edge> edges = new ArrayList<Edge>();
    private final Map<ODCPropertyDescriptor, Object> properties = new HashMap<ODCPropertyDescriptor, Object>();
    private boolean removed = false;

    private static class Edge {
        final ODCEdgeType type;
        final ODCNode src;
        final ODCNode dst;

        Edge(ODCEdgeType type, ODCNode src, ODCNode dst) {
            this.type = type;
            this.src = src;
            this.dst = dst;
        }

        ODCNode other(ODCNode n) {
            return (n == src) ? dst : src;
        }
    }

    ODCNode(ODCTree tree, ODCNodeType type, String name, ODCNode parent) {
        this.tree = tree;
        this.type = type;
        this.name = name;
        this.parent = parent;
    }

    ODCNodeType getType() {
        return type;
    }

    // *** reading ***

    public String getName() {
        return name;
    }

    public ODCNode getParent() {
        return parent;
    }

    public boolean is(ODCNodeType t) {
        return type == t;
    }

    // names from the cell down, e.g. "cell/node/server"
    public String getPath() {
        if (parent == null) return "";
        String p = parent.getPath();
        return (p.length() == 0) ? name : p + "/" + name;
    }

    // types and names from the root down, e.g. "/cell:c1/node:n1/server:s1"
    public String getLongName() {
        if (parent == null) return "/";
        String p = parent.getLongName();
        return (p.equals("/") ? "/" : p + "/") + type.getName() + ":" + name;
    }

    // the children of that type, then the linked nodes of that type
    public ODCNode[] getNodes(ODCNodeType t) {
        synchronized (tree) {
            List<ODCNode> result = new ArrayList<ODCNode>();
            for (ODCNode c : children) {
                if (c.type == t) result.add(c);
            }
            for (Edge e : edges) {
                ODCNode o = e.other(this);
                if (o.type == t && !result.contains(o)) result.add(o);
            }
            return result.toArray(new ODCNode[result.size()]);
        }
    }

    // the first child or linked node of that type, or null
    public ODCNode getNode(ODCNodeType t) {
        ODCNode[] nodes = getNodes(t);
        return (nodes.length == 0) ? null : nodes[0];
    }

    // the child or linked node of that type and name, or null
    public ODCNode getNode(ODCNodeType t, String n) {
        ODCNode[] nodes = getNodes(t);
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].name.equals(n)) return nodes[i];
        }
        return null;
    }

    // the child of that type and name, or null
    public ODCNode getChild(ODCNodeType t, String n) {
        synchronized (tree) {
            for (ODCNode c : children) {
                if (c.type == t && c.name.equals(n)) return c;
            }
            return null;
        }
    }

    // null when not set
    public Object getProperty(ODCPropertyDescriptor d) {
        synchronized (tree) {
            return properties.get(d);
        }
    }

    // 0 when not set
    public int getIntProperty(ODCPropertyDescriptor d) {
        Object v = getProperty(d);
        return (v == null) ? 0 : ((Number) v).intValue();
    }

    // false when not set
    public boolean getBooleanProperty(ODCPropertyDescriptor d) {
        Object v = getProperty(d);
        return (v != null) && ((Boolean) v).booleanValue();
    }

    // *** changing (the host builds and updates the cell with these) ***

    public ODCNode addChild(ODCNodeType t, String n) throws ODCException {
        final ODCNode child;
        synchronized (tree) {
            checkLive();
            if (getChild(t, n) != null) throw new ODCException(t + " '" + n + "' already exists in " + this);
            child = new ODCNode(tree, t, n, this);
            children.add(child);
            tree.record(new Runnable() {
                public void run() {
                    children.remove(child);
                    child.removed = true;
                }
            }, new ODCEventNodeChange(child, true));
        }
        tree.deliver();
        return child;
    }

    // links this node and the other one by the edge type declared between their types (either direction)
    public void link(ODCNode other) throws ODCException {
        synchronized (tree) {
            checkLive();
            other.checkLive();
            if (findEdge(other) != null) throw new ODCException(this + " is already linked to " + other);
            ODCEdgeType et = tree.getManager().findEdgeType(type, other.type);
            if (et != null) {
                addEdge(new Edge(et, this, other));
            } else {
                et = tree.getManager().findEdgeType(other.type, type);
                if (et == null) throw new ODCException("no edge type between " + type + " and " + other.type);
                addEdge(new Edge(et, other, this));
            }
        }
        tree.deliver();
    }

    public void unlink(ODCNode other) throws ODCException {
        synchronized (tree) {
            checkLive();
            Edge e = findEdge(other);
            if (e == null) throw new ODCException(this + " is not linked to " + other);
            dropEdge(e);
        }
        tree.deliver();
    }

    // value null unsets the property; an event only when the value changes
    public void setProperty(final ODCPropertyDescriptor d, Object value) throws ODCException {
        synchronized (tree) {
            checkLive();
            if (d.getNodeType() != type) throw new ODCException(d + " is not a property of " + type + " nodes: " + this);
            if (value != null && !d.getValueType().isInstance(value))
                throw new ODCException(d + " takes " + d.getValueType().getName() + ", not " + value.getClass().getName());
            final Object old = properties.get(d);
            if (!Objects.equals(old, value)) {
                put(d, value);
                tree.record(new Runnable() {
                    public void run() {
                        put(d, old);
                    }
                }, new ODCEventSetProperty(this, d, old, value));
            }
        }
        tree.deliver();
    }

    public void setIntProperty(ODCPropertyDescriptor d, int value) throws ODCException {
        setProperty(d, Integer.valueOf(value));
    }

    // removes this node, its subtree and their links
    public void remove() throws ODCException {
        synchronized (tree) {
            checkLive();
            if (parent == null) throw new ODCException("the root cannot be removed");
            removeSubtree(true);
        }
        tree.deliver();
    }

    // *** internals (called with the tree locked) ***

    private void removeSubtree(boolean top) {
        for (ODCNode c : new ArrayList<ODCNode>(children)) c.removeSubtree(false);
        for (Edge e : new ArrayList<Edge>(edges)) dropEdge(e);
        removed = true;
        final int index = top ? parent.children.indexOf(this) : -1;
        if (top) parent.children.remove(index);
        tree.record(new Runnable() {
            public void run() {
                removed = false;
                if (index >= 0) parent.children.add(index, ODCNode.this);
            }
        }, new ODCEventNodeChange(this, false));
    }

    private void checkLive() throws ODCException {
        if (removed) throw new ODCException("node was removed: " + this);
    }

    private Edge findEdge(ODCNode other) {
        for (Edge e : edges) {
            if (e.other(this) == other) return e;
        }
        return null;
    }

    private void addEdge(final Edge e) {
        e.src.edges.add(e);
        e.dst.edges.add(e);
        tree.record(new Runnable() {
            public void run() {
                e.src.edges.remove(e);
                e.dst.edges.remove(e);
            }
        }, new ODCEventEdgeChange(e.type, e.src, e.dst, true));
    }

    private void dropEdge(final Edge e) {
        final int srcIndex = e.src.edges.indexOf(e);
        final int dstIndex = e.dst.edges.indexOf(e);
        e.src.edges.remove(srcIndex);
        e.dst.edges.remove(dstIndex);
        tree.record(new Runnable() {
            public void run() {
                e.src.edges.add(srcIndex, e);
                e.dst.edges.add(dstIndex, e);
            }
        }, new ODCEventEdgeChange(e.type, e.src, e.dst, false));
    }

    private void put(ODCPropertyDescriptor d, Object value) {
        if (value == null) properties.remove(d);
        else properties.put(d, value);
    }

    public String toString() {
        return getLongName();
    }
}
