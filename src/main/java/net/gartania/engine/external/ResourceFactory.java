/*
 * Builds a column tree from database rows for the item-node interface, using SQL produced by
 * CommonSqlParser. getTopNode optionally loads a named root, then reads all rows below topId and
 * keys them by hierarchy code in a sorted map. It links each row to the node whose code is three
 * characters shorter. Each linked node is also indexed by id and by tag, so getNodeById and
 * getNodeByTag only see nodes after getTopNode has run. setConnection must be called first, since
 * both tree methods use the stored connection.
 */
package net.gartania.engine.external;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.CommonSqlParser;
import net.gartania.engine.common.I_ItemNodeFactory;
import net.gartania.engine.common.ItemNode;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;

/**
 * <p>Title: 业务流处理核心区</p>
 * <p>Description: 模板基础业务处理包</p>
 *    此类需要结合Sql通过解析来逻辑处理种类型的数据
 */
public class ResourceFactory implements I_ItemNodeFactory {
	/** 获取连接的connection */
	private Connection conn = null;
	/** 获取的栏目树根结点 */
	private int topId = -999999;
	/** 数据库类型 */
	String dbType = A_DbManager.DEFAULT_DATABASE;
	/** 以类树维结点的形式数括数结构栏目 */
	TreeMap nodeMap = null;
	/**
	 * Filled by getTopNode and not cleared there, so nodes from earlier calls on the same instance
	 * stay reachable.
	 */
	private HashMap idMaps = new HashMap();
	private HashMap tagMaps = new HashMap();
	/** 获取数据源的方式 */
	private int method = 1;
	/**
	 * 请求受权参数
	 */
	private HttpServletRequest tRequest = null;
	// get the contextPath
	private String getUrlByContextPath(String url) {
		// A root-relative URL gains the context path, so "/list.jsp" with context "/app" becomes
		// "/app/list.jsp". Other URLs, and all URLs before a request is known, pass through
		// unchanged.
		if (tRequest != null && url != null) {
			// 前缀为'/'时加上contextPath
			if (url.startsWith("/")) {
				return tRequest.getContextPath() + url;
			}
		}
		return url;
	}

	/**
	 * @see net.gartania.engine.common.I_ItemNodeFactory#setAccessRight(int)
	 */
	public void setAccessRight(int rightBit) {
	}

