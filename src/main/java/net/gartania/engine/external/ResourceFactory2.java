/*
 * Builds the column tree from service records returned by an external authentication module,
 * reached by reflection on methods looked up once by class name. getTopNode picks a
 * permission-checked lookup when a request and a positive rightBit are present, and an
 * unrestricted one otherwise. getTopNodeFromItems then turns the first record into the root and
 * links the rest by hierarchy code. Linked nodes are indexed by id and tag for getNodeById and
 * getNodeByTag, and getPathNode returns the services for a path as a flat list.
 */
package net.gartania.engine.external;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Types;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.common.I_ItemNodeFactory;
import net.gartania.engine.common.ItemNode;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;
import net.sylaria.interfaces.I_Service;

/**
 * <p>Title: 结点的自身生成
 * <p>Description: 通过反射调用服务授权接口生成栏目树
 */
public class ResourceFactory2 implements I_ItemNodeFactory {
	/**
	 * Filled by getTopNodeFromItems and not cleared there; the root node itself is not added.
	 */
	private HashMap idMaps = new HashMap();
	private HashMap tagMaps = new HashMap();
	/** 数据请求参数 */
	private HttpServletRequest tRequest = null;
	/** 权限位 */
	private int rightBit = 0;
	/** 获取连接的connection */
	private Connection conn = null;

