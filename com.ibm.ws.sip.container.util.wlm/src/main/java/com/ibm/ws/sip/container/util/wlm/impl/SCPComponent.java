/*
 * Runtime component that switches on server-side ARFM control for SIP message processing.
 * initialize() refuses to run unless XD is enabled, the platform is not z/OS and the process is an
 * application server, and then registers a web-app invocation collaborator. start() builds a
 * ProxyAdapter for the cell and reads the configuration from WsmmConfigFactory.getOdcCtl to pick
 * one of six memory overload controller types, or none. It then obtains the
 * QueueableTransformerImpl with that controller and registers both with a new SCPMBean. The
 * adapter, transformer and MOC fields are first set by start().
 */
package com.ibm.ws.sip.container.util.wlm.impl;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.MBeanFactory;
import com.ibm.ws.exception.ComponentDisabledException;
import com.ibm.ws.runtime.component.ComponentImpl;
import com.ibm.ws.sip.container.util.wlm.impl.mop.MOC1;
import com.ibm.ws.sip.container.util.wlm.impl.mop.MOC2;
import com.ibm.ws.sip.container.util.wlm.impl.mop.MOC3;
import com.ibm.ws.sip.container.util.wlm.impl.mop.MOC4;
import com.ibm.ws.sip.container.util.wlm.impl.mop.MOC5;
import com.ibm.ws.sip.container.util.wlm.impl.mop.MOC6;
import com.ibm.ws.sip.container.util.wlm.impl.mop.MemoryOverloadController;
import com.ibm.ws.sip.container.util.wlm.impl.mop.MyWebAppInvocationCollaborator;
import com.ibm.ws.webcontainer.WebContainerService;
import com.ibm.ws.xd.arfm.config.WsmmConfigFactory;
import com.ibm.ws.xd.util.XD;
import com.ibm.ws.xd.util.XDPlatformHelper;
import com.ibm.wsmm.common.WsmmAdapter;
import com.ibm.wsmm.common.WsmmUtils;
import com.ibm.wsmm.grm.parsers.GRMConfig;
import com.ibm.wsmm.proxy.ProxyAdapter;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

public class SCPComponent extends ComponentImpl{
	
	private TraceComponent tc = Tr.register(SCPComponent.class, "ARFM", "com.ibm.ws.sip.container.util.wlm.nls.Messages");
	private QueueableTransformerImpl transformer;
	private SCPMBean scpMbean;
	private WsmmAdapter adapter;
	private String MOC;

	/**
	 * Each of the three checks throws ComponentDisabledException before any registration is made.
	 * A failure while adding the collaborator is only logged, so initialization still completes.
	 */
	public void initialize(Object obj) throws ComponentDisabledException {
		
		if(tc.isEntryEnabled()){
			Tr.entry(tc,"initialize");
		}
		if(!XD.isEnabled()) {
			throw new ComponentDisabledException("XD disabled");
		}
		
		if(XDPlatformHelper.isZOS()) {
			Tr.debug(tc,"SCPComponent disabled on zOS.");
			throw new ComponentDisabledException("server-based ARFM controllers are disabled on zOS");
		}
		
		AdminService _as = AdminServiceFactory.getAdminService();
		if (!_as.getServerType().equals("APPLICATION_SERVER"))
			throw new ComponentDisabledException("ARFM plugin is only applicable to application servers");
		
		try {
			if(tc.isDebugEnabled()){
				Tr.debug(tc,"adding MyWebAppInvocationCollaborator");
			}
			// A missing web container service is not an error; in that case the collaborator is
			// simply not added.
			WebContainerService wcs = (WebContainerService) WsServiceRegistry.getService(this, WebContainerService.class);
			if(wcs != null){
				wcs.addWebAppCollaborator(new MyWebAppInvocationCollaborator());
				if(tc.isDebugEnabled()){
					Tr.debug(tc, "added MyWebAppInvocationCollaborator");
				}
			}else {
				if(tc.isDebugEnabled()){
					Tr.debug(tc, "no web container");
				}
			}
			
		}catch (Exception e) {
			Tr.error(tc, "WSCP_GENLERR", new Object[]{ null, WsmmUtils.fmt(e) });
		}
		
		if(tc.isEntryEnabled()){
			Tr.exit(tc,"initialize");
		}
	}
	
