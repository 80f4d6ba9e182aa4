package net.gartania.stub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.gartania.engine.common.I_WorkFlow;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.control.SignComponent;
import net.gartania.engine.control.WorkFlowComponent;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.StringTools;

/**
 * Stand-in for the outside workflow engine (jBPM) that a form's workflow component (attribute
 * interfaceClass) drives through I_WorkFlow, which cannot be had. A small engine of its own over
 * the program's database:
 * <ul>
 * <li>a process (Wf_Id) is its nodes in Stub_WfNode and its named transitions in Stub_WfTransition
 * (schema.sql, block "stand-in workflow engine"); its start node is the node no transition leads
 * to (the first node when a return leads to every one), a node without outgoing transitions ends the process, every other node is a task;</li>
 * <li>a process instance is a row of Stub_WfInstance; each task instance is a row of
 * jbpm_taskinstance (Name_ = node name, ActorId_ = the recipients, Procinst_ = instance) with its
 * row in jbpm_taskinstance_ext, where SignComponent keeps the signature.</li>
 * </ul>
 * Ids of instances and task instances come from one counter, so a form may be opened with either
 * (the instance parameter of a to-do link is a task instance id, turned into the process instance
 * by {@link #convInstanceId}). The context gets __TASK_ID__ (node id), __TASK_NAME__ and
 * _TASK_INSTANCE_ID_ of the open task. Recipients are not picked in a dialog: the transitions are
 * plain submit buttons, and a new task goes to the posted recipients or else to the current user.
 */
public class SimpleWorkFlow implements I_WorkFlow {

	private TemplateContext context = null;
	private Connection conn = null;
	private String workFlowId = null;
	private String instanceId = null;
	private long node = -1;
	private long taskInstanceId = -1;
	private boolean ended = false;
	private String recipients = null;
	private String description = null;

	public void init(TemplateContext context, WorkFlowComponent workFlowComp, String workFlowOrInstanceId, boolean isContinue,
			boolean isFromEditor) throws Exception {
		this.context = context;
		this.conn = context.getConn();
		if (isContinue) {
			this.workFlowId = workFlowOrInstanceId;
			String[] start = queryRow("select Id from Stub_WfNode a where Wf_Id=? order by exists "
					+ "(select 1 from Stub_WfTransition b where b.ToNode=a.Id), Id", workFlowOrInstanceId);
			if (start == null)
				throw new Exception("流程[" + workFlowOrInstanceId + "]不存在");
			this.node = Long.parseLong(start[0]);
			if (isFromEditor) {
				this.instanceId = String.valueOf(nextId());
				update("insert into Stub_WfInstance(Id,Wf_Id,Node) values(?,?,?)", this.instanceId, workFlowOrInstanceId, this.node);
				this.taskInstanceId = createTask(this.node, getUserId());
			}
		} else {
			setInstanceId(workFlowOrInstanceId);
		}
		publishTask();
	}

	/**
	 * 实例号转换: a task instance id becomes the id of its process instance; any other value is
	 * taken as a process instance id already.
	 */
	public static String convInstanceId(String insValue, TemplateContext context, Connection conn) throws Exception {
		PreparedStatement ps = conn.prepareStatement("select Procinst_ from jbpm_taskinstance where Id_=?");
		try {
			ps.setString(1, insValue);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : insValue;
		} finally {
			ConnectionManager.close(ps);
		}
	}

	public String getWorkFlowId() {
		return workFlowId;
	}

