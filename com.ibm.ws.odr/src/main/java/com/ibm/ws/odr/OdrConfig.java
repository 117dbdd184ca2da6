/*
 * A process-wide singleton that reads overload error codes, a UDP sprayer host and
 * admission-control tuning values from the configuration repository and hands them out through
 * getters. The private constructor loads defaults and registers for config change events if the
 * Admin service is found. It then builds this server's repository path from the cell, node and
 * process names, and reads the cell, server and proxy settings. configChanged re-runs the matching
 * update method when server.xml, proxy-settings.xml or a cell.xml is modified. Any exception
 * during construction or change handling is rethrown as a RuntimeException.
 */
package com.ibm.ws.odr;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.repository.ConfigChangeNotifier;
import com.ibm.websphere.management.repository.ConfigRepositoryEvent;
import com.ibm.websphere.models.config.applicationserver.ApplicationServer;
import com.ibm.websphere.models.config.process.Server;
import com.ibm.websphere.models.config.properties.Property;
import com.ibm.websphere.models.config.sipproxy.IPSprayer;
import com.ibm.websphere.models.config.sipproxy.SIPProxySettings;
import com.ibm.websphere.models.config.topology.cell.Cell;
import com.ibm.ws.management.service.Admin;
import com.ibm.ws.management.service.ConfigChangeListener;
import com.ibm.ws.odc.util.TrUtil;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.Repository;
import com.ibm.wsspi.http.channel.HttpConstants;
import com.ibm.wsspi.http.channel.values.StatusCodes;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;

/**
 * configuration information
 */

public class OdrConfig implements ConfigChangeListener {
	
    private static final TraceComponent tc = TrUtil.register(OdrConfig.class);
    
	/**
	 * updateServerConfig matches these three names exactly, while updateOverloadErrorCode routes a
	 * name by its prefix.
	 */
	private String sipCustomProperty = "sip.overload.error";
	private String sipuCustomProperty = "sipu.overload.error";
	private String httpCustomProperty = "http.overload.error";
	
	/**
	 * These stay at STATUS_UNAVAILABLE until updateServerConfig reads server.xml.
	 */
	private StatusCodes sipuErrorCode = HttpConstants.STATUS_UNAVAILABLE;
	private StatusCodes sipErrorCode = HttpConstants.STATUS_UNAVAILABLE;
	private StatusCodes httpErrorCode = HttpConstants.STATUS_UNAVAILABLE;
	
	// null until an enabled UDP sprayer host is configured
	private String lbClusterAddress = null;


    /**
     * Admission-control tuning values. setDefaults fills them, and updateCellConfig overwrites
     * them from cell custom properties.
     */
    private String MOPAdmissionControlType;
    private long MOPAveragingWindowInMs;
    private long MOPIntervalLenInMs;
    private int MOPDefaultInitialMaxRatePerSec;
    private float MOPRampUpFactor;
    private float MOPRampDownFactor;
    private float MOPMinRampUpRateFactor;
    private float MOPMaxZoneFactor;
    private int MOPStorageServiceWaitTimeInMs;
    private float MOPCrowbarLo;
    private float MOPCrowbarHi;
    private int AC3AveragingIntervalInMs;
    private int AC3NumAveragingIntervals;
    private float AC3LowFraction;
    private int AC3TokenBucketMS;
    private int AC5BurstFactor;
    private long minMillisBetweenInviteRetransmissions;

	/**
	 * Set once in the constructor. configChanged compares modified URIs against this path plus a
	 * file name.
	 */
	private String serverConfigPath = null;
	
	private String cellName;
	private String nodeName;
	private String serverName;
	
	private static OdrConfig instance = null;
	
	/**
	 * Synchronized so that only one instance is ever built. If the constructor throws, instance
	 * stays null and the next call tries again.
	 */
	public static synchronized OdrConfig getInstance() {
		if (instance == null) {
			instance = new OdrConfig();
		}
		return instance;
	}
	
