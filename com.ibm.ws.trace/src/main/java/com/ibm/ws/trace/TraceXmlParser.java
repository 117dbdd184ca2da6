/*
 * Reads record definitions in two steps: parse hands the stream to the manager's parseXml, which
 * calls parseDocument back with the document's bytes. parseDocument builds a DOM and walks it,
 * asking the manager for each group, record and field by its parent's path and its own name, and
 * linking it under its parent. addChild links a node only once, so a repeated definition does not
 * list a child twice.
 */
package com.ibm.ws.trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 * Reads record definitions:
 *   <trace>
 *     <group name="sip"><group name="message">
 *       <record name="slow"><field name="elapsed" type="long"/><field name="message"/></record>
 *     </group></group>
 *   </trace>
 * Groups nest; records sit in groups (or at the top); fields are string (the default) or long,
 * in the order their writers add them. Names contain no '.'.
 */
public class TraceXmlParser
{
  private final TrManagerImpl mgr;

  public TraceXmlParser(TrManagerImpl mgr)
  {
    this.mgr = mgr;
  }

  public void parse(InputStream is, String path) throws IOException
  {
    try {
      mgr.parseXml(is, path);
    }
    finally {
      // The stream is closed even when parsing fails.
      is.close();
    }
  }

  public void parse(String xml)
  {
    // The string is encoded as UTF-8 bytes before parsing.
    mgr.parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "<string>");
  }

  //Called back through TraceXml.parse once the manager holds the document.
  public void parseDocument(String path, byte[] bytes) throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // With this feature a document that has a DOCTYPE declaration fails to parse with an
    // exception.
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();

    if (!"trace".equals(root.getTagName())) {
      throw new IllegalArgumentException(path + ": the root element is <" + root.getTagName() + ">, not <trace>");
    }
    // Top-level groups and records go under the root group, whose path is empty.
    parseGroup(root, (TrGroupImpl) mgr.getRootGroup(), path);
  }

  private void parseGroup(Element e, TrGroupImpl group, String path)
  {
    for (Element child : children(e)) {
      String name = nameOf(child, path);

      if ("group".equals(child.getTagName())) {
        // The parent's path and the name identify the node, e.g. "sip" and "message" for a group
        // named message inside the group sip.
        TrGroupImpl g = mgr.getGroup(group.getPath(), name);
        group.addChild(g);
        parseGroup(child, g, path);
      }
      else if ("record".equals(child.getTagName())) {
        TrRecordDescriptorImpl rd = mgr.getRecordDescriptor(group.getPath(), name);
        group.addChild(rd);
        // The record is linked before its fields are read, so a field error leaves the record
        // defined and linked.
        parseRecord(child, rd, path);
      }
      else {
        throw new IllegalArgumentException(path + ": unexpected <" + child.getTagName() + "> in " + group);
      }
    }
  }

  private void parseRecord(Element e, TrRecordDescriptorImpl rd, String path)
  {
    for (Element child : children(e)) {
      // Only fields may sit in a record; text and comments never reach here, as children() keeps
      // elements only.
      if (!"field".equals(child.getTagName())) {
        throw new IllegalArgumentException(path + ": unexpected <" + child.getTagName() + "> in " + rd);
      }
      TrFieldDescriptorImpl fd = mgr.getFieldDescriptor(rd.getPath(), nameOf(child, path));
      // Without a type attribute the field keeps its current type; setType rejects anything but
      // string and long.
      if (child.hasAttribute("type")) {
        fd.setType(child.getAttribute("type"));
      }
      // Fields are linked in document order, the order their writers must add values.
      rd.addChild(fd);
    }
  }

  private static List<Element> children(Element e)
  {
    List<Element> result = new ArrayList<Element>();
    // Text, whitespace and comment nodes are skipped.
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        result.add((Element) n);
      }
    }
    return result;
  }

  private static String nameOf(Element e, String path)
  {
    String name = e.getAttribute("name");
    // getAttribute gives "" for a missing attribute, so a missing name fails here too; '.' is
    // excluded because it separates the parts of a path.
    if (name.length() == 0 || name.indexOf('.') >= 0) {
      throw new IllegalArgumentException(path + ": <" + e.getTagName() + "> needs a name without '.': '" + name + "'");
    }
    return name;
  }
}
