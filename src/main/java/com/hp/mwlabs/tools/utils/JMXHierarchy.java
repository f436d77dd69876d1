package com.hp.mwlabs.tools.utils;

import com.hp.mwlabs.configconsole.util.MBeanOperations;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.ObjectName;

/**
 * Writes the JavaScript menu statements that add the MBeans a query matches to a menu, in the
 * form AgentTreeTag writes its own items. An MBean's path is its "name" key property, or its
 * canonical name when it has none, split on "/"; items that share a leading part share one item
 * with a submenu. Items are sorted and get no page.
 */
public class JMXHierarchy
{
    private MBeanOperations m_agent;

    public JMXHierarchy(MBeanOperations agent)
    {
        m_agent = agent;
    }

    /**
     * index numbers the submenu variables of the items added to rootItem; a submenu is attached
     * to the last item of its menu. A failed query is rethrown unchecked.
     */
    public String buildHierarchy(String query, String rootItem, int index)
    {
        Set names;
        try {
            names = m_agent.query(query);
        }
        catch (Exception ex) {
            throw new RuntimeException("Unable to query agent with " + query, ex);
        }

        TreeMap tree = new TreeMap();
        for (Iterator it = names.iterator(); it.hasNext();) {
            ObjectName name = (ObjectName) it.next();
            String path = name.getKeyProperty("name");
            if (path == null)
                path = name.getCanonicalName();
            TreeMap branch = tree;
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length; i++) {
                if (!branch.containsKey(parts[i]))
                    branch.put(parts[i], new TreeMap());
                branch = (TreeMap) branch.get(parts[i]);
            }
        }

        StringBuffer buffer = new StringBuffer();
        addItems(buffer, tree, rootItem, index);
        return buffer.toString();
    }

    /**
     * A submenu variable is named from its menu and a number counted up from index ("menu_3",
     * "menu_3_0"), so it does not clash with AgentTreeTag's "Menu" + level; like those, a name
     * may come again, but only after its submenu has been attached.
     */
    private void addItems(StringBuffer buffer, TreeMap branch, String menu, int index)
    {
        for (Iterator it = branch.entrySet().iterator(); it.hasNext(); index++) {
            Map.Entry entry = (Map.Entry) it.next();
            buffer.append(menu);
            buffer.append(".MTMAddItem(new MTMenuItem(\"");
            buffer.append(((String) entry.getKey()).replace("\\", "\\\\").replace("\"", "\\\""));
            buffer.append("\" ) );");

            TreeMap children = (TreeMap) entry.getValue();
            if (!children.isEmpty()) {
                String submenu = menu + "_" + index;
                buffer.append("var ");
                buffer.append(submenu);
                buffer.append(" = new MTMenu();");
                addItems(buffer, children, submenu, 0);
                buffer.append(menu);
                buffer.append(".items[");
                buffer.append(menu + ".items.length - 1");
                buffer.append("].MTMakeSubmenu(");
                buffer.append(submenu);
                buffer.append(");");
            }
        }
    }
}
