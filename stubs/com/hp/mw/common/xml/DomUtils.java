/*
 * Stand-in for the middleware's common DOM helpers (com.hp.mw.common.xml.DomUtils), which are not
 * published. Only the members the tags call, done with JAXP.
 */
package com.hp.mw.common.xml;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DomUtils
{
    public static Document parseString(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The attribute's value, or null when the node is no element or has no such attribute.
     */
    public static String getAttributeValue(Node node, String name)
    {
        if (!(node instanceof Element) || !((Element) node).hasAttribute(name))
            return null;
        return ((Element) node).getAttribute(name);
    }

    /**
     * The node's child elements in document order.
     */
    public static Vector getChildElements(Node node)
    {
        Vector result = new Vector();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
                result.addElement(children.item(i));
        }
        return result;
    }
}
