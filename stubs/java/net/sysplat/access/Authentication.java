package net.sysplat.access;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.interfaces.I_Service;

/**
 * Stand-in for the service authorisation of the portal "sysplat" (net.sysplat.access.*), which the
 * engine's node factory ResourceFactory2 calls by reflection and which cannot be had. It answers
 * from the program's own resource tables: the services are the rows of ResourceDefine (second link:
 * ResourceDefine_ext.FileName), the grants are ResourceRightDefine (the user's LoginId, EntityType
 * 1, or organisation, EntityType 3). The portal numbers its levels with five characters, so each
 * three-character level of ResourceDefine.Hierarchy is given as "00" + the level.
 */
public class Authentication {

	static final String SELECT = "select a.Id,a.Name,a.Url,c.FileName,a.Hierarchy from ResourceDefine a "
			+ "left outer join ResourceDefine_ext c on a.Id=c.Id ";

	/**
	 * The service id (with includeSelf) and its descendants down to maxLevel levels below it, parents
	 * before children.
	 */
	public static I_Service[] getServicesNotByGrantMethod(int id, int maxLevel, boolean includeSelf, Connection conn) throws Exception {
		return getServices(id, maxLevel, includeSelf, null, 0, conn);
	}

	/**
	 * The same, for services the signed-in user holds one of the right bits rightBit on.
	 */
	public static I_Service[] getServicesByGrantMethod(HttpServletRequest request, int id, int maxLevel, int rightBit, Connection conn)
			throws Exception {
		Operator op = (Operator) request.getSession().getAttribute("user_Info");
		if (op == null)
			return new I_Service[0];
		return getServices(id, maxLevel, true, op, rightBit, conn);
	}

	private static I_Service[] getServices(int id, int maxLevel, boolean includeSelf, Operator op, int rightBit, Connection conn)
			throws Exception {
		String top = "";
		PreparedStatement ps = conn.prepareStatement("select Hierarchy from ResourceDefine where Id=?");
		ps.setInt(1, id);
		ResultSet rs = ps.executeQuery();
		if (rs.next())
			top = rs.getString(1);
		else if (id != 0)
			top = null;
		ConnectionManager.close(ps);
		if (top == null)
			return null;
		StringBuffer sql = new StringBuffer(SELECT).append("where a.Hierarchy like ? and char_length(a.Hierarchy)<=?");
		if (!includeSelf || top.equals(""))
			sql.append(" and a.Id<>?");
		if (op != null)
			sql.append(" and exists(select 1 from ResourceRightDefine r where r.ResourceId=a.Id and ((r.RightBit|r.InheritRightBit)&?)<>0")
					.append(" and ((r.EntityType=1 and r.EntityIdentifier=?) or (r.EntityType=3 and r.EntityIdentifier=?)))");
		sql.append(" order by a.Hierarchy");
		ps = conn.prepareStatement(sql.toString());
		int i = 1;
		ps.setString(i++, top + "%");
		ps.setInt(i++, top.length() + 3 * maxLevel);
		if (!includeSelf || top.equals(""))
			ps.setInt(i++, id);
		if (op != null) {
			ps.setInt(i++, rightBit);
			ps.setString(i++, op.getUserId());
			ps.setString(i++, op.getUserOrgId());
		}
		try {
			return read(ps.executeQuery());
		} finally {
			ConnectionManager.close(ps);
		}
	}

	static I_Service[] read(ResultSet rs) throws Exception {
		ArrayList<I_Service> list = new ArrayList<I_Service>();
		while (rs.next()) {
			String h = rs.getString(5);
			StringBuffer h5 = new StringBuffer();
			for (int i = 0; h != null && i + 3 <= h.length(); i += 3)
				h5.append("00").append(h, i, i + 3);
			list.add(new Service(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), h5.toString()));
		}
		return list.toArray(new I_Service[list.size()]);
	}
}
