/* Stand-in for WebSphere's HA group callback (com.ibm.wsspi.hamanager.HAGroupCallback): what the HA manager tells a
 * member of a group. This stand-in calls membershipChanged and onMessage. */
package com.ibm.wsspi.hamanager;

public interface HAGroupCallback {
    void memberMayActivate(GroupName groupName);

    void memberMayActivateCancelled(GroupName groupName);

    void memberIsActivated(GroupName groupName, AsynchOperationComplete aoc, Object attachment);

    void memberDeactivate(GroupName groupName, AsynchOperationComplete aoc, Object attachment);

    void membershipChanged(GroupName groupName, GroupMemberId[] members);

    boolean isAlive(GroupName groupName);

    void onMessage(GroupMemberId sender, byte[] message);
}
