/* Stand-in for WebSphere's HA group manager (com.ibm.wsspi.hamanager.GroupManager): joins its member (the identity of
 * its CoreStack) to groups. All group managers of the JVM share one in-memory bus, so two members with different
 * identities (e.g. two ODRs of a test) can join the same group: on each join and leave every member is told the
 * membership (in join order), and messages go to one member or to all (the sender included). Callbacks run in order
 * on one delivery thread, as the HA manager calls its members from its own threads; the views of a join are delivered
 * only after joinGroup has returned, and a moment later, so the member holds its HAGroup when told. awaitDelivery
 * lets the host wait until everything sent so far has been delivered. */
package com.ibm.wsspi.hamanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class GroupManager {
    private static final GroupMemberId[] NO_MEMBERS = new GroupMemberId[0];
    private static final long JOIN_SETTLE_MS = 20;

    // the bus: members of each group by join order, and the delivery thread
    private static final Map<GroupName, LinkedHashMap<GroupMemberId, HAGroupCallback>> groups =
        new HashMap<GroupName, LinkedHashMap<GroupMemberId, HAGroupCallback>>();
    private static Thread deliveryThread = null;
    private static final ExecutorService delivery = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HAManager delivery");
            t.setDaemon(true);
            deliveryThread = t;
            return t;
        }
    });
    private static int pending = 0;

    private final GroupMemberId member;

    public GroupManager(GroupMemberId member) {
        this.member = member;
    }

    public GroupName createGroupName(Map properties) {
        return new GroupName(properties);
    }

    public HAGroup joinGroup(GroupName groupName, Map memberProperties, HAGroupCallback callback) {
        CountDownLatch joined = new CountDownLatch(1);
        try {
            synchronized (groups) {
                LinkedHashMap<GroupMemberId, HAGroupCallback> members = groups.get(groupName);
                if (members == null) {
                    members = new LinkedHashMap<GroupMemberId, HAGroupCallback>();
                    groups.put(groupName, members);
                }
                if (members.containsKey(member)) {
                    throw new IllegalStateException(member + " has already joined " + groupName);
                }
                members.put(member, callback);
                membershipChanged(groupName, members, joined);
            }
            return new HAGroup(groupName, member);
        } finally {
            joined.countDown();
        }
    }

    // waits until every callback due so far has run; false on timeout
    public static boolean awaitDelivery(long timeoutMs) throws InterruptedException {
        if (Thread.currentThread() == deliveryThread) {
            throw new IllegalStateException("awaitDelivery called from an HA callback");
        }
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (groups) {
            while (pending > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                groups.wait(left);
            }
        }
        return true;
    }

    // ---- for HAGroup

    static void leave(GroupName groupName, GroupMemberId member) {
        synchronized (groups) {
            LinkedHashMap<GroupMemberId, HAGroupCallback> members = groups.get(groupName);
            if (members == null || members.remove(member) == null) {
                throw new IllegalStateException(member + " is not a member of " + groupName);
            }
            membershipChanged(groupName, members, null);
            if (members.isEmpty()) groups.remove(groupName);
        }
    }

    // to one member, or to all members when target is null
    static void send(GroupName groupName, GroupMemberId sender, GroupMemberId target, byte[] message) {
        synchronized (groups) {
            LinkedHashMap<GroupMemberId, HAGroupCallback> members = groups.get(groupName);
            if (members == null || !members.containsKey(sender)) {
                throw new IllegalStateException(sender + " is not a member of " + groupName);
            }
            List<HAGroupCallback> to = new ArrayList<HAGroupCallback>();
            if (target == null) {
                to.addAll(members.values());
            } else {
                HAGroupCallback cb = members.get(target);
                if (cb == null) throw new IllegalArgumentException(target + " is not a member of " + groupName);
                to.add(cb);
            }
            for (final HAGroupCallback cb : to) {
                final GroupMemberId from = sender;
                final byte[] copy = message.clone();
                deliver(new Runnable() {
                    public void run() {
                        cb.onMessage(from, copy);
                    }
                }, null);
            }
        }
    }

    // under the groups lock
    private static void membershipChanged(final GroupName groupName, Map<GroupMemberId, HAGroupCallback> members,
                                          CountDownLatch joined) {
        final GroupMemberId[] ids = members.keySet().toArray(NO_MEMBERS);
        for (final HAGroupCallback cb : members.values()) {
            deliver(new Runnable() {
                public void run() {
                    cb.membershipChanged(groupName, ids.clone());
                }
            }, joined);
        }
    }

    // under the groups lock; the callback runs after those queued before it, and for a join once joinGroup returned
    private static void deliver(final Runnable callback, final CountDownLatch joined) {
        pending++;
        delivery.execute(new Runnable() {
            public void run() {
                try {
                    if (joined != null) {
                        joined.await();
                        Thread.sleep(JOIN_SETTLE_MS);
                    }
                    callback.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    synchronized (groups) {
                        pending--;
                        groups.notifyAll();
                    }
                }
            }
        });
    }
}
