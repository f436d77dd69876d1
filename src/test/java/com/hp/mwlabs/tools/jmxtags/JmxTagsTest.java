/*
 * Checks each console tag and JMXHierarchy against five Item MBeans registered once per class on
 * the platform server, reached over RMI on a free loopback port through one shared
 * MBeanOperations. Before each test, newPage builds a fresh mock request, session and page
 * context, so the response holds only that test's output; tests that run a second scenario call
 * newPage again to clear both. The helpers configure tags to read the Label attribute, run them
 * through start and end, and return the flushed response. Error cases pass only when a tag throws
 * JspException.
 */
package com.hp.mwlabs.tools.jmxtags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.common.xml.DomUtils;
import com.hp.mwlabs.configconsole.util.MBeanOperations;
import com.hp.mwlabs.tools.utils.JMXHierarchy;

import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.struts.taglib.html.SelectTag;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Document;

/**
 * Drives the tags as a JSP container does, against the platform MBeanServer exposed through the
 * JDK's RMI connector on loopback, with the session holding a connected MBeanOperations.
 */
public class JmxTagsTest
{
    /**
     * Item implements ItemMBean, so JMX's standard MBean naming rule registers it with one
     * read-only attribute, Label, the attribute every tag helper asks for.
     */
    public interface ItemMBean
    {
        String getLabel();
    }

    public static class Item implements ItemMBean
    {
        private final String label;

        public Item(String label)
        {
            this.label = label;
        }

        public String getLabel()
        {
            return label;
        }
    }

    /**
     * Pairs of ObjectName and Label. Three names share name=shop/fruit/apple and differ only in
     * their type key, for the preference test; the pear label holds &, quotes and angle brackets
     * to show escaping; the Counter has no name key, so JMXHierarchy falls back to its canonical
     * name. Four of the five names contain "fruit".
     */
    private static final String[][] ITEMS = {
        { "jmxtagstest:name=shop/fruit/apple", "apple" },
        { "jmxtagstest:name=shop/fruit/apple,type=Item", "typed apple" },
        { "jmxtagstest:name=shop/fruit/apple,type=Other", "other apple" },
        { "jmxtagstest:name=shop/fruit/pear,type=Item", "pear & \"co\" <ltd>" },
        { "jmxtagstest:type=Counter", "counter" },
    };

    /**
     * Kept so stopAgent can shut the connector down before unregistering the MBeans.
     */
    private static JMXConnectorServer connector;
    /**
     * One connection shared by every test; newPage puts it into each new session.
     */
    private static MBeanOperations agent;

    private MockHttpServletResponse response;
    private MockHttpSession session;
    private MockPageContext pageContext;

