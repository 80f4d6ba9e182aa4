<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="net.zalrovia.eo.CodeDefine,net.sylaria.util.StringTools" %>
<%-- ListCodeMainItem.view (CodeManagerAction, ListCodeMainItem.pfm?tableName=&mAlias=): the codes of one
     register (cds, CodeDefine[]; for "$sys" the system codes date, time, time1, time_min). The picked code,
     "mainAlias.alias" (the system codes bare), goes to setValue of the dialog's caller or of window.opener,
     when there is one, and is shown here. --%>
<%
	CodeDefine[] cds = (CodeDefine[]) request.getAttribute("cds");
	String mAlias = request.getParameter("mAlias");
	boolean sys = "$sys".equals(mAlias);
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>代码</title>
</head>
<body>
<ul>
<% for (int i = 0; cds != null && i < cds.length; i++) {
	String value = sys ? cds[i].getAlias() : mAlias + "." + cds[i].getAlias(); %>
<li><a href="#" onclick="pick('<%= StringTools.htmlText(value).replace("'", "\\'") %>'); return false;"><%= StringTools.htmlText(cds[i].getCnName()) %></a> <%= StringTools.htmlText(value) %></li>
<% } %>
</ul>
选中：<span id="chosen"></span>
<script type="text/javascript">
function pick(value) {
	document.getElementById("chosen").innerHTML = "";
	document.getElementById("chosen").appendChild(document.createTextNode(value));
	var caller = top.DIALOG_WIN && top.DIALOG_WIN._caller ? top.DIALOG_WIN._caller : top.opener;
	if (caller && caller.setValue)
		caller.setValue(value);
}
</script>
</body>
</html>
