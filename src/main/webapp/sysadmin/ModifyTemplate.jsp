<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.Template,net.zalrovia.eo.TemplateActionBean,net.sylaria.util.StringTools" %>
<%-- ModifyTemplate.view (TemplateManageAction, GetModTemplate.pfm?temp_Id=): a template's settings, posted to
     ModifyTemplate.pfm (temp_Id, classId and the fields of AddTemplate). Attributes: template (Template),
     fieldCount (Integer), actions (TemplateActionBean[] or null: its action classes, removed by
     DeleteTemplateAction.pfm?temp_Id=&id=, added by AddTemplateAction.pfm: temp_Id, actionType 1-4, actionClass),
     orgTree (the template classes, to move it to another class). --%>
<%
	Template t = (Template) request.getAttribute("template");
	TemplateActionBean[] actions = (TemplateActionBean[]) request.getAttribute("actions");
	String orgTree = (String) request.getAttribute("orgTree");
	String base = request.getContextPath() + "/sysadmin/";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>模板属性</title>
<script type="text/javascript" src="<%= base %>js/tree.js"></script>
</head>
<body>
<h3>模板属性（编号<%= t.getTemp_Id() %>，字段数<span id="fieldCount"><%= request.getAttribute("fieldCount") %></span>，<%= t.getStatus() == 1 ? "已编译" : "未编译" %>）</h3>
<p><a href="<%= base %>templatedefine/TemplateDefineMain.pfm?temp_Id=<%= t.getTemp_Id() %>" target="_blank">设计</a>
<a href="<%= base %>templatedefine/GenerateSystem.pfm?temp_Id=<%= t.getTemp_Id() %>" target="_blank">编译</a>
<a href="<%= base %>ListTemplate.pfm?classId=<%= t.getClass_Id() %>">返回模板列表</a></p>
<form method="post" action="<%= base %>ModifyTemplate.pfm">
<input type="hidden" name="temp_Id" value="<%= t.getTemp_Id() %>">
<input type="hidden" name="classId" id="classId" value="<%= t.getClass_Id() %>">
<p>所属分类：<span id="className"></span>（在下面的分类树中选择）</p>
<div id="tree"></div>
<%@ include file="TemplateFields.jspf" %>
<p><input type="submit" value="保存"></p>
</form>
<h4>动作处理类</h4>
<table border="1" cellspacing="0" cellpadding="3">
<tr><th>编号</th><th>动作类型</th><th>处理类</th><th></th></tr>
<% if (actions != null) for (int i = 0; i < actions.length; i++) { %>
<tr><td><%= actions[i].getId() %></td><td><%= actions[i].getActionType() %></td><td><%= StringTools.htmlText(actions[i].getActionClass()) %></td>
<td><a href="<%= base %>DeleteTemplateAction.pfm?temp_Id=<%= t.getTemp_Id() %>&id=<%= actions[i].getId() %>">删除</a></td></tr>
<% } %>
</table>
<form method="post" action="<%= base %>AddTemplateAction.pfm">
<input type="hidden" name="temp_Id" value="<%= t.getTemp_Id() %>">
动作类型<select name="actionType"><option value="1">1</option><option value="2">2</option><option value="3">3</option><option value="4">4</option></select>
处理类<input type="text" name="actionClass" size="40">
<input type="submit" value="增加">
</form>
<script type="text/javascript">
var orgTree = <%= orgTree == null ? "[]" : orgTree %>;
function setClass(id, name) {
	if (id == "0") return;
	document.getElementById("classId").value = id;
	document.getElementById("className").innerHTML = "";
	document.getElementById("className").appendChild(document.createTextNode(name));
}
drawTree("tree", orgTree, setClass);
setClass("<%= t.getClass_Id() %>", treeNodeName(orgTree, "<%= t.getClass_Id() %>"));
</script>
</body>
</html>
