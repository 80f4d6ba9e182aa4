package net.sysplat.access.external;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import net.sylaria.common.ConnectionManager;

/**
 * Stand-in for the portal "sysplat"'s online-user check, which EngineTools.getOnline calls by
 * reflection and which cannot be had. From the program's own user table: 1 when the user signed in
 * within the last 30 minutes (SystemUser.LastLoginTime), 0 when not, -1 for an unknown login id.
 */
public class UserOnlineJudge {

	public static Integer getOnline(String loginId) throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("select LastLoginTime from SystemUser where LoginId=?");
			ps.setString(1, loginId);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				return -1;
			Timestamp t = rs.getTimestamp(1);
			return (t != null && System.currentTimeMillis() - t.getTime() < 30 * 60 * 1000L) ? 1 : 0;
		} finally {
			ConnectionManager.close(ps);
			ConnectionManager.close(conn);
		}
	}
}
