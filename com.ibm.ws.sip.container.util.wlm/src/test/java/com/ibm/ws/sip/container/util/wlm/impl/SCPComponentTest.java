/*
 * Drives SCPComponent through initialize and start against a host that Wlm fakes with a process
 * identity in system properties, cell custom properties in a repository file and a server node in
 * the ODC. Each start first removes any SCPMBean, so exactly one is found afterwards, and its
 * showCounts text shows which memory overload controller was chosen. The tests check the
 * controller picked for each memoryOverloadController value and the hooks installed on
 * SipContainerWLMHooks. They also check the HTTP work that reaches MOC5 through the web container,
 * the logged failure when the MBean already exists, and the ComponentDisabledException thrown
 * outside an XD application server.
 */
package com.ibm.ws.sip.container.util.wlm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ws.exception.ComponentDisabledException;
import com.ibm.ws.sip.container.util.wlm.SipContainerWLMHooks;
import com.ibm.ws.sip.container.util.wlm.SipContainerWLMHooksFactory;
import com.ibm.ws.sip.container.util.wlm.impl.mop.MOC5;
import com.ibm.ws.webcontainer.WebContainerService;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Set;
import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Test;

/**
 * SCPComponent start - the memory overload controller chosen by memoryOverloadController,
 * the transformer and failover listener on the SIP container hooks, the SCPMBean counts.
 */
public class SCPComponentTest {

    @Before
    public void setUp() throws Exception {
        // System properties last for the whole JVM, and disabledOutsideAnXdApplicationServer
        // changes the server type, so each test starts again from an enabled XD application
        // server.
        Wlm.identity("c1", "n1", "s1", "APPLICATION_SERVER");
        Wlm.odcServer("c1", "n1", "s1");
        // The platform MBean server is shared by every test in the JVM, so SCPMBeans left by an
        // earlier test are removed here.
        Wlm.unregisterScpMBeans();
    }

    /** Initializes and starts the component as the runtime does; returns the SCPMBean's counts. */
    private static String start() throws Exception {
        // A test may call start several times, and each call must not meet the MBean of the one
        // before; failedMBeanActivationIsLogged depends on skipping this step.
        Wlm.unregisterScpMBeans();
        SCPComponent scp = new SCPComponent();
        // initialize runs before start, in the runtime's order, because the MOC5 case needs what
        // initialize adds.
        scp.initialize(null);
        scp.start();
        Set<ObjectName> names = Wlm.mbeanServer().queryNames(new ObjectName("WebSphere:type=SCPMBean,*"), null);
        // One match proves that the earlier MBeans were removed and that this start registered
        // exactly one.
        assertEquals(1, names.size());
        ObjectName name = names.iterator().next();
        assertEquals("c1", name.getKeyProperty("cell"));
        assertEquals("s1", name.getKeyProperty("process"));
        // showCounts takes no parameters, so both the argument and signature arrays are null; the
        // returned dump is the text the tests search.
        return (String) Wlm.mbeanServer().invoke(name, "showCounts", null, null);
    }

    private static HttpServletRequest webRequest(final String sessionId) {
        // A dynamic proxy that answers only the session id and the URI; every other method returns
        // null.
        return (HttpServletRequest) Proxy.newProxyInstance(SCPComponentTest.class.getClassLoader(),
                new Class[] { HttpServletRequest.class }, (proxy, m, args) -> {
                    if (m.getName().equals("getRequestedSessionId"))
                        return sessionId;
                    if (m.getName().equals("getRequestURI"))
                        return "/shop";
                    return null;
                });
    }

