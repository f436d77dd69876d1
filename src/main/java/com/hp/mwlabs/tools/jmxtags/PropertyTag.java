package com.hp.mwlabs.tools.jmxtags;

import com.hp.mwlabs.configconsole.util.MBeanOperations;

import java.util.Iterator;
import java.util.Set;

import javax.management.ObjectName;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Prints one attribute of an MBean, either as plain text or as a form field.
 */
public class PropertyTag extends TagSupport {
	private String query;

	private String propertyname;

	private MBeanOperations m_agent;
	private String width; //only for form
	/**
	 * Compared with "form" ignoring case; any other value prints plain text.
	 */
	private String mode = "plain"; //plain or form

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getPropertyname() {
		return propertyname;
	}

	public void setPropertyname(String propertyname) {
		this.propertyname = propertyname;
	}

	public int doStartTag() {
		return Tag.SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		Object resultvalue = null;
		ObjectName mbeanObjName = null;
		try {
			// This session object is expected once someone has logged in; without it the tag
			// fails.
			m_agent = (MBeanOperations) pageContext.getSession().getAttribute(
					"com.hp.mwlabs.configconsole.MBeanOps");

			// check to see if we already got the object name from someone else
			if (m_agent != null) {
				// first see if there is a parent QueryLoopTag
				Tag qlt = findAncestorWithClass(this, QueryLoopTag.class);
				// Inside a QueryLoopTag the loop's current ObjectName is read from the page
				// attribute named by its mbeanid, and query is not used.
				if (qlt != null) {
					// found one
					// get the ObjectName from it
					QueryLoopTag queryLoopTag = (QueryLoopTag) qlt;
					// now get the current MBean out of the loop
					mbeanObjName = (ObjectName) pageContext
							.getAttribute(queryLoopTag.getMbeanid());
				} else { // otherwise - do the query and get one and save it
					// plain old query method
					Set mbeanset = m_agent.query(query);
					if (mbeanset != null) {
						// With several matches the first name is kept unless it has a "type" key.
						// In that case the last later name without one replaces it. If every name
						// has a "type" key, the first stays.
						if (mbeanset.size() > 1) {
							Iterator i = mbeanset.iterator(); // get them all
							mbeanObjName = (ObjectName) i.next(); // save the first one
							// now check if the named object is a MW config type
							if (mbeanObjName.getKeyProperty("type") != null) { // it is
								// so put it through the loop again looking for something else 
								while (i.hasNext()) {
									ObjectName o = (ObjectName) i
											.next();
									if (o.getKeyProperty("type") == null) {
										mbeanObjName = o;
									}
								}
							}
						} else {
							//	no loop needed - just get the next
							Iterator i = mbeanset.iterator(); // get them all
							// Reached with zero or one match; zero is an error.
							if (i != null && i.hasNext()) // so we can iterate
							// through one at a time 
							{
								mbeanObjName = (ObjectName) i.next(); // save the first one
							} else {
								throw new Exception(
										"Your query produced no mbeans.");
							}

						}
					} else {
						throw new Exception(
								"Your query returned no matched object names.");
					} // else
				} //	else

				// now get that property and print it out

				resultvalue = m_agent.getProperty(mbeanObjName,
						propertyname);
				if (mode.compareToIgnoreCase("form") == 0 )
				{
				    renderField( resultvalue, mbeanObjName, propertyname );
				}
				else
				{
					renderProperty( resultvalue );
				}
	            
			} else {
				throw new JspException(
						"No MBeanOperations object in session - has anyone logged in?");
			} // if


		} catch (Exception e) {
			// Every failure, the missing session object included, is rethrown with only the
			// property name.
			throw new JspException("Unable to call get" + propertyname);
		}
		return EVAL_PAGE;
	}	

	// print the property value as plain text
	protected void renderProperty( Object resultvalue) throws JspException
	{
	       // the value is not necessarily a String
            if ( resultvalue != null )
            try {
                JspWriter out = pageContext.getOut();
            
                if( resultvalue instanceof String )
                {
                    // Both kinds of value are escaped the same way; a null value prints nothing.
                    out.print( escapeAttribute( (String) resultvalue ) );
                }
                else
                {
                    out.print( escapeAttribute( resultvalue.toString() ) );
                }

            
            } catch (Exception e) {
                throw new JspException("Unable to display results of " + propertyname + " due to " + e );
            }
	}
	
	protected void renderField( Object resultvalue, ObjectName mbeanObjName, String propertyname ) throws JspException
	{
	    // the value is not necessarily a String
        if ( resultvalue == null )
        {
            // A null value renders no field at all.
            return;
        }

        String result = null;
            try {
                JspWriter out = pageContext.getOut();
            
                if ( resultvalue instanceof String )
                {
                    result = (String) resultvalue;
                }
                else
                {
                    result = resultvalue.toString();
                }
                
                out.println( "<input type=\"text\" name=\""+ escapeAttribute( propertyname )+"\" value=\"" + escapeAttribute( result ) + "\" size=\"" + width + "\" >");
                // The hidden field, named propertyname plus "_info", carries the MBean's
                // ObjectName next to the value.
                out.println( "<input type=\"hidden\" name=\"" + escapeAttribute( propertyname ) + "_info\" value=\""+escapeAttribute( mbeanObjName.toString() )+"\">");

            
            } catch (Exception e) {
                throw new JspException("Unable to display results of " + propertyname + " due to " + e );
            }
	    
	}

	// escape the characters that would end or break an HTML attribute value
	private static String escapeAttribute( String value )
	{
	    // Only & " < > are replaced, one character at a time. For example a"b<c becomes
	    // a&quot;b&lt;c, and single quotes pass through unchanged.
	    StringBuffer escaped = new StringBuffer();
	    for ( int i = 0; i < value.length(); i++ )
	    {
	        char c = value.charAt( i );
	        if ( c == '&' ) escaped.append( "&amp;" );
	        else if ( c == '"' ) escaped.append( "&quot;" );
	        else if ( c == '<' ) escaped.append( "&lt;" );
	        else if ( c == '>' ) escaped.append( "&gt;" );
	        else escaped.append( c );
	    }
	    return escaped.toString();
	}

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

}
