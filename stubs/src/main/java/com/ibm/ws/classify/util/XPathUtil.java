/* Stand-in for WebSphere's classification XPath helper (com.ibm.ws.classify.util.XPathUtil): compiles the XPath of a
 * rule, with the namespace prefixes of its optional spec "prefix=uri" pairs separated by blanks or commas
 * (e.g. "s=http://schemas.xmlsoap.org/soap/envelope/ o=urn:orders"). One rule's expression serves concurrent
 * requests, so its evaluations are serialized. */
package com.ibm.ws.classify.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

public class XPathUtil {

    public static XPathExpression createXPathExpression(String xpath, String namespaces) throws Exception {
        if (xpath == null || xpath.trim().length() == 0) throw new IllegalArgumentException("empty XPath");
        XPathFactory factory = XPathFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        XPath xp = factory.newXPath();
        if (namespaces != null && namespaces.trim().length() > 0) xp.setNamespaceContext(new Namespaces(namespaces));
        return new Serialized(xp.compile(xpath));
    }

    private static final class Namespaces implements NamespaceContext {
        private final Map<String, String> uris = new HashMap<String, String>();

        Namespaces(String spec) {
            String[] pairs = spec.trim().split("[\\s,]+");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq <= 0 || eq == pairs[i].length() - 1)
                    throw new IllegalArgumentException("namespace '" + pairs[i] + "' is not prefix=uri in: " + spec);
                uris.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
            }
        }

        public String getNamespaceURI(String prefix) {
            if (XMLConstants.XML_NS_PREFIX.equals(prefix)) return XMLConstants.XML_NS_URI;
            if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
            String uri = uris.get(prefix);
            return uri == null ? XMLConstants.NULL_NS_URI : uri;
        }

        public String getPrefix(String uri) {
            Iterator<String> it = getPrefixes(uri);
            return it.hasNext() ? it.next() : null;
        }

        public Iterator<String> getPrefixes(String uri) {
            List<String> prefixes = new ArrayList<String>();
            for (Map.Entry<String, String> e : uris.entrySet()) {
                if (e.getValue().equals(uri)) prefixes.add(e.getKey());
            }
            return prefixes.iterator();
        }
    }

    private static final class Serialized implements XPathExpression {
        private final XPathExpression xpe;

        Serialized(XPathExpression xpe) {
            this.xpe = xpe;
        }

        public synchronized Object evaluate(Object item, QName returnType) throws XPathExpressionException {
            return xpe.evaluate(item, returnType);
        }

        public synchronized String evaluate(Object item) throws XPathExpressionException {
            return xpe.evaluate(item);
        }

        public synchronized Object evaluate(InputSource source, QName returnType) throws XPathExpressionException {
            return xpe.evaluate(source, returnType);
        }

        public synchronized String evaluate(InputSource source) throws XPathExpressionException {
            return xpe.evaluate(source);
        }
    }
}
