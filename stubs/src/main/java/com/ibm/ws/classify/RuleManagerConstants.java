/* Stand-in for WebSphere's RuleManagerConstants (com.ibm.ws.classify): the base type of the ODR's rule actions. The
 * project's classes inherit the type only and read none of its constants, so it holds none. */
package com.ibm.ws.classify;

public class RuleManagerConstants {
}
