package net.sysplat.access;

import java.sql.Connection;
import java.sql.PreparedStatement;

import net.sylaria.common.ConnectionManager;
import net.sylaria.interfaces.I_Service;

/**
 * Stand-in for the portal "sysplat"'s service reader (see {@link Authentication}), answering from
 * ResourceDefine.
 */
public class ResourceReader {

	/**
	 * The path to service id: its ancestors from the top level down and the service itself, at most
	 * maxLevel of them (the nearest ones; all when maxLevel is below 1).
	 */
	public static I_Service[] getServiceById(int id, int maxLevel, Connection conn) throws Exception {
		PreparedStatement ps = conn.prepareStatement(Authentication.SELECT + ", ResourceDefine b where b.Id=? and "
				+ "b.Hierarchy like concat(a.Hierarchy,'%') and char_length(a.Hierarchy) % 3 = 0"
				+ (maxLevel > 0 ? " and char_length(a.Hierarchy)>char_length(b.Hierarchy)-?" : "") + " order by a.Hierarchy");
		ps.setInt(1, id);
		if (maxLevel > 0)
			ps.setInt(2, 3 * maxLevel);
		try {
			return Authentication.read(ps.executeQuery());
		} finally {
			ConnectionManager.close(ps);
		}
	}
}
