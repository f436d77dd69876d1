/*
 * Renders a JSP end tag that writes JavaScript statements building an MTMenu tree. The
 * MBeanOperations object comes from the session, and the menu layout is XML text held in a
 * resource bundle under the server type's key. doEndTag stores that object in m_agent before any
 * helper runs, and buildMenuItem and convertSetToDocument both read it. buildMenuItem walks the
 * menu XML recursively and hands elements that carry only a sub-menu-type to JMXHierarchy. The
 * remaining static helpers turn a set of ObjectNames into an agent DOM tree, run XPath over it,
 * serialise it to UTF-8 text and apply an XSL stylesheet to it.
 */
package com.hp.mwlabs.tools.jmxtags;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.configconsole.util.MBeanOperations;
import com.hp.mwlabs.tools.utils.JMXHierarchy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.management.ObjectName;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AgentTreeTag extends TagSupport
{
    
    /**
     * Maps the "name" key property to a dotted path. An absent key gives the string "null" and
     * "<root>" gives "root"; otherwise slashes become dots and every '[' and ']' is dropped, so
     * name=a/b[1] yields "a.b1".
     */
    private static String getNameFromObject(ObjectName name) 
    {
        String prop = name.getKeyPropertyList().get("name");
        if (prop == null)
            return "null";
        else {
            if (prop.compareTo("<root>") == 0)
                return "root";
            else
                return removeCharacter(removeCharacter( prop.replace('/', '.'), "["), "]");
        }
    }

    /**
     * The canonical name lists keys in lexical order, and the result is everything after ",type=".
     * For "d:name=x,type=T,z=1" that is "T,z=1", so keys sorting after type are included. When
     * type is the first key there is no preceding comma, and the method returns null.
     */
    private static String getTypeFromObject(ObjectName name) 
    {
        String result = null;
        String prop = name.getCanonicalName();
        int index = prop.indexOf(",type=");
        if (index > 0) {
            result = prop.substring(index + 6);
        }
        return result;
    }

    private static Element makeMBeanNode(Document document, ObjectName objectName) 
    {
        // Builds an element such as <mbean domain="d" name="a.b" type="T"/>; the type attribute is
        // left out when getTypeFromObject finds none.
        Element newNode = document.createElement("mbean");
        newNode.setAttribute("domain", objectName.getDomain());
        newNode.setAttribute("name", getNameFromObject(objectName));
        String type = getTypeFromObject(objectName); 
        if (type != null)
            newNode.setAttribute("type", type);
        
        return newNode;
    }
        
    // Creates nested elements for each dotted part of the name; a numeric leaf gets an "instance_" prefix.
    private static boolean addNodeOnPath(Element root, String path) 
    {
        Element newNode;
        int index = path.indexOf('.');

        if (index < 0) {
            Document doc = root.getOwnerDocument();
            boolean bIsNumber = true;
            // Integer.parseInt also accepts signs, so "-3" becomes "instance_-3". The prefix is
            // needed because an element name cannot start with a digit.
            try { Integer.parseInt(path); } catch (Exception ex) { bIsNumber = false; }
            if (bIsNumber)
                path = "instance_" + path;
            // Only this leaf segment has '@' replaced and the numeric prefix added; intermediate
            // segments are used as they stand.
            newNode = doc.createElement(path.replace('@', '_'));
            root.appendChild(newNode);
            return false;
        } else {
            String sNodename = path.substring(0, index);
            String remaining = path.substring(index + 1);
            // getElementsByTagName searches descendants at any depth in document order, so item(0)
            // may be a deeper element with the same name rather than a direct child.
            NodeList children = root.getElementsByTagName(sNodename);
            
            if (children == null || children.getLength() == 0) {
                Document doc = root.getOwnerDocument();
                newNode = doc.createElement(sNodename);
                root.appendChild(newNode);
                addNodeOnPath(newNode, remaining);
            }
            else {
                newNode = (Element)children.item(0);
                addNodeOnPath(newNode, remaining);
            }
        }
        return true;        
    }
    
    /**
     * Removes every occurrence of tr by rescanning from the start after each cut. tr must be
     * non-empty, because indexOf("") is always 0 and the loop would never end.
     */
    private static String removeCharacter(String in, String tr) 
    {
        String out = in;
        while (out.indexOf(tr) >= 0) {
            out = out.substring(0, out.indexOf(tr)) + out.substring((out.indexOf(tr) + tr.length())); 
        }
        return out;
    }

    /**
     * Applies the same numeric test addNodeOnPath uses for leaves, so the last XPath step names
     * the element that was created. For example, "3" becomes "instance_3".
     */
    private String fixNumbers(String in) 
    {
        String out = in;
        boolean bIsNumber = true;
        try { Integer.parseInt(out); } catch (Exception ex) { bIsNumber = false; }
        if (bIsNumber)
            out = "instance_" + out;
        return out;
    }

    public static NodeList applyXPath(Document d, String xpath) throws Exception 
    {

        // The document element is the context node, so relative paths start below it, while
        // absolute paths such as "/agent/a" still resolve from the document root.
        Element root = d.getDocumentElement();

        NodeList nodes = org.apache.xpath.XPathAPI.selectNodeList(root, xpath);

        return nodes;
    }

    /**
     * Serialises through the Xerces XMLSerializer with a 5-space indent and 80-column lines into
     * UTF-8 bytes, then decodes those bytes as UTF-8 to return a String.
     */
    public static String saveDocumentToBuffer(Document doc) throws Exception 
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        OutputFormat fmt = new OutputFormat(doc, "UTF-8", true);

        XMLSerializer ser;

        fmt.setMethod("xml");
        fmt.setVersion("1.0");
        fmt.setIndenting(true);
        fmt.setIndent(5);
        fmt.setLineWidth(80);
        fmt.setOmitDocumentType(false);
        fmt.setPreserveSpace(true);
        ser = new XMLSerializer(stream, fmt);
        ser.serialize(doc);

        return stream.toString("UTF-8");

    }

    /**
     * Checks the document and writer first, then loads the stylesheet as a classpath resource
     * relative to this class's package unless fileXsl starts with '/'. The document is serialised
     * to text and re-read as a StreamSource for the transform.
     */
    public void xmlTransform(Document doc, String fileXsl, Writer out) throws Exception 
    {
        Transformer transformer = null;
        TransformerFactory transFact = null;

        if (doc == null)
            throw new Exception("Source Document is null");
        if (out == null)
            throw new Exception("target stream is null");

        transFact = TransformerFactory.newInstance();
        InputStream is = getClass().getResourceAsStream(fileXsl);
        if (is == null)
            throw new Exception("XSL document " + fileXsl + " could not be found.");
        try {
            StreamSource styleSource = new StreamSource(is);
            transformer = transFact.newTransformer(styleSource);
        }
        finally {
            // Runs whether or not the stylesheet compiles; a built transformer no longer needs the
            // stream.
            is.close();
        }

        String sa = saveDocumentToString(doc);
        StringReader sr = new StringReader(sa);
        StreamSource source = new StreamSource(sr);
        StreamResult result = new StreamResult(out);
        transformer.transform(source, result);
    }
        
    public String saveDocumentToString(Document doc) throws Exception 
    {
        return saveDocumentToBuffer(doc);
    }

    /**
     * Works in three passes over the beans. First the names are collected into a TreeSet, which
     * sorts them and drops duplicates. Next addNodeOnPath builds one branch per name. Finally each
     * bean's mbean element is attached at its branch, found by XPath. For example, "a.b.3" builds
     * agent/a/b/instance_3, its path "/agent/a/b/3" becomes "/agent/a/b/instance_3", and the mbean
     * element goes there.
     */
    private Document convertSetToDocument(Set beans) throws Exception 
    {
        Document result;
        Element rootNode;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        DocumentBuilder db = factory.newDocumentBuilder();
        result = db.newDocument();
        rootNode = result.createElement("agent");
        result.appendChild(rootNode);
        // Requires m_agent to be set already, which doEndTag does.
        rootNode.setAttribute("host", m_agent.getHost());
        rootNode.setAttribute("port", m_agent.getPort());
        
        TreeSet sortedNames = new TreeSet();

        for (Iterator it = beans.iterator(); it.hasNext();) {
            ObjectName objectName = (ObjectName) it.next();
            sortedNames.add(getNameFromObject(objectName));
        }
        
        for (Iterator it = sortedNames.iterator(); it.hasNext();) {
            String beanName = (String) it.next();
            addNodeOnPath(rootNode, beanName);
        }

        Element mbeanNode;
        NodeList branchParent = null;
        for (Iterator it = beans.iterator(); it.hasNext();) {
            ObjectName objectName = (ObjectName) it.next();
            String beanName = getNameFromObject(objectName);
            String parentPath = "/agent/" + beanName.replace('.', '/');

            // The "/agent/" prefix makes index greater than 0 for every name, so the last step is
            // always passed through fixNumbers.
            int index = parentPath.lastIndexOf('/');
            if (index > 0) {
                beanName = parentPath.substring(index + 1);
                beanName = fixNumbers(beanName);
                parentPath = parentPath.substring(0, index) + "/" + beanName;
            }
            
            branchParent = null;
            // An XPath failure leaves branchParent null, and a bean whose path matches nothing
            // gets no mbean element.
            try { branchParent = applyXPath(result, parentPath); } catch(Exception ex) {}
            if (branchParent != null && branchParent.getLength() > 0) {
                mbeanNode = makeMBeanNode(result, objectName);
                branchParent.item(0).appendChild(mbeanNode);
            }
        }
        return result;
    }

    private String hostname;
    private String query;
    private String xsl;
    /**
     * Reassigned from the session on every doEndTag call.
     */
    private MBeanOperations m_agent;


    /**
     * Process the start tag.
     *
     * @exception JspException if a JSP exception has occurred
     */
    public int doStartTag()
        throws JspException {
        // The body is skipped, and all output is written in doEndTag.
        return(SKIP_BODY);
    }


    /**
     * Returns JavaScript text for one menu XML element at the given nesting level. With a
     * non-blank prompt it adds an MTMenuItem to rootItem; the page argument and "text" are added
     * only when page is non-blank. For example, prompt "Server" and page "p.jsp" under "menu" give
     * menu.MTMAddItem(new MTMenuItem("Server", "p.jsp", "text" ) );. The prompt and page are
     * copied into double-quoted literals as they stand. With no prompt but a sub-menu-type, output
     * comes from JMXHierarchy; with neither, the result is empty.
     */
    private String buildMenuItem(String rootItem, Node node, int index, int level) 
    {
        StringBuffer buffer = new StringBuffer();
        String name = DomUtils.getAttributeValue(node, "prompt");
        String page = DomUtils.getAttributeValue(node, "page");
        String query = DomUtils.getAttributeValue(node, "sub-menu-type");
        String submenu = "Menu" + level;

        if (name != null && name.trim().length() > 0) {
            buffer.append(rootItem);
            buffer.append(".MTMAddItem(new MTMenuItem(\"");
            buffer.append(name);

            if (page != null && page.trim().length() > 0) {
                buffer.append("\", \"");
                buffer.append(page);
                buffer.append("\", \"text\" ) );");
            }
            else
                buffer.append("\" ) );");

            // hasChildNodes counts text nodes as well, so whitespace alone inside the element
            // still produces an empty submenu.
            if (node.hasChildNodes()) {
                // Siblings at the same level reuse the variable Menu<level>. This works because
                // each submenu is attached to its item before the next sibling reassigns the
                // variable.
                buffer.append("var ");
                buffer.append(submenu);
                buffer.append(" = null;");

                buffer.append(submenu);
                buffer.append(" = new MTMenu();");

                Vector children = DomUtils.getChildElements(node);
                for (int i = 0; i < children.size(); i++) {
                    buffer.append(buildMenuItem(submenu, (Node)children.elementAt(i), i, level + 1));
                }

                buffer.append(rootItem);
                buffer.append(".items[");
                // The children went into submenu, so this item is still the last of rootItem's
                // items, whichever menu or sibling elements came before it.
                buffer.append(rootItem + ".items.length - 1");
                buffer.append("].MTMakeSubmenu(");
                buffer.append(submenu);
                buffer.append(");");
            }
        }
        else {
            if (query != null && query.trim().length() > 0) {
                // Needs m_agent, set in doEndTag; index is the element's position among its
                // parent's child elements.
                JMXHierarchy buildObject = new JMXHierarchy(m_agent);
                buffer.append(buildObject.buildHierarchy(query, rootItem, index));
            }
        }

        return buffer.toString();
    }

    public int doEndTag()
        throws JspException {

        try {
            HttpSession session = pageContext.getSession();
            m_agent = (MBeanOperations) session.getAttribute("com.hp.mwlabs.configconsole.MBeanOps");
            if (m_agent == null) {
                throw new JspException
                    ("No MBeanOperations object in session - has anyone logged in?");
            }

             
            Writer out = pageContext.getOut();

            // Uses the Struts session locale and falls back to en_US when none is stored.
            Locale locale = (Locale) pageContext.getSession().getAttribute("org.apache.struts.action.LOCALE");

            if (locale == null) locale = new Locale("en", "US");
            ResourceBundle messages= ResourceBundle.getBundle("com.hp.mwlabs.configconsole.ConfigConsole", locale);
            
            // The bundle key is the server type followed by "menuTree", so type "X" reads
            // "XmenuTree". Its value must be XML text.
            StringBuffer menuid = new StringBuffer(m_agent.getServerType());
            menuid.append("menuTree");
            
            Document doc = DomUtils.parseString(messages.getString(menuid.toString()));

            StringBuffer buffer = new StringBuffer();
            
            // Every menu element, at any depth, contributes its child elements as level-1 items of
            // the JavaScript variable "menu".
            NodeList menus = doc.getElementsByTagName("menu");
            for (int j = 0; j < menus.getLength(); j++) {                
                Vector children = DomUtils.getChildElements(menus.item(j));
                for (int i = 0; i < children.size(); i++) {
                    buffer.append(buildMenuItem("menu", (Node)children.elementAt(i), i, 1));
                }
            }

            out.write(buffer.toString());

            return EVAL_PAGE;
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace();
            throw new JspException("Unable to create AgentTree tag due to " + ex);
        }
    }

    public String getQuery() {
        return query;
    }
    public void setQuery(String query) {
        this.query = query;
    }

    public String getXsl() {
        return xsl;
    }
    public void setXsl(String xsl) {
        this.xsl = xsl;
    }
}
