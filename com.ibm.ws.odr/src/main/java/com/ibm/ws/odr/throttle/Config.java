/*
 * Keeps one shared instance that registers itself with the Admin service as a configuration change
 * listener and reacts to modified repository documents by rebuilding its rules. Construction needs
 * the was.repository.root system property, which becomes the root handed to repository objects
 * built by reflection. The nested Policy type derives and caches the repository path of a policy's
 * rules.xml from the ODC view of this server: per server for single-server clusters, per cluster
 * otherwise.
 */
package com.ibm.ws.odr.throttle;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.ws.management.service.Admin;
import com.ibm.ws.management.service.ConfigChangeListener;
import com.ibm.ws.odc.cell.TargetTree;
import com.ibm.ws.odc.util.TrUtil;
import com.ibm.ws.odr.ProtocolSuite;
import com.ibm.ws.odr.XdServiceContextImpl;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.expr.Rules;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.odc.xd.XDODCHelper;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class Config implements ConfigChangeListener
{
    private static final TraceComponent tc = TrUtil.register(Config.class);
    
    private final String configRoot;
    private final Language language;
    private Rules  rules = null;

    /**
     * Subclasses supply createResult; the base computes the rules.xml path once per policy from
     * its name and protocol suite.
     */
    private abstract class Policy {
    	private final String policyName;
    	protected final ProtocolSuite protocolSuite;
    	private String rulesXmlPath;
    	
    	public Policy(String policyName, ProtocolSuite protocolSuite) {
    		this.policyName = policyName;
    		this.protocolSuite = protocolSuite;
    		this.rulesXmlPath = null;
    	}
    	
		/**
		 * The path is computed on the first call and kept; if computing it throws, the field stays
		 * null and the next call tries again.
		 */
		public String getRulesXmlPath() throws Exception {
			if (null == rulesXmlPath) {
				this.rulesXmlPath = makeRulesXmlPath();
			}
			return rulesXmlPath;
		}

		/**
		 * Needs ODC to be initialized: if this server's node or its cluster node is missing, an
		 * Exception is thrown. For policy X and a suite named Y the tail is
		 * /rules/X_Y_serverRequest/rules.xml.
		 */
		private String makeRulesXmlPath() throws Exception {
			ODCNode  odcServer  = TargetTree.getMyServer();
			if (null == odcServer) {
				throw new Exception("unable to get my server from ODC; check for ODC initialization failure");
			}
			XDODCHelper  xd = XDODCHelper.getXdInstance();
			ODCNode odcCluster = odcServer.getNode(xd.cluster);
			if (null == odcCluster) {
				throw new Exception("unable to get my cluster from ODC");
			}
			String  clusterType = (String) odcCluster.getProperty(xd.clusterType);
			
			AdminService admin = AdminServiceFactory.getAdminService();
			String rest = "/rules/" + policyName + "_" + protocolSuite.getProtocolSuiteName() + "_"
					                                                             + "serverRequest/rules.xml";
			String  rulesXmlPath;
			// Only the exact cluster type single-server gives cell/nodes/<node>/servers/<process>
			// plus the tail; any other type gives cell/clusters/<cluster> plus the tail. The
			// cluster node must carry a cluster type property.
			if (clusterType.equals("single-server")) {
				rulesXmlPath = admin.getCellName()    + "/"
					             + "nodes/"   + admin.getNodeName()    + "/"
					             + "servers/" + admin.getProcessName() + rest;
			}
			else {
				rulesXmlPath = admin.getCellName()    + "/"
					             + "clusters/"   + odcCluster.getName()    + rest;
			}
			return rulesXmlPath;
		}

		public abstract Object createResult(String[] groups) throws Exception;

		public String toString() {
			return policyName;
		}
    }

    private static Config  instance = null;
    /**
     * Lazy creation under the class lock; if the constructor throws, instance stays null and the
     * next call retries.
     */
    public static synchronized Config getInstance() throws Exception {
    	if (null == instance) instance = new Config();
    	return instance;
    }
    
    private Config()
        throws Exception
    {   
        // Read first, so a missing was.repository.root fails construction with a RuntimeException
        // before any listener is registered.
        this.configRoot = getConfigRoot();
        if( tc.isEntryEnabled() ) Tr.entry( tc, "Config contructor" );
        this.language = null;
        
        final Admin admin = (Admin) 
        		WsServiceRegistry.getService( this, Admin.class );
        // Without the Admin service the instance is still built but never hears of configuration
        // changes.
        if( null != admin ) 
        {
            if (tc.isDebugEnabled()) Tr.debug(tc, "add config change listener");
            admin.addConfigChangeListener( this );
        }
        else
        {
        	if (tc.isDebugEnabled()) Tr.debug(tc, "could not addConfigChangeListener");
        }
        buildRules();
        if( tc.isEntryEnabled() ) Tr.exit( tc, "Config constructor" );
    }
        

    public String getThrottleQueueName(XdServiceContextImpl ctx) throws Exception
    {
    	return null;
    }

    public void configChanged( ConfigRepositoryEvent event )
    {
        try 
        {
            final ConfigChangeNotifier[] changes = event.getChanges();
            for( int i = 0; i < changes.length; i++ ) 
            {
                ConfigChangeNotifier notifier = changes[i];
                // Only modifications are acted on; additions and deletions are ignored.
                if (notifier.getChangeType() == ConfigChangeNotifier.MODIFIED)
                {                
                    final String uri = notifier.getUri();   
                    if (tc.isDebugEnabled()) Tr.debug(tc, "RuleMgr detected change to " + uri);
                    if (uri.equals("FOOBAR"))
                    {
                        buildRules();
                    }
                }
            }
        } 
        catch( Exception e )
        {
            // Any failure is rethrown unchecked, so notifiers after the failing one in this event
            // are not processed.
            throw new RuntimeException( e );
        }
    }

	private Rules	buildRules() throws Exception
    {
        return null;
        
    }
    
    private Repository getRepository(String cellName, String nodeName, String serverName) throws Exception
    {
        // RepositoryImpl is resolved at run time; its public static DEFAULT_APPLICATION_TYPE is
        // the first of five String constructor arguments, followed by configRoot, cell, node and
        // server.
        Class clazz =  Class.forName("com.ibm.ws.runtime.service.RepositoryImpl");
        Constructor ctor = clazz.getConstructor(new Class[]{String.class, String.class, String.class, String.class, String.class});
        Field field = clazz.getField("DEFAULT_APPLICATION_TYPE");
        String applicationType = (String) field.get(null);
        return (Repository) ctor.newInstance(new Object[]{applicationType, configRoot, cellName, nodeName, serverName});
    }

	private String getConfigRoot() 
    {
        String configRoot = System.getProperty("was.repository.root");
        if( null == configRoot) throw new RuntimeException("was.repository.root not set");        
        return configRoot;
    }
}