    @Test
    public void startChoosesTheControllerAndHooksTheTransformer() throws Exception {
        // The value 1.1 together with auto memory overload protection is expected to give the
        // controller whose dump reads "Dump for MOC.".
        Wlm.cellConfig("c1", "memoryOverloadController", "1.1", "autoMemoryOverloadProtection", "true");
        String counts = start();
        assertTrue(counts, counts.contains("Dump for SIP Container Plugin with cell=c1, node=n1, server=s1"));
        assertTrue(counts, counts.contains("Dump for MOC. (cell: c1"));

        SipContainerWLMHooks hooks = SipContainerWLMHooksFactory.getSipContainerHooks();
        // getInstance returns one shared object, so assertSame proves that the hooks hold that
        // same instance.
        assertSame(QueueableTransformerImpl.getInstance(null), hooks.getQueueableTransformer());
        assertSame(WLMDialogFailoverListenerImpl.getInstance(null), hooks.getWLMDialogFailoverListener());

        // Wlm.cellConfig gives the rewritten file a newer modification time, so the next start
        // reads 4.4.
        Wlm.cellConfig("c1", "memoryOverloadController", "4.4");
        counts = start();
        assertTrue(counts, counts.contains("Dump for MOC4. (cell: c1; node: n1; server: s1)"));
        // "Dump for MOC4." does not contain "Dump for MOC." because '4' follows "MOC", so this
        // line proves the type-1 controller is gone.
        assertFalse(counts, counts.contains("Dump for MOC."));

        WebContainerService web = new WebContainerService();
        // The service is registered before start, because initialize looks it up to add the web
        // collaborator.
        WsServiceRegistry.addService(WebContainerService.class, web);
        Wlm.cellConfig("c1", "memoryOverloadController", "5.5");
        counts = start();
        assertTrue(counts, counts.contains("Dump for MOC5. (cell: c1; node: n1; server: s1)"));
        MOC5 moc5 = MOC5.getInstance();
        assertNotNull(moc5);

        // the web collaborator added at initialize tells MOC5 of load-balanced HTTP work only
        web.invoke(webRequest(null), () -> { });
        // One request has a requested session id and the other has none; the expected count of 1
        // shows that only one of them counts as load-balanced.
        web.invoke(webRequest("0001abc"), () -> { });
        assertTrue(moc5.showCounts(), moc5.showCounts().contains("Load-balanced work: {HTTP=1}"));
    }

    @Test
    public void valuesThatGiveNoController() throws Exception {
        // type 1 only with auto memory overload protection on
        Wlm.cellConfig("c1", "memoryOverloadController", "1.1", "autoMemoryOverloadProtection", "false");
        String counts = start();
        assertTrue(counts, counts.contains("Dump for SIP Container Plugin"));
        // "Dump for MOC" matches every controller's dump, so its absence means no controller was
        // made.
        assertFalse(counts, counts.contains("Dump for MOC"));

        // an unknown type: logged, none
        Wlm.cellConfig("c1", "memoryOverloadController", "7.5", "autoMemoryOverloadProtection", "true");
        counts = start();
        assertTrue(counts, counts.contains("Dump for SIP Container Plugin"));
        assertFalse(counts, counts.contains("Dump for MOC"));

        // not of the form #.#: start fails (the exception is not caught, see SCPComponent:167)
        Wlm.cellConfig("c1", "memoryOverloadController", "5");
        try {
            // start alone is enough to read the value; the message must quote it, here as '5'.
            new SCPComponent().start();
            fail("a malformed memoryOverloadController was accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'5'"));
        }
    }

    @Test
    public void failedMBeanActivationIsLogged() throws Exception {
        Wlm.cellConfig("c1", "memoryOverloadController", "4.4");
        // This first start registers the SCPMBean that the second start collides with.
        start();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The failure is printed to System.out, so stdout is captured with autoflush and restored
        // in finally for the tests that follow.
        System.setOut(new PrintStream(log, true));
        try {
            new SCPComponent().start(); // its SCPMBean is registered already
        } finally {
            System.setOut(out);
        }
        // (?s) lets .* cross line breaks, so the message id and the MBean name may sit on
        // different lines.
        assertTrue(log.toString(), log.toString().matches("(?s).*CWSCP0001E.*SCPMBean.*"));
    }

    @Test
    public void disabledOutsideAnXdApplicationServer() throws Exception {
        System.setProperty("was.xd.enabled", "false");
        // Each property is set back before the next case, so only one cause of disabling is active
        // at a time, and the message must name that cause.
        assertDisabled("XD disabled");
        System.setProperty("was.xd.enabled", "true");

        System.setProperty("was.zos", "true");
        assertDisabled("zOS");
        System.setProperty("was.zos", "false");

        // Changing only the server type leaves XD enabled and zOS off; setUp restores the type for
        // the next test.
        Wlm.identity("c1", "n1", "odr1", "ONDEMAND_ROUTER");
        assertDisabled("application servers");
    }

    /**
     * initialize alone must refuse, with a message containing why.
     */
    private static void assertDisabled(String why) throws Exception {
        try {
            new SCPComponent().initialize(null);
            fail("not disabled: " + why);
        } catch (ComponentDisabledException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(why));
        }
    }
}
