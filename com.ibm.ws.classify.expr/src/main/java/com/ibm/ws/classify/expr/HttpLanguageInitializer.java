/*
 * Registers operands for HTTP requests with an expression language, so that classification rules
 * can test values of a request the proxy is handling. Each operand is an anonymous operand
 * subclass. Its create method reads any rule field values once and returns an expression. That
 * expression's evaluate method casts the evaluation context's object to HttpProxyServiceContext,
 * reads one value from it, and returns null when the value is absent. The UID, GIDS and ROLES
 * operands share one credential per evaluation context through a property slot, whose index
 * initializeLanguage looks up first. Several host, address and port operands also override
 * validateInput. It checks the rule's literal against a pattern and throws RuleParserException
 * when the literal does not fit.
 */
package com.ibm.ws.classify.expr;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.ws.classify.definitions.Operands;
import com.ibm.ws.classify.filter.SecurityUtil;
import com.ibm.ws.classify.util.DMIHelper;
import com.ibm.ws.classify.util.XPathUtil;
import com.ibm.ws.expr.CommonLanguageInitializer;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.classify.RuleParserException;
import com.ibm.wsspi.expr.EvaluationContext;
import com.ibm.wsspi.expr.Language;
import com.ibm.wsspi.expr.LanguageInitializer;
import com.ibm.wsspi.expr.core.Expression;
import com.ibm.wsspi.expr.core.IntExpression;
import com.ibm.wsspi.expr.core.StringArrayExpression;
import com.ibm.wsspi.expr.core.StringExpression;
import com.ibm.wsspi.expr.operand.IntOperand;
import com.ibm.wsspi.expr.operand.OperandContext;
import com.ibm.wsspi.expr.operand.StringArrayOperand;
import com.ibm.wsspi.expr.operand.StringOperand;
import com.ibm.wsspi.expr.operator.Operator;
import com.ibm.wsspi.odc.ODCHelper;
import com.ibm.wsspi.odc.ODCNode;
import com.ibm.wsspi.proxy.filter.http.HttpProxyServiceContext;

import java.io.InputStream;

import javax.servlet.http.Cookie;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.xml.sax.InputSource;

/**
 * This expression language initializer pertains to criteria related to the
 * HTTP protocol, i.e. operands like virtual host/port, HTTP headers, etc.
 */
public class HttpLanguageInitializer extends CommonLanguageInitializer implements LanguageInitializer
{
  /**
   * Trace component for the Classify group. Every debug and entry/exit call below is guarded by
   * its enabled check, so trace strings are built only when tracing is on.
   */
  private static final TraceComponent tc = Tr.register(HttpLanguageInitializer.class, "Classify", "com.ibm.ws.classify.nls.Messages");

  /**
   * Zero-length array handed to Collection.toArray so the credential collections come back typed
   * as String[]. A new array of the right size is allocated whenever a collection has elements.
   */
  private static final String[] NO_STRINGS = new String[0];

  /**
   * Slot index of the WSCredential property on each EvaluationContext. It is assigned at the start
   * of initializeLanguage and read by getWSCredential, so it must be set before any UID, GIDS or
   * ROLES expression is evaluated.
   */
  private int wsCredentialIndex;

  /**
   * Class name looked up through DMIHelper when an XPath operand meets a request body that has not
   * fully arrived.
   */
  public static final String NEED_COMPLETE_BODY_EXCEPTION = "com.ibm.ws.proxy.dwlm.http.NeedCompleteBodyException";

  /**
   * Highest value the PORT validator accepts. Zero through this bound pass.
   */
  private final static int MAX_PORT = 65535;

