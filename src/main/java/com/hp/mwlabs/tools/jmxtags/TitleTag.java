/*
 * Emits a script that looks up a frame in the parent window by the framename attribute and calls
 * its setTitle with the title attribute; the body is skipped. The title lands inside a
 * double-quoted script string.
 */
package com.hp.mwlabs.tools.jmxtags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class TitleTag extends BodyTagSupport
{
    private String title = "";
    private String framename = "";
    
    public String getTitle()
    {
        return title;
    }
    public void setTitle( String title )
    {
        this.title = title;
    }
    public String getFramename()
    {
        return framename;
    }
    public void setFramename( String framename )
    {
        this.framename = framename;
    }
    
    public int doStartTag() throws JspException{
		try {
			JspWriter out = pageContext.getOut();
			
			out.println("<script language=\"JavaScript\">");
			out.println("<!--");
			// framename is used as a property name after parent., so it must name a frame for the
			// next line to work.
			out.println( " titleBar = parent."+framename+";");
			out.println( " titleBar.setTitle( \"" + title + "\" );");
			out.println("//-->");
			out.println("</script>");
			out.println("");
	
			return SKIP_BODY;
	
		} catch (Exception e) {
			throw new JspException("Unable to add property shee support due to "
					+ e);
		}
	}

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}    
}
