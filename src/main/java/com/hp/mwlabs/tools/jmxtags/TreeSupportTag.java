/*
 * When the tag closes, writes a script that, on browsers passing a version check, looks for a
 * parent frame named code whose MTMLoaded flag is set. It then sets that frame's MTMTrack flag and
 * calls its MTMDisplayMenu 250 ms later. Only the first such frame is used, and the body is
 * skipped.
 */
package com.hp.mwlabs.tools.jmxtags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class TreeSupportTag extends TagSupport {

	public int doStartTag() throws JspException {
		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			
			out.println("<script type=\"text/javascript\">");
			out.println("<!-- hide the script from old browsers");
			// parseInt takes the leading integer of appVersion, so 4.0 gives 4. Netscape needs 3
			// or more without Opera in the user agent, Internet Explorer 4 and Opera 5, and any
			// other browser runs nothing.
			out.println("if((navigator.appName == \"Netscape\" && parseInt(navigator.appVersion) >= 3 && navigator.userAgent.indexOf(\"Opera\") == -1) || (navigator.appName == \"Microsoft Internet Explorer\" && parseInt(navigator.appVersion) >= 4) || (navigator.appName == \"Opera\" && parseInt(navigator.appVersion) >= 5)) {");
			out.println("");
			out.println("  for(i = 0; i < parent.frames.length; i++) {");
			out.println("    if(parent.frames[i].name == \"code\" && parent.frames[i].MTMLoaded) {");
			out.println("      parent.frames[i].MTMTrack = true;");
			// The callback is a string evaluated later, so the index is baked in as text, for
			// example parent.frames[2].MTMDisplayMenu().
			out.println("      setTimeout(\"parent.frames[\" + i + \"].MTMDisplayMenu()\", 250);");
			out.println("      break;");
			out.println("    }");
			out.println("  }");
			out.println("}");
			out.println("");
			out.println("// End of script hiding -->");
			out.println("</script>");
			out.println("");
	
			// The rest of the page is still evaluated after the script.
			return EVAL_PAGE;
	
		} catch (Exception e) {
			throw new JspException("Unable to add Tree support due to "
					+ e);
		}
	}
}
