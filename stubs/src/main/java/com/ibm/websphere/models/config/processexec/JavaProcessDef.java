/* Stand-in for WebSphere's Java process definition model
 * (com.ibm.websphere.models.config.processexec.JavaProcessDef): <processDefinitions> holding the JVM settings,
 * <jvmEntries .../>, which are its contained objects (eContents). */
package com.ibm.websphere.models.config.processexec;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public class JavaProcessDef extends ProcessDef {
    public EList<EObject> eContents() {
        return ECollections.unmodifiableEList(new BasicEList<EObject>(getList("jvmEntries")));
    }
}
