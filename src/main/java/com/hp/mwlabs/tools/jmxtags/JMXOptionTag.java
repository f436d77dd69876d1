/*
 * Renders a Struts option whose value is an MBean's ObjectName string and whose text is one of
 * that MBean's properties. doEndTag takes the MBean from an enclosing QueryLoopTag's page
 * attribute if there is one; otherwise it runs the query attribute and chooses one of the matches.
 * It then reads propertyname through the session's MBeanOperations, sets value and text, and
 * leaves rendering to OptionTag.doEndTag.
 */
package com.hp.mwlabs.tools.jmxtags;

import com.hp.mwlabs.configconsole.util.MBeanOperations;

import java.util.Iterator;
import java.util.Set;

import javax.management.ObjectName;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.taglib.html.OptionTag;

public class JMXOptionTag extends OptionTag
{
    private String query;
    private String propertyname;
    private MBeanOperations m_agent;

    public String getQuery() {
        return query;
    }
    public void setQuery(String aQuery) {
        query = aQuery;
    }

    public String getPropertyname() {
        return propertyname;
    }
    public void setPropertyname(String aPropertyname) {
        propertyname = aPropertyname;
    }

    /**
     * Process the start tag.
     *
     * @exception JspException if a JSP exception has occurred
     */
    public int doStartTag()
        throws JspException {
        // Clearing text keeps a reused handler from showing the previous option's label; the body
        // is skipped because the label comes from the MBean.
        text = null;
        return (SKIP_BODY);
    }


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
            // otherwise the query runs here.
            Tag tag = TagSupport.findAncestorWithClass(this, QueryLoopTag.class);

            if (tag != null) {
                QueryLoopTag queryLoopTag = (QueryLoopTag) tag;
                objectName = (ObjectName) pageContext.getAttribute(queryLoopTag.getMbeanid());                
            }
            else {
                Set names = m_agent.query(query);
                if (names == null) { 
                    throw new Exception("Your query returned no matched object names.");
                }
                else  {
                    // With several matches the first name is kept, unless it has a type key. In
                    // that case the last later name without a type key replaces it, and if every
                    // name has a type, the first one stays. The while loop is the body of that
                    // unbraced if.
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
                        // Reached with zero or one match; zero is reported as an error.
                        Iterator it = names.iterator();
                        if (it == null || !it.hasNext())
                            throw new Exception("Your query produced no mbeans.");
                        objectName = (ObjectName) it.next();
                    }                    
                }
            }

            // A null property value makes toString throw, and that ends in the JspException below.
            result = m_agent.getProperty(objectName, getPropertyname());
            setValue(objectName.toString());
            if (result instanceof String)
                text = (String)result;
            else
                text = result.toString();        
        }
        catch (Exception e) {
            // Only the property name is reported; the caught exception is not included.
            throw new JspException("Unable to call get" + getPropertyname());
        }

        // Evaluate the remainder of this page
        return (super.doEndTag());
    }
}
