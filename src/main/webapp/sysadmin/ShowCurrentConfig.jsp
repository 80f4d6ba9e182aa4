<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,net.sylaria.util.Configuration,net.sylaria.util.StringTools" %>
<%-- ShowCurrentConfig.view (ConfigManagerAction, ShowCurrentConfig.pfm and ShowSpecifyConfig.pfm?fileName=):
     a configuration file of WEB-INF. Attributes: conf (Configuration), list (String[] {name, file name} of
     configuration.xml and its copies configuration.xml_<ext>), message (configuration.xml missing). The
     request parameter fileName names the file shown (default configuration.xml). The form posts SaveConfig.pfm
     or SaveConfigAs.pfm; TestDataBaseConnection.pfm?f= and RefreshConfig.pfm?fileName= act on the saved file. --%>
<%
	Configuration conf = (Configuration) request.getAttribute("conf");
	List list = (List) request.getAttribute("list");
	Object message = request.getAttribute("message");
	String fileName = request.getParameter("fileName");
	if (fileName == null || "".equals(fileName))
		fileName = "configuration.xml";
	String file = StringTools.toHtmlElementValue(fileName);
	String base = request.getContextPath() + "/sysadmin/";
	int connType = conf.getConnectionType();
	String appSubDir = conf.getAppUrl();
	if (appSubDir == null || "/".equals(appSubDir))
		appSubDir = "engine";
	float dbVersion = conf.getDbVersion();
%>
<%!
	private static String v(String s) {
		return StringTools.toHtmlElementValue(s);
	}

	private static String sel(boolean on) {
		return on ? " selected" : "";
	}
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>系统配置</title>
</head>
<body>
<h2>系统配置</h2>
<p><a href="<%= base %>SystemMain.view">返回首页</a></p>
<% if (message != null) { %><p id="message" style="color:red"><%= message %></p><% } %>
<form method="get" action="<%= base %>ShowSpecifyConfig.pfm">
<p>配置文件：<select name="fileName">
<% if (list != null) for (int i = 0; i < list.size(); i++) { String[] f = (String[]) list.get(i); %>
	<option value="<%= v(f[1]) %>"<%= sel(f[1].equals(fileName)) %>><%= v(f[0]) %>（<%= v(f[1]) %>）</option>
<% } %>
</select> <input type="submit" value="打开"></p>
</form>
<form method="post" id="confForm" action="<%= base %>SaveConfig.pfm">
<input type="hidden" name="fileName" value="<%= file %>">
<table border="1" cellspacing="0" cellpadding="3">
<tr><th colspan="2">当前文件：<%= file %></th></tr>
<tr><td>配置名称</td><td><input type="text" name="configName" value="<%= v(conf.getConfigName()) %>"></td></tr>
<tr><td>备份后缀</td><td><input type="text" name="saveExt" value="<%= v(conf.getSaveExt()) %>">（另存为时的文件名为 configuration.xml_后缀）</td></tr>
<tr><td>支持手机</td><td><select name="mobile"><option value="false">否</option><option value="true"<%= sel(conf.isMobile()) %>>是</option></select></td></tr>
<tr><td>存储编码</td><td><input type="text" name="saveEncoding" value="<%= v(conf.getSaveEncoding()) %>"></td></tr>
<tr><td>网页编码</td><td><input type="text" name="contentEncoding" value="<%= v(conf.getContentEncoding()) %>"></td></tr>
<tr><td>调试模式</td><td><select name="debug"><option value="false">否</option><option value="true"<%= sel(conf.isDebug()) %>>是</option></select></td></tr>
<tr><td>根组织名称</td><td><input type="text" name="organizeName" value="<%= v(conf.getRootOrganizeName()) %>"></td></tr>
<tr><td>通用代码存储位置</td><td><input type="text" name="codePath" size="50" value="<%= v(conf.getCodePath()) %>"></td></tr>
<tr><td>Web服务器</td><td><select name="webServer">
	<option value="tomcat"<%= sel("tomcat".equals(conf.getWebServer())) %>>tomcat</option>
	<option value="weblogic"<%= sel("weblogic".equals(conf.getWebServer())) %>>weblogic</option>
	<% if (!"tomcat".equals(conf.getWebServer()) && !"weblogic".equals(conf.getWebServer())) { %><option value="<%= v(conf.getWebServer()) %>" selected><%= v(conf.getWebServer()) %></option><% } %>
</select></td></tr>
<tr><td>内容长度限制</td><td><input type="text" name="contentLength" value="<%= conf.getContentLimitLength() %>"></td></tr>
<tr><td>应用子目录</td><td><input type="text" name="appSubDir" value="<%= v(appSubDir) %>"></td></tr>
<tr><td>日期格式</td><td><input type="text" name="dateFormat" value="<%= v(conf.getDateFormat()) %>"></td></tr>
<tr><td>数据绑定方式</td><td><select name="bindingMode"><option value="false">否</option><option value="true"<%= sel(conf.isDataBind()) %>>是</option></select></td></tr>
<tr><td>权限接口实现类</td><td><input type="text" name="permissionClass" size="50" value="<%= v(conf.getPermissionClass()) %>"></td></tr>
<tr><td>数据库类型</td><td><select name="dataBase_Type">
	<option value="mysql"<%= sel("mysql".equals(conf.getDb_Type())) %>>mysql</option>
	<option value="oracle"<%= sel("oracle".equals(conf.getDb_Type())) %>>oracle</option>
</select> 版本：<input type="text" name="dbVersion" size="6" value="<%= dbVersion == 0 ? "" : String.valueOf(dbVersion) %>"></td></tr>
<tr><td>连接方式</td><td><select name="connection_Type">
	<option value="1"<%= sel(connType == 1) %>>JNDI数据源（1）</option>
	<option value="2"<%= sel(connType == 2) %>>独立连接（2）</option>
	<option value="4"<%= sel((connType & 4) == 4) %>>连接器接口（4）</option>
</select> <label><input type="checkbox" name="_dbpool" value="true"<%= (connType & 5) == 5 ? " checked" : "" %>>使用连接池（连接器接口时）</label></td></tr>
<tr><td>JNDI名称</td><td><input type="text" name="jndi" value="<%= v(conf.getJndi()) %>"></td></tr>
<tr><td>数据库驱动</td><td><input type="text" name="dataBase_Driver" size="50" value="<%= v(conf.getDb_Driver()) %>"></td></tr>
<tr><td>数据库URL</td><td><input type="text" name="dataBase_Url" size="70" value="<%= v(conf.getDB_Url()) %>"></td></tr>
<tr><td>数据库用户</td><td><input type="text" name="dataBase_User" value="<%= v(conf.getDb_User()) %>"></td></tr>
<tr><td>数据库密码</td><td><input type="password" name="dataBase_Password" value="********">（不修改请保留8个*号）</td></tr>
<tr><td>语言</td><td><input type="text" name="language" value="<%= v(conf.getLanguage()) %>">（空或zh_cn为中文）</td></tr>
</table>
<p>
<input type="submit" value="保存">
<input type="submit" value="另存为" onclick="this.form.action = '<%= base %>SaveConfigAs.pfm'">
<input type="button" value="测试数据库连接" onclick="location = '<%= base %>TestDataBaseConnection.pfm?f=<%= file %>'">
<input type="button" value="启用该配置" onclick="if (confirm('确定启用该配置文件吗？')) location = '<%= base %>RefreshConfig.pfm?fileName=<%= file %>'">
</p>
</form>
</body>
</html>
