<%@ taglib uri="http://mwlabs.hp.com/tools/jmxtags" prefix="jmx" %>
<html>
<head><title>jmxtags example: menu</title></head>
<body>
<h3>Menu script for the agent</h3>
<pre><jmx:agentTree/></pre>
<jmx:treeSupport/>
<jmx:title title="MBeans" framename="title"/>
</body>
</html>
