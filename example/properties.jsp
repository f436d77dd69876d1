<%@ taglib uri="http://mwlabs.hp.com/tools/jmxtags" prefix="jmx" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>jmxtags example: properties</title></head>
<body>
<h3>One MBean</h3>
<p>VM name: <jmx:property query="java.lang:type=Runtime" propertyname="VmName"/></p>
<form>
  <jmx:property query="java.lang:type=Threading" propertyname="ThreadCount" mode="form" width="10"/>
  <select name="os"><jmx:propertyOption query="java.lang:type=OperatingSystem" propertyname="Name"/></select>
</form>

<h3>Memory pools whose name contains "Eden"</h3>
<jmx:queryLoop query="java.lang:type=MemoryPool,*" mbeanid="pool" namefilter="Eden">
<p><%= pool %>: <jmx:property propertyname="Type"/></p>
<form>
  <jmx:property propertyname="Name" mode="form" width="30"/>
  <select name="pool"><jmx:propertyOption propertyname="Name"/></select>
</form>
</jmx:queryLoop>

<h3>Struts select</h3>
<html:select property="mbean" value="java.lang:type=Runtime">
  <jmx:jmxOption query="java.lang:type=OperatingSystem" propertyname="Name"/>
  <jmx:jmxOption query="java.lang:type=Runtime" propertyname="VmName"/>
</html:select>
</body>
</html>
