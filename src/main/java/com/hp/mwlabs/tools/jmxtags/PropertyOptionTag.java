/*
 * Writes one HTML option for an MBean property: the value is the ObjectName string and the text is
 * the property value. The MBean is resolved the same way as in JMXOptionTag, either from an
 * enclosing QueryLoopTag's page attribute or by running getQuery() and choosing among the matches.
 * renderField then prints the markup directly instead of going through a Struts option tag.
 */
package com.hp.mwlabs.tools.jmxtags;

import com.hp.mwlabs.configconsole.util.MBeanOperations;

import java.util.Iterator;
import java.util.Set;

import javax.management.ObjectName;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class PropertyOptionTag extends PropertyTag
{
    /**
     * Set from the session on each doEndTag call.
     */
    private MBeanOperations m_agent;

    /**
     * Process the end tag.
     *
     * @exception JspException if a JSP exception has occurred
     */
    public int doEndTag()
        throws JspException {
        Object result = null;
        ObjectName objectName = null;

        try {
            m_agent = (MBeanOperations) pageContext.getSession().getAttribute("com.hp.mwlabs.configconsole.MBeanOps");
            if (m_agent == null) {
                throw new JspException("No MBeanOperations object in session - has anyone logged in?");
            }

            // Inside a QueryLoopTag, the MBean is the page attribute named by its mbeanid;
            // otherwise getQuery() is run.
            Tag tag = TagSupport.findAncestorWithClass(this, QueryLoopTag.class);
            if (tag != null) {
                QueryLoopTag queryLoopTag = (QueryLoopTag) tag;
                objectName = (ObjectName) pageContext.getAttribute(queryLoopTag.getMbeanid());
            }
            else {
                Set names = m_agent.query(getQuery());
                if (names == null) { 
                    throw new Exception("Your query returned no matched object names.");
                }
                else  {
                    // The first name wins unless it has a type key. In that case the last later
                    // name without one replaces it, and if all names are typed, the first stays.
                    if (names.size() > 1) {
                        Iterator it = names.iterator();
                        objectName = (ObjectName) it.next();
                        if (objectName.getKeyProperty("type") != null)
                        while (it.hasNext()) {
                            ObjectName next = (ObjectName) it.next();
                            if (next.getKeyProperty("type") == null)
                                objectName = next;
                        }
                    }
                    else {
                        Iterator it = names.iterator();
                        if (it == null || !it.hasNext())
                            throw new Exception("Your query produced no mbeans.");
                        objectName = (ObjectName) it.next();
                    }
                }
            }

            // getPropertyname() names the property read from the chosen MBean and is reused in
            // both error messages.
            result = m_agent.getProperty(objectName, getPropertyname());

            renderField(result, objectName, getPropertyname());
        }
        catch (Exception e) {
            throw new JspException("Unable to call get" + getPropertyname());
        }

        // Returns EVAL_PAGE directly, so the parent's end-tag handling is not run.
        return EVAL_PAGE;
    }

    /**
     * Writes nothing for a null value. Otherwise it prints the ObjectName and value unescaped:
     * ObjectName "d:name=x" with value 5 gives <option value="d:name=x" />5, followed by a line
     * separator.
     */
    protected void renderField(Object value, ObjectName objectName, String attribute) throws JspException {
        if (value == null)
            return;

        String newText = null;
        StringBuffer results = new StringBuffer();
        JspWriter out = pageContext.getOut();

        try {
            if (value instanceof String)
                newText = (String)value;
            else
                newText = value.toString();
            results.append("<option value=\"");
            results.append(objectName.toString());
            results.append("\" />");
            results.append(newText);

            out.println(results);
        }
        catch (Exception ex) {
            throw new JspException("Unable to display results of " + getPropertyname() + " due to " + ex);
        }
    }
}
