/*
 * Serves the configuration pages for a super administrator: each request is dispatched by action
 * name to show, test, save or activate an XML configuration file under WEB-INF. Each handler
 * resolves the WEB-INF real path, appends a separator, and checks a requested name with
 * isInConfigDir before reading or writing it. Saving builds the XML text by hand from request
 * parameters and writes it. Activating backs up configuration.xml, renames the chosen file into
 * its place, copies it to the class root, then refreshes the configuration, database type, pool
 * and engine caches in that order. Results reach the views through the request attributes message,
 * back_url, conf and list.
 */
package net.sylaria.common.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.gartania.engine.DataEngine;
import net.gartania.engine.TemplateEngine;
import net.gartania.engine.cache.ObjectCache;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.FileTool;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Holds no fields, so all state passes through the request, the session and the files under
 * WEB-INF.
 */
public class ConfigManagerAction extends Action {

	/**
	 * Both guards run before any file is touched: a missing user_Info session attribute or a
	 * non-super-admin operator returns Message.view with a message. An action name matching none
	 * of the six names falls through and returns Message.view with no message set.
	 */
	@Override
	public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String next = "Message.view";
		String actionName = this.getName();

		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");

		String message = null;
		if (opt == null) {
			message = "系统超时，请重新登录！";
			request.setAttribute("message", message);
			return next;
		}

		if (!opt.isSuperAdminUser()) {
			message = "只有超级用户才有该权限";
			request.setAttribute("message", message);
			return next;
		}

		if (actionName.equalsIgnoreCase("ShowCurrentConfig.pfm")) {
			next = showConfiguration(request, application);
		} else if (actionName.equalsIgnoreCase("ShowSpecifyConfig.pfm")) {
			next = showSpecifyConfig(request, application);
		} else if (actionName.equalsIgnoreCase("TestDataBaseConnection.pfm")) {
			next = testDataBaseConnection(request, application);
		} else if (actionName.equalsIgnoreCase("SaveConfig.pfm")) {
			next = saveToConfigFile(request, application);
		} else if (actionName.equalsIgnoreCase("SaveConfigAs.pfm")) {
			next = saveToConfigFile(request, application, true);
		} else if (actionName.equalsIgnoreCase("RefreshConfig.pfm")) {
			next = refreshConfigFile(request, application);
		}

