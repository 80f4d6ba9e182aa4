<%@ page contentType="text/xml; charset=GBK" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %><%-- GetTempFieldDefineByXml.view (TemplateDefineAction, GetTemplateFieldDefine.pfm?temp_Id=): the template's fields as
     the XML string fieldDefine (<root><Element><id>…</id><fieldAlias>…</Element>…</root>, declared GBK). --%><%= request.getAttribute("fieldDefine") %>
