/*
 * Loads name/value settings from an XML file: each direct child element of the root becomes an
 * entry keyed by its lowercased tag name, with the element's first child text as its value. A
 * shared instance is built at class load from parameters.xml, located by getConfigurationFile, and
 * refresh reloads it. getConfigFromFile builds a separate instance from a file path. getParameter
 * lowercases the requested name, so lookups ignore case, while getParameterNames keeps the tag
 * names as written.
 */
package net.sylaria.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 全局配置参数类
 * 
 */

public class GlobalParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private static GlobalParameter conf = new GlobalParameter();

	private HashMap parameters = null;

	private ArrayList parameterNames = null;

	/**
	 * 刷新配置
	 */
	public static void refresh() {
		// Locks the same monitor as the synchronized getParameter on the shared instance, so a
		// lookup there waits until the maps are rebuilt.
		synchronized (conf) {
			conf.init();
		}
	}

	/**
	 * A failure to open the file reaches the caller, but parse errors are caught in
	 * readConfiguration, which leaves the map empty or partly filled; parameterNames is created
	 * there on first use.
	 */
	private GlobalParameter(String fileName) throws Exception {
		FileInputStream cFile = null;

		cFile = new FileInputStream(fileName);
		try {
			if (parameters == null)
				parameters = new HashMap();
			readConfiguration(cFile);
		} finally {
			cFile.close();
		}
	}

	private GlobalParameter() {
		init();
	}

	/** 读取配置 */
	private void init() {
		try {
			// New collections are assigned before reading, so a reload drops old entries; if the
			// file cannot be read, both stay empty and the error is only printed.
			parameters = new HashMap();
			parameterNames = new ArrayList();
			InputStream in = getConfigurationFile(this, "parameters.xml");
			try {
				readConfiguration(in);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			System.out.println("Error：未能找到配置文件parameters.xml");
			ex.printStackTrace();
		}
	}

	/**
	 * 返回指定参数的值
	 * 
	 * @param name
	 *            要返回的参数的键
	 * @return 参数值，不存在时返回null
	 */
	public synchronized String getParameter(String name) {
		if (name == null || name.trim().equals(""))
			return null;
		return (String) parameters.get(name.toLowerCase());
	}

	/**
	 * 从指定文件获取到全局参数类
	 * 
	 * @param file
	 *            文件
	 * @return 全局参数类
	 * @throws Exception
	 */
	public static GlobalParameter getConfigFromFile(String file) throws Exception {
		return new GlobalParameter(file);
	}

	/**
	 * 读取配置方法
	 * 
	 * @param s1
	 *            配置输入流
	 */
	private void readConfiguration(InputStream s1) {
		try {
			InputSource xmlInp = new InputSource(s1);

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// These features stop the parser from fetching external entities or an external DTD;
			// if a parser rejects a feature it throws here, and the catch below leaves nothing
			// loaded.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
			Document doc = parser.parse(xmlInp);
			Element root = doc.getDocumentElement();
			root.normalize();
			NodeList allNodes = root.getChildNodes();
			Node tempNode = null;

			for (int x = 0; x < allNodes.getLength(); x++) {
				tempNode = allNodes.item(x);
				if (tempNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				String name = tempNode.getNodeName();
				Node firstChild = tempNode.getFirstChild();
				// An empty element, or one whose first child is a nested element with a null node
				// value, is stored with an empty string.
				String value = firstChild == null ? null : firstChild.getNodeValue();
				if (value == null)
					value = "";
				if (parameterNames == null)
					parameterNames = new ArrayList();
				// A repeated tag appears twice in the names list, while the map keeps the later
				// value.
				parameterNames.add(name);
				parameters.put(name.toLowerCase(), value);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 返回参数名称列表
	 * 
	 * @return 参数名称列表
	 */
	public ArrayList getParameterNames() {
		// Returns the field itself, without synchronization against refresh.
		return parameterNames;
	}

	/**
	 * 返回全局参数的缺省实例
	 * 
	 * @return 缺省实例
	 */
	public static GlobalParameter getInstance() {
		return conf;
	}

	/**
	 * 从指定输入流加载配置
	 * 
	 * @param s1
	 *            指定输入流
	 */
	public void Load(InputStream s1) {
		// Adds to the existing entries without clearing them first.
		readConfiguration(s1);
	}

	/**
	 * 获取配置文件输入流
	 * 
	 * @param obj
	 *            用于取得类加载器的对象
	 * @param fileName
	 *            配置文件名
	 * @return 配置文件输入流
	 * @throws Exception
	 */
	public static InputStream getConfigurationFile(Object obj, String fileName) throws Exception {
		// 取classes所在目录的上级目录，取不到时使用当前工作目录
		String rootClassPath = null;
		try {
			// getResource("/") can return null, whose toString throws; that and any other failure
			// fall back to the working directory. Example: a URL ending in /app/classes/ is cut to
			// /app/, keeping everything up to the slash before "classes".
			rootClassPath = obj.getClass().getClassLoader().getResource("/").toString();
			int pos = -1;
			if ((pos = rootClassPath.indexOf("/classes")) != -1) {
				rootClassPath = rootClassPath.substring(0, pos + 1);
			} else {
				// Backslashes become forward slashes so that a Windows working directory forms a
				// usable file URL.
				rootClassPath = "file:///" + System.getProperty("user.dir").replaceAll("\\\\", "/");
			}
		} catch (Exception ex) {
			rootClassPath = "file:///" + System.getProperty("user.dir").replaceAll("\\\\", "/");
		}
		if (rootClassPath.length() > 0 && !rootClassPath.endsWith("/")) {
			rootClassPath += "/";
		}

		rootClassPath += fileName;
		// A malformed URL or a failure to open it is thrown to the caller.
		URL url = new URL(rootClassPath);
		return url.openStream();
	}
}
