/*
 * Resolves template keys against a cursor over an ItemNode tree while node tags are rendered. get
 * moves the cursor with "parent:" and "index:" keys, reads fields of the node under the cursor,
 * renders named components through the template parameter, and falls back to a key-value map
 * filled by put. The cursor (currentNode, lastNode) persists between calls, so the order in which
 * a template asks for keys decides which node later keys read. setTemplatePara must be called
 * before any "c_" key is resolved, and the connection from setConnection is handed to each
 * component built here.
 */
package net.gartania.engine.node.context;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ComponentData;
import net.gartania.engine.Template;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_OutputStream;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.ItemNode;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.Configuration;

/**
 * <p>
 * 节点标签解析过程中的转换上下文
 * </p>
 * 
 */
public class ItemContext implements Context {
	// 当前节点
	private ItemNode currentNode = null;
	private I_ValuesObject values = null;
	/**
	 * Holds the node the cursor left when an "index:" lookup ran past the last child, so that a
	 * following "parent:" can bring the cursor back to it.
	 */
	private ItemNode lastNode = null;
	private HashMap maps = new HashMap();
	private I_TemplatePara tempPara = null;
	private Connection conn = null;
	/**
	 * Set only from the constructor's node, so "tid" reports the same id however far the cursor
	 * moves.
	 */
	private ItemNode topNode = null;

	// 创建
	public ItemContext(ItemNode node, I_ValuesObject values) {
		this.currentNode = node;

		topNode = node;
		this.values = values;
	}

	/**
	 * 设置模板参数
	 * 
	 * @param tempPara
	 *            模板参数
	 */
	public void setTemplatePara(I_TemplatePara tempPara) {
		this.tempPara = tempPara;
	}

	/**
	 * 设置数据连接
	 * 
	 * @param conn
	 *            数据连接
	 */
	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	/**
	 * 存入值对
	 * 
	 * @param key
	 *            String
	 * @param value
	 *            Object
	 * @return Object
	 */
	public Object put(String key, Object value) {
		maps.put(key, value);
		return null;
	}

	/**
	 * 获取存于map内的值对
	 * 
	 * @param key
	 *            String
	 * @return Object
	 */
	public Object get(String key) {
		if (key == null)
			return null;
		// Built-in keys match case-insensitively on this lowered copy, while the "contextPath"
		// test and the final map lookup use the key as given; "index:Row" therefore reads the map
		// entry "row".
		String _key = key.toLowerCase();
		// 获取上级节点的动作
		if (_key.startsWith("parent:")) {
			if (currentNode != null) {
				// Each "parent:" lookup moves the cursor up one level and returns the node it now
				// points at, so two lookups climb two levels.
				currentNode = currentNode.getParentNode();
			} else if (lastNode != null) {
				// [id,length,name,url,url1,icon]应该始终是指向已经被指定的当前节点，所以不做此设置
				currentNode = lastNode;
			}
			return currentNode;
		}
		
		// Once the cursor is null, every key below, plain map keys included, returns null until a
		// "parent:" lookup restores a node.
		if (currentNode == null)
			return null;
		// 取值都是从当前节点下获得的，当前节点为空时已返回null
		if (_key.equals("id")) {
			return currentNode.getNodeId();
		}
		if (_key.equals("length")) {
			return new Integer(currentNode.length());
		}
		if (_key.equals("name")) {
			return currentNode.getName();
		}
		if (_key.equals("url")) {
			return currentNode.getUrl();
		}
		if (_key.equals("url1")) {
			return currentNode.getUrl1();
		}
		if (_key.equals("icon")) {
			return currentNode.getResourceIcon();
		}
		// "index:name" reads a number stored under the lowercased name and moves the cursor to
		// that child. For example, with 3 children and index 3 the cursor becomes null and every
		// later lookup returns null until a "parent:" restores it.
		if (_key.startsWith("index:")) {
			String indexName = _key.substring(6);
			Object o = maps.get(indexName);
			if (o == null)
				return null;
			// The stored value must be a Number; any other type makes get throw
			// ClassCastException.
			int index = ((Number) o).intValue();
			if (currentNode.length() > index)
				currentNode = currentNode.get(index);
			else {
				lastNode = currentNode;
				currentNode = null;
			}
			return currentNode;
		}
		if (_key.equals("target")) {
			return currentNode.getTarget();
		}
		if (_key.equals("target1")) {
			return currentNode.getTarget(currentNode.getTarget());
		}
		// 当前节点_key组件的数据被引用
		if (_key.startsWith("c_")) {
			// The suffix comes from the lowered key, so "c_Menu" looks up the component named
			// "menu".
			return outputComponent(_key.substring(2));
		}
		if (_key.equalsIgnoreCase("pid")) {
			if (currentNode.getParentNode() != null)
				return currentNode.getParentNode().getNodeId();
			else
				return null;
		}
		if (_key.equalsIgnoreCase("tid")) {
			return topNode.getNodeId();
		}
		if (_key.startsWith("form.")) {
			if (values != null)
				return values.getParameter(_key.substring(5));
			else
				return null;
		}
		// When values is null this test falls through to the map lookup below.
		if (key.equals("contextPath")) {
			if (values != null)
				return ((HttpServletRequest) values.getValueObject())
						.getContextPath();
		}
		return maps.get(key);
	}

