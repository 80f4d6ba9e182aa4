<%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" %><%--
ShowRolemMaintenanceByXml.view (GrantRoleRightAction, GetRoleMaintenanceRightByXML.pfm?roleId=): a role's
maintenance settings as XML (<AdminRights><Right><roleid/><systemmark/><entityidentifier/><entitytype/>
<rightbit/><inheritRightBit/></Right>...</AdminRights>), read by ListRoleForMaintenance. Attribute: adminRight.
--%><%= request.getAttribute("adminRight") %>
