/* Stand-in for WebSphere's HA group handle (com.ibm.wsspi.hamanager.HAGroup): what a member got from joinGroup; it
 * sends messages to one member of the group or to all, and leaves the group. See GroupManager for the delivery. */
package com.ibm.wsspi.hamanager;

import com.ibm.wsspi.hamanager.datastack.MsgQoS;

public class HAGroup {
    private final GroupName groupName;
    private final GroupMemberId member;

    HAGroup(GroupName groupName, GroupMemberId member) {
        this.groupName = groupName;
        this.member = member;
    }

    public void sendMessage(MsgQoS qos, GroupMemberId target, byte[] message) {
        GroupManager.send(groupName, member, target, message);
    }

    public void sendMessage(MsgQoS qos, byte[] message) {
        GroupManager.send(groupName, member, null, message);
    }

    public void leave() {
        GroupManager.leave(groupName, member);
    }
}
