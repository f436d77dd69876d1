/*
 * Tells the JSP container to declare a scripting variable named by the mbeanid attribute, typed
 * ObjectName, new and visible only inside the loop body.
 */
package com.hp.mwlabs.tools.jmxtags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class QueryLoopTagExtraInfo extends
TagExtraInfo {

	public QueryLoopTagExtraInfo(){}

	public VariableInfo[] getVariableInfo(TagData data) {
		return new VariableInfo[] {
				new VariableInfo(
						data.getAttributeString("mbeanid"),
						"javax.management.ObjectName",
						true,
						VariableInfo.NESTED)
		};
      }
}
