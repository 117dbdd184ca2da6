/* Stand-in for WebSphere's rules model (com.ibm.websphere.models.config.rules.Rules, the top object of a
 * .../rules/<policy>_<protocol>_serverRequest/rules.xml): the match rules, <matchRules .../>, and the default
 * action taken when none matches, matchAction. */
package com.ibm.websphere.models.config.rules;

import com.ibm.websphere.resource.ConfigObject;

import java.util.List;

public class Rules extends ConfigObject {
    public List getMatchRules() {
        return getList("matchRules");
    }

    public String getMatchAction() {
        return getString("matchAction");
    }
}
