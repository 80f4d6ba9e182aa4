/*
 * Holds, for one list result, which form control each mapped column fills, and writes each row's
 * values as hidden inputs plus a script that copies a chosen row back into a form.
 * getQueryAssisUnit builds the mapping, getAssisValueString writes one row's inputs, and
 * getJsFunction supplies the getRow script that reads those inputs by their shared _ctrl_ name.
 */
package net.gartania.engine.control.unit;

import java.util.ArrayList;

import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.util.StringTools;

/**
 * 查询辅助单元类
 *
 */
public class QueryAssisUnit
{
	/**
	 * 假构造器
	 */
	private QueryAssisUnit() {}
	/**
	 * 引用的列集合的结果集
	 */
	private ListResult listResult = null;
	/**
	 * 对应表单的控件名称
	 */
	private String[] ctrlName = null;
	/**
	 * 对应列在结果集中的索引号
	 */
	private int[] listIndexs = null;

	/**
	 * Paging settings that turn a row index on the page into an absolute row number;
	 * getAssisValueString dereferences it, so it must be assigned before that call.
	 */
	ListObjectPara listObjectPara = null;
	/**
	 * 多行的得到游标的javascript程序
	 */
	private static StringBuffer FN = null;

	/**
	 * Script text built once for the class: getRow(index) looks for the target form in the
	 * parent's _assissForm, else the topmost window's dialogArguments, else the opener's first
	 * form, and returns if none is found.
	 */
	static
	{
		FN = new StringBuffer();
		FN.append("<script language=\"JavaScript\">\r\n<!--\r\n");
		FN.append("function getRow(index)\r\n");
		FN.append("{\r\n");
		FN.append("    var topWin = self;\r\n");
		FN.append("    var pForm = null;\r\n");
		FN.append("    var ctrlName = null;\r\n");
		FN.append("    if(topWin.parent != null && topWin.parent._assissForm)\r\n");
		FN.append("    {\r\n");
		FN.append("        pForm = topWin.parent._assissForm;\r\n");
		FN.append("    }\r\n");
		FN.append("    else\r\n");
		FN.append("    {\r\n");
		FN.append("        while(topWin != null && topWin.parent != topWin)\r\n");
		FN.append("        {\r\n");
		FN.append("            topWin = topWin.parent;\r\n");
		FN.append("        }\r\n");
		FN.append("        if(topWin != null)\r\n");
		FN.append("        {\r\n");
		FN.append("            pForm = topWin.dialogArguments;\r\n");
		FN.append("            if(pForm == null) try{pForm = topWin.opener.document.forms[0];}catch(e){}\r\n");
		FN.append("        }\r\n");
		FN.append("    }\r\n");
		FN.append("    if(pForm == null) return;\r\n");
		// All hidden inputs of a row share the name _ctrl_ plus the row number, and each one's
		// ctrl attribute names the form control to fill; select controls are cleared before their
		// value is set.
		FN.append("    var o = document.getElementsByName(\"_ctrl_\" + index);\r\n");
		FN.append("    var _element = null;\r\n");
		// A defined length tells a collection of elements apart from a single element.
		FN.append("    if(o.length != null)\r\n");
		FN.append("    {\r\n");
		FN.append("        for(var i=0; i<o.length; i++)\r\n");
		FN.append("        {\r\n");
		FN.append("            ctrlName = o[i].getAttribute(\"ctrl\");\r\n");
		FN.append("            if(ctrlName != null) _element = eval(\"pForm.\" + ctrlName);\r\n");
		FN.append("            if(_element != null){if(_element.tagName == \"SELECT\")_element.selectedIndex = -1;_element.value = o[i].value;}\r\n");
		FN.append("        }\r\n");
		FN.append("    }\r\n");
		FN.append("    else\r\n");
		FN.append("    {\r\n");
		FN.append("        ctrlName = o.getAttribute(\"ctrl\");\r\n");
		FN.append("        if(ctrlName != null) _element = eval(\"pForm.\" + ctrlName);\r\n");
		FN.append("        if(_element != null){if(_element.tagName == \"SELECT\")_element.selectedIndex = -1;_element.value = o.value;}\r\n");
		FN.append("    }\r\n");
		// Afterwards the parent's _assissDiv is hidden if present, otherwise the top window is
		// closed.
		FN.append("    if(topWin.parent != null && topWin.parent._assissDiv){topWin.parent._assissDiv.display = \"none\";}else{top.close();}\r\n");
		FN.append("}\r\n");
		FN.append("//-->\r\n</script>\r\n");
	}

	/**
	 * 通过辅助查询的id的值取得对应的查询辅助的单元对象
	 */
	static QueryAssisUnit getQueryAssisUnit(ListObject listObject, ListResult listResult,
		UserDataManager udm, String assisId)
	{
		QueryAssisUnit assis = null;
		// Each entry is a String array with the control name first and the field alias second; an
		// empty list makes this return null.
		ArrayList relation = udm.getQueryAssisInput(assisId);
		if(relation.size() > 0)
		{
			assis = new QueryAssisUnit();
			assis.listResult = listResult;
			assis.ctrlName = new String[relation.size()];
			assis.listIndexs = new int[relation.size()];
			for(int i=0;i<relation.size();i++)
			{
				String[] temp = (String[])relation.get(i);
				assis.ctrlName[i] = temp[0];
				// The column is found by alias in listObject; with no match the index stays 0, the
				// first column.
				for(int j=0;j<listObject.length();j++)
				{
					if(listObject.get(j).getFieldAlias().equals(temp[1]))
					{
						assis.listIndexs[i] = j; break;
					}
				}
			}
			return assis;
		}
		return assis;
	}

	/**
	 * 输出辅助数据字串
	 */
	String getAssisValueString(int rowIndex)
	{
		// Rows past the end of the result give an empty string.
		if(rowIndex >= listResult.length()) return "";
		StringBuffer sb = new StringBuffer();
		if(listIndexs != null)
		{
			for(int i=0;i<listIndexs.length;i++)
			{
				// The number in the name counts across pages: row 0 on page 3 with 20 rows per
				// page gives 41, the index getRow must receive.
				sb.append("<input ctrl=\"").append(ctrlName[i]).append("\" type=\"hidden\" name=\"_ctrl_").append(rowIndex + 1 + listObjectPara.getPageSize()*(listObjectPara.getCurrentPage() - 1)).append("\" value=\"")
					.append(StringTools.toHtmlElementValue(listResult.get(rowIndex).get(listIndexs[i]).getListFieldValue()))
					.append("\">");
			}
		}
		return sb.toString();
	}

	/**
	 * 输出得到游标行的JavaScript程序
	 */
	String getJsFunction() {return FN.toString();}
}