	public void setWorkFlowId(String workFlowId) {
		this.workFlowId = workFlowId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * Takes a task instance id or a process instance id; the work goes on at the instance's open
	 * task (the given one, if it is still open).
	 */
	public void setInstanceId(String id) {
		try {
			String insId = convInstanceId(id, context, conn);
			String[] ins = queryRow("select Wf_Id,Node,End_ from Stub_WfInstance where Id=?", insId);
			if (ins == null)
				throw new Exception("流程实例[" + id + "]不存在");
			this.instanceId = insId;
			this.workFlowId = ins[0];
			this.node = Long.parseLong(ins[1]);
			this.ended = ins[2] != null;
			String[] task = queryRow("select Id_ from jbpm_taskinstance where Procinst_=? and End_ is null order by Id_=? desc, Id_ desc",
					insId, id);
			this.taskInstanceId = (task != null) ? Long.parseLong(task[0]) : -1;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	public Transition[] getTransitions() {
		List<Transition> list = new ArrayList<Transition>();
		if (ended)
			return new Transition[0];
		try {
			PreparedStatement ps = conn.prepareStatement("select a.Name,b.Id,b.Name from Stub_WfTransition a,Stub_WfNode b "
					+ "where a.ToNode=b.Id and a.FromNode=? order by a.Name");
			ps.setLong(1, node);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Transition t = new Transition();
				t.setName(rs.getString(1));
				t.setNextNodeId(rs.getString(2));
				t.setNextNodeName(rs.getString(3));
				list.add(t);
			}
			ConnectionManager.close(ps);
		} catch (Exception ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		}
		return list.toArray(new Transition[list.size()]);
	}

	/**
	 * Recipients as the form posts them: user ids separated by line breaks or commas; lines such as
	 * "[*]" that mark a kind of recipient are skipped.
	 */
	public void setRecipients(String recipients) {
		StringBuffer sb = new StringBuffer();
		if (recipients != null) {
			for (String s : recipients.split("[\\r\\n,]+")) {
				if (s.trim().equals("") || s.trim().startsWith("["))
					continue;
				if (sb.length() > 0)
					sb.append(",");
				sb.append(s.trim());
			}
		}
		this.recipients = (sb.length() > 0) ? sb.toString() : null;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Ends the open task (signing it with an opinion SignComponent left in the context) and follows
	 * the named transition; a blank name keeps the instance where it is.
	 */
	public void transition(String actionName) throws Exception {
		if (instanceId == null)
			throw new Exception("流程实例不存在");
		if (description != null)
			update("update Stub_WfInstance set Description=? where Id=?", description, instanceId);
		if (StringTools.isBlankStr(actionName))
			return;
		if (ended)
			throw new Exception("流程实例[" + instanceId + "]已结束");
		String[] to = queryRow("select ToNode from Stub_WfTransition where FromNode=? and Name=?", node, actionName);
		if (to == null)
			throw new Exception("当前节点没有名为[" + actionName + "]的迁移");
		if (taskInstanceId != -1) {
			String sign = (String) context.get(SignComponent.TASK_SIGN_CONTENT);
			Operator op = (Operator) context.getRequest().getSession().getAttribute("user_Info");
			if (sign != null && op != null)
				SignComponent.doTaskSign(conn, op, taskInstanceId, sign);
			update("update jbpm_taskinstance set End_=? where Id_=?", StringTools.getCurrentSqlTime(), taskInstanceId);
		}
		node = Long.parseLong(to[0]);
		ended = queryRow("select 1 from Stub_WfTransition where FromNode=?", node) == null;
		update("update Stub_WfInstance set Node=?,End_=? where Id=?", node, ended ? StringTools.getCurrentSqlTime() : null,
				instanceId);
		taskInstanceId = ended ? -1 : createTask(node, recipients != null ? recipients : getUserId());
	}

	private void publishTask() throws Exception {
		String[] n = queryRow("select Name from Stub_WfNode where Id=?", node);
		context.put(TASK_ID, String.valueOf(node));
		context.put(TASK_NAME, n != null ? n[0] : null);
		if (taskInstanceId != -1)
			context.put(TASK_INSTANCE_ID, String.valueOf(taskInstanceId));
	}

	private long createTask(long node, String actors) throws Exception {
		long id = nextId();
		update("insert into jbpm_taskinstance(Id_,Name_,ActorId_,Procinst_,Task_,Create_) select ?,Name,?,?,Id,? from Stub_WfNode where Id=?",
				id, actors, instanceId, StringTools.getCurrentSqlTime(), node);
		update("insert into jbpm_taskinstance_ext(Id_) values(?)", id);
		return id;
	}

	private long nextId() throws Exception {
		String[] r = queryRow("select greatest(coalesce((select max(Id) from Stub_WfInstance),0),"
				+ "coalesce((select max(Id_) from jbpm_taskinstance),0))+1");
		return Long.parseLong(r[0]);
	}

	private String getUserId() {
		Operator op = (Operator) context.getRequest().getSession().getAttribute("user_Info");
		return (op != null) ? op.getUserId() : null;
	}

	private String[] queryRow(String sql, Object... args) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				return null;
			String[] row = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = rs.getString(i + 1);
			return row;
		} finally {
			ConnectionManager.close(ps);
		}
	}

	private void update(String sql, Object... args) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.execute();
		} finally {
			ConnectionManager.close(ps);
		}
	}
}
