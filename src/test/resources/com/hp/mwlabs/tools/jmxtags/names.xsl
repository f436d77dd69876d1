<?xml version="1.0"?>
<!-- Test data: lists the names of the second-level elements. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="/*/*/*"><xsl:value-of select="name()"/>;</xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
