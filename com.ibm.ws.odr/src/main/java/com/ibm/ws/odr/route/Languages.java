/*
 * Defines the "XdClusterDefinition" expression language once, when the class is initialised, and
 * registers six operands on it. Five are string operands and one is a string-array operand. Each
 * operand's expression casts the evaluation context's object to XdClusterMember and returns one of
 * its values: protocol, cluster path, server path, module paths, node maintenance mode or server
 * maintenance mode. Operand display names are message keys, and this class resolves them through
 * getDisplayName. The static fields depend on their order: lm and instance must already be set
 * when XD_CLUSTER_DEFINITION is built.
 */
package com.ibm.ws.odr.route;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ras.RASMessageCatalog;
import com.ibm.ws.odr.util.TrUtil;
import com.ibm.wsspi.expr.EvaluationContext;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.expr.LanguageManager;
import com.ibm.wsspi.expr.LanguageManagerFactory;
import com.ibm.wsspi.expr.core.DisplayNameResolver;
import com.ibm.wsspi.expr.core.StringArrayExpression;
import com.ibm.wsspi.expr.core.StringExpression;
import com.ibm.wsspi.expr.operand.OperandContext;
import com.ibm.wsspi.expr.operand.OperandInfo;
import com.ibm.wsspi.expr.operand.SelectableValue;
import com.ibm.wsspi.expr.operand.StringArrayOperand;
import com.ibm.wsspi.expr.operand.StringOperand;

import java.util.Locale;

/**
 * XdClusterDefinition language definition.
 */
public class Languages implements DisplayNameResolver {

    /* Operand names */
    public static final String OPERAND_PROTOCOL        = "protocol";
    public static final String OPERAND_CLUSTER         = "cluster";
    public static final String OPERAND_SERVER          = "server";
    public static final String OPERAND_MODULES         = "modules";
    public static final String OPERAND_NODE_MM         = "nodeMaintenanceMode";
    public static final String OPERAND_SERVER_MM       = "serverMaintenanceMode";

    /* Language manager instance */
    private static LanguageManager lm = LanguageManagerFactory.getManager();

    /**
     * Static initialisers run in text order, so this must stay above XD_CLUSTER_DEFINITION;
     * createOperandInfo and createSelectableValue pass it as the display name resolver, and below
     * that line it would still be null.
     */
    private static final Languages instance = new Languages();

    /**
     * Built during class initialisation, so any exception from the language manager surfaces as a
     * RuntimeException that fails loading of the class.
     */
    public static Language XD_CLUSTER_DEFINITION = createXdClusterDefinitionLanguage();

    /**
     * Assigned only after the language is built; this works because tc is read inside evaluate
     * bodies, which run when expressions are evaluated, never during registration.
     */
    private static final TraceComponent tc = TrUtil.register(Languages.class);

    //----------------------------------------------------------------------
    private static synchronized Language createXdClusterDefinitionLanguage() {
        // Checked exceptions thrown by createLanguage or registerOperand are caught below and
        // rethrown unchecked, so the static initialiser can call this method.
        try {
            Language lang = lm.createLanguage("XdClusterDefinition");

            lang.registerOperand(
                new StringOperand(
                    createOperandInfo(OPERAND_PROTOCOL, "CWODR.Operand.Protocol")) {

                // Overrides the StringOperand factory; every expression it returns evaluates
                // against the XdClusterMember carried by the context.
                protected StringExpression createStringExpression(OperandContext operandContext) throws Exception {
                    return new StringExpression(operandContext) {
                        public String evaluate(EvaluationContext context) throws Exception {
                            // The context object must be an XdClusterMember; any other type fails
                            // here with a ClassCastException.
                            String protocol = ((XdClusterMember) context.getObject()).getProtocol();
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "cdl: protocol="+protocol);
                            return protocol;
                        }
                        // Renders the expression as the bare operand name, so a printed expression
                        // shows "protocol" rather than an object identity.
                        public String toString() {
                            return OPERAND_PROTOCOL;
                        }
                    };
                }
            });

            //----------------------------------------------------------------------
            lang.registerOperand( 
                new StringOperand(
                    createOperandInfo(OPERAND_CLUSTER, "CWODR.Operand.Cluster")) {

                protected StringExpression createStringExpression(OperandContext operandContext) throws Exception {
                    return new StringExpression(operandContext) {
                        public String evaluate(EvaluationContext context) throws Exception {
                            // Reports the member's cluster path, not just the cluster name.
                            String result = ((XdClusterMember) context.getObject()).getClusterPath();
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "cdl: "+OPERAND_CLUSTER+"="+result);
                            return result;
                        }
                        public String toString() {
                            return OPERAND_CLUSTER;
                        }
                    };
                }
            });

