/*
 * Loops over the MBeans a query returns, binding each ObjectName in turn as a page attribute named
 * by mbeanid and evaluating the body once per binding. The MBeanOperations object comes from the
 * session. doStartTag runs the query and binds the first match, and doAfterBody advances the same
 * iterator until it runs out. When namefilter is set, only names whose canonical form contains it
 * are bound. Nested PropertyTag instances find this tag as an ancestor and read the current name
 * through getMbeanid.
 */
package com.hp.mwlabs.tools.jmxtags;

import com.hp.mwlabs.configconsole.util.MBeanOperations;

import java.util.Iterator;
import java.util.Set;

import javax.management.ObjectName;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class QueryLoopTag extends BodyTagSupport {
	/**
	 * Shared by doStartTag and doAfterBody, and keeps the loop position between body evaluations.
	 */
	private Iterator iter;
	
	private MBeanOperations m_agent;

	private String query;
	
	private String mbeanid;
	
	/**
	 * Substring test against canonical names; null takes every name.
	 */
	private String namefilter = null;
	
	
    public String getNamefilter() {
        return namefilter;
    }
    
    public void setNamefilter(String namefilter) {
        this.namefilter = namefilter;
    }
    
    public int doStartTag() throws JspException {
        
        //get our agent
        m_agent = (MBeanOperations)pageContext.getSession().getAttribute("com.hp.mwlabs.configconsole.MBeanOps");
		if (m_agent != null) {
			//do the query
			try {
				Set mbeanset = m_agent.query(query);
				// A null result from the query makes this call throw, and that exception is
				// rethrown below as a JspException.
				iter = mbeanset.iterator();
				if (iter != null && iter.hasNext()) {
					Object o = getNextNamedObject();
					// If the filter matches nothing, the body is never evaluated.
					if(o != null ) {
					    pageContext.setAttribute(mbeanid, o);
					}
					else return SKIP_BODY;					
					return EVAL_BODY_INCLUDE;
				} else {
					return SKIP_BODY;
				}
			} catch (Exception obe) {
				throw new JspException("Unable to query agent with " + query + " due to "+obe.getMessage());
			}
		}
		else
		{
			throw new JspException ("No MBeanOperations object in session - has anyone logged in?");			
		}
    }
    
    //check to see if there are any iterations left
	//if so jump to set the page attributes and jump back to the body
	public int doAfterBody() throws JspException {
		if (iter != null && iter.hasNext()) {
		    Object o = getNextNamedObject();
		    if( o != null )
		    {
		        pageContext.setAttribute(mbeanid,o);
		        return EVAL_BODY_AGAIN;
		    }
		    else
			return SKIP_BODY;
		} else {
			return SKIP_BODY;
		}
	}
	
    /**
     * Returns the next name, or with a filter scans forward to the first canonical name containing
     * it. For example, filter type=X over a and b:type=X skips a and returns b. A fruitless scan
     * consumes the rest and returns null, and the unfiltered path needs hasNext checked first.
     */
    Object getNextNamedObject()
    {
        Object obj = null;
        if( namefilter != null )
        {  
            while( iter.hasNext() )
            {
                obj = iter.next();
                String canonical =  ((ObjectName)obj).getCanonicalName();
                if( canonical != null && canonical.indexOf( namefilter ) != -1 )
                {
                    //  match found
                    break;
                }
                // Cleared so that running out without a match yields null instead of the last
                // rejected name.
                obj = null;
            }
        }
        else
        {
            obj = iter.next();            
        }

        return obj;
    }
    
	public String getQuery() {
		return query;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	public String getMbeanid() {
		return mbeanid;
	}
	
	public void setMbeanid(String mbeanid) {
		this.mbeanid = mbeanid;
	}
  
}
