package com.hp.mwlabs.tools.helputils;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.jsp.PageContext;

/**
 * Looks up help text in the console's bundle, in the locale AgentTreeTag reads its menu in.
 */
public class TextTranslator
{
    private PageContext pageContext;

    public TextTranslator(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    /**
     * The locale is the Struts session key, defaulting to en_US. A key the bundle lacks throws
     * MissingResourceException.
     */
    public String getHelpTextByKey(String key)
    {
        Locale locale = (Locale) pageContext.getSession().getAttribute("org.apache.struts.action.LOCALE");
        if (locale == null) locale = new Locale("en", "US");
        return ResourceBundle.getBundle("com.hp.mwlabs.configconsole.ConfigConsole", locale).getString(key);
    }
}
