/*
 * Stand-in for the console's logged-in agent (com.hp.mwlabs.configconsole.util.MBeanOperations),
 * which the console creates at login and keeps in the HTTP session. Only the members the tags call;
 * it does real queries and reads through the JDK's RMI connector.
 */
package com.hp.mwlabs.configconsole.util;

import java.io.IOException;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class MBeanOperations
{
    private final String host;
    private final String port;
    private final String serverType;
    private final MBeanServerConnection connection;

    public MBeanOperations(String host, String port, String serverType) throws IOException
    {
        this.host = host;
        this.port = port;
        this.serverType = serverType;
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
        connection = JMXConnectorFactory.connect(url).getMBeanServerConnection();
    }

    /**
     * The ObjectNames that match the pattern.
     */
    public Set query(String pattern) throws Exception
    {
        return connection.queryNames(new ObjectName(pattern), null);
    }

    public Object getProperty(ObjectName name, String attribute) throws Exception
    {
        return connection.getAttribute(name, attribute);
    }

    public String getHost()
    {
        return host;
    }

    public String getPort()
    {
        return port;
    }

    public String getServerType()
    {
        return serverType;
    }
}
