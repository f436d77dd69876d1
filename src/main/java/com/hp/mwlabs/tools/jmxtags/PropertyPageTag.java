/*
 * Emits one tab of a property sheet as two divs and must be nested inside a
 * PropertySheetSupportTag. The start tag opens the panel div with a z-index one below that tag's
 * tab count and includes the body inside it. The end tag closes the panel and writes a clickable
 * tab header positioned by tab width times id. getId() and tabwidth must parse as integers.
 */
package com.hp.mwlabs.tools.jmxtags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class PropertyPageTag extends TagSupport
{
    private String title;
    private String bgcolor;
    private String tabwidth;

  /**
   * If the tab count is 3, the panel's z-index is 2. A tab count that is not numeric fails
   * parseInt and is rethrown as a JspException.
   */
  public int doStartTag() throws JspException
  {
    Tag t;

    try {
        t = findAncestorWithClass(this, PropertySheetSupportTag.class);
        if (t == null) {
            throw new JspException("Please enclose this tag in a PropertySheetSupport tag");
        }
        String tabCount = ((PropertySheetSupportTag)t).getTabcount();
        int count = Integer.parseInt(tabCount) - 1;
        String index = Integer.toString(count);

        JspWriter out = pageContext.getOut();
        out.println("<div id=\"p1panel" + getId() +
                "\" class=\"panel\" style=\"background-color: " +
                bgcolor + ";  z-index:" + index + "\">");
        return (EVAL_BODY_INCLUDE);
    }
    catch (Exception ex) {
        throw new JspException("Unable to create PropertyPage due to " + ex);
    }
  }

  /**
   * With tabwidth 100 and id 2, the header sits at left 200px with z-index 2, and a click calls
   * selectTab(2). The title is written as it stands.
   */
  public int doEndTag() throws JspException
  {
    try {
        int left = Integer.parseInt(tabwidth) * Integer.parseInt(getId());
        String leftStr = Integer.toString(left);
        JspWriter out = pageContext.getOut();
        out.println("</div>");
        out.println("<div onclick=\"selectTab("+ getId() +")\" id=\"p1tab" + getId() +
                "\" class=\"tab\" style=\"color:#000; background-color:" + bgcolor +
                "; height:30px; left:" + leftStr + "px; top:0px; z-index:" + getId() + "\">");
        out.println(title + "</div>");
        return EVAL_PAGE;
    }
    catch (Exception ex) {
        throw new JspException("Unable to create PropertySheet due to " + ex);
    }
  }

      /**
     * @return the title
     */
    public String getTitle()
    {
      return title;
    }

    /**
     * @param atitle
     *                  The title to set.
     */
    public void setTitle(String atitle)
    {
      title = atitle;
    }

    /**
     * @return the bgcolor
     */
    public String getBgcolor()
    {
      return bgcolor;
    }

    /**
     * @param abgcolor
     *                  The bgcolor to set.
     */
    public void setBgcolor(String abgcolor)
    {
      bgcolor = abgcolor;
    }

    /**
     * @return the tabwidth
     */
    public String getTabwidth()
    {
      return tabwidth;
    }

    /**
     * @param atabwidth
     *                  The tabwidth to set.
     */
    public void setTabwidth(String atabwidth)
    {
      tabwidth = atabwidth;
    }
}
