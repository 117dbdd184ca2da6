package com.ibm.wsspi.odr.rule;

import com.ibm.wsspi.expr.Rules;

/**
 * The ODR's routing and service rules of one protocol.
 */
public interface RuleMgr {

    void buildRules() throws Exception;

    RouteAction getHttpRouteAction(Object serviceContext) throws Exception;

    SlaAction getHttpSlaAction(Object serviceContext) throws Exception;

    Rules getRoutingRules();

    Rules getSlaRules();
}
