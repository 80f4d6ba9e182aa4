package net.gartania.stub;

import java.sql.Connection;
import java.sql.PreparedStatement;

import net.gartania.engine.common.A_MessageProcess;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/**
 * Stand-in for the SMS gateway, the mail server and the system-message service that a form's
 * MessageComponent (attribute messageFactory) sends through, which cannot be had. Instead of
 * sending, it records each message it is asked to send in the table Stub_SentMessage (schema.sql,
 * block "stand-in message systems"): one row per recipient and way (1 SMS, 2 mail, 3 system
 * message), with sender, content, view url, target and message type.
 */
public class MessageRecorder extends A_MessageProcess {

	private String[] recipients = new String[0];
	private String[] methods = new String[0];

	/**
	 * MessageComponent hands over the recipients (ids separated by line breaks) and the chosen
	 * ways, in this order.
	 */
	public void parseRecipients(String recipients, String[] methods) {
		this.recipients = (recipients != null) ? recipients.trim().split("\\s*[\\r\\n]+\\s*") : new String[0];
		this.methods = (methods != null) ? methods : new String[0];
	}

	public void doSend() {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionManager.getInstance().getConnection();
			ps = conn.prepareStatement("insert into Stub_SentMessage(SendType,Sender,Recipient,Content,Url,Target,MsgType,SendTime) values(?,?,?,?,?,?,?,?)");
			for (String method : methods) {
				for (String recipient : recipients) {
					ps.setString(1, method);
					ps.setString(2, senderId);
					ps.setString(3, recipient);
					ps.setString(4, content);
					ps.setString(5, url);
					ps.setString(6, getViewTarget());
					ps.setInt(7, getMsgType());
					ps.setTimestamp(8, StringTools.getCurrentSqlTime());
					ps.execute();
				}
			}
		} catch (Exception ex) {
			throw new IllegalStateException("消息发送失败：" + ex.getMessage(), ex);
		} finally {
			ConnectionManager.close(ps);
			ConnectionManager.close(conn);
		}
	}
}