		return next;
	}

	/**
	 * Loads the file named by parameter f and asks ConnectionManager to test a connection with it.
	 * A null name, a name outside WEB-INF, a read error and a connection failure all reach the
	 * single catch and are shown with the HTML-escaped exception message; both outcomes return
	 * Message.view.
	 */
	private String testDataBaseConnection(HttpServletRequest request, ServletContext application) {

		String next = "Message.view";

		try {

			String fileName = request.getParameter("f");

			Configuration conf = null;

			//获得WEB-INF的目录路径
			String path = application.getRealPath("/WEB-INF");
			// A trailing separator is needed because file names are concatenated straight onto
			// path.
			if (!path.endsWith(File.separator))
				path = path + File.separator;

			// A name that resolves outside WEB-INF, such as ../web.xml, takes the same failure
			// path as a missing file.
			if (!isInConfigDir(path, fileName))
				throw new FileNotFoundException(fileName);

			conf = Configuration.getConfigFromFile(path + fileName);

			ConnectionManager.getInstance().testConnection(conf);

		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "测试数据库连接失败!<br>" + StringTools.toHtmlElementValue(ex.getMessage()));
			return next;
		}

		request.setAttribute("message", "测试数据库连接成功");

		return next;

	}

	/**
	 * Activates the file named by fileName as configuration.xml. Order matters: the chosen file
	 * must be readable and pass a connection test before anything is renamed. Only after the
	 * rename and copy are the static configuration, DEFAULT_DATABASE, pool and caches refreshed,
	 * so they pick up the new file.
	 */
	private String refreshConfigFile(HttpServletRequest request, ServletContext application) throws Exception {
		String next = "Message.view";

		//当前所使用的配置文件
		Configuration currentConf = null;
		//将要使用的配置文件
		Configuration usingConf = null;

		//指定的所要使用的配置文件的文件名称
		String fileName = request.getParameter("fileName");

		//获得WEB-INF的目录路径
		String path = application.getRealPath("/WEB-INF");
		if (!path.endsWith(File.separator))
			path = path + File.separator;

		//检查是否指定了文件名
		if (fileName == null || !isInConfigDir(path, fileName)) {
			// Reached both for a missing name and for one that resolves outside WEB-INF.
			request.setAttribute("message", "指定的配置文件名称不存在");
			return next;
		}

		//获得当前的配制文件的配置信息
		try {
			// A missing configuration.xml is tolerated: currentConf stays null, no backup is taken
			// and the chosen file simply becomes configuration.xml.
			currentConf = Configuration.getConfigFromFile(path + "configuration.xml");
		} catch (FileNotFoundException notFoundEx) {
			notFoundEx.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			next = "Message.view";
			request.setAttribute("message", ex.getMessage());
			return next;
		}

		// Choosing a readable configuration.xml reuses the same object, so usingConf ==
		// currentConf later skips the backup and both renames.
		if ("configuration.xml".equals(fileName) && currentConf != null) {
			// 当前选定的配置文件为 configuration.xml 且能读取时，直接使用该配置文件
			if ("configuration.xml".equals(fileName) && currentConf != null)
				usingConf = currentConf;
		} else {
			try {

				//读取新试图使用的配置文件
				if (!path.endsWith(File.separator))
					path = path + File.separator;

				usingConf = Configuration.getConfigFromFile(path + fileName);
			} catch (FileNotFoundException notFoundEx) {
				notFoundEx.printStackTrace();
				request.setAttribute("message", "系统在WEB-INF目录下找不到配置文件" + StringTools.toHtmlElementValue(fileName));
				request.setAttribute("back_url", "ShowCurrentConfig.pfm?fileName=" + fileName);
				return next;
			} catch (Exception ex) {
				ex.printStackTrace();
				request.setAttribute("message", ex.getMessage());
				request.setAttribute("back_url", "ShowCurrentConfig.pfm?fileName=" + fileName);
				return next;
			}
		}

		// Reached when configuration.xml was chosen but could not be read, since that branch does
		// not try to load it again.
		if (usingConf == null) {
			request.setAttribute("message", "指定配置文件不存在");
			return next;
		}

		// A failed test stops here, before any rename, so the existing configuration.xml stays in
		// effect.
		try {
			ConnectionManager.getInstance().testConnection(usingConf);
		} catch (Exception ex) {
			request.setAttribute("message", "数据库连接失败");
			return next;
		}

		//备份当前配置文件,且当前配置文件不同于将启用的配置文件时
		if (currentConf != null && usingConf != currentConf) {

			// Refused because the backup file name is built from the current file's saveExt.
			if (StringTools.isBlankStr(currentConf.getSaveExt())) {
				request.setAttribute("message", "当前配置文件的文件存储备份的后缀名为空，不能被备份。请设置并保存后再进行该操作");
				return next;
			}

			// A chosen file that bears the backup's name is moved aside first, so the backup does not
			// delete it.
			if (isTheSamePath(path + "configuration.xml_" + currentConf.getSaveExt(), path + fileName)) {
				// Example: with saveExt bak and fileName configuration.xml_bak, the chosen file
				// becomes configuration.xml_bak.tmp and fileName follows it, so the later rename
				// into configuration.xml still finds it.
				new File(path + fileName).renameTo(new File(path + fileName + ".tmp"));
				fileName = fileName + ".tmp";
			}

			// The current configuration.xml becomes configuration.xml_<saveExt>; this has to
			// happen before the chosen file is renamed onto configuration.xml.
			File file = new File(path + "configuration.xml");
			File file1 = new File(path + "configuration.xml_" + currentConf.getSaveExt());
			// An older backup of the same name is deleted first so the rename below can take its
			// place.
			if (file1.exists())
				file1.delete();
			file.renameTo(new File(path + "configuration.xml_" + currentConf.getSaveExt()));
		}

		//当仅选定的配置文件不同于当前的配置文件时,将启用所选定的配置文件
		if (usingConf != null && !"configuration.xml".equals(fileName)) {
			// fileName may already carry .tmp from the step above; after this rename the chosen
			// file exists only as configuration.xml.
			File file = new File(path + fileName);
			file.renameTo(new File(path + "configuration.xml"));
		}

		// 发布配置文件到相应的目录下
		String configDir = getConfigDirecory();
		// When the class root is WEB-INF itself the copy is skipped; otherwise syscomponent.xml is
		// copied along with configuration.xml to the same directory.
		if (!isTheSamePath(configDir, path)) {
			FileTool tools = new FileTool();

			tools.copyFile(path + "configuration.xml", configDir + "configuration.xml");
			tools.copyFile(path + "syscomponent.xml", configDir + "syscomponent.xml");
		}

		//调用Configuration中静态方法
		Configuration.refresh();

		synchronized (A_DbManager.DEFAULT_DATABASE) {
			// DEFAULT_DATABASE is read from the refreshed configuration, so this must follow
			// Configuration.refresh().
			A_DbManager.DEFAULT_DATABASE = Configuration.getInstance().getDb_Type();
		}

		// The pool is rebuilt after the database type is updated; the object, data and template
		// caches are refreshed after it.
		ConnectionManager.refreshDbPool();

		// 调用refresh方法,刷新该缓存的相关参数
		ObjectCache.getInstance().refresh();

		// 调用refresh方法,刷新该缓存的相关参数
		DataEngine.getInstance().refresh();

		// 调用refresh方法,刷新该缓存的相关参数
		TemplateEngine.getInstance().refresh();

		request.setAttribute("message", "成功启用指定的配制文件");
		request.setAttribute("back_url", "ShowCurrentConfig.pfm");

		return next;
	}

	/*
	 * 判断指定的文件名是否位于给定目录之下
	 */
	private boolean isInConfigDir(String dir, String fileName) {
		if (fileName == null)
			return false;
		try {
			// Canonical paths resolve . and .. segments, so a name climbing out of dir fails the
			// prefix test. The separator appended to base keeps a sibling directory whose name
			// merely starts with the same text from passing. A null name or any exception gives
			// false.
			String base = new File(dir).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return new File(dir, fileName).getCanonicalPath().startsWith(base);
		} catch (Exception ex) {
			return false;
		}
	}

	/*
	 * 判断两个字符串表示的地址是否相同
	 */
	private boolean isTheSamePath(String path1, String path2) {

		// Compares canonical forms, so paths that differ only in separators or . and .. segments
		// still match; a failure while canonicalising gives false.
		File file1 = new File(path1);
		File file2 = new File(path2);

		if (file1 == null || file2 == null)
			return false;

		try {
			return file1.getCanonicalPath().equals(file2.getCanonicalPath());
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Turns the class root URL into a file path. For example, "file:/C:/app/classes/" becomes
	 * "C:/app/classes/" on Windows, and "file:/app/classes/" becomes "/app/classes/" elsewhere.
	 * Only "%20" is decoded. The result is joined directly to file names, so it is expected to end
	 * with a separator.
	 */
	private String getConfigDirecory() throws Exception {

		String rootClassPath = Configuration.getRootPath(this);
		//去掉“file:/”
		if (rootClassPath.startsWith("file:/"))
			rootClassPath = rootClassPath.substring(File.separatorChar == '\\' ? 6 : 5);

		rootClassPath = rootClassPath.replaceAll("%20", " ");
		// When the path holds a forward slash, any backslashes are turned into File.separator;
		// forward slashes are left as they are.
		if (rootClassPath.indexOf("/") != -1)
			rootClassPath = filterChar(rootClassPath, '\\');

		return rootClassPath;

	}

	/**
	 * Copies text, writing File.separator in place of each occurrence of target; on Windows with
	 * target '\\' the text comes back unchanged, and empty text gives an empty string.
	 */
	public String filterChar(String text, char target) {

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == target) {
				sb.append(File.separator);
			} else {
				sb.append(text.charAt(i));
			}
		}

		return sb.toString();
	}

	/**
	 * Parses the file and returns the name attribute of its root element, which is an empty string
	 * when the attribute is absent. Any read or parse failure is logged and gives null, and the
	 * stream is closed in finally either way.
	 */
	private String getConfigName(String fileName) {

		FileInputStream input = null;

		try {
			input = new FileInputStream(fileName);
			InputSource xmlInp = new InputSource(input);

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// 不解析外部实体
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();

			Document doc = parser.parse(xmlInp);
			Element root = doc.getDocumentElement();

			return root.getAttribute("name");

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception ex) {
				}
			}
		}

	}

	/**
	 * Loads the file named by fileName for the editing view and adds the file list. Passing true
	 * means no placeholder entry for configuration.xml is added; a name outside WEB-INF or an
	 * unreadable file switches to Message.view.
	 */
	private String showSpecifyConfig(HttpServletRequest request, ServletContext application) {
		String next = "ShowCurrentConfig.view";

		String fileName = request.getParameter("fileName");
		Configuration conf = null;

		try {

			//获得WEB-INF的目录路径
			String path = application.getRealPath("/WEB-INF");
			if (!path.endsWith(File.separator))
				path = path + File.separator;

			if (!isInConfigDir(path, fileName))
				throw new FileNotFoundException(fileName);

			conf = Configuration.getConfigFromFile(path + fileName);
		} catch (FileNotFoundException notFoundEx) {
			notFoundEx.printStackTrace();
			next = "Message.view";
			request.setAttribute("message", "系统在WEB-INF目录下找不到配置文件" + StringTools.toHtmlElementValue(fileName));
			request.setAttribute("back_url", "ShowCurrentConfig.pfm?fileName=" + fileName);
			return next;
		} catch (Exception ex) {
			ex.printStackTrace();
			next = "Message.view";
			request.setAttribute("message", ex.getMessage());
			request.setAttribute("back_url", "ShowCurrentConfig.pfm?fileName=" + fileName);
			return next;
		}

		request.setAttribute("conf", conf);
		getAllConfigFile(request, application, true);

		return next;
	}

	/**
	 * Shows configuration.xml read fresh from WEB-INF. If it is missing, the in-memory
	 * Configuration.getInstance() is shown instead, and isIncConf false makes the list start with
	 * a placeholder for configuration.xml; other read errors go to Message.view.
	 */
	private String showConfiguration(HttpServletRequest request, ServletContext application) {

		boolean isIncConf = true;

		String next = "ShowCurrentConfig.view";

		Configuration conf = null;

		try {

			//获得WEB-INF的目录路径
			String path = application.getRealPath("/WEB-INF");
			if (!path.endsWith(File.separator))
				path = path + File.separator;

			conf = Configuration.getConfigFromFile(path + "configuration.xml");

			request.setAttribute("conf", conf);

		} catch (FileNotFoundException notFoundEx) {
			notFoundEx.printStackTrace();
			request.setAttribute("message", "系统在WEB-INF目录下找不到配置文件configuration.xml，使用当前正在使用的配置文件");
			request.setAttribute("conf", Configuration.getInstance());
			isIncConf = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			next = "Message.view";
			request.setAttribute("message", ex.getMessage());
			return next;
		}

		getAllConfigFile(request, application, isIncConf);

		return next;
	}

	/**
	 * Builds the list attribute as {display name, file name} pairs for each WEB-INF entry whose
	 * name starts with configuration.xml, which includes backups such as configuration.xml_bak.
	 * Files with no readable or non-empty name are numbered in listing order: the first two become
	 * 无名称1 and 无名称2.
	 */
	private void getAllConfigFile(HttpServletRequest request, ServletContext application, boolean isIncConf) {

		ArrayList configFiles = new ArrayList();

		//获得WEB-INF的目录路径
		String path = application.getRealPath("/WEB-INF");
		if (!path.endsWith(File.separator))
			path = path + File.separator;

		File file = new File(path);

		// 不存在configuration.xml配置文件时
		if (!isIncConf)
			configFiles.add(new String[] { "当前使用配制", "configuration.xml" });

		if (file.exists()) {
			String[] fileNames = file.list();

			int unnamedCount = 1;
			for (int i = 0; i < fileNames.length; i++) {
				if (fileNames[i].startsWith("configuration.xml")) {
					String name = getConfigName(path + fileNames[i]);
					if (name == null || name.equals(""))
						name = "无名称" + (unnamedCount++);

					configFiles.add(new String[] { name, fileNames[i] });
				}
			}
		}

		request.setAttribute("list", configFiles);

	}

	/**
	 * Plain Save: writes back to the file named by the fileName parameter.
	 */
	private String saveToConfigFile(HttpServletRequest request, ServletContext application) {
		return saveToConfigFile(request, application, false);
	}

	/**
	 * Rebuilds the whole XML document from request parameters and writes it under WEB-INF. Save As
	 * targets configuration.xml_<saveExt> instead, so saveExt bak writes configuration.xml_bak. A
	 * save leaves the running configuration unchanged until refreshConfigFile activates a file.
	 */
	private String saveToConfigFile(HttpServletRequest request, ServletContext application, boolean isSaveAs) {

		String next = "Message.view";

		StringBuffer buf = new StringBuffer();

		String fileName = null;

		// Most text parameters pass through toHtmlElementValue before being placed in element text
		// or attributes; webServer, contentLength, dateFormat, dataBase_Type, dbVersion,
		// dataBase_Url and language are used as received.
		String currentFileName = StringTools.toHtmlElementValue(request.getParameter("fileName"));
		String name = StringTools.toHtmlElementValue(request.getParameter("configName"));
		//用于设置备份当前文件的后缀
		String saveExt = StringTools.toHtmlElementValue(request.getParameter("saveExt"));

		//用于设置配置文件是否支持手机
		String mobile = StringTools.toHtmlElementValue(request.getParameter("mobile"));

		//网页所采用的编码方式
		String saveEncoding = StringTools.toHtmlElementValue(request.getParameter("saveEncoding"));
		//网页的content内容参数
		String contentEncoding = StringTools.toHtmlElementValue(request.getParameter("contentEncoding"));

		if (isSaveAs)
			fileName = "configuration.xml_" + saveExt;
		else
			fileName = currentFileName;

		// Boolean.valueOf is true only for a case-insensitive "true", so an absent checkbox gives
		// false.
		String debug = (Boolean.valueOf(request.getParameter("debug")).booleanValue() ? "true" : "false");
		String organizeName = StringTools.toHtmlElementValue(request.getParameter("organizeName"));

		String codePath = StringTools.toHtmlElementValue(request.getParameter("codePath"));
		if (!StringTools.isBlankStr(codePath))
			codePath = Tools.replacePathchar(codePath);

		String webServer = request.getParameter("webServer");
		String contentLength = request.getParameter("contentLength");
		String appSubDir = StringTools.toHtmlElementValue(request.getParameter("appSubDir"));
		if (appSubDir.equals("engine")) {
			appSubDir = "/";
		}
		String dateFormat = request.getParameter("dateFormat");
		String dataBind = (Boolean.valueOf(request.getParameter("bindingMode")).booleanValue() ? "true" : "false");
		String permissionClass = StringTools.toHtmlElementValue(request.getParameter("permissionClass"));

		String dataBase_Type = request.getParameter("dataBase_Type");
		String dbVersion = request.getParameter("dbVersion");

		String connection_Type = request.getParameter("connection_Type");
		String jndi = StringTools.toHtmlElementValue(request.getParameter("jndi"));

		String dataBase_Driver = StringTools.toHtmlElementValue(request.getParameter("dataBase_Driver"));
		String dataBase_Url = request.getParameter("dataBase_Url");
		String dataBase_User = StringTools.toHtmlElementValue(request.getParameter("dataBase_User"));
		String dataBase_Password = StringTools.toHtmlElementValue(request.getParameter("dataBase_Password"));

		// 设置的语言属性
		String language = request.getParameter("language");

		/*
		 * 当网页中传递的密码字符串为8个*号时，说明用户没有修改密码，沿用原配置文件中的密码
		 */
		if (dataBase_Password.equals("********")) {
			Configuration conf = null;

			//获得WEB-INF的目录路径
			String path = application.getRealPath("/WEB-INF");
			//检查是否指定了文件名
			if (currentFileName == null) {
				request.setAttribute("message", "指定的配置文件不存在");
				return next;
			}
			try {

				//读取当前配置文件的信息
				if (!path.endsWith(File.separator))
					path = path + File.separator;

				if (!isInConfigDir(path, currentFileName))
					throw new FileNotFoundException(currentFileName);

				conf = Configuration.getConfigFromFile(path + currentFileName);
				// The kept password comes from the file being edited, not from the running
				// configuration.
				dataBase_Password = conf.getDb_Password();
			} catch (FileNotFoundException notFoundEx) {
				notFoundEx.printStackTrace();
				next = "Message.view";
				request.setAttribute("message", "系统在WEB-INF目录下找不到配置文件" + StringTools.toHtmlElementValue(currentFileName));
				request.setAttribute("back_url", "ShowCurrentConfig.pfm");
				return next;
			} catch (Exception ex) {
				ex.printStackTrace();
				request.setAttribute("message", "保存配置文件失败<br>" + StringTools.toHtmlElementValue(ex.getMessage()));
				request.setAttribute("back_url", "ShowSpecifyConfig.pfm?fileName=" + currentFileName);
				return next;
			}
		}

		// 连接方式为4且选择使用连接池时，加上连接池标志位
		if (Integer.parseInt(connection_Type) == Configuration.CONNECTION_TYPE_EXTERNAL) {
			// The _dbpool flag is OR-ed into the numeric type, so the stored value carries both
			// the external type and the pool bit. A missing or non-numeric connection_Type makes
			// Integer.parseInt throw, and that exception leaves this method uncaught.
			boolean isUseDbPoolClass = Boolean.valueOf(request.getParameter("_dbpool")).booleanValue();
			if (isUseDbPoolClass)
				connection_Type = String.valueOf(Integer.parseInt(connection_Type) | Configuration.CONNECTION_TYPE_DB_POOL);
		}

		// The header declares the encoding Tools.writerTextFile writes in (the running saveEncoding).
		buf.append("<?xml version=\"1.0\" encoding=\"" + Configuration.getInstance().getSaveEncoding() + "\" ?>\r\n");
		buf.append("<!--系统全局配置文件-->\r\n");
		// name and saveExt are written even when empty; saveExt later names the backup that
		// refreshConfigFile makes.
		buf.append("<Config name=\"").append(name).append("\" saveExt=\"").append(saveExt).append("\"");

		//编码方式不为gbk且不为空时，才添加该属性
		if (!"gbk".equalsIgnoreCase(saveEncoding) && !"".equals(saveEncoding))
			buf.append(" saveEncoding=\"").append(saveEncoding).append("\"");
		//编码方式不为gbk且不为空时，才添加该属性
		if (!"gbk".equalsIgnoreCase(contentEncoding) && !"".equals(contentEncoding))
			buf.append(" contentEncoding=\"").append(contentEncoding).append("\"");

		if ("true".equals(mobile))
			buf.append(" mobile=\"true\"");

		buf.append(">\r\n");

		buf.append(" <Debug>").append(debug).append("</Debug>\r\n");
		buf.append(" <OrganizeName>").append(organizeName).append("</OrganizeName>\r\n");
		buf.append(" <!--通用代码的存储位置-->\r\n");
		buf.append(" <CodePath>").append(codePath).append("</CodePath>\r\n");

		buf.append(" <WebServer>").append(webServer).append("</WebServer>\r\n");
		buf.append(" <ContentLength>").append(contentLength).append("</ContentLength>\r\n");
		buf.append(" <AppSubDir>").append(appSubDir).append("</AppSubDir>\r\n");
		buf.append(" <!--时间格式定义-->\r\n");
		buf.append(" <DateFormat>").append(dateFormat).append("</DateFormat>\r\n");
		buf.append(" <!--权限接口实现类-->\r\n");
		buf.append(" <RoleClass>").append(permissionClass).append("</RoleClass>\r\n");
		buf.append(" <!--模板采用数据绑定方式-->\r\n");
		buf.append(" <DataBind>").append(dataBind).append("</DataBind>\r\n");
		buf.append(" <!--数据库的配置-->\r\n");
		buf.append(" <DataBase>\r\n");
		buf.append("   <DataBase-Type");
		if (dbVersion != null && !dbVersion.trim().equals(""))
			buf.append(" version=\"").append(dbVersion).append("\"");
		buf.append(">").append(dataBase_Type).append("</DataBase-Type>\r\n");
		buf.append("   <Connection-Type>").append(connection_Type).append("</Connection-Type>\r\n");
		buf.append("   <Jndi>").append(jndi).append("</Jndi>\r\n");
		buf.append("   <DataBase-Driver>").append(dataBase_Driver).append("</DataBase-Driver>\r\n");
		// The CDATA section lets characters such as & in a JDBC URL stand unescaped.
		buf.append("   <DataBase-Url><![CDATA[").append(dataBase_Url).append("]]></DataBase-Url>\r\n");
		buf.append("   <DataBase-User>").append(dataBase_User).append("</DataBase-User>\r\n");
		// This is either the submitted password or, when ******** was submitted, the one read back
		// above.
		buf.append("   <DataBase-Password>").append(dataBase_Password).append("</DataBase-Password>\r\n");
		buf.append(" </DataBase>\r\n");

		//当语言属性不为空且不为"zh_cn"时，在配制文件中加入该属性
		if (language != null && !language.trim().equals("") && !"zh_cn".equals(language))
			buf.append("  <Language>").append(language).append("</Language>\r\n");

		buf.append("</Config>\r\n");

		try {
			String path = application.getRealPath("/WEB-INF");
			if (!path.endsWith(File.separator))
				path = path + File.separator;

			// A target that resolves outside WEB-INF is reported through the catch like any other
			// write failure.
			if (!isInConfigDir(path, fileName))
				throw new FileNotFoundException(fileName);

			// Both outcomes return Message.view with a back_url to the file just written.
			Tools.writerTextFile(path + fileName, buf.toString());

			request.setAttribute("message", "成功保存配置文件");
			request.setAttribute("back_url", "ShowSpecifyConfig.pfm?fileName=" + fileName);
		} catch (Exception ex) {
			ex.printStackTrace();

			request.setAttribute("message", "保存配置文件失败<br>" + StringTools.toHtmlElementValue(ex.getMessage()));
			request.setAttribute("back_url", "ShowSpecifyConfig.pfm?fileName=" + fileName);
		}

		return next;
	}

}
