<%@ page pageEncoding="UTF-8"
	import="java.sql.*,net.sylaria.common.ConnectionManager" %><%--
表单的印章签名数据（签章控件 LoadFromURL 读取）：id（表单记录的线索号），内容取自 ElecStampData_sys，
即保存表单时签章控件以 SIGNSFILE 提交、由签名部件写入的数据。没有数据时不输出内容。
--%><%
	out.clear();
	String id = request.getParameter("id");
	if (id == null || id.length() == 0) {
		return;
	}
	Connection conn = null;
	PreparedStatement ps = null;
	ResultSet rs = null;
	try {
		conn = ConnectionManager.getInstance().getConnection();
		ps = conn.prepareStatement("select FileContent from ElecStampData_sys where Guid=?");
		ps.setString(1, id);
		rs = ps.executeQuery();
		if (rs.next()) {
			byte[] content = rs.getBytes(1);
			response.setContentType("application/octet-stream");
			if (content != null) {
				ServletOutputStream stream = response.getOutputStream();
				stream.write(content);
				stream.close();
			}
		}
	} finally {
		ConnectionManager.close(rs);
		ConnectionManager.close(ps);
		ConnectionManager.close(conn);
	}
%>