	/**
	 * 是否存在此键的值
	 * 
	 * @param key
	 *            Object
	 * @return boolean
	 */
	public boolean containsKey(Object key) {
		return true;
	}

	/**
	 * 取数据集中的所有可用的数据集键
	 * 
	 * @return Object[]
	 */
	public Object[] getKeys() {
		return maps.keySet().toArray();
	}

	/**
	 * 删除上下文中的键值
	 * 
	 * @param key
	 *            Object
	 */
	public void remove(Object key) {
		maps.remove(key);
	}

	// 编码
	protected String encoding = Configuration.getInstance()
			.getContentEncoding();

	/**
	 * 设置环境编码
	 * 
	 * @param encoding
	 *            字符编码
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * 取环境内的编码
	 * 
	 * @return 字符编码
	 */
	public String getEnconding() {
		return this.encoding;
	}

	// 输出组件的值
	private Object outputComponent(String key) {
		// Needs tempPara to be set. An unknown component name, or one without a class name, yields
		// an empty string in place of output.
		Template temp = this.tempPara.getTemplate();
		ComponentData cd = temp.getComponentByCnName(key);
		if (cd == null)
			return "";
		TemplateContext _context = this.tempPara.getContext();
		// 组件类
		I_Component currComponent = null;
		// The component instance is stored as request attribute "_$$_" plus its name, so later
		// lookups in the same request reuse the first instance, with the template parameter and
		// connection it was built with, rather than building a new one.
		try {
			// 组件类名为空，返回空字符串
			if (cd.getClassName() == null)
				return "";
			// 组件注册于上下文环境中
			if (_context.getRequest().getAttribute("_$$_" + key) == null) {
				// 构造组件
				currComponent = (I_Component) Class.forName(
						cd.getClassName().trim()).newInstance();
				currComponent.setTemplatePara(this.tempPara, null);
				// 设置组件名称
				currComponent.setName(cd.getHtmlElement());
				currComponent.setCnName(cd.getName());
				// 设置组件使用的连接
				currComponent.setConnection(this.conn);
				// 设置组件参数
				if (cd.getAttr() != null) {
					// The second argument is true outside debug mode, turning on the component's
					// static data cache.
					currComponent.setAttribute(cd.getAttr(), !Configuration
							.getInstance().isDebug());// 是否开启组件静态数据缓存
				}
				// 放入仓库
				_context.getRequest().setAttribute("_$$_" + key, currComponent);
			} else {
				// 取出被激活的组件
				currComponent = (I_Component) _context.getRequest()
						.getAttribute("_$$_" + key);
			}
			// 可能存在被响应的异步组件ID
			_context.put("nodeid", currentNode.getNodeId());
			// Stream-capable components return getStream's result, the rest return doView's; in
			// both cases the template context has just received the current node id under
			// "nodeid".
			if (currComponent instanceof I_OutputStream) {
				return ((I_OutputStream) currComponent).getStream(_context
						.getServletContext(), _context.getRequest(), _context
						.getResponse());
			} else {
				return currComponent.doView(_context.getServletContext(),
						_context.getRequest(), _context.getResponse());
			}
		} catch (Exception ex) {
			// A failure while building or rendering is printed and its message returned in place
			// of output, so get never throws from a "c_" key.
			ex.printStackTrace();
			return ex.getMessage();
		}
	}
}
