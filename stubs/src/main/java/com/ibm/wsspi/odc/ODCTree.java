/* Stand-in for WebSphere's ODC (com.ibm.wsspi.odc): an in-memory tree of nodes under a root (root -> cell -> node ->
 * server -> transport -> channelChain, cell -> cluster, ...), and the lock its walkers and writers synchronize on.
 * Each change (node added or removed, edge added or removed, property set) becomes an event, delivered in the order
 * of the changes to the listeners whose interestEventTypes hold its event type; inside a transaction of the
 * changing thread the events wait for commitTransaction, and rollbackTransaction undoes the changes instead. */
package com.ibm.wsspi.odc;

import com.ibm.ws.ffdc.FFDCFilter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class ODCTree {
    private static final ODCNodeType ROOT = new ODCNodeType("root");

    private final ODCManager manager;
    private final ODCNode root;
    private final List<ODCListener> listeners = new CopyOnWriteArrayList<ODCListener>();
    private final LinkedList<ODCEvent> pending = new LinkedList<ODCEvent>();
    private final ReentrantLock dispatchLock = new ReentrantLock();
    private final ThreadLocal<Transaction> transaction = new ThreadLocal<Transaction>();

    private static class Transaction {
        final List<Runnable> undo = new ArrayList<Runnable>();
        final List<ODCEvent> events = new ArrayList<ODCEvent>();
    }

    ODCTree(ODCManager manager) {
        this.manager = manager;
        this.root = new ODCNode(this, ROOT, "", null);
    }

    ODCManager getManager() {
        return manager;
    }

    public ODCNode getRoot() {
        return root;
    }

    public void addListener(ODCListener listener) {
        listeners.add(listener);
    }

    // the node now in the tree at the same place (same types and names from the root), or null
    public synchronized ODCNode refreshNode(ODCNode node) {
        ODCNode parent = node.getParent();
        if (parent == null) return (node == root) ? root : null;
        ODCNode current = refreshNode(parent);
        return (current == null) ? null : current.getChild(node.getType(), node.getName());
    }

    public void beginTransaction(String name) throws ODCException {
        if (transaction.get() != null) throw new ODCException("a transaction is already open: " + name);
        transaction.set(new Transaction());
    }

    public void commitTransaction() throws ODCException {
        Transaction t = endTransaction();
        synchronized (this) {
            pending.addAll(t.events);
        }
        deliver();
    }

    public void rollbackTransaction() throws ODCException {
        Transaction t = endTransaction();
        synchronized (this) {
            for (int i = t.undo.size() - 1; i >= 0; i--) t.undo.get(i).run();
        }
    }

    private Transaction endTransaction() throws ODCException {
        Transaction t = transaction.get();
        if (t == null) throw new ODCException("no transaction open");
        transaction.remove();
        return t;
    }

    // a change was made (tree locked): its undo and its event
    void record(Runnable undo, ODCEvent event) {
        Transaction t = transaction.get();
        if (t != null) {
            t.undo.add(undo);
            t.events.add(event);
        } else {
            pending.add(event);
        }
    }

    // delivers the pending events in order; never blocks: when another thread is delivering, it takes ours too,
    // and a listener changing the tree has its events delivered after the current one
    void deliver() {
        while (!dispatchLock.isHeldByCurrentThread() && dispatchLock.tryLock()) {
            try {
                ODCEvent e;
                while ((e = nextEvent()) != null) {
                    for (ODCListener l : listeners) {
                        if (interested(l, e.getEventType())) {
                            try {
                                l.handleEvent(e);
                            } catch (Throwable th) {
                                FFDCFilter.processException(th, ODCTree.class.getName() + ".deliver", e.toString(), l);
                            }
                        }
                    }
                }
            } finally {
                dispatchLock.unlock();
            }
            synchronized (this) {
                if (pending.isEmpty()) return;
            }
        }
    }

    private synchronized ODCEvent nextEvent() {
        return pending.poll();
    }

    private static boolean interested(ODCListener l, ODCEventType type) {
        ODCEventType[] types = l.interestEventTypes();
        if (types == null) return false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) return true;
        }
        return false;
    }
}
