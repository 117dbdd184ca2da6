/* Stand-in for WebSphere's process definition model (com.ibm.websphere.models.config.processexec.ProcessDef):
 * a server's <processDefinitions> element. */
package com.ibm.websphere.models.config.processexec;

import com.ibm.websphere.resource.ConfigObject;

public class ProcessDef extends ConfigObject {
}