	private OdrConfig() {
		
		try {
	
	        setDefaults();
			
			
	        // With no Admin service, no change events arrive, and the values stay as they were
	        // read at startup.
	        Admin admin=(Admin) WsServiceRegistry.getService(OdrConfig.this, Admin.class);
	        if (admin!=null) {
	        	if (tc.isDebugEnabled()) Tr.debug(tc, "add config change listener");
	            admin.addConfigChangeListener(OdrConfig.this);
	        } else {
	        	if (tc.isDebugEnabled()) Tr.debug(tc, "could not addConfigChangeListener");
	        }

	        AdminService as = AdminServiceFactory.getAdminService();
	        cellName = as.getCellName();
	        nodeName = as.getNodeName();
	        serverName = as.getProcessName();
	        
			
			// For example, cell c1, node n1 and server s1 give "cells/c1/nodes/n1/servers/s1".
			serverConfigPath = "cells/" + cellName + 
								"/nodes/" + nodeName +
								"/servers/" + serverName;
			if (tc.isDebugEnabled()) Tr.debug(tc, "path=" + serverConfigPath);
	        
			
	        // Each update method opens its own Repository and reads its own file.
	        updateCellConfig();
	        
	        updateServerConfig();
	
			updateProxyConfig();
		
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
				
	}
	
	
	/**
	 * Returns the first ApplicationServer among the server's components, or null if there is none.
	 */
	private ApplicationServer getAppServer(Server server) throws Exception {
		if (tc.isEntryEnabled()) Tr.entry(tc, "getAppServer", server);
		ApplicationServer result = null;
		Iterator it = server.getComponents().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof ApplicationServer) {
				result = (ApplicationServer) obj;
				if (tc.isEntryEnabled()) Tr.exit(tc, "getAppServer", result);
				return result;
			}
		}
		if (tc.isEntryEnabled()) Tr.exit(tc, "getAppServer", "null");
		return null;
	}

	
	/**
	 * Loads RepositoryImpl by reflection and uses its five-String constructor. It passes the
	 * class's DEFAULT_APPLICATION_TYPE, the repository root, then cell, node and server.
	 * Cell-scope callers pass null for node and server.
	 */
	private Repository getRepository(String cell, String node, String server) throws Exception {
		
		Class theClass = Class.forName("com.ibm.ws.runtime.service.RepositoryImpl");
		
		Class[] types = new Class[5];
		for (int i = 0; i < 5; i++) types[i] = String.class;
				
		Constructor ctor = theClass.getConstructor(types);
		
		Object[] args = new Object[5];
		
		String appType = (String) theClass.getField("DEFAULT_APPLICATION_TYPE").get(null); 
		args[0] = appType;
		args[1] = getConfigRoot();
		args[2] = cell;
		args[3] = node;
		args[4] = server;
		
		return (Repository) ctor.newInstance(args);
		
	}

	
	/**
	 * Reads the was.repository.root system property and fails fast if it is unset, so no
	 * repository is opened against a null root.
	 */
	private String getConfigRoot() {
		
		String result = System.getProperty("was.repository.root");
		
		if (result == null) {
			throw new RuntimeException("was.repository.root not set");
		}
		else return result;
		
	}
	
	
	/**
	 * Touches only the admission-control fields. The overload error codes and lbClusterAddress are
	 * not changed here.
	 */
	private void setDefaults()
	{
		MOPAdmissionControlType = "5";
		MOPAveragingWindowInMs = 180000L;
		MOPIntervalLenInMs = 10000L;
		MOPDefaultInitialMaxRatePerSec = 1;
		MOPRampUpFactor = 0.9F;
		MOPRampDownFactor = 1.0F;
		MOPMinRampUpRateFactor = 0.95F;
		MOPMaxZoneFactor = 0.95F;
		MOPStorageServiceWaitTimeInMs = 2000;
		MOPCrowbarLo = 0.2F;
		MOPCrowbarHi = 0.7F;
		AC3AveragingIntervalInMs = 3000;
		AC3NumAveragingIntervals = 60;
		AC3LowFraction = 0.5F;
		AC3TokenBucketMS = 300;   
		AC5BurstFactor = 3;
		minMillisBetweenInviteRetransmissions = 0L;
	}

	
	// CHANGE NOTIFICATION PATH
	
	public void configChanged(ConfigRepositoryEvent changeEvent) {
		
		try {
			// Only MODIFIED changes are acted on. Other change types are skipped.
			ConfigChangeNotifier[] changes = changeEvent.getChanges();
			for (int i = 0; i < changes.length; i ++ ) {
				ConfigChangeNotifier aChange = changes[i];
				if (aChange.getChangeType() == ConfigChangeNotifier.MODIFIED) {
					String uri = aChange.getUri();
					if (tc.isDebugEnabled()) Tr.debug(tc, "OdrConfig detected change to " + uri);
					// server.xml and proxy-settings.xml must match this server's path exactly. A
					// cell file is matched only by the suffix, so any URI ending in cell.xml
					// triggers a cell reload.
					if (uri.equals(serverConfigPath + "/server.xml")) {
						updateServerConfig();
					} else if (uri.equals(serverConfigPath + "/proxy-settings.xml")) {
						updateProxyConfig();
					} else if (uri.endsWith("cell.xml")) {
						updateCellConfig();
					}
				}
			}
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}

	}
	
	public void updateCellConfig() throws Exception 
	{
		
		// Reset to defaults before reading the cell custom properties
		setDefaults();		
		
		// Null node and server select cell scope.
		Repository repos = getRepository(cellName, null, null);
				
		// The first root object of cell.xml is taken as the Cell.
		Cell cell = (Cell) repos.getConfigRoot().getResource(ConfigRoot.CELL, "cell.xml").getContents().get(0);
		
		Iterator it = cell.getProperties().iterator();

        for (; it.hasNext(); ) {
            Property prop = (Property) it.next();
            // Each property has its own try, so a bad value is logged and skipped. That field
            // keeps its default from setDefaults, and the other properties still apply.
            try {
                String name = prop.getName();
                String value = prop.getValue();

                if (name.equalsIgnoreCase("memoryOverloadController")) {
                    // The value must split on a dot into exactly two parts, and the second part
                    // becomes the type: "1.3" gives "3". A value such as "5" gives one part,
                    // throws, and is logged by the catch below, so the type stays at its default.
                    String[] pair = value.split("\\.");
                    if (pair.length == 2) {
                        MOPAdmissionControlType = pair[1];
                    }
                    else throw new IllegalArgumentException("cell custom property value for 'memoryOverloadController' must be of the form '#.#': " + value);
                }
                else if (name.equalsIgnoreCase("MOP.AveragingWindowInMs"))
                    MOPAveragingWindowInMs = Long.parseLong(value);
               else if (name.equalsIgnoreCase("MOP.IntervalLenInMs"))
                   MOPIntervalLenInMs = Long.parseLong(value);
               else if (name.equalsIgnoreCase("MOP.DefaultInitialMaxRatePerSec"))
                   MOPDefaultInitialMaxRatePerSec = Integer.parseInt(value);
               else if (name.equalsIgnoreCase("MOP.RampUpFactor"))
                   MOPRampUpFactor = Float.parseFloat(value);
               else if (name.equalsIgnoreCase("MOP.RampDownFactor"))
                   MOPRampDownFactor = Float.parseFloat(value);
               else if (name.equalsIgnoreCase("MOP.MinRampUpRateFactor"))
                   MOPMinRampUpRateFactor = Float.parseFloat(value);
               else if (name.equalsIgnoreCase("MOP.MaxZoneFactor"))
                   MOPMaxZoneFactor = Float.parseFloat(value);
               else if (name.equalsIgnoreCase("MOP.StorageServiceWaitTimeInMs"))
                   MOPStorageServiceWaitTimeInMs = Integer.parseInt(value);
               else if (name.equalsIgnoreCase("MOP.CrowbarLo"))
                   MOPCrowbarLo = Float.parseFloat(value);
               else if (name.equalsIgnoreCase("MOP.CrowbarHi"))
                   MOPCrowbarHi = Float.parseFloat(value);
               else if (name.equalsIgnoreCase("AC3.AveragingIntervalInMS"))
                   AC3AveragingIntervalInMs = Integer.parseInt(value);
               else if (name.equalsIgnoreCase("AC3.NumAveragingIntervals"))
                   AC3NumAveragingIntervals = Integer.parseInt(value);
               else if (name.equalsIgnoreCase("AC3.LowFraction"))
                   AC3LowFraction = Float.parseFloat(value);
               else if (name.equalsIgnoreCase("AC3.TokenBucketMS"))
                   AC3TokenBucketMS = Integer.parseInt(value);
               else if (name.equalsIgnoreCase("AC5.BurstFactor"))
                   AC5BurstFactor = Integer.parseInt(value);
               else if (name.equalsIgnoreCase("SIP.MinMillisBetweenInviteRetransmissions"))
                   minMillisBetweenInviteRetransmissions = Long.parseLong(value);
            }
            catch (Exception ex) {
                // Property names are compared case-insensitively. A parse failure such as
                // Long.parseLong("abc") lands here.
                TrUtil.warning(ex, this, "updateCellConfig", tc);
            }
        }
	}
	
	/**
	 * The found flags record which of the three exact names appeared, so that any missing one is
	 * reset to 503 after the loop.
	 */
	public void updateServerConfig () throws Exception 
	{

		// flags to indicate which custom properties are set.
		// if not set, set to default values
		boolean sipPropFound = false;
		boolean sipuPropFound = false;
		boolean httpPropFound = false;
				
		Repository repos = getRepository(cellName, nodeName, serverName);
				
		Server server = (Server) repos.getConfigRoot().getResource(ConfigRoot.SERVER, "server.xml").getContents().get(0);
				
		
		ApplicationServer appServer = getAppServer(server);
		if (appServer != null) {
			Iterator it = appServer.getProperties().iterator();
			for (; it.hasNext(); ) {
				Property prop = (Property) it.next();
				try {
					String name = prop.getName();
					String value = prop.getValue();
					if (tc.isDebugEnabled()) {
						Tr.debug(tc, "custom property: name=" + name + ", value=" + value);
					}
					
					// Any name with this suffix is passed on, but only the three exact names set a
					// flag. For example, "sipu.overload.error"="480" sets sipuErrorCode to 480 and
					// marks it found. "SIP.overload.error" matches no prefix in
					// updateOverloadErrorCode, so it changes nothing and the sip flag stays false.
					if (name.endsWith("overload.error")) {
						updateOverloadErrorCode(name, value);
						if (name.equals(sipCustomProperty)) {
							sipPropFound = true;
						} else if (name.equals(sipuCustomProperty)) {
							sipuPropFound = true;
						} else if (name.equals(httpCustomProperty)) {
							httpPropFound = true;
						}
					} 
				}
				catch (Throwable th) {
					// If the value is not a number, parseInt throws inside updateOverloadErrorCode
					// before the flag is set. That property is then reset to 503 below.
					TrUtil.warning(th, this, "init", tc);
				}
			}
			// set defaults if not spec'd
			if ( ! sipPropFound ) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "resetting sip.overload.error to 503");
				}
				updateOverloadErrorCode(sipCustomProperty, "503");
			}
			if ( ! sipuPropFound ) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "resetting sipu.overload.error to 503");
				}
				updateOverloadErrorCode(sipuCustomProperty, "503");
			}
			if ( ! httpPropFound ) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "resetting http.overload.error to 503");
				}
				updateOverloadErrorCode(httpCustomProperty, "503");
			}
		}
	}

	
	// PROXY SETTINGS
	
	public void updateProxyConfig () throws Exception
	{
		
		// Uses server scope, like updateServerConfig, but reads proxy-settings.xml.
		Repository repos = getRepository(cellName, nodeName, serverName);		
		List contents = repos.getConfigRoot().getResource(ConfigRoot.SERVER, "proxy-settings.xml").getContents();

		Iterator it = contents.iterator();
		SIPProxySettings proxySettings = null;
		String address = null; // stays null unless an enabled sprayer has a host
		// Takes the first SIPProxySettings object in the file's contents.
		while (it.hasNext()) {
        	Object obj = it.next();
        	if ( obj instanceof SIPProxySettings ) {
        		 proxySettings = (SIPProxySettings) obj;
        		 break;
        	}
		}
		
		if (proxySettings != null)
		{
			IPSprayer sprayer = proxySettings.getUdpSprayer();

			// The enabled flag must be both explicitly set and true. An unset flag counts as
			// disabled.
			if (sprayer.isSetIsEnabled() && sprayer.isIsEnabled()) {

				String host = sprayer.getHost();

				// An empty host is treated the same as no host.
				if ((host != null) && (! host.equals(""))) {
					address = host;
					if (tc.isDebugEnabled()) {
						Tr.debug(tc, "load balancer cluster address=" 
								+ address);
					}
				}

			}
		}
		// Assigned every time, so a sprayer that is disabled, has no host, or is gone from the
		// file clears any earlier address back to null.
		lbClusterAddress = address;
	}

	
	// OVERLOADERROR CODES
	
	public void updateOverloadErrorCode(String customProperty, String value) {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "updateOverloadErrorCode", new Object[] {customProperty, value});
		}
		// A non-numeric value makes parseInt throw NumberFormatException out of this method, and
		// no code is changed.
		int intValue = Integer.parseInt(value);
        StatusCodes statusCode = null;
        
        try {
            // Reuses a known StatusCodes for the number. An unknown number, or a failing lookup,
            // gets a new StatusCodes with a blank reason phrase.
            statusCode = StatusCodes.getByOrdinal(intValue);
            if ( statusCode == null) {
                statusCode = new StatusCodes(intValue, " ", true);
            }
        } catch (Exception ex) {
            statusCode = new StatusCodes(intValue, " ", true);
        }
		
		// "sipu" is tested before "sip" because "sipu..." also starts with "sip". Reversing the
		// order would store SIP-over-UDP values in sipErrorCode.
		if (customProperty.startsWith("sipu")) {
			sipuErrorCode = statusCode;
		} else if (customProperty.startsWith("sip")) {
			sipErrorCode = statusCode;
		} else if (customProperty.startsWith("http")) {
			// Names with any other prefix are ignored.
			httpErrorCode = statusCode;
		}
		if (tc.isEntryEnabled()) {
			Tr.exit(tc, "updateOverloadErrorCode");
		}
	}
	

	/**
	 * Each overload getter returns the current field and only traces the call.
	 */
	public StatusCodes getSipOverloadErrorCode() {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "getSipOverloadErrorCode=" + sipErrorCode);
		}
		return sipErrorCode;
	}
	
	public StatusCodes getSipuOverloadErrorCode() {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "getSipuOverloadErrorCode=" + sipuErrorCode);
		}
		return sipuErrorCode;
	}

	public StatusCodes getHttpOverloadErrorCode() {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "getHttpOverloadErrorCode=" + httpErrorCode);
		}
		return httpErrorCode;
	}
	
	
	// LOADBALANCING
	
	public String getLoadBalancerClusterAddress() 
	{
		// Returns null unless updateProxyConfig last found an enabled UDP sprayer with a non-empty
		// host.
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "getLoadBalancerClusterAddress=" + lbClusterAddress);
		}
		return lbClusterAddress;
	}
	
	
    // ADMISSION CONTROL
    
    public String getAdmissionControlType() {
        // "5" by default, otherwise the part after the dot in the memoryOverloadController cell
        // property.
        if (tc.isEntryEnabled()) Tr.entry(tc,"admissionControlType=" + MOPAdmissionControlType);
        return MOPAdmissionControlType;
    }

    /*
     * returns AveragingWindowInMs specified in cell custom property 'MOP.AveragingWindowInMs'.
     *  <p> 
     *	<i>Default: </i> 180000 (180s or 3 minutes)
     */
    public long getMOPAveragingWindowInMs() {
        return MOPAveragingWindowInMs; 
    }


    /**
     * Default 1, overridden by MOP.DefaultInitialMaxRatePerSec.
     */
    public int getMOPDefaultInitialMaxRatePerSec() {
        return MOPDefaultInitialMaxRatePerSec;
    }


    /**
     * Default 10000, overridden by MOP.IntervalLenInMs.
     */
    public long getMOPIntervalLenInMs() {
        return MOPIntervalLenInMs;
    }


    public float getMOPRampDownFactor() {
        return MOPRampDownFactor;
    }


    public float getMOPRampUpFactor() {
        return MOPRampUpFactor;
    }



    public float getMOPMaxZoneFactor() {
        return MOPMaxZoneFactor;
    }


    public int getMOPStorageServiceWaitTimeInMs() {
        return MOPStorageServiceWaitTimeInMs;
    }


    public float getMOPMinRampUpRateFactor() {
        return MOPMinRampUpRateFactor;
    }
    
    /**
     * CrowbarLo defaults to 0.2 and CrowbarHi to 0.7. Nothing here checks that Lo stays below Hi.
     */
    public  float getMOPCrowbarLo() {
        return MOPCrowbarLo;
    }

    public float getMOPCrowbarHi() {
        return MOPCrowbarHi;
    }

    /**
     * Default 3000. The cell property name is matched as "AC3.AveragingIntervalInMS", ignoring
     * case.
     */
    public int getAC3AveragingIntervalInMs() {
        return AC3AveragingIntervalInMs;
    }


    public int getAC3NumAveragingIntervals() {
        return AC3NumAveragingIntervals;
    }


    public float getAC3LowFraction() {
        return AC3LowFraction;
    }

    public int getAC3TokenBucketMS() {
        return AC3TokenBucketMS;
    }

    /**
     * Default 3, overridden by AC5.BurstFactor.
     */
    public int getAC5BurstFactor() {
        return AC5BurstFactor;
    }

    
    /**
     * Default 0, overridden by SIP.MinMillisBetweenInviteRetransmissions. Like the other cell
     * values, it reverts to its default whenever cell.xml is reloaded without that property.
     */
    public long getMinMillisBetweenInviteRetransmissions() {
        return minMillisBetweenInviteRetransmissions;
    }
}