  /**
   * Registers each HTTP operand on the given language, then runs the inherited initializer on it.
   * Work placed in a create method rather than in evaluate, such as reading field values or
   * compiling the XPath, is done once when the expression is built, not on every evaluation.
   */
  @Override
  public void initializeLanguage(final Language language) throws Exception
  {
    // Looked up before any operand is registered, so the slot index is in place before a
    // credential-based expression can run.
    wsCredentialIndex = language.getPropertyIndex("WSCredential");
    language.registerOperand(new StringOperand(Operands.VIRTUAL_HOST) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            // The evaluation context's object is expected to be an HttpProxyServiceContext. Any
            // other type fails here with ClassCastException, and the same cast appears in every
            // operand below.
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            final String ret = serviceContext.getRequestedVirtualHost();
            if (tc.isDebugEnabled())
              Tr.debug(tc, "opName=" + Operands.VIRTUAL_HOST + " value=" + ret);
            return ret;
          }
        };
      }
    });

    language.registerOperand(new IntOperand(Operands.VIRTUAL_PORT) {
      @Override
      protected IntExpression createIntExpression(final OperandContext operandContext) throws Exception {
        return new IntExpression(operandContext) {
          @Override
          public int evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            // Gives the same requested port as the PORT operand further down; only PORT adds input
            // validation.
            final int ret = serviceContext.getRequestedVirtualPort();
            if (tc.isDebugEnabled())
              Tr.debug(tc, "opName=" + Operands.VIRTUAL_PORT + " value=" + ret);
            return ret;
          }
        };
      }
    });

    language.registerOperand(new StringOperand(Operands.HTTP_URI) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            final String ret = serviceContext.getRequest().getRequestURI();
            if (tc.isDebugEnabled())
              Tr.debug(tc, "opName=" + Operands.HTTP_URI + " value=" + ret);
            return ret;
          }
        };
      }
    }); // HTTP URI path, i.e. "/servlet/MyServlet"

    language.registerOperand(new StringOperand(Operands.UID) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        // The operand's first field value names the security realm. It is read once here and
        // captured by the returned expression.
        final String realm = (String) operandContext.getFieldValues()[0];

        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            // Once found, the credential is cached on the evaluation context, so UID, GIDS and
            // ROLES in one evaluation reuse it instead of deriving it again.
            final WSCredential credential = getWSCredential(realm, evaluationContext);
            if (credential == null) {
              if (tc.isDebugEnabled())
                Tr.debug(tc, "no credentials");
              // A request with no credential yields null instead of an exception.
              return null;
            }
            final String ret = credential.getSecurityName();
            if (tc.isDebugEnabled())
              Tr.debug(tc, "uid=" + ret);
            return ret;
          }
        };
      }
    });

    language.registerOperand(new StringArrayOperand(Operands.GIDS) {
      @Override
      public StringArrayExpression createStringArrayExpression(final OperandContext operandContext) throws Exception {
        final String realm = (String) operandContext.getFieldValues()[0];

        return new StringArrayExpression(operandContext) {
          @Override
          public String[] evaluate(final EvaluationContext evaluationContext) throws Exception {
            final WSCredential credential = getWSCredential(realm, evaluationContext);
            if (credential == null) {
              if (tc.isDebugEnabled())
                Tr.debug(tc, "no credentials");
              return null;
            }
            // Group ids come from the credential's collection. The debug line shows only the first
            // entry, or null when the array is empty.
            final String[] ret = (String[]) credential.getGroupIds().toArray(NO_STRINGS);
            if (tc.isDebugEnabled())
              Tr.debug(tc, "gids=" + (ret.length > 0 ? ret[0] : null));
            return ret;
          }
        };
      }
    });

    language.registerOperand(new StringArrayOperand(Operands.ROLES) {
      @Override
      public StringArrayExpression createStringArrayExpression(final OperandContext operandContext) throws Exception {
        final String realm = (String) operandContext.getFieldValues()[0];

        return new StringArrayExpression(operandContext) {
          @Override
          public String[] evaluate(final EvaluationContext evaluationContext) throws Exception {
            final WSCredential credential = getWSCredential(realm, evaluationContext);
            if (credential == null) {
              if (tc.isDebugEnabled())
                Tr.debug(tc, "no credentials");
              return null;
            }
            // Same pattern as GIDS, using the credential's role collection instead of its group
            // ids.
            final String[] ret = (String[]) credential.getRoles().toArray(NO_STRINGS);
            if (tc.isDebugEnabled())
              Tr.debug(tc, "roles=" + (ret.length > 0 ? ret[0] : null));
            return ret;
          }
        };
      }
    });

    language.registerOperand(new StringArrayOperand(Operands.HTTP_QUERY_PARM) {
      @Override
      public StringArrayExpression createStringArrayExpression(final OperandContext operandContext) throws Exception {
        // The first field value is the query parameter name, fixed when the expression is built.
        final String queryParm = (String) operandContext.getFieldValues()[0];

        return new StringArrayExpression(operandContext) {
          @Override
          public String[] evaluate(final EvaluationContext evaluationContext) throws Exception {
            // Looks up the parameter by name in the request's parameter map and casts the entry to
            // String[], so entries of the map are expected to be string arrays.
            final String[] ret = (String[]) ((HttpProxyServiceContext) evaluationContext.getObject()).getRequest().getParameterMap().get(queryParm);
            if (tc.isDebugEnabled())
              Tr.debug(tc, "opName=" + Operands.HTTP_QUERY_PARM + "$" + queryParm + " value=" + ret);
            return ret;
          }
        };
      }
    });

    language.registerOperand(new StringOperand(Operands.HTTP_HEADER) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        // The header name comes from the rule's first field value.
        final String headerName = (String) operandContext.getFieldValues()[0];

        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            final String ret = serviceContext.getRequest().getHeaderAsString(headerName);
            if (tc.isDebugEnabled())
              Tr.debug(tc, "opName=" + Operands.HTTP_HEADER + "$" + headerName + " value=" + ret);
            return ret;
          }
        };
      }
    });

    language.registerOperand(new StringOperand(Operands.HTTP_COOKIE) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        // The cookie name comes from the rule's first field value.
        final String cookieName = (String) operandContext.getFieldValues()[0];

        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            final Cookie cookie = serviceContext.getRequest().getCookie(cookieName);
            // A request without the named cookie evaluates to null rather than to an empty string.
            if (cookie == null)
            {
              if (tc.isDebugEnabled())
                Tr.debug(tc, "cookie '" + cookieName + "' not found");
              return null;
            }
            else
            {
              String ret = cookie.getValue();
              if (tc.isDebugEnabled())
                Tr.debug(tc, "cookie '" + cookieName + "' value = " + ret);
              return ret;
            }
          }
        };
      }
    });

    language.registerOperand(new StringOperand(Operands.HTTP_MIME_TYPE) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            final String ret = serviceContext.getRequest().getMIMEType();
            if (tc.isDebugEnabled())
              Tr.debug(tc, "opName=" + Operands.HTTP_MIME_TYPE + " value=" + ret);
            return ret;
          }
        };
      }
    });

    language.registerOperand(new StringOperand(Operands.HTTP_METHOD) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            final String ret = serviceContext.getRequest().getMethod();
            if (tc.isDebugEnabled())
              Tr.debug(tc, "opName=" + Operands.HTTP_METHOD + " value=" + ret);
            return ret;
          }
        };
      }
    });

    language.registerOperand(new StringOperand(Operands.CLIENT_HOST) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            // getClientHost may take the host from a request header instead of from the connection
            // peer; see that method for the order.
            final String ret = getClientHost(serviceContext);
            if (tc.isDebugEnabled())
              Tr.debug(tc, "opName=" + Operands.CLIENT_HOST + " value=" + ret);
            return ret;
          }
        };
      }

      // validateIPHost throws on a bad literal, so this override either returns true or throws; it
      // never returns false. The operator takes part only in tracing.
      @Override
      public boolean validateInput(final Operator operator, final Expression expression) throws Exception {
        /**
         * To validate the input to %client.host operand.
         */
        if (tc.isEntryEnabled())
          Tr.entry(tc, "validateInput", new Object[] { "CLIENT_HOST", operator, expression });
        validateIPHost(expression);
        if (tc.isEntryEnabled())
          Tr.exit(tc, "validateInput", "CLIENT_HOST operand is valid");
        return true;
      }
    });

    language.registerOperand(new StringOperand(Operands.CLIENT_IPV4) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            final String ret = getClientIP(serviceContext);
            if (null != ret && ret.indexOf(".") >= 0) { //IPv4
              if (tc.isDebugEnabled())
                Tr.debug(tc, "opName=" + Operands.CLIENT_IPV4 + " value=" + ret);
              return ret;
            }
            return null; //allow evaluation of IPV6 address to return null
          }
        };
      }

      @Override
      public boolean validateInput(final Operator operator, final Expression expression) throws Exception {
        if (tc.isEntryEnabled())
          Tr.entry(tc, "validateInput", new Object[] { "CLIENT_IPV4", operator, expression });
        // Checks the rule literal as a four-part dotted pattern; see validateIPV4Address for how
        // '_' and '%' are handled.
        validateIPV4Address(expression);

        if (tc.isEntryEnabled())
          Tr.exit(tc, "validateInput", "CLIENT_IPV4 operand is valid");
        return true;
      }
    });

    language.registerOperand(new StringOperand(Operands.CLIENT_IPV6) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            final String ret = getClientIP(serviceContext);
            if (null != ret && ret.indexOf(".") < 0) { //IPv6
              if (tc.isDebugEnabled())
                Tr.debug(tc, "opName=" + Operands.CLIENT_IPV6 + " value=" + ret);
              return ret;
            }
            return null; //allow evaluation of IPV4 address to return null
          }
        };
      }

      @Override
      public boolean validateInput(final Operator operator, final Expression expression) throws Exception {
        if (tc.isEntryEnabled())
          Tr.entry(tc, "validateInput", new Object[] { "CLIENT_IPV6", operator, expression });
        // Checks the rule literal as eight colon-separated hex groups; see validateIPV6Address.
        validateIPV6Address(expression);

        if (tc.isEntryEnabled())
          Tr.exit(tc, "validateInput", "CLIENT_IPV6 operand is valid");
        return true;
      }
    });

    language.registerOperand(new StringOperand(Operands.SERVER_HOST) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            // Reads the requested virtual host, the same value as VIRTUAL_HOST. The server IP
            // operands instead use the local socket address.
            final String ret = serviceContext.getRequestedVirtualHost();
            if (tc.isDebugEnabled())
              Tr.debug(tc, "opName=" + Operands.SERVER_HOST + " value=" + ret);
            return ret;
          }
        };
      }

      @Override
      public boolean validateInput(final Operator operator, final Expression expression) throws Exception {
        if (tc.isEntryEnabled())
          Tr.entry(tc, "validateInput", new Object[] { "SERVER_HOST", operator, expression });

        validateIPHost(expression);
        if (tc.isEntryEnabled())
          Tr.exit(tc, "validateInput", "SERVER_HOST operand is valid");
        return true;
      }
    });

    language.registerOperand(new StringOperand(Operands.SERVER_IPV4) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            // Takes the local address the request arrived on, not the requested virtual host. It
            // is kept only when its text contains a dot, as in the client IPv4 operand.
            final String ret = serviceContext.getLocalAddr().getHostAddress();
            if (null != ret && ret.indexOf(".") >= 0) {
              if (tc.isDebugEnabled())
                Tr.debug(tc, "opName=" + Operands.SERVER_IPV4 + " value=" + ret);
              return ret;
            }
            return null;
          }
        };
      }

      @Override
      public boolean validateInput(final Operator operator, final Expression expression) throws Exception {
        if (tc.isEntryEnabled())
          Tr.entry(tc, "validateInput", new Object[] { "SERVER_IPV4", operator, expression });
        validateIPV4Address(expression);

        if (tc.isEntryEnabled())
          Tr.exit(tc, "validateInput", "SERVER_IPV4 operand is valid");
        return true;
      }
    });

    language.registerOperand(new StringOperand(Operands.SERVER_IPV6) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            // Same local address, kept only when its text has no dot.
            final String ret = serviceContext.getLocalAddr().getHostAddress();
            if (null != ret && ret.indexOf(".") < 0) { //IPv6
              if (tc.isDebugEnabled())
                Tr.debug(tc, "opName=" + Operands.SERVER_IPV6 + " value=" + ret);
              return ret;
            }
            return null; //allow evaluation of IPV4 address to return null
          }
        };
      }

      @Override
      public boolean validateInput(final Operator operator, final Expression expression) throws Exception {
        if (tc.isEntryEnabled())
          Tr.entry(tc, "validateInput", new Object[] { "SERVER_IPV6", operator, expression });
        validateIPV6Address(expression);

        if (tc.isEntryEnabled())
          Tr.exit(tc, "validateInput", "SERVER_IPV6 operand is valid");
        return true;
      }
    });

    // validation is done for PORT operand
    language.registerOperand(new IntOperand(Operands.PORT) {
      @Override
      protected IntExpression createIntExpression(final OperandContext operandContext) throws Exception {
        return new IntExpression(operandContext) {
          @Override
          public int evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            // Same value as the VIRTUAL_PORT operand. This registration differs from it only by
            // the validateInput override below.
            final int ret = serviceContext.getRequestedVirtualPort();
            if (tc.isDebugEnabled())
              Tr.debug(tc, "opName=" + Operands.PORT + " value=" + ret);
            return ret;
          }
        };
      }

      @Override
      public boolean validateInput(final Operator operator, final Expression expression) throws Exception {
        /**
         * To Validate the input to %port operand.
         * The input to the %port operand should be a non-negative integer
         * not above the maximum port number.
         */
        if (tc.isEntryEnabled())
          Tr.entry(tc, "validateInput", new Object[] { "PORT", operator, expression });

        // The literal may arrive wrapped in single quotes. One leading and one trailing quote are
        // stripped before the pattern and range checks.
        String exprString = expression.toString().trim();
        if (exprString.startsWith("'"))
          exprString = exprString.replaceFirst("'", "");
        if (exprString.endsWith("'"))
          exprString = exprString.substring(0, exprString.length() - 1);

        // String needs to be positive number or have '_' or '%' characters.
        final String portFormatString = "([\\p{Digit}_%])*";
        try {
          // Accepts only digits, '_' and '%'. Each '_' becomes 0 and each '%' is dropped before
          // the range test. For example, '8_%' becomes '80', which lies in 0..65535 and passes;
          // '%' alone becomes empty and fails; '70000' exceeds MAX_PORT and fails.
          if (!exprString.matches(portFormatString)
              || exprString.replaceAll("_", "0").replaceAll("%", "").equals("")
              || (new Integer(exprString.replaceAll("_", "0").replaceAll("%", "")).intValue() < 0)
              || (new Integer(exprString.replaceAll("_", "0").replaceAll("%", "")).intValue() > MAX_PORT)) {
            if (tc.isEntryEnabled())
              Tr.exit(tc, "validateInput", "Invalid format for port: " + exprString);
            // Every port failure uses the same message key, so the trace exit text is the only
            // place that distinguishes the cause.
            throw new RuleParserException("", "rule.validator.invalid.port");
          }
        } catch (final NumberFormatException nfe) {
          // A digit string too long for an int makes new Integer throw NumberFormatException. It
          // is reported with the same message key as any other bad port.
          if (tc.isEntryEnabled())
            Tr.exit(tc, "validateInput", "Invalid number format for port: " + exprString);
          throw new RuleParserException("", "rule.validator.invalid.port");
        }
        if (tc.isEntryEnabled())
          Tr.exit(tc, "validateInput", "PORT operand is valid");
        return true;
      }
    });

    language.registerOperand(new StringOperand(Operands.PROTOCOL) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            final String ret = serviceContext.getRequest().getScheme();
            if (tc.isDebugEnabled())
              Tr.debug(tc, "opName=" + Operands.PROTOCOL + " value=" + ret);
            return ret;
          }
        };
      }
    });

    language.registerOperand(new StringOperand(Operands.VIRTUAL_PORTAL) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
            // Without the mapped-resource attribute on the service context, the operand evaluates
            // to null.
            ODCNode uriNode = (ODCNode) serviceContext.getAttribute("dwlm.mapped-resource");
            if (tc.isDebugEnabled())
              Tr.debug(tc, "uriNode=" + uriNode);
            if (uriNode != null)
            {
              // The URI node's parent is read as the web module node, whose context root property
              // marks where the portal segment starts.
              ODCNode warNode = uriNode.getParent();
              String ctxRoot = (String) warNode.getProperty(ODCHelper.getInstance().webModuleContextRoot);
              String uri = serviceContext.getRequest().getRequestURI();
              if (tc.isDebugEnabled())
                Tr.debug(tc, "uri='" + uri + "', ctxRoot='" + ctxRoot + "'");

              // Starts just past the context root and its separating slash. Example: context root
              // '/app' and URI '/app/portal1/page' give beginIdx 5, and the loop stops at the
              // slash at index 12, returning 'portal1'. A root that already ends in '/', such as
              // '/', gives beginIdx 1 directly.
              int beginIdx = ctxRoot.endsWith("/") ? ctxRoot.length() : ctxRoot.length() + 1;
              if (tc.isDebugEnabled())
                Tr.debug(tc, "beginIdx = " + beginIdx);
              int endIdx = uri.length();
              // Only a segment followed by another '/' is returned. For example, '/app/portal1'
              // has no later slash and falls through to null.
              for (int i = beginIdx; i < endIdx; i++)
              {
                if (uri.charAt(i) == '/')
                {
                  String ret = uri.substring(beginIdx, i);
                  if (tc.isDebugEnabled())
                    Tr.debug(tc, "opName=" + Operands.VIRTUAL_PORTAL + " value=" + ret);
                  return ret;
                }
              }
            }
            return null;
          }
        };
      }
    });

    language.registerOperand(new StringOperand(Operands.XPATH_EXPR_STR) {
      @Override
      protected StringExpression createStringExpression(final OperandContext operandContext) throws Exception {
        // The first field value is the XPath text, and a second one, when present, is passed to
        // XPathUtil as well. Compiling here means every evaluation of this expression reuses one
        // XPathExpression.
        Object[] fieldValues = operandContext.getFieldValues();
        final XPathExpression xpe = XPathUtil.createXPathExpression
        (
          (String) fieldValues[0],
          fieldValues.length > 1? (String) fieldValues[1] : null
        );

        return new StringExpression(operandContext) {
          @Override
          public String evaluate(final EvaluationContext evaluationContext) throws Exception {
            final HttpProxyServiceContext httpSrvcCtx = (HttpProxyServiceContext) evaluationContext.getObject();
            String xpathResultStr = null;

            // Watch for the complete arrival of an HTTP
            // request body (normally done with chunked encoding).
            // If the entire HTTP request body is available, check
            // the expression pattern and return.
            if (!httpSrvcCtx.isRequestBodyComplete())
            {
              if (tc.isDebugEnabled())
                Tr.debug(tc, "incomplete body");

              // If the named exception is available, throw it to signal that the
              // full request needs to be pre-read before evaluation.
              Exception ex = DMIHelper.getNamedException(NEED_COMPLETE_BODY_EXCEPTION);
              if (ex != null)
              {
                if (tc.isDebugEnabled())
                  Tr.debug(tc, "Signaling " + NEED_COMPLETE_BODY_EXCEPTION + ". This is normal for chunked HTTP requests.");
                throw ex;
              }
              else
              {
                // With no such exception available, the situation is recorded through FFDC and the
                // operand falls through to returning null.
                FFDCFilter.processException(new Exception("complete body not available; will not match"), this.getClass().getName(), "incompleteBody", this);
              }

              // Default is that pattern does not match on incomplete requests.
              return null;
            }

            // A null buffer array yields null without any parsing.
            WsByteBuffer[] requestBodyBuffs = httpSrvcCtx.getRequestBodyBuffers();
            if (requestBodyBuffs == null)
            {
              if (tc.isDebugEnabled())
                Tr.debug(tc, "no request body buffers");
              return null;
            }

            // Wraps the body buffers as a single stream for the XML parser.
            InputStream is = new WsByteBufferInputStream(requestBodyBuffs);
            InputSource inputSrc = new InputSource(is);

            try
            {
              // Parse the body without resolving external entities
              DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
              dbf.setNamespaceAware(true);
              // The features are set on the factory before newDocumentBuilder is called, because a
              // builder takes its configuration from the factory when it is created.
              dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
              dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
              dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              dbf.setExpandEntityReferences(false);
              // The result is requested as an XPath string. An expression that selects nothing
              // converts to an empty string, not null, so null here means the body was not parsed
              // or evaluated.
              xpathResultStr = (String) xpe.evaluate(dbf.newDocumentBuilder().parse(inputSrc), XPathConstants.STRING);
            }
            catch (Exception e)
            {
              // Any parse or evaluation failure, including a body that is not well-formed XML, is
              // recorded through FFDC and leaves the result null.
              if (tc.isDebugEnabled())
                Tr.debug(tc, "Exception " + e);
              FFDCFilter.processException(e, this.getClass().getName(), "XPathExpression.evaluate", this);
            }

            // The body dump concatenates each buffer's toString output and is built only when
            // debug tracing is on.
            if (tc.isDebugEnabled())
            {
              Tr.debug(tc, "opName=" + Operands.XPATH_EXPR_STR + " value=" + xpathResultStr);
              StringBuffer buff = new StringBuffer();
              for (int i = 0; i < requestBodyBuffs.length; ++i)
                buff.append(requestBodyBuffs[i].toString());
              Tr.debug(tc, "body of POST: " + buff.toString());
            }
            return xpathResultStr;
          }
        };
      }
    });

    // The inherited initializer runs last on the same language, after every HTTP operand above is
    // registered.
    super.initializeLanguage(language);
  }

  /**
   * Get the WSCredential object for the given evaluation context.
   *
   * @param realm - the realm name.
   * @param evaluationContext - the evaluation context.
   * @return The WSCredential object.
   * @exception Exception thrown from getting the WSCredential object.
   */
  private WSCredential getWSCredential(String realm, EvaluationContext evaluationContext) throws Exception
  {
    // Checks the context's property slot first, so a credential found earlier in this evaluation
    // is reused.
    WSCredential wsCredential = (WSCredential)evaluationContext.getProperty(wsCredentialIndex);
    if (wsCredential == null)
    {
      final HttpProxyServiceContext serviceContext = (HttpProxyServiceContext) evaluationContext.getObject();
      // On a miss, the credential is derived from the request's LTPA cookie for the realm through
      // SecurityUtil. The result is stored even when null, and a stored null is looked up again on
      // the next call.
      wsCredential = SecurityUtil.getWSCredentialFromLtpaCookie(realm, serviceContext.getRequest());
      evaluationContext.setProperty(wsCredentialIndex, wsCredential);
    }

    return wsCredential;
  }

  /**
   * Returns the client address text. When isTrustedClient is true, the $WSRA request header is
   * preferred. The peer address from getClientAddr is used when that check is false or the header
   * is absent. The CLIENT_IPV4 and CLIENT_IPV6 dot tests run on this result.
   */
  private static String getClientIP(final HttpProxyServiceContext serviceContext)
  {
    String clientIP = null;
    if (serviceContext.isTrustedClient())
    {
      clientIP = serviceContext.getRequest().getHeaderAsString("$WSRA");
      if (tc.isDebugEnabled())
        Tr.debug(tc, "trusted client IP = " + clientIP);
    }
    if (clientIP == null)
      clientIP = serviceContext.getClientAddr().getHostAddress();
    return clientIP;
  }

  /**
   * Same fallback order as getClientIP, using the $WSRH header first and the peer's host name
   * second.
   */
  private static String getClientHost(final HttpProxyServiceContext serviceContext)
  {
    String clientHost = null;
    if (serviceContext.isTrustedClient())
    {
      clientHost = serviceContext.getRequest().getHeaderAsString("$WSRH");
      if (tc.isDebugEnabled())
        Tr.debug(tc, "trusted client host = " + clientHost);
    }
    if (clientHost == null)
    {
      clientHost = serviceContext.getClientAddr().getHostName();
      if (tc.isDebugEnabled())
        Tr.debug(tc, "non-trusted client host = " + clientHost);
    }
    if (tc.isDebugEnabled())
      Tr.debug(tc, "getClientHost=" + clientHost);
    return clientHost;
  }

  /**
   * To validate the ipv4 address input. The format of IPv4 address is series
   * of four decimal numbers, separated by periods.
   * Example:
   * 123.22.143.9 or 123.%.1_._ %client.ipv4 eq '123._%.15_.2%'
   */
  private boolean validateIPV4Address(final Expression expression) throws RuleParserException
  {

    if (tc.isEntryEnabled())
      Tr.entry(tc, "validateIPV4Address", expression);

    // One leading and one trailing single quote are removed, so a quoted literal is checked by its
    // content.
    String exprString = expression.toString().trim();
    if (exprString.startsWith("'"))
      exprString = exprString.replaceFirst("'", "");
    if (exprString.endsWith("'"))
      exprString = exprString.substring(0, exprString.length() - 1);
    // Four groups of digits, '_' or '%', separated by three dots. Groups may be empty at this
    // stage, so '1..2.3' matches here and is rejected later.
    final String ipV4AddrFormatStr = "(([\\p{Digit}_%])*\\.){3}([\\p{Digit}_%])*";
    if (!exprString.matches(ipV4AddrFormatStr))
    {
      if (tc.isEntryEnabled())
        Tr.exit(tc, "validateIPV4Address", "Invalid format for IPV4 address");
      throw new RuleParserException("", "rule.validator.invalid.ipv4address");
    }

    // String.split drops trailing empty strings, so '1.2.3.' matches the pattern but yields only
    // three parts and fails this count.
    final String[] inputNums = exprString.split("\\.");
    if(inputNums.length != 4)
    {
      if (tc.isEntryEnabled())
        Tr.exit(tc, "validateIPV4Address", "Invalid number of digits in IP address");
      throw new RuleParserException("", "rule.validator.invalid.ipv4address");
    }

    for (int i = 0; i < inputNums.length; i++)
    {
      if (tc.isDebugEnabled())
        Tr.debug(tc, "inputNums["+i+"]="+inputNums[i]);

      // Each '_' and '%' becomes 0 before the numeric checks, so wildcards are measured as digits.
      // Example from the Javadoc: '123._%.15_.2%' gives 123, 00, 150 and 20, and all are accepted.
      inputNums[i] = inputNums[i].replaceAll("_", "0").replaceAll("%", "0");
      try
      {
        // A part longer than three characters after substitution is rejected, so '1%%%' fails.
        if (inputNums[i].length() > 3)
        {
          if (tc.isEntryEnabled())
            Tr.exit(tc, "validateIPV4Address", "Invalid number in IP address: " + inputNums[i]);
          throw new RuleParserException("", "rule.validator.invalid.ipv4address");
        }
        // An empty part fails through the short-circuited equals check before any parsing. Any
        // value of 256 or more fails the range test, so 255 passes and 256 does not.
        if (inputNums[i].equals("") || (new Integer(inputNums[i].replaceAll("_", "0").replaceAll("%", "0")).intValue() >= Math.pow(2, 8)))
        {
          if (tc.isEntryEnabled())
            Tr.exit(tc, "validateIPV4Address", "Invalid format in IP address: " + inputNums[i]);
          throw new RuleParserException("", "rule.validator.invalid.ipv4address");
        }
      }
      catch (NumberFormatException nfe)
      {
        if (tc.isEntryEnabled())
          Tr.exit(tc, "validateIPV4Address", "Invalid number format in IP address: " + inputNums[i]);
        throw new RuleParserException("", "rule.validator.invalid.ipv4address");
      }
    }
    if (tc.isEntryEnabled())
      Tr.exit(tc, "validateIPV4Address", "IPV4 address operand is valid");
    return true;
  }

  /**
   * To validate the ipv6 address input. The format of IPv6 address is series
   * of eight hexidecimal numbers, separated by colons.
   */
  private boolean validateIPV6Address(final Expression expression) throws RuleParserException
  {

    if (tc.isEntryEnabled())
      Tr.entry(tc, "validateIPV6Address", expression);

    String exprString = expression.toString().trim();
    if (exprString.startsWith("'"))
      exprString = exprString.replaceFirst("'", "");
    if (exprString.endsWith("'"))
      exprString = exprString.substring(0, exprString.length() - 1);
    // Eight groups of hex digits, '_' or '%', separated by seven colons. Only the full
    // uncompressed form matches, so '::1' is rejected here.
    final String ipV6AddrFormatStr = "(([\\p{XDigit}_%])*\\:){7}([\\p{XDigit}_%])*";
    if (!exprString.matches(ipV6AddrFormatStr))
    {
      if (tc.isEntryEnabled())
        Tr.exit(tc, "validateIPV6Address", "Invalid format for IPV6 address");
      throw new RuleParserException("", "rule.validator.invalid.ipv6address");
    }

    // Each colon-separated part is checked like an IPv4 part, but in hexadecimal and with at most
    // four characters.
    final String[] inputNums = exprString.split("\\:");
    for (int i = 0; i < inputNums.length; i++)
    {
      if (tc.isDebugEnabled())
        Tr.debug(tc, "inputNums["+i+"]="+inputNums[i]);
      inputNums[i] = inputNums[i].replaceAll("_", "0").replaceAll("%", "0");
      try
      {
        // Check the length of the hextet, then parse it
        if (inputNums[i].length() > 4)
        {
          if (tc.isEntryEnabled())
            Tr.exit(tc, "validateIPV6Address", "Invalid number in IP address: " + inputNums[i]);
          throw new RuleParserException("", "rule.validator.invalid.ipv6address");
        }
        // An empty part makes parseLong throw, and the catch turns that into the same rejection.
        // So input with an empty interior group, such as '1::2:3:4:5:6:7', matches the pattern but
        // fails here.
        Long value = Long.parseLong(inputNums[i], 16);
        final int intValue = new Long(value).intValue();
        if (inputNums[i].equals("") || (intValue >= Math.pow(16, 4)))
        {
          if (tc.isEntryEnabled())
            Tr.exit(tc, "validateIPV6Address", "Invalid format in IP address: " + inputNums[i]);

          throw new RuleParserException("", "rule.validator.invalid.ipv6address");
        }
      }
      catch (NumberFormatException nfe)
      {
        if (tc.isEntryEnabled())
          Tr.exit(tc, "validateIPV6Address", "Invalid number format in IP address: " + inputNums[i]);
        throw new RuleParserException("", "rule.validator.invalid.ipv6address");
      }
    }
    if (tc.isEntryEnabled())
      Tr.exit(tc, "validateIPV6Address", "IPV6 address operand is valid");
    return true;
  }

  /**
   * To validate the host name input: letters, digits, '%', '-' and '.' only.
   */
  private boolean validateIPHost(final Expression expression) throws RuleParserException
  {

    if (tc.isEntryEnabled())
      Tr.entry(tc, "validateIPHost", expression);

    String exprString = expression.toString().trim();
    if (exprString.startsWith("'"))
      exprString = exprString.replaceFirst("'", "");
    if (exprString.endsWith("'"))
      exprString = exprString.substring(0, exprString.length() - 1);

    // Unlike the address validators, '_' is rejected here. An empty literal passes because the
    // pattern allows zero characters. For example, 'web-1.%' passes and 'my_host' fails.
    final String ipHostFormatStr = "[A-Za-z0-9%\\-\\.]*";
    if (!exprString.matches(ipHostFormatStr))
    {
      if (tc.isEntryEnabled())
        Tr.exit(tc, "validateIPHost", "Invalid format for IP host, " + exprString);
      // Every host failure shares one message key; only the trace text includes the rejected
      // literal.
      throw new RuleParserException("", "rule.validator.invalid.hostname");
    }
    if (tc.isEntryEnabled())
      Tr.exit(tc, "validateIPHost", "IP host operand is valid");
    return true;
  }
}
