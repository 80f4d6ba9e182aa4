<%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%-- ShowResourceRightsByXml.view (GrantResourceRightAction, GetGrantResourceRightsDefine.pfm?resId=): the grants
     of the resource as the XML document adminRight (<AdminRights><Right>...</Right></AdminRights>). --%>
<%= request.getAttribute("adminRight") %>
