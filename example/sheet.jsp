<%@ taglib uri="http://mwlabs.hp.com/tools/jmxtags" prefix="jmx" %>
<html>
<head><title>jmxtags example: property sheet</title></head>
<body>
<jmx:tab tabid="memoryTab" page="sheet.jsp" image="images/memory.gif" width="100" height="20" key="tab.memory.help"/>
<div style="position:relative">
<jmx:propertySheetSupport tabcount="2">
  <jmx:propertyPage id="0" title="Runtime" bgcolor="#eeeeff" tabwidth="150">
    VM: <jmx:property query="java.lang:type=Runtime" propertyname="VmName"/>
  </jmx:propertyPage>
  <jmx:propertyPage id="1" title="Memory" bgcolor="#eeffee" tabwidth="150">
    Objects pending finalization: <jmx:property query="java.lang:type=Memory" propertyname="ObjectPendingFinalizationCount"/>
  </jmx:propertyPage>
</jmx:propertySheetSupport>
</div>
</body>
</html>
