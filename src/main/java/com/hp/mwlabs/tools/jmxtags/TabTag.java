/*
 * Renders one tab as an image wrapped in a TabBar anchor, written when the tag closes while its
 * body is skipped. Optional attributes add markup only when non-empty. page becomes the href, and
 * key fetches help text from TextTranslator for mouse handlers that call flybyHelp and
 * restoreHelp. width and height become image attributes. tabid and image are always written as the
 * id and src.
 */
package com.hp.mwlabs.tools.jmxtags;

import com.hp.mwlabs.tools.helputils.TextTranslator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class TabTag extends BodyTagSupport {

	/**
	 * Defaults to 0 so the image id is never blank.
	 */
	private String tabid = "0";

	private String page = "";

	private String image = "";

	private String width = "";

	private String height = "";

	private String key = "";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTabid() {
        return tabid;
    }

    public void setTabid(String tabid) {
        this.tabid = tabid;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public int doStartTag() throws JspException {
		return SKIP_BODY;
	}

	public int doEndTag() throws JspException {

		TextTranslator t = new TextTranslator( this.pageContext );
		
		try {
			JspWriter out = pageContext.getOut();

            StringBuffer sb = new StringBuffer();

            // With page a.jsp, image t.gif and width 100 this builds <a class='TabBar'
            // href="a.jsp"><img border="0" id="0" src="t.gif" width="100"></a>.
            sb.append( "<a class='TabBar' ");
            
			if( this.page.length() > 0 )
            {
			    sb.append( "href=\"");
			    sb.append( page );
			    sb.append( "\"");
            }
			if( this.key.length() > 0 )
            {
			    sb.append( " onMouseOut=\"restoreHelp()\" onmousemove=\"flybyHelp( '");
			    // The help text becomes a single-quoted argument inside a double-quoted attribute.
			    sb.append( t.getHelpTextByKey( this.key ) );
			    sb.append( "' )\" ");
            }			
			
			sb.append( ">");
	        sb.append( "<img border=\"0\" id=\"");
	        sb.append( tabid );
	        sb.append( "\" src=\"");
	        sb.append( image );
	        sb.append( "\""); 
	        if( this.width.length() > 0 )
	            sb.append( " width=\"" + width + "\"" );
	        if( this.height.length() > 0 )
	            sb.append( " height=\"" + height + "\"" );
	      
 			sb.append( "></a>"); 
			
			out.println( sb.toString() );

			return EVAL_PAGE;

		} catch (Exception e) {
			// Any writer or translator failure is rethrown with its text.
			throw new JspException(
					"Unable to add property shee support due to " + e);
		}
	}
}
