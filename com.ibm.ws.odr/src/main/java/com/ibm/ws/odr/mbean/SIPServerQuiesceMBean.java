/*
 * Runs a timed quiesce of one server at a time and can stop that server at the end.
 * phaseOneEndTime acts as the shared busy flag: it is nonzero while a quiesce is pending and is
 * reset to zero by QuiesceTask, by cancelQuiesce, or by a failed start. Two asynchronous signals
 * can end phase one early: a notification from the ObjectGrid container bean and an event from the
 * SIP quiescer. Each arrives on its own callback, and the later of the two runs the task at once
 * instead of waiting for the timer.
 */
package com.ibm.ws.odr.mbean;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.RuntimeCollaborator;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.cmdframework.AdminCommand;
import com.ibm.websphere.management.cmdframework.CommandMgr;
import com.ibm.websphere.management.cmdframework.CommandResult;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.ws.xd.appeditionmgr.AppEditionHelper;
import com.ibm.ws.xd.appeditionmgr.SIPServerQuiescer;
import com.ibm.ws.xd.appeditionmgr.event.AppEditionEvent;
import com.ibm.ws.xd.appeditionmgr.event.AppEditionEventListener;
import com.ibm.ws.xd.middlewareserver.commands.MiddlewareServerAdminUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class SIPServerQuiesceMBean extends RuntimeCollaborator implements NotificationListener, AppEditionEventListener
{
    protected static final TraceComponent tc = TrUtil.register(SIPServerQuiesceMBean.class);
    
    /**
     * Read by QuiesceTask.run when it fires; each quiesceServer call sets it from its
     * stopServerStr argument.
     */
    private boolean stopServer = false;
    /**
     * Wall-clock milliseconds at which phase one ends, or 0 when idle; quiesceServer tests it to
     * reject a second request, and the callbacks test it to ignore late signals.
     */
    private volatile long phaseOneEndTime;
    /**
     * Created on the first quiesce as a daemon timer and kept for later ones, so a pending task
     * does not keep the JVM alive.
     */
    private Timer timer;
    private volatile QuiesceTask quiesceTask;
    /**
     * The quiescer for the current quiesce; handleEvent compares event sources against it by
     * identity.
     */
    private volatile SIPServerQuiescer quiescer;
    /**
     * Both flags start true on each quiesce. activeSessions turns false on the current quiescer's
     * event. hasReplicas turns false on a container notification or when no container bean is
     * found.
     */
    private volatile boolean activeSessions = true;
    private volatile boolean hasReplicas = true;
    
    public static void activate() throws Exception
    {
        if (tc.isEntryEnabled()) Tr.entry(tc,"activate SIPServerQuiesceMBean");
        SIPServerQuiesceMBean mbean = new SIPServerQuiesceMBean();
        AdminServiceFactory.getMBeanFactory().activateMBean("SIPServerQuiesce", mbean, "SIPServerQuiesce", "META-INF/SIPServerQuiesceMBean.xml");
    }
    
    private SIPServerQuiesceMBean() 
    {
        
    }
    
    /*
     * 1) Put the server into "affinity" maintenance mode
     * 2) Quiesce the ObjectGrid container, if there is one, and listen for its notification
     * 3) Register with the SIP quiescer to hear when there are no active sessions
     * 4) Schedule the quiesce task to fire at the end of phase one; it runs early
     *    once both the container and the SIP sessions report they are done
     * 5) If the stop server flag is true the task stops the server
     */
    public boolean quiesceServer(String nodeName, String serverName, String phaseOneTime, String stopServerStr) {
        if (tc.isEntryEnabled()) Tr.entry(tc,"quiesceServer");
        boolean success = true;
        
        if (tc.isInfoEnabled()) {
            Tr.info(tc,"CWODR_StartServerQuiesce", new Object[] {serverName,nodeName});   
        }
       
        //can only quiesce one server at a time... make sure one isn't already processing
        if(phaseOneEndTime != 0) {
            Tr.error(tc, "CWODR_QuiesceInProgress", new Object[] { serverName, nodeName });
            success = false;
            if (tc.isEntryEnabled()) Tr.exit(tc,"quiesceServer", new Boolean(success));
            return success;
        }
        // Reset before any other work so that signals left over from an earlier quiesce cannot end
        // this one early.
        activeSessions = true;
        hasReplicas = true;
        // Parsed outside the try block, so a non-numeric phaseOneTime throws NumberFormatException
        // to the caller and phaseOneEndTime stays 0. For example, "60000" ends phase one a minute
        // from now.
        phaseOneEndTime = System.currentTimeMillis() + Long.parseLong(phaseOneTime);
        
        if(tc.isDebugEnabled()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Tr.debug(tc,"phaseOneEndTime="+formatter.format(new Date(phaseOneEndTime)));
        }
        
        // parseBoolean returns true only for "true" in any letter case; null or any other text
        // leaves the server running at the end.
        stopServer = Boolean.parseBoolean(stopServerStr);
        
        if(tc.isDebugEnabled())
            Tr.debug(tc,"stopServer="+stopServer);
                
        String cellName =  (AdminServiceFactory.getAdminService()).getCellName();
        
        Session session = null;
        
        MBeanServer mbs = AdminServiceFactory.getMBeanFactory().getMBeanServer();
        
        try {
            //create config session          
            session = new Session("quiesceServer_"+System.currentTimeMillis(), false);
            
            //set server maintenance mode
            AdminCommand cmd = CommandMgr.getCommandMgr().createCommand("setMaintenanceMode");  
            cmd.setConfigSession(session);
            cmd.setTargetObject(nodeName);    
    
            cmd.setParameter("name", serverName);
            cmd.setParameter("mode", "affinity");
            cmd.execute();    
            CommandResult commandResult = cmd.getCommandResult();
           
            // A failed command aborts the quiesce through the catch below, which clears
            // phaseOneEndTime and returns false.
            if (!commandResult.isSuccessful())
            {
                throw new Exception("Failed to set Server Maintenance Mode for "+serverName,
                    commandResult.getException());
            }
                
            //get container mbean to quiesce it
            Set containerSet = mbs.queryNames(new ObjectName("com.ibm.websphere.objectgrid:*,type=" +
                    "ObjectGridContainer,node="+nodeName+",process="+serverName),null);
                   
            ObjectName containerName = null;
            
            Iterator 
                containerNames = containerSet.iterator();
            
            // Only the first matching container bean is used; when none matches, early completion
            // waits on the SIP sessions alone.
            if(containerNames.hasNext()) {
                
                containerName = (ObjectName) containerNames.next();
                
                if(tc.isDebugEnabled()) {
                    Tr.debug(tc,"ObjectGridContainer mbean="+containerName.toString());
                }   
                
                if(containerName != null) {
                    // The listener is added before the quiesce call so the container's
                    // notification cannot arrive unheard.
                    mbs.addNotificationListener(containerName, this, null, null);
                    
                    mbs.invoke(containerName, "quiesceContainer", new Object[] {Boolean.TRUE}, 
                            new String[] {Boolean.class.getName()});
                }            
            } else {
                hasReplicas = false;
            }
            
            //call sip manager prepare for shutdown
            quiescer = new SIPServerQuiescer(cellName, nodeName, serverName, -1, false);
            // Registering this bean routes the quiescer's events to handleEvent.
            quiescer.addListener(this);
            
            //set timer here
            if(timer == null) {
                timer = new Timer(true);
            }        
            
            // A fresh task is needed for each quiesce, since a TimerTask can be scheduled only
            // once and the previous one has already run or been cancelled.
            this.quiesceTask = new QuiesceTask(nodeName,serverName);
            
            // Clamped at zero because Timer.schedule rejects a negative delay; for example, a
            // phaseOneTime of "-5000" gives a delay of 0 and the task runs at once.
            long delay = Math.max(0,(phaseOneEndTime-System.currentTimeMillis()));
            timer.schedule(quiesceTask, delay);
                    
        } catch (Exception e) {
            TrUtil.error(e,this, "failure to access ObjectGrid mbean", tc);
            success = false;
            // Clearing the busy flag lets a later quiesceServer call start over.
            phaseOneEndTime = 0;
        } finally {
            // The config session is discarded whether or not the steps succeeded.
            if (session != null)            
                AppEditionHelper.discardSession(session, true);
        }
        
        if (tc.isEntryEnabled()) Tr.exit(tc,"quiesceServer", new Boolean(success));
        
        return success;
    }

 
    /**
     * Undoes a quiesce that is still in phase one: it cancels the pending task, invokes
     * quiesceContainer with false, and unsets maintenance mode. Once phase one has passed, or when
     * no quiesce is pending, it logs an error and returns false.
     */
    public boolean cancelQuiesce(String nodeName, String serverName) {
        if (tc.isEntryEnabled()) Tr.entry(tc,"cancelQuiesce");
        
        boolean success = true;
        
        if(tc.isDebugEnabled()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Tr.debug(tc,"phaseOneEndTime="+formatter.format(new Date(phaseOneEndTime)));
        }
        
        // On an idle bean phaseOneEndTime is 0, so any current time is greater and the cancel is
        // refused; that also keeps quiesceTask from being used before any quiesce has set it.
        if(System.currentTimeMillis() > phaseOneEndTime) {
            //cannot cancel
            Tr.error(tc, "CWODR_CannotCancelQuiesce", new Object[] { serverName, nodeName });
            success = false;
        } else {
            
            //cancel all active timers
            this.quiesceTask.cancel();
        
            //cancel container quiesce
            MBeanServer mbs = AdminServiceFactory.getMBeanFactory().getMBeanServer();
            
            Session session = new Session("quiesceServer_"+System.currentTimeMillis(), true);
            
            try {
                //get container mbean and pass it the unquiesce
                Set containerSet = mbs.queryNames(new ObjectName("com.ibm.websphere.objectgrid:*," +
                        "type=ObjectGridContainer,node="+nodeName+",process="+serverName),null);                       
                      
               
                if(containerSet.iterator().hasNext()) {
                    // Uses the same container query as quiesceServer; only the first match is told
                    // to stop quiescing.
                    mbs.invoke((ObjectName) containerSet.iterator().next(), "quiesceContainer", 
                            new Object[] {Boolean.FALSE}, 
                            new String[] {Boolean.class.getName()});
                }
        
                //unset server maintenance mode
                AdminCommand cmd = CommandMgr.getCommandMgr().createCommand("unsetMaintenanceMode");  
                cmd.setConfigSession(session);
                cmd.setTargetObject(nodeName);    
    
                cmd.setParameter("name", serverName);
                cmd.execute();    
                CommandResult commandResult = cmd.getCommandResult();
           
                // A failed unset is logged and reported as false, although the container quiesce
                // has already been reversed by this point.
                if (!commandResult.isSuccessful())
                {
                    Tr.error(tc, "Failed to unset server maintenance mode for "+serverName+".  Exception: " +
                        commandResult.getException());
                    success = false;
                }
            } catch (Exception e) {
                TrUtil.error(e,this, "failure to access ObjectGrid mbean", tc);
                success = false;
            } finally {
                AppEditionHelper.discardSession(session, true);
            }
            
            
        }        
        
        // Cleared on every path, including a refusal, so the bean is ready for a new quiesce
        // afterward.
        phaseOneEndTime = 0;
        
        if (tc.isEntryEnabled()) Tr.exit(tc,"cancelQuiesce", new Boolean(success));
        
        return success;
    }
    
    /**
     * Handles the ObjectGridContainer event, in this case we are assuming
     * there are no active requests give the ok to stop server without
     * waiting for phase one time. 
     */
    public void handleNotification(Notification notification, Object handback) {
        if (tc.isEntryEnabled()) Tr.entry(tc,"handleNotification", new Object[] {notification,handback});
        
        long currTime = System.currentTimeMillis();
        
        // Any notification from the container bean counts as its quiesce being done; the
        // notification's type is not inspected.
        hasReplicas = false;
        
        // An early run needs phase one still open and the SIP sessions already done; the container
        // side was marked done just above.
        if(currTime < phaseOneEndTime && !activeSessions) {
            if(tc.isDebugEnabled()) {
                Tr.debug(tc,"cancelling scheduled task and executing task now");
            }
            
            // cancel returns true only if the task had neither run nor been cancelled, so even if
            // both callbacks race or the timer fires first, the task runs at most once, here on
            // the callback's thread.
            if (quiesceTask.cancel())
                quiesceTask.run();    
        }
        
        if (tc.isEntryEnabled()) Tr.exit(tc,"handleNotification");
    }

    /**
     * If there are no active sip applications we should get this and be
     * quiesced and ready to shutdown without waiting.
     */
    public void handleEvent(AppEditionEvent appEditionEvent) {
        if (tc.isEntryEnabled()) Tr.entry(tc,"handleEvent", new Object[] {appEditionEvent});
        
        long currTime = System.currentTimeMillis();
        
        //only the quiescer of the server being quiesced now speaks for its sessions
        if(appEditionEvent.getSource() == quiescer)
            activeSessions = false;
        
        // For example, when no container was found hasReplicas is already false, so the quiescer's
        // event alone, arriving before phaseOneEndTime, runs the task right away.
        if(currTime < phaseOneEndTime && !hasReplicas && !activeSessions) {
            if(tc.isDebugEnabled()) {
                Tr.debug(tc,"cancelling scheduled task and executing task now");
            }
            
            if (quiesceTask.cancel())
                quiesceTask.run();    
        }                
        
        if (tc.isEntryEnabled()) Tr.exit(tc,"handleEvent");
    }

    /**
     * Final step of a quiesce, run either by the timer or directly by a callback: it stops the
     * server when stopServer is set, then clears the busy flag.
     */
    public class QuiesceTask extends TimerTask {
        
        private String nodeName, serverName;
        
        public QuiesceTask(String nodeName, String serverName) {
            this.nodeName = nodeName;
            this.serverName = serverName;
        }
        
        public void run() {
            
            if(tc.isInfoEnabled()) {
                Tr.info(tc,"CWODR_EndServerQuiesce", new Object[] {serverName, nodeName});
            }
            
            if(stopServer) {
                
                if(tc.isDebugEnabled()) {
                    Tr.debug(tc,"stopping server");
                }
                
                try {
                    // A stop failure is only logged; phaseOneEndTime is still cleared afterward,
                    // so a new quiesce can start.
                    MiddlewareServerAdminUtils.stopMiddlewareServer(nodeName, serverName);
                } catch (Exception e) {
                    TrUtil.error(e,this, "failure to stop server", tc);
                }
                                                       
            }
                         
            //set phase one end time back to 0
            phaseOneEndTime = 0;
        }               
    }           
}
