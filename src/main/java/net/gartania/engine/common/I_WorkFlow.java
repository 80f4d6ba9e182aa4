/*
 * Declares the contract for a workflow instance driven from a template page. init receives the
 * template context, a WorkFlowComponent, the acting user's id and two flags; the workflow id,
 * instance id, recipients and description can then be set or read. getTransitions lists the
 * outgoing transitions as Transition objects, and transition(actionName) follows one by name. The
 * string constants are fixed keys and action names shared by implementors and callers.
 */
package net.gartania.engine.common;

import net.gartania.engine.control.WorkFlowComponent;

public interface I_WorkFlow
{
	// final Constant values
	public static final String INSTANCE_CONVERT_METHOD = "convInstanceId";
	public static final String ISCALL_INSTANCE_CONVERT_METHOD = "__convInstanceId__";
	public static final String TASK_INSTANCE_ID = "_TASK_INSTANCE_ID_";
	public static final String TASK_NAME = "__TASK_NAME__";
	public static final String TASK_ID = "__TASK_ID__"; //用于任务实例值在多任务环境下的发布,当前任务名称必须作为参数传入
	
	
	public static final String SUBMIT_JAVASCRIPT = "_submit_javascript_"; //当超链接使用javascript:submit(1)提交表单执行的JS 用于错误信息回显
	public static final String ACTION_NAME = "__ACTION_NAME__";
	public static final String NOT_VALID_TEMP_SAVE = "__NOT_VALID_TEMP_SAVE__";
	
	/**
	 * These three action names start with '$', unlike the underscore-wrapped keys above; compare
	 * against the constants rather than retyping their text, since the exact spelling is what
	 * matches.
	 */
	public static final String TEMP_SAVE_ACTION_NAME = "$END";
	public static final String TEMP_BACK_ACTION_NAME = "$BCACK";
	public static final String TEMP_REJECT_ACTION_NAME = "$REJECT";
	
	public void init(TemplateContext context,WorkFlowComponent workFlowComp,String actorId,boolean isContinue,boolean isFromEditor) throws Exception;
	public String getWorkFlowId();
	public void setWorkFlowId(String workFlowId);
	public String getInstanceId();
	public void setInstanceId(String instanceId);
	public Transition[] getTransitions();
	public void setRecipients(String recipients);
	public void setDescription(String description);
	public void transition(String actionName) throws Exception;

	
	/**
	 * Holds one outgoing transition: its name, the target node's name and id, and whether the
	 * target is a task node. It does no validation, so every field stays null or false until its
	 * setter runs, and the boolean uses bean naming (setTaskNode / isTaskNode).
	 */
	static public class Transition
	{
		private String name;
		private String nextNodeName;
		private String nextNodeId;
		private boolean isTaskNode;

		/**
		 * @param name the name to set
		 */
		public void setName(String name)
		{
			this.name = name;
		}

		/**
		 * @return the name
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * @param nextNodeName the nextNodeName to set
		 */
		public void setNextNodeName(String nextNodeName)
		{
			this.nextNodeName = nextNodeName;
		}

		/**
		 * @return the nextNodeName
		 */
		public String getNextNodeName()
		{
			return nextNodeName;
		}

		/**
		 * @param nextNodeId the nextNodeId to set
		 */
		public void setNextNodeId(String nextNodeId)
		{
			this.nextNodeId = nextNodeId;
		}

		/**
		 * @return the nextNodeId
		 */
		public String getNextNodeId()
		{
			return nextNodeId;
		}

		/**
		 * @param isTaskNode the isTaskNode to set
		 */
		public void setTaskNode(boolean isTaskNode)
		{
			this.isTaskNode = isTaskNode;
		}

		/**
		 * @return the isTaskNode
		 */
		public boolean isTaskNode()
		{
			return isTaskNode;
		}
	}
}