	public void start() {
		
		if(tc.isEntryEnabled()){
			Tr.entry(tc,"start");
		}
		
		WsmmConfigFactory.initializeOdc();
		AdminService adminSvc = AdminServiceFactory.getAdminService();
		String cell = adminSvc.getCellName();
		String node = adminSvc.getNodeName();
		String process = adminSvc.getProcessName();
		// The cell name serves as the domain for both the adapter and the configuration lookup.
		String domain = cell;
		adapter = new ProxyAdapter(domain);
		GRMConfig odcConfig = WsmmConfigFactory.getOdcCtl(domain, adapter);
		// getMOCType throws IllegalArgumentException for a malformed property, and that exception
		// leaves start() before the transformer or the MBean are created.
		MOC = getMOCType(odcConfig);
		
		if(tc.isDebugEnabled()) 
			Tr.debug(tc, "MOC=" + MOC);
		
		MemoryOverloadController moc = null;
		// A null type leaves memory overload control off. A type outside 1 to 6, such as "7", logs
		// an error and also leaves moc null.
		if (MOC != null) {
			if(MOC.equals("1"))
				moc = MOC1.make(cell, node, process, adapter);
			else if(MOC.equals("2"))
				moc = MOC2.make(cell, node, process, adapter);
			else if(MOC.equals("3"))
				moc = MOC3.make(cell, node, process, adapter);
			else if(MOC.equals("4"))
				moc = MOC4.make(cell, node, process, adapter);
	        else if(MOC.equals("5"))
	        	moc = MOC5.make(cell, node, process, adapter);
	        else if(MOC.equals("6")) 
	        	moc = MOC6.make(cell, node, process, adapter);
	        else {
	        	IllegalArgumentException ex = new IllegalArgumentException("Memory overload is disabled; unsupported value for private config property 'memoryOverloadController': " + MOC);
	        	Tr.error(tc, "WSCP_GENLERR", new Object[]{ null, WsmmUtils.fmt(ex) });
	        }
		}
		
        if(moc != null) 
        	Tr.info(tc, "SCP_MemEnabled");
        else
        	Tr.info(tc, "SCP_MemDisabled");
        
		try {
			// If getInstance throws, the error is logged, transformer stays null, and start() goes
			// on to create the MBean.
			transformer = QueueableTransformerImpl.getInstance(adapter, moc);
			Tr.info(tc, "SCP_Enabled");
		}
		catch(RuntimeException ex){
			Tr.error(tc, "SCP_GetQTIFail1", WsmmUtils.fmt(ex));
		}
		
		// An activation failure is only logged, and the plugins are still added to the MBean
		// object afterwards.
		scpMbean = new SCPMBean();
		MBeanFactory mbFactory = null;
		try{	
			mbFactory = AdminServiceFactory.getMBeanFactory();
			mbFactory.activateMBean("SCPMBean",scpMbean,"SCPMBean","com/ibm/ws/sip/container/util/wlm/impl/management/descriptor/xml/SCPMBean.xml");
			if(tc.isDebugEnabled()){
				Tr.debug(tc, "SCPComponent initialized SCPMBean");
			}
		}catch(Exception e){
			Tr.error(tc, "WSCP_GENLERR", new Object[]{ null, WsmmUtils.fmt(e) });
		}
		   
        scpMbean.addPlugin(transformer);
		   
		if(moc != null)
			scpMbean.addPlugin(moc);
		   
		 
		if(tc.isEntryEnabled()){
			Tr.exit(tc,"start");	
		}
	}
    
    /**
     * Returns "5" when the property is unset. Otherwise the value must split on the dot into
     * exactly two parts, and only the first part counts: "4.1" gives "4", and "2.0" gives "2" when
     * auto memory overload protection is on and null when it is off. A value such as "3.1.2"
     * throws IllegalArgumentException.
     */
    private String getMOCType(GRMConfig config) {
        String mocType = "5";

       String controllerType = config.getMemoryOverloadController();
       
       if(tc.isDebugEnabled())
    	   Tr.debug(tc, "MOC=" + controllerType);
       
       if(null != controllerType){
       	
       	String[] strings = controllerType.split("\\.");
       	
       	if (strings.length != 2)
       		throw new IllegalArgumentException("cell custom property value for 'memoryOverloadController' equals '" + controllerType + "' but must be of the form '#.#'");
       	
       	String pluginType = strings[0];
       	
            // enable for memory overload type 4 or 5, or when auto memory overload protection is on
            if (pluginType.equals("4") || pluginType.equals("5")
            		|| config.getAutoMemoryOverloadProtection()==true ) {     
               mocType = pluginType;
            } else {
                mocType = null;
            }

       }
       
       return mocType;
    }

}