    @BeforeClass
    public static void startAgent() throws Exception
    {
        // registerMBean throws if a name is already registered, which is why stopAgent unregisters
        // the same names.
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        for (int i = 0; i < ITEMS.length; i++)
            server.registerMBean(new Item(ITEMS[i][1]), new ObjectName(ITEMS[i][0]));

        int port;
        // Binding port 0 lets the system choose a free port; the socket closes at the end of the
        // block, so the registry can take that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before the registry and connector export anything, so their remote stubs advertise
        // localhost, matching the URL the client uses.
        System.setProperty("java.rmi.server.hostname", "localhost");
        LocateRegistry.createRegistry(port);
        // Same URL shape that MBeanOperations builds from host and port, so the client reaches
        // this connector under /jmxrmi.
        connector = JMXConnectorServerFactory.newJMXConnectorServer(
            new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), null, server);
        connector.start();
        // Created only after start, because the constructor connects at once and would fail if the
        // connector were not yet listening.
        agent = new MBeanOperations("localhost", Integer.toString(port), "jvm");
    }

    @AfterClass
    public static void stopAgent() throws Exception
    {
        connector.stop();
        for (int i = 0; i < ITEMS.length; i++)
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(ITEMS[i][0]));
    }

    @Before
    public void newPage()
    {
        MockServletContext context = new MockServletContext();
        MockHttpServletRequest request = new MockHttpServletRequest(context);
        session = new MockHttpSession(context);
        // The session key the tags read MBeanOperations from; one test removes it to check the
        // failure path.
        session.setAttribute("com.hp.mwlabs.configconsole.MBeanOps", agent);
        request.setSession(session);
        response = new MockHttpServletResponse();
        pageContext = new MockPageContext(context, request, response);
    }

    private String written() throws Exception
    {
        // Flushes the page writer so buffered tag output reaches the response. The result is
        // everything written so far, not only the last tag's output; this is why later runs within
        // one test compare with endsWith.
        pageContext.getOut().flush();
        return response.getContentAsString();
    }

    /** Runs an empty tag: start, then end. */
    private String run(Tag tag, Tag parent) throws Exception
    {
        // The return codes are ignored and no body is evaluated, so this helper only suits tags
        // used without a body.
        tag.setPageContext(pageContext);
        tag.setParent(parent);
        tag.doStartTag();
        tag.doEndTag();
        return written();
    }

    private PropertyTag property(String query, String mode)
    {
        PropertyTag tag = new PropertyTag();
        tag.setQuery(query);
        tag.setPropertyname("Label");
        tag.setMode(mode);
        // The width shows up as size="20" on the input written in FORM mode.
        tag.setWidth("20");
        return tag;
    }

    private PropertyOptionTag propertyOption(String query)
    {
        PropertyOptionTag tag = new PropertyOptionTag();
        tag.setQuery(query);
        tag.setPropertyname("Label");
        return tag;
    }

    private JMXOptionTag jmxOption(String query)
    {
        JMXOptionTag tag = new JMXOptionTag();
        tag.setQuery(query);
        tag.setPropertyname("Label");
        return tag;
    }

    private QueryLoopTag queryLoop(String query, String namefilter)
    {
        QueryLoopTag loop = new QueryLoopTag();
        // Unlike the other helpers, this one sets the page context itself, because the loop is
        // driven by hand rather than through run; "bean" is the page attribute that holds the
        // current ObjectName.
        loop.setPageContext(pageContext);
        loop.setQuery(query);
        loop.setMbeanid("bean");
        loop.setNamefilter(namefilter);
        return loop;
    }

    private SelectTag select(String value) throws Exception
    {
        SelectTag select = new SelectTag();
        select.setPageContext(pageContext);
        select.setProperty("mbean");
        select.setValue(value);
        // Started but never ended, so it stays open as the parent whose value the option tags
        // compare against.
        select.doStartTag();
        return select;
    }

    private void assertFails(Tag tag, Tag parent)
    {
        try {
            run(tag, parent);
            // fail throws AssertionError, an Error rather than an Exception, so neither catch
            // below swallows it.
            fail("expected a JspException from " + tag.getClass().getSimpleName());
        }
        catch (JspException expected) {
        }
        catch (Exception ex) {
            // Any exception other than JspException counts as a wrong failure and fails the test.
            throw new AssertionError(ex);
        }
    }

    // Each tag in its plain use

    @Test
    public void agentTreeWritesTheBundleMenuAndTheMBeansSubMenuTypeMatches() throws Exception
    {
        // No locale is in the session, so TextTranslator-style lookups fall back to en_US.
        String out = run(new AgentTreeTag(), null);
        assertTrue(out, out.startsWith("menu.MTMAddItem(new MTMenuItem(\"Runtime\", \"properties.jsp\", \"text\" ) );"
            + "menu.MTMAddItem(new MTMenuItem(\"Views\" ) );var Menu1 = null;Menu1 = new MTMenu();"
            + "Menu1.MTMAddItem(new MTMenuItem(\"Property sheet\", \"sheet.jsp\", \"text\" ) );"
            + "Menu1.MTMAddItem(new MTMenuItem(\"Menu\", \"menu.jsp\", \"text\" ) );"
            + "menu.items[menu.items.length - 1].MTMakeSubmenu(Menu1);"));
        // Only a prefix and one item are checked, because the rest of the menu comes from whatever
        // MBeans the JVM itself registers on the platform server.
        assertTrue(out, out.contains("menu.MTMAddItem(new MTMenuItem(\"Metaspace\" ) );"));

        // The test bundle's menu has two <menu>s: the submenu goes to "B", not to "A".
        newPage();
        session.setAttribute("org.apache.struts.action.LOCALE", new Locale("en", "US", "twomenus"));
        assertEquals("menu.MTMAddItem(new MTMenuItem(\"A\" ) );menu.MTMAddItem(new MTMenuItem(\"B\" ) );"
            + "var Menu1 = null;Menu1 = new MTMenu();Menu1.MTMAddItem(new MTMenuItem(\"C\" ) );"
            + "menu.items[menu.items.length - 1].MTMakeSubmenu(Menu1);", run(new AgentTreeTag(), null));
    }

    @Test
    public void treeSupportRedrawsTheMenuInTheCodeFrame() throws Exception
    {
        String out = run(new TreeSupportTag(), null);
        assertTrue(out, out.contains("if(parent.frames[i].name == \"code\" && parent.frames[i].MTMLoaded) {"));
        assertTrue(out, out.contains("setTimeout(\"parent.frames[\" + i + \"].MTMDisplayMenu()\", 250);"));
    }

    @Test
    public void titleSetsTheTitleInTheNamedFrame() throws Exception
    {
        TitleTag tag = new TitleTag();
        tag.setTitle("MBeans");
        tag.setFramename("top");
        String out = run(tag, null);
        assertTrue(out, out.contains("<!--\n titleBar = parent.top;\n titleBar.setTitle( \"MBeans\" );"));
    }

    @Test
    public void propertyWritesTheEscapedValueOrAFormField() throws Exception
    {
        // Each of &, " , < and > in the pear's label comes out as an HTML entity.
        assertEquals("pear &amp; &quot;co&quot; &lt;ltd&gt;",
            run(property("jmxtagstest:name=shop/fruit/pear,*", "plain"), null));
        newPage();
        String out = run(property("jmxtagstest:name=shop/fruit/pear,*", "FORM"), null);
        assertTrue(out, out.contains("<input type=\"text\" name=\"Label\" value=\"pear &amp; &quot;co&quot; &lt;ltd&gt;\" size=\"20\" >"));
        // FORM mode also writes a hidden field, named after the property with "_info", that
        // carries the ObjectName the query matched.
        assertTrue(out, out.contains("<input type=\"hidden\" name=\"Label_info\" value=\"jmxtagstest:name=shop/fruit/pear,type=Item\">"));
    }

    @Test
    public void propertyOptionWritesTheObjectNameAndTheAttribute() throws Exception
    {
        // trim drops the whitespace the tag writes around the option, such as the trailing newline
        // shown in the preference test.
        assertEquals("<option value=\"jmxtagstest:type=Counter\" />counter",
            run(propertyOption("jmxtagstest:type=Counter"), null).trim());
    }

    @Test
    public void jmxOptionIsSelectedWhenTheSelectValueMatches() throws Exception
    {
        SelectTag select = select("jmxtagstest:type=Counter");
        String out = run(jmxOption("jmxtagstest:type=Counter"), select);
        assertTrue(out, out.endsWith("<option value=\"jmxtagstest:type=Counter\" selected=\"selected\">counter</option>"));
        // The select's value is the Counter, so this option is written without selected; the
        // earlier option is still in the output, hence endsWith.
        out = run(jmxOption("jmxtagstest:name=shop/fruit/apple,type=Item"), select);
        assertTrue(out, out.endsWith("<option value=\"jmxtagstest:name=shop/fruit/apple,type=Item\">typed apple</option>"));
    }

    @Test
    public void queryLoopRunsItsBodyForEachMatchingNameWithinTheFilter() throws Exception
    {
        QueryLoopTag loop = queryLoop("jmxtagstest:*", "fruit");
        List seen = new ArrayList();
        // The loop is driven as a container drives it: start, then the body and doAfterBody until
        // SKIP_BODY is returned.
        int next = loop.doStartTag();
        assertEquals(Tag.EVAL_BODY_INCLUDE, next);
        while (next != Tag.SKIP_BODY) {
            seen.add(pageContext.getAttribute("bean").toString());
            // With a null query, the nested property tag reads the current MBean from its loop
            // parent.
            PropertyTag nested = property(null, "plain");
            run(nested, loop);
            response.getWriter().print(';');
            next = loop.doAfterBody();
        }
        loop.doEndTag();
        // Filter "fruit": of the five names only the Counter lacks it, so the body runs four
        // times.
        assertEquals(4, seen.size());
        assertFalse(seen.contains("jmxtagstest:type=Counter"));
        String out = written();
        assertTrue(out, out.contains("apple;") && out.contains("typed apple;") && out.contains("&lt;ltd&gt;;"));
    }

    @Test
    public void propertySheetWritesItsScriptAndEachPagePanelAndTab() throws Exception
    {
        PropertySheetSupportTag sheet = new PropertySheetSupportTag();
        sheet.setTabcount("2");
        sheet.setPageContext(pageContext);
        // The sheet has to be started before the page, because the page looks for the sheet as its
        // parent.
        assertEquals(Tag.EVAL_BODY_INCLUDE, sheet.doStartTag());
        PropertyPageTag page = new PropertyPageTag();
        page.setId("1");
        page.setTitle("Memory");
        page.setBgcolor("#eee");
        page.setTabwidth("120");
        String out = run(page, sheet);
        sheet.doEndTag();
        assertTrue(out, out.contains("function selectTab(n) {"));
        assertTrue(out, out.contains("\tvar numDiv = 2\n"));
        // Page id 1 yields the ids p1panel1 and p1tab1, and tab width 120 yields left:120px.
        assertTrue(out, out.contains("<div id=\"p1panel1\" class=\"panel\" style=\"background-color: #eee;  z-index:1\">\n</div>\n"
            + "<div onclick=\"selectTab(1)\" id=\"p1tab1\" class=\"tab\" style=\"color:#000; background-color:#eee; height:30px; left:120px; top:0px; z-index:1\">\nMemory</div>"));
    }

    @Test
    public void tabLinksItsImageWithTheHelpTextOfItsKey() throws Exception
    {
        TabTag tab = new TabTag();
        tab.setTabid("t1");
        tab.setPage("sheet.jsp");
        tab.setImage("memory.gif");
        tab.setKey("tab.memory.help");
        // The flyby text is the bundle's value for the key in the default en_US locale.
        assertEquals("<a class='TabBar' href=\"sheet.jsp\" onMouseOut=\"restoreHelp()\" "
            + "onmousemove=\"flybyHelp( 'The memory pools of the Java virtual machine' )\" >"
            + "<img border=\"0\" id=\"t1\" src=\"memory.gif\"></a>", run(tab, null).trim());
    }

    @Test
    public void xmlHelpersSelectSerializeAndTransform() throws Exception
    {
        Document doc = DomUtils.parseString("<agent><shop><fruit/><veg/></shop></agent>");
        assertEquals(2, AgentTreeTag.applyXPath(doc, "/agent/shop/*").getLength());
        AgentTreeTag tag = new AgentTreeTag();
        String xml = tag.saveDocumentToString(doc);
        // Checks that the instance and static serializers give the same text.
        assertEquals(xml, AgentTreeTag.saveDocumentToBuffer(doc));
        assertTrue(xml, xml.contains("<fruit/>"));
        StringWriter out = new StringWriter();
        tag.xmlTransform(doc, "names.xsl", out);
        assertEquals("fruit;veg;", out.toString());
    }

    // Rules and error paths the tags rest on

    @Test
    public void severalMatchesPreferTheNameWithoutAType() throws Exception
    {
        // The wildcard matches all three apple names, whose labels are apple, typed apple and
        // other apple; each tag must pick the one with no type key.
        String query = "jmxtagstest:name=shop/fruit/apple,*";
        // The response is still empty here, so an exact match works; the two runs below append to
        // it and are checked with endsWith.
        assertEquals("apple", run(property(query, "plain"), null));
        assertTrue(run(propertyOption(query), null).endsWith(">apple\n"));
        assertTrue(run(jmxOption(query), select("x")).endsWith(">apple</option>"));
    }

    @Test
    public void aQueryThatMatchesNothingFails()
    {
        // No MBean has this type, so the query returns an empty set and each tag must fail rather
        // than write nothing.
        String query = "jmxtagstest:type=Nothing";
        assertFails(property(query, "plain"), null);
        assertFails(propertyOption(query), null);
        assertFails(jmxOption(query), null);
    }

    @Test
    public void withoutMBeanOperationsInTheSessionEveryMBeanTagFails()
    {
        session.removeAttribute("com.hp.mwlabs.configconsole.MBeanOps");
        String query = "jmxtagstest:type=Counter";
        assertFails(new AgentTreeTag(), null);
        assertFails(property(query, "plain"), null);
        assertFails(propertyOption(query), null);
        assertFails(jmxOption(query), null);
        // The loop is expected to fail in doStartTag, before any body runs.
        assertFails(queryLoop(query, null), null);
    }

    @Test
    public void queryLoopSkipsItsBodyWhenNoNamePassesTheFilter() throws Exception
    {
        QueryLoopTag loop = queryLoop("jmxtagstest:*", "vegetable");
        // No name contains "vegetable", so the body is skipped and the bean attribute is never
        // set.
        assertEquals(Tag.SKIP_BODY, loop.doStartTag());
        assertEquals(null, pageContext.getAttribute("bean"));
    }

    @Test
    public void propertyPageOutsideAPropertySheetFails()
    {
        PropertyPageTag page = new PropertyPageTag();
        page.setId("0");
        // A plain TagSupport parent stands where a PropertySheetSupportTag is expected.
        assertFails(page, new TagSupport());
    }

    @Test
    public void tabWithAHelpKeyTheBundleLacksFails()
    {
        TabTag tab = new TabTag();
        tab.setKey("tab.nothing.help");
        // The bundle lookup fails for this key, and the tag has to report that as a JspException.
        assertFails(tab, null);
    }

    @Test
    public void hierarchyNestsSharedPathPartsAndStartsAtTheIndex()
    {
        // The keys are sorted, so "jmxtagstest:type=Counter" comes before "shop". Counting from
        // index 3, the Counter is 3 and shop is 4, giving Menu2_4. Submenus count from 0 again,
        // giving Menu2_4_0 for fruit. The three apple MBeans share one "apple" path and merge into
        // a single item.
        assertEquals("Menu2.MTMAddItem(new MTMenuItem(\"jmxtagstest:type=Counter\" ) );"
            + "Menu2.MTMAddItem(new MTMenuItem(\"shop\" ) );var Menu2_4 = new MTMenu();"
            + "Menu2_4.MTMAddItem(new MTMenuItem(\"fruit\" ) );var Menu2_4_0 = new MTMenu();"
            + "Menu2_4_0.MTMAddItem(new MTMenuItem(\"apple\" ) );"
            + "Menu2_4_0.MTMAddItem(new MTMenuItem(\"pear\" ) );"
            + "Menu2_4.items[Menu2_4.items.length - 1].MTMakeSubmenu(Menu2_4_0);"
            + "Menu2.items[Menu2.items.length - 1].MTMakeSubmenu(Menu2_4);",
            new JMXHierarchy(agent).buildHierarchy("jmxtagstest:*", "Menu2", 3));
    }
}
