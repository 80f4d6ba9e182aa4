<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.ListItem,net.gartania.call.eo.RightMappingBean,net.sylaria.util.StringTools,net.sylaria.util.Tools" %>
<%-- ModifyListItem.view (ListItemManagerAction, GetModifyListItem.pfm?listId=&classId=&listFieldId=, in a
     dialog window): a list item's form, posted to ModifyListItem.pfm (listId, classId, listFieldId, fieldId,
     fieldAlias, listItemName, formControl, noWrap, showZeroValue, url, linkTarget, roleId, linkRoleId,
     statMethod, displayOrder; with item right binding on also viewKey, oriViewKey, guidView, linkKey,
     oriLinkKey, guidLink, keys "itemId,rightBit"), and the item's output expression, posted to
     SaveListFieldExpression.pfm (listId, listFieldId, scriptContent) or removed by
     RemoveListFieldEspression.pfm (listId, listFieldId, classId). Attributes: listItem (ListItem), lis (the
     list's fields as links, markup written for a double-quoted script string, calling doValue, doField,
     doUrl and doTextValue with the field's alias), expression, fieldType (Integer, when known), viewBean and
     linkBean (RightMappingBean), listId, classId. --%>
<%
	ListItem li = (ListItem) request.getAttribute("listItem");
	String lis = (String) request.getAttribute("lis");
	String expression = (String) request.getAttribute("expression");
	Object fieldType = request.getAttribute("fieldType");
	RightMappingBean viewBean = (RightMappingBean) request.getAttribute("viewBean");
	RightMappingBean linkBean = (RightMappingBean) request.getAttribute("linkBean");
	String listId = String.valueOf(request.getAttribute("listId"));
	String classId = String.valueOf(request.getAttribute("classId"));
	String viewKey = viewBean == null ? "" : viewBean.getItemId() + "," + viewBean.getRightBit();
	String linkKey = linkBean == null ? "" : linkBean.getItemId() + "," + linkBean.getRightBit();
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>修改列表项</title>
</head>
<body>
<h4>修改列表项（项ID：<%= li.getListFieldId() %><%= fieldType == null ? "" : "，字段类型：" + fieldType %>）</h4>
<form method="post" action="<%= base %>ModifyListItem.pfm">
<input type="hidden" name="listId" value="<%= listId %>">
<input type="hidden" name="classId" value="<%= StringTools.toHtmlElementValue(classId) %>">
<input type="hidden" name="listFieldId" value="<%= li.getListFieldId() %>">
<p>标题：<input type="text" name="listItemName" size="30" value="<%= StringTools.toHtmlElementValue(li.getListItemName()) %>"></p>
<p>字段别名：<input type="text" name="fieldAlias" size="30" value="<%= StringTools.toHtmlElementValue(li.getFieldAlias()) %>">
字段ID*：<input type="text" name="fieldId" size="6" value="<%= li.getFieldId() %>"></p>
<p>表单控件*：<input type="text" name="formControl" size="4" value="<%= li.getFormControl() %>">（0为无）
统计方式*：<select name="statMethod"><option value="0">无</option><option value="1"<%= li.getStatMethod() == 1 ? " selected" : "" %>>计数</option><option value="2"<%= li.getStatMethod() == 2 ? " selected" : "" %>>求和</option></select>
显示顺序*：<input type="text" name="displayOrder" size="4" value="<%= li.getDisplayOrder() %>"></p>
<p>不换行：<select name="noWrap"><option value="0">否</option><option value="1"<%= li.getNoWrap() == 1 ? " selected" : "" %>>是</option></select>
显示零值：<select name="showZeroValue"><option value="0">否</option><option value="1"<%= li.getShowZeroValue() == 1 ? " selected" : "" %>>是</option></select></p>
<p>链接：<input type="text" name="url" size="50" value="<%= StringTools.toHtmlElementValue(li.getUrl()) %>">
目标窗口：<input type="text" name="linkTarget" size="10" value="<%= StringTools.toHtmlElementValue(li.getLinkTarget()) %>"></p>
<p>查看角色：<input type="text" name="roleId" size="30" value="<%= StringTools.toHtmlElementValue(li.getRoleId()) %>">
链接角色：<input type="text" name="linkRoleId" size="30" value="<%= StringTools.toHtmlElementValue(li.getLinkRoleId()) %>"></p>
<% if (Tools.isEnableItemRightBind()) { %>
<input type="hidden" name="guidView" value="<%= viewBean == null ? "" : StringTools.toHtmlElementValue(viewBean.getGuid()) %>">
<input type="hidden" name="oriViewKey" value="<%= StringTools.toHtmlElementValue(viewKey) %>">
<input type="hidden" name="guidLink" value="<%= linkBean == null ? "" : StringTools.toHtmlElementValue(linkBean.getGuid()) %>">
<input type="hidden" name="oriLinkKey" value="<%= StringTools.toHtmlElementValue(linkKey) %>">
<p>查看权限（资源ID,权限位）：<input type="text" name="viewKey" size="20" value="<%= StringTools.toHtmlElementValue(viewKey) %>">
链接权限（资源ID,权限位）：<input type="text" name="linkKey" size="20" value="<%= StringTools.toHtmlElementValue(linkKey) %>"></p>
<% } %>
<p><input type="submit" value="保存"></p>
</form>
<hr>
<form method="post" action="<%= base %>SaveListFieldExpression.pfm">
<input type="hidden" name="listId" value="<%= listId %>">
<input type="hidden" name="listFieldId" value="<%= li.getListFieldId() %>">
<p>条件输出脚本：<br><textarea name="scriptContent" id="scriptContent" rows="6" cols="70"><%= StringTools.htmlText(expression) %></textarea></p>
<div id="fields"></div>
<p><input type="submit" value="编译保存">
<% if (expression != null) { %><a href="<%= base %>RemoveListFieldEspression.pfm?listId=<%= listId %>&amp;listFieldId=<%= li.getListFieldId() %>&amp;classId=<%= StringTools.toHtmlElementValue(classId) %>" onclick="return confirm('确定移除条件输出脚本吗？')">移除脚本</a><% } %></p>
</form>
<script type="text/javascript">
function insert(text) {
	var box = document.getElementById("scriptContent");
	box.value += text;
	box.focus();
}
function doValue(alias) { insert("value[" + alias + "]"); }
function doField(alias) { insert("field[" + alias + "]"); }
function doUrl(alias) { insert("url[" + alias + "]"); }
function doTextValue(alias) { insert("tvalue[" + alias + "]"); }
document.getElementById("fields").innerHTML = "<%= lis == null ? "" : lis %>";
</script>
</body>
</html>
