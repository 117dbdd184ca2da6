/* Stand-in for WebSphere's resource set (com.ibm.websphere.resource.WASResourceSetImpl): an EMF resource set whose
 * resources read a configuration document (plain XML) into the configuration model objects.
 * Document form: the root element is the one top object, named by its type (<Cell>, <Server>, ...). Each child
 * element is an object of the parent's feature named by the element (<properties>, <components>, ...); its type is
 * the element's "type" attribute, else the feature's usual type (FEATURE_TYPES), else the element name. Attributes
 * are the object's attribute values. A type without a model class reads as a plain ConfigObject.
 * More model types: add the class to TYPES (and its feature to FEATURE_TYPES where the type attribute may be left out). */
package com.ibm.websphere.resource;

import com.ibm.websphere.models.config.applicationserver.ApplicationServer;
import com.ibm.websphere.models.config.ipc.EndPoint;
import com.ibm.websphere.models.config.process.Server;
import com.ibm.websphere.models.config.processexec.JavaProcessDef;
import com.ibm.websphere.models.config.processexec.JavaVirtualMachine;
import com.ibm.websphere.models.config.properties.Property;
import com.ibm.websphere.models.config.rules.Rules;
import com.ibm.websphere.models.config.security.Security;
import com.ibm.websphere.models.config.serverindex.NamedEndPoint;
import com.ibm.websphere.models.config.serverindex.ServerEntry;
import com.ibm.websphere.models.config.serverindex.ServerIndex;
import com.ibm.websphere.models.config.sipproxy.IPSprayer;
import com.ibm.websphere.models.config.sipproxy.SIPProxySettings;
import com.ibm.websphere.models.config.topology.cell.Cell;
import com.ibm.websphere.models.config.topology.cluster.ClusterMember;
import com.ibm.websphere.models.config.topology.cluster.ServerCluster;
import com.ibm.websphere.models.config.topology.nodegroup.NodeGroup;
import com.ibm.websphere.models.config.topology.nodegroup.NodeGroupMember;
import com.ibm.websphere.models.config.variables.VariableMap;
import com.ibm.websphere.models.config.variables.VariableSubstitutionEntry;
import com.ibm.websphere.models.config.workclass.MatchRule;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class WASResourceSetImpl extends ResourceSetImpl {
    private static final Map<String, Supplier<ConfigObject>> TYPES = new HashMap<String, Supplier<ConfigObject>>();
    private static final Map<String, String> FEATURE_TYPES = new HashMap<String, String>();

    static {
        TYPES.put("Cell", Cell::new);
        TYPES.put("Property", Property::new);
        TYPES.put("Server", Server::new);
        TYPES.put("ApplicationServer", ApplicationServer::new);
        TYPES.put("SIPProxySettings", SIPProxySettings::new);
        TYPES.put("IPSprayer", IPSprayer::new);
        TYPES.put("Rules", Rules::new);
        TYPES.put("MatchRule", MatchRule::new);
        TYPES.put("ServerIndex", ServerIndex::new);
        TYPES.put("ServerEntry", ServerEntry::new);
        TYPES.put("NamedEndPoint", NamedEndPoint::new);
        TYPES.put("EndPoint", EndPoint::new);
        TYPES.put("ServerCluster", ServerCluster::new);
        TYPES.put("ClusterMember", ClusterMember::new);
        TYPES.put("NodeGroup", NodeGroup::new);
        TYPES.put("NodeGroupMember", NodeGroupMember::new);
        TYPES.put("VariableMap", VariableMap::new);
        TYPES.put("VariableSubstitutionEntry", VariableSubstitutionEntry::new);
        TYPES.put("JavaProcessDef", JavaProcessDef::new);
        TYPES.put("JavaVirtualMachine", JavaVirtualMachine::new);
        TYPES.put("Security", Security::new);

        FEATURE_TYPES.put("properties", "Property");
        FEATURE_TYPES.put("udpSprayer", "IPSprayer");
        FEATURE_TYPES.put("matchRules", "MatchRule");
        FEATURE_TYPES.put("serverEntries", "ServerEntry");
        FEATURE_TYPES.put("specialEndpoints", "NamedEndPoint");
        FEATURE_TYPES.put("endPoint", "EndPoint");
        FEATURE_TYPES.put("members", "ClusterMember"); // a node group's members give type="NodeGroupMember"
        FEATURE_TYPES.put("entries", "VariableSubstitutionEntry");
        FEATURE_TYPES.put("processDefinitions", "JavaProcessDef");
        FEATURE_TYPES.put("jvmEntries", "JavaVirtualMachine");
    }

    public Resource createResource(URI uri, String contentType) {
        Resource resource = new ConfigResource(uri);
        getResources().add(resource);
        return resource;
    }

    private static class ConfigResource extends ResourceImpl {
        ConfigResource(URI uri) {
            super(uri);
        }

        protected void doLoad(InputStream in, Map<?, ?> options) throws IOException {
            Element root;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            } catch (ParserConfigurationException | SAXException e) {
                throw new IOException("cannot read " + getURI() + ": " + e.getMessage(), e);
            }
            getContents().add(read(root));
        }

        private static ConfigObject read(Element element) {
            String tag = element.getTagName();
            // An element's type comes from a plain "type" attribute in this stub, unlike
            // WebSphere's configuration documents, which are XMI and name an object's type with
            // xmi:type.
            String type = element.hasAttribute("type") ? element.getAttribute("type") : FEATURE_TYPES.getOrDefault(tag, tag);
            Supplier<ConfigObject> model = TYPES.get(type);
            ConfigObject object = model == null ? new ConfigObject() : model.get();
            object.setTypeName(type);
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attribute = (Attr) attributes.item(i);
                object.setAttribute(attribute.getName(), attribute.getValue());
            }
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) object.addChild(((Element) child).getTagName(), read((Element) child));
            }
            return object;
        }
    }
}