	/**
	 * @see net.gartania.engine.common.I_ItemNodeFactory#getTopNode(String, I_ValuesObject,
	 *      int, int)
	 */
	public ItemNode getTopNode(String id, I_ValuesObject request, int method,	int maxLevel) throws java.lang.Exception {
		ItemNode topNode = new ItemNode();
		Statement smt = null;
		ResultSet rsRoot = null;
		ResultSet rs =  null;
		CommonSqlParser cpSql = CommonSqlParser.getInstance();

		//如果是http请求，则要求检查是否传送uid参数
		//无uid参数，则返回异常
		String userId = null;
		// tRequest is assigned further down, so this uid check sees the request stored by an
		// earlier call on this instance.
		if(this.tRequest!=null){
			userId = tRequest.getParameter("uid");
			if(userId == null){
				throw new Exception("指定所属用户栏目,但Url中未能包含uid参数[&uid=XXX]");
			}

		}

		nodeMap = new TreeMap();
		this.method = method;

		if(userId != null){
			cpSql.setUserId(userId);
		}

		if (request.getType() == I_ValuesObject.TYPE_REQUEST) {
			tRequest = (HttpServletRequest) (((RequestObject) request).getValueObject());
		}

		smt = conn.createStatement();
		try {
		// Only an all-digit id replaces topId; otherwise the value from an earlier call, initially
		// -999999, selects the rows.
		if (id != null && this.isInteger(id.trim())) {			
			rsRoot = smt.executeQuery(cpSql.getTopNodeSql(id, method));
			if (rsRoot.next()) {
				topNode.setName(rsRoot.getString("Name"));
				topNode.setUrl(this.getUrlByContextPath(rsRoot.getString("Url")));
				topNode.setResourceIcon(this.getUrlByContextPath(rsRoot.getString("ResourceIcon")));
			} else {
				topNode.setName("栏目列表");
			}

			this.topId = Integer.parseInt(id);
			ConnectionManager.close(rsRoot);
		} else {
			topNode.setName("栏目列表");
		}
		rs = smt.executeQuery(cpSql.getCommonNodeSql( this.topId, method));
		while (rs.next()) {
			ItemNode node = new ItemNode();
			// Rows without a hierarchy code are dropped, and a duplicate code replaces the earlier
			// node.
			String Hierarchy = rs.getString("Hierarchy");
			if (Hierarchy == null)
				continue;
			node.setNodeId(String.valueOf(rs.getInt("Id")), Types.INTEGER);
			node.setName(rs.getString("Name"));			
			node.setUrl(this.getUrlByContextPath(rs.getString("Url")));
			node.setResourceIcon(this.getUrlByContextPath(rs.getString("ResourceIcon")));
			//保存值部份用于提示定位值支持
			node.setTag(rs.getInt("Id") + "");
			nodeMap.put(Hierarchy, node);
		}

		Set sets = nodeMap.keySet();
		Iterator its = sets.iterator();
		while (its.hasNext()) {
			String Hierarchy = (String) its.next();
			ItemNode node = null;
			node = (ItemNode) nodeMap.get(Hierarchy);
			
			// 按层次码长度判断是否顶层结点
			if (Hierarchy.length() <= 3) {
				topNode.add(node);
			} else {
				//获取父结点
				ItemNode pNode = (ItemNode) nodeMap.get(Hierarchy.substring(0,Hierarchy.length() - 3));
				if (pNode == null) {
					//仅有子结点，但父结点不在结果中
					//直接挂在顶层
					topNode.add(node);
				} else {
					pNode.add(node);
				}
			}
			if (node.getNodeId() != null)
				this.idMaps.put(node.getNodeId(), node);
			if (node.getTag() != null)
				this.tagMaps.put(node.getTag(), node);
		}

		} finally {
			ConnectionManager.close(smt);
		}
		return topNode;
	}
	/**
	 * <p> 函数描述:通过外部源ID获取树路径结点
	 * <p> 参数描述：id 结点id, method 获取数据源的方式, maxLevel 最大层数
	 */
	public ItemNode getPathNode(String id,int method,int maxLevel) throws Exception{
		CommonSqlParser cpSql = CommonSqlParser.getInstance();
		return cpSql.getPathNode(id,method,maxLevel,this.conn);
	}
	
	private void testTree(ItemNode node,String mark){
		System.out.println(node.getName() + "," + mark);
		for(int i = 0; i < node.length(); i++){
			testTree(node.get(i),mark + "0");
		}
	}

	
	public void setConnection(Connection conn){
		this.conn = conn;
	}

	/**
	 * @see net.gartania.engine.common.I_ItemNodeFactory#getNodeById(String)
	 */
	public ItemNode getNodeById(String id) {
		// Answers only from nodes indexed by getTopNode; an empty or null id gives null.
		if (id != null && !id.equals(""))
			return (ItemNode) this.idMaps.get(id);
		return null;
	}

	/**
	 * @see net.gartania.engine.common.I_ItemNodeFactory#getNodeByTag(Object)
	 */
	public ItemNode getNodeByTag(Object tag) {
		if (tag != null)
			return (ItemNode) this.tagMaps.get(tag);
		return null;
	}
	
	/**
	 * <p> 函数描述:判断一个字符串是否由数字组成
	 * <p> 参数描述：(String strNumber)
	 *                     传入整数(数字)字符串
	 */
	private boolean isInteger(String strNumber) {
		// Accepts unsigned digits only: "12" passes while "-1" and " 12" do not, hence the trim at
		// the call site.
		return Pattern.matches("^\\d+$", strNumber);
	}
	public void addFilter(String filter) {
	}
}
