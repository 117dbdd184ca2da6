/* Stand-in for WebSphere's server configuration model (com.ibm.websphere.models.config.process.Server, the top
 * object of .../servers/<server>/server.xml): its components, <components type="ApplicationServer">...</components>,
 * and its process definitions, <processDefinitions><jvmEntries .../></processDefinitions> (processDefinition: the
 * older single-valued form). */
package com.ibm.websphere.models.config.process;

import com.ibm.websphere.models.config.processexec.ProcessDef;
import com.ibm.websphere.resource.ConfigObject;

import java.util.List;

public class Server extends ConfigObject {
    public List getComponents() {
        return getList("components");
    }

    public ProcessDef getProcessDefinition() {
        return (ProcessDef) getSingle("processDefinition");
    }

    public List getProcessDefinitions() {
        return getList("processDefinitions");
    }
}
