package net.gartania.stub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.gartania.engine.common.I_MessageAlert;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.ConnectionManager;

/**
 * Stand-in for the message system's recipient finder that a MessageComponent names in its
 * attribute alertObject, which cannot be had: the recipients are the actors of the open tasks of
 * the form's workflow instance (the stand-in workflow engine SimpleWorkFlow keeps them in
 * jbpm_taskinstance); without a workflow instance there are none.
 */
public class TaskActorAlert implements I_MessageAlert {

	public String[] getMessageRecievers(TemplateContext context) throws Exception {
		String insId = (String) context.get("convInstanceId");
		if (insId == null || insId.equals(""))
			return null;
		ArrayList<String> list = new ArrayList<String>();
		PreparedStatement ps = context.getConn().prepareStatement("select ActorId_ from jbpm_taskinstance where Procinst_=? and End_ is null");
		try {
			ps.setString(1, insId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				for (String s : rs.getString(1).split(","))
					if (!list.contains(s))
						list.add(s);
			}
		} finally {
			ConnectionManager.close(ps);
		}
		return list.isEmpty() ? null : list.toArray(new String[list.size()]);
	}
}
