/*
 * Writes a JavaScript tab switcher and two CSS classes, tab and panel, into the page and then
 * includes the tag body unchanged, so the tabbed panels in the body can be brought forward with
 * selectTab(n). The tabcount attribute must be set before doStartTag runs, because it becomes the
 * script's loop bound. The script looks up elements with ids p1panel0 and p1tab0, and so on up to
 * tabcount minus one.
 */
package com.hp.mwlabs.tools.jmxtags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class PropertySheetSupportTag extends TagSupport {
    
    /**
     * Spliced into the script as the numDiv literal, so a value that is not a number gives broken
     * JavaScript rather than a Java error.
     */
    private String tabcount;
    
    
	public int doStartTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			
			out.println("<script language=\"JavaScript\">");
			out.println("<!--");
			out.println("function selectTab(n) {");
			out.println("	var panelID = \"p1\"");
			out.println("	var numDiv = "+tabcount );
			out.println("\tvar color = \"#000\"");
			out.println("	// iterate all tab-panel pairs");
			out.println("	for(var i=0; i < numDiv; i++) {");
			out.println("		var panelDiv = window.document.getElementById(panelID+\"panel\"+i)");
			out.println("		var tabDiv = document.getElementById(panelID+\"tab\"+i)");
			out.println("		z = panelDiv.style.zIndex");
                     
			out.println("		// if this is the one clicked and it isn't in front, move it to the front");
            out.println("		if( i == n ) ");
            out.println("	    { ");
            out.println("		    tabDiv.style.color = \"#000\";");
            out.println("	    }");
            out.println("		else");
            out.println("	    {");
            out.println("		    tabDiv.style.color = \"#888\";");
            out.println("	    }");
			// The clicked index n is raised to numDiv unless its z-index already equals numDiv;
			// every other index gets numDiv minus its index. With tabcount 3 the default stacking
			// of indices 0, 1 and 2 is 3, 2 and 1.
			out.println("		if (z != numDiv && i == n) ");
            out.println("	    { ");
            out.println("	        z = numDiv ");
			out.println("	    }");
			out.println("		// in all other cases move it to the original position");
            out.println("		else");
            out.println("	    {");
			out.println("	        z = (numDiv-i)");
			out.println("	    }");
			out.println("		panelDiv.style.zIndex = z;");
			out.println("		tabDiv.style.zIndex = z;");
			out.println("	}");
			out.println("}");
			out.println("//-->");
			out.println("</script>");
			out.println("");
			out.println("<style type=\"text/css\">");
			out.println("<!--");
			out.println(".tab {");
			out.println("font-family: sans-serif; line-height:150%; font-weight: bold; position:absolute; text-align: center; border: 2px; border-color:#999999; border-style: outset; border-bottom-style: none; width:150px; margin:0px;");
			out.println("}");
			out.println("");
			out.println(".panel {");
			out.println("font-family: sans-serif; font-size: smaller; position:absolute; border: 2px; border-color:#999999; border-style:outset; width:600px; height:400px; left:0px; top:28px; margin:0px; padding:6px;");
			out.println("}");
			out.println("-->");
			out.println("</style>");

			// The body, which holds the tab and panel markup, is written after the script and
			// styles.
			return EVAL_BODY_INCLUDE;
	
		} catch (Exception e) {
			// A writer failure is rethrown with its text appended.
			throw new JspException("Unable to add property shee support due to "
					+ e);
		}
	}

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

    public String getTabcount() {
        return tabcount;
    }

    public void setTabcount(String tabcount) {
        this.tabcount = tabcount;
    }
}
