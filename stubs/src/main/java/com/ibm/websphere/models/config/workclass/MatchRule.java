/* Stand-in for WebSphere's match rule model (com.ibm.websphere.models.config.workclass.MatchRule):
 * <matchRules priority="1" matchExpression="..." matchAction="..."/>; lower priorities are evaluated first. */
package com.ibm.websphere.models.config.workclass;

import com.ibm.websphere.resource.ConfigObject;

public class MatchRule extends ConfigObject {
    public String getMatchExpression() {
        return getString("matchExpression");
    }

    public String getMatchAction() {
        return getString("matchAction");
    }

    // 0 when unset
    public int getPriority() {
        return getInt("priority", 0);
    }
}
