package com.ibm.ws.odr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.ws.exception.ComponentDisabledException;
import com.ibm.ws.runtime.WSThreadPool;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.runtime.service.WsServiceRegistry;

import org.junit.Test;

/** The ODR's start refuses a process without XD or that is not an ODR, and otherwise sizes the request buffer. */
public class OdrServiceTest {
    @Test
    public void startsOnlyInAnOdrWithXdEnabled() throws Exception {
        // Each property pair fails exactly one of the two checks, so the exception message shows
        // which check refused the start.
        System.setProperty("was.xd.enabled", "false");
        System.setProperty("was.server.type", "ONDEMAND_ROUTER");
        assertDisabled("XD disabled");
        System.setProperty("was.xd.enabled", "true");
        System.setProperty("was.server.type", "APPLICATION_SERVER");
        assertDisabled("not an ODR");

        // boot runs at most once per JVM, so the buffer size checked here comes from whichever
        // test booted the host first.
        OdrTestHost.boot();
        ChannelFrameworkService cfs = (ChannelFrameworkService) WsServiceRegistry.getService(this, ChannelFrameworkService.class);
        // no ODR.MaxRequestBufferSize: the maximum pool size (50) times ODR.BufferToThreadRatio (default 10)
        assertEquals(500, ((WSThreadPool) cfs.getDefaultThreadPool()).getBackingThreadPool().getRequestBufferSize());
    }

    private static void assertDisabled(String why) throws Exception {
        try {
            new OdrService().initialize(null);
            fail("started: " + why);
        } catch (ComponentDisabledException e) {
            assertEquals(why, e.getMessage());
        }
    }
}
