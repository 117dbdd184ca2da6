/*
 * Gives every queue name a fixed 10000 ms minimum gap between executions.
 */
package com.ibm.ws.odr.throttle;


public class ConfigMgr {
    public ConfigMgr(){}

    public long getMinMsBetweenExecs(String queueName) {
    	return 10000;
    }
}