	/**
	 * Resolved once in the static block. If a lookup fails the stack trace is printed and the
	 * fields not yet assigned stay null.
	 */
	private static Method grantMethod;
	private static Method unGrantMethod;
	private static Method serviceReader;
	/** 执行的方法 */
	static {
		// These parameter lists must match the target methods' signatures exactly for getMethod to
		// find them.
		Class[] paras = { int.class, int.class, boolean.class, Connection.class };
		Class[] paras0 = { HttpServletRequest.class, int.class, int.class,
				int.class, Connection.class };
		Class[] paras1 = { int.class, int.class, Connection.class };
		try {
			unGrantMethod = Class.forName(
					"net.sysplat.access.Authentication").getMethod(
					"getServicesNotByGrantMethod", paras);
			grantMethod = Class.forName("net.sysplat.access.Authentication").getMethod(
					"getServicesByGrantMethod", paras0);
			serviceReader = Class.forName("net.sysplat.access.ResourceReader").getMethod(
					"getServiceById", paras1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * @see net.gartania.engine.common.I_ItemNodeFactory#setAccessRight(int)
	 */
	public void setAccessRight(int rightBit) {
		this.rightBit = rightBit;
	}

	/**
	 * @see net.gartania.engine.common.I_ItemNodeFactory#addFilter(java.lang.String)
	 */
	public void addFilter(String filter) {
	}

	/**
	 * @see net.gartania.engine.common.I_ItemNodeFactory#getTopNode(String,
	 * net.sylaria.common.I_ValuesObject, int, int)
	 */
	public ItemNode getTopNode(String id, I_ValuesObject request, int method, int maxLevel) throws java.lang.Exception {
		I_Service[] items = null;
		if (request.getType() == I_ValuesObject.TYPE_REQUEST) {
			tRequest = (HttpServletRequest) (((RequestObject) request).getValueObject());
		}
		// A maxLevel of -1 means the default depth of 8.
		if (maxLevel == -1) maxLevel = 8;
		// The target methods are invoked with a null target, as static methods. id must be numeric
		// because Integer.valueOf throws on anything else.
		if (tRequest != null && rightBit > 0) {
			Object[] paras = { tRequest, Integer.valueOf(id), new Integer(maxLevel), new Integer(rightBit), this.conn };
			items = (I_Service[]) grantMethod
					.invoke(null, paras);
		} else {
			Object[] paras = { Integer.valueOf(id), new Integer(maxLevel), new Boolean(true),this.conn };
			items = (I_Service[]) unGrantMethod.invoke(null, paras);
		}
		// No records yields an empty root carrying only the default caption.
		if (items != null) {
			return getTopNodeFromItems(items,id);
		}
		ItemNode topNode = new ItemNode();
		topNode.setName("栏目列表");
		return topNode;
	}

	private ItemNode getTopNodeFromItems(I_Service[] items,String topId) {
		int i =0;
		HashMap nodeMap = new HashMap();
		ItemNode topNode = new ItemNode();
		// The first record becomes the root. When its id equals topId it is skipped below;
		// otherwise it also appears again as an ordinary child.
		topNode.setNodeId(items[0].getId() + "", Types.INTEGER);
		topNode.setName(items[0].getName());
		topNode.setUrl(this.getUrlByContextPath(items[0].getUrl()));
		topNode.setUrl1(this.getUrlByContextPath(items[0].getUrl1()));
		topNode.setResourceIcon("");
		//保存值部份用于提示定位值支持
		topNode.setTag(items[0].getId() + "");
		if(Integer.parseInt(topId) == items[0].getId()){
			i++;
		}
		for (; i < items.length; i++) {
			ItemNode node = new ItemNode();
			String hierarchy = items[i].getHierarchy();
			node.setNodeId(String.valueOf(items[i].getId()), Types.INTEGER);
			node.setName(items[i].getName());
			node.setUrl(this.getUrlByContextPath(items[i].getUrl()));
			node.setUrl1(this.getUrlByContextPath(items[i].getUrl1()));
			node.setResourceIcon("");
			node.setTag(items[i].getId() + "");
			nodeMap.put(items[i].getHierarchy(),node);
			if(hierarchy.length() <= 3){
				topNode.add(node);
			}else{
				// Here a child's code is five characters longer than its parent's, so "00100001"
				// goes under "001". The parent must appear earlier in items, because nodeMap is
				// filled as the loop goes; otherwise the child is attached to the root.
				ItemNode pNode = (ItemNode)nodeMap.get(hierarchy.substring(0,hierarchy.length() - 5));
				if(pNode == null){
					topNode.add(node); //仅有子结点，但父结点不在结果中，直接挂在顶层
				}else{
					pNode.add(node);
				}
			}
			if (node.getNodeId() != null)
				this.idMaps.put(node.getNodeId(), node);
			if (node.getTag() != null)
				this.tagMaps.put(node.getTag(), node);
		}
		return topNode;
	}


	// get the contextPath
	private String getUrlByContextPath(String url) {
		if (tRequest != null && url != null) {
			// 前缀为'/'时加上contextPath
			if (url.startsWith("/")) {
				return tRequest.getContextPath() + url;
			}
		}
		return url;
	}

	/**
	 * <p> 函数描述:通过外部源ID获取树路径结点
	 * <p> 参数描述：id 结点id, method 获取数据源的方式, maxLevel 最大层数
	 */
	public ItemNode getPathNode(String id,int method,int maxLevel) throws Exception{
		I_Service[] svs = null;		
		// Each returned service becomes a direct child of an unnamed holder node, in the order
		// given, with URLs left without the context path. Returns null when nothing is returned.
		Object[] paras = { Integer.valueOf(id), new Integer(maxLevel),this.conn};
		svs = (I_Service[]) serviceReader.invoke(null, paras);
		if (svs != null && svs.length != 0) {
			ItemNode topNode = new ItemNode();		
			for (int i = 0; i < svs.length; i++) {
				ItemNode node = new ItemNode();
				node.setId(svs[i].getId());
				node.setNodeId(String.valueOf(svs[i].getId()), Types.INTEGER);
				node.setName(svs[i].getName());
				node.setUrl(svs[i].getUrl());
				node.setTarget(svs[i].getTarget());
				topNode.add(node);
			}
			return topNode;
		}
		return null;
	}
	
	public void setConnection(Connection conn){
		this.conn = conn;
	}
	/**
	 * @see net.gartania.engine.common.I_ItemNodeFactory#getNodeById(String)
	 */
	public ItemNode getNodeById(String id) {
		// Sees only nodes indexed by getTopNodeFromItems; an empty or null id gives null.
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
}
