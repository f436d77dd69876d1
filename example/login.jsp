<%@ page import="com.hp.mwlabs.configconsole.util.MBeanOperations" %>
<%-- The console's part: log in to a JMX agent and keep it in the session for the tags. --%>
<%
    if ("POST".equals(request.getMethod())) {
        session.setAttribute("com.hp.mwlabs.configconsole.MBeanOps", new MBeanOperations(
            request.getParameter("host"), request.getParameter("port"), request.getParameter("serverType")));
    }
%>
<html>
<head><title>jmxtags example: log in</title></head>
<body>
<form method="post" action="login.jsp">
  Host <input type="text" name="host" value="localhost">
  Port <input type="text" name="port" value="9010">
  Server type <input type="text" name="serverType" value="jvm">
  <input type="submit" value="Log in">
</form>
<% if (session.getAttribute("com.hp.mwlabs.configconsole.MBeanOps") != null) { %>
<p>Logged in. <a href="menu.jsp">Menu</a> | <a href="properties.jsp">Properties</a> | <a href="sheet.jsp">Property sheet</a></p>
<% } %>
</body>
</html>