            //----------------------------------------------------------------------
            lang.registerOperand( 
                new StringOperand(
                    createOperandInfo(OPERAND_SERVER, "CWODR.Operand.Server")) {

                protected StringExpression createStringExpression(OperandContext operandContext) throws Exception {
                    return new StringExpression(operandContext) {
                        public String evaluate(EvaluationContext context) throws Exception {
                            // Reports the member's full server path.
                            String result = ((XdClusterMember) context.getObject()).getServerPath();
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "cdl: "+OPERAND_SERVER+"="+result);
                            return result;
                        }
                        public String toString() {
                            return OPERAND_SERVER;
                        }
                    };
                }
            });

            //----------------------------------------------------------------------
            lang.registerOperand( 
                new StringArrayOperand(
                    createOperandInfo(OPERAND_MODULES, "CWODR.Operand.Modules")) {
                
                // The only array-valued operand; its expression yields all module paths at once.
                public StringArrayExpression createStringArrayExpression(OperandContext operandContext) throws Exception {
                    return new StringArrayExpression(operandContext) {
                        public String[] evaluate(EvaluationContext context) throws Exception {
                            String[] result = ((XdClusterMember) context.getObject()).getModulePaths();
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "cdl: "+OPERAND_MODULES+"="+toString(result));
                            return result;
                        }
                        // Overloads toString for debug output only. For example {"m1","m2"} gives
                        // "(m1,m2)" and an empty array gives "()".
                        private String toString(String[] values) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("(");
                            for (int i = 0;i < values.length;i++) {
                                if (i > 0) sb.append(",");
                                sb.append(values[i]);
                            }
                            sb.append(")");
                            return sb.toString();
                        }
                        public String toString() {
                            return OPERAND_MODULES;
                        }
                    };
                }
            });

            //----------------------------------------------------------------------
            lang.registerOperand( 
                new StringOperand(
                    createOperandInfo(OPERAND_NODE_MM, "CWODR.Operand.NodeMaintenanceMode",
                                      new SelectableValue[] { createSelectableValue("false", "CWODR.False"),
                                                              createSelectableValue("true", "CWODR.True")}
                                      )) {

                // Registered with the selectable values "false" and "true", each paired with a
                // message key for its label.
                public StringExpression createStringExpression(OperandContext operandContext) throws Exception {
                    return new StringExpression(operandContext) {
                        public String evaluate(EvaluationContext context) throws Exception {
                            String result = ((XdClusterMember) context.getObject()).getNodeMaintenanceMode();
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "cdl: nodeMM="+result);
                            return result;
                        }
                        public String toString() {
                            return OPERAND_NODE_MM;
                        }
                    };
                }
            });

            //----------------------------------------------------------------------
            lang.registerOperand( 
                new StringOperand(
                    createOperandInfo(OPERAND_SERVER_MM, "CWODR.Operand.ServerMaintenanceMode",
                                      new SelectableValue[] { createSelectableValue("false", "CWODR.ServerMaintenanceMode.False"),
                                                              createSelectableValue("affinity", "CWODR.ServerMaintenanceMode.Affinity")}
                                      )) {
                
                // Its selectable values are "false" and "affinity", which differ from the node
                // operand's "false" and "true".
                public StringExpression createStringExpression(OperandContext operandContext) throws Exception {
                    return new StringExpression(operandContext) {
                        public String evaluate(EvaluationContext context) throws Exception {
                            String result = ((XdClusterMember) context.getObject()).getServerMaintenanceMode();
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "serverMM="+result);
                            return result;
                        }
                        public String toString() {
                            return OPERAND_SERVER_MM;
                        }
                    };
                }
            });

            // The returned language already holds all six operands.
            return lang;
        }
        catch (Exception e) {
            // Keeps the original exception as the cause.
            throw new RuntimeException(e);
        }
    }

    //----------------------------------------------------------------------
    private static OperandInfo createOperandInfo(String name, String displayName) {
        // Passes the shared instance as resolver, so the display name here is a message key that
        // getDisplayName resolves later.
        return lm.createOperandInfo(name, displayName, instance, null, null);
    }
    
    //----------------------------------------------------------------------
    private static OperandInfo createOperandInfo(String name, String displayName, SelectableValue[] values) {
        // Same as the two-argument form, but also supplies the fixed set of values offered for the
        // operand.
        return lm.createOperandInfo(name, displayName, instance, null, values);
    }
    
    //----------------------------------------------------------------------
    private static SelectableValue createSelectableValue(String value, String display) {
        // The label is also a message key, resolved through the same instance.
        return lm.createSelectableValue(value, display, instance);
    }

    //----------------------------------------------------------------------
    public String getDisplayName(String key, Locale locale) {
        // A new catalog is built on every call for the requested locale, and the key is looked up
        // in the com.ibm.ws.odr.nls.Messages bundle.
        RASMessageCatalog catalog = new RASMessageCatalog("com.ibm.ws.odr.nls.Messages", locale);
        return catalog.getMessage(key);
    }

} // end of class Languages
