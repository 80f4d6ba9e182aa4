/*
 * Collects ids to export under type numbers, where each type picks a row of DEFINITION holding an
 * XML tag and a handler class name, then asks each handler for its XML and joins the results into
 * one document. Import walks the same tags in a file and hands each child node to a fresh handler
 * on one shared connection, committing once at the end. The static servlet methods require a
 * super-admin Operator in the session, then either upload and import a file or turn request
 * parameters into an export sent back as an attachment. A template import also records imported
 * objects in tableObjects, so that tableMaker can create or synchronize database tables
 * afterwards.
 */
package net.zalrovia.impexp;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.zalrovia.manager.TableManager;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.upload.SingleFileUpload;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class ExportImport implements I_ImpExpConstant,Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Keys are "type_id", so adding the same id twice under the same type is ignored, while the
	 * same id under another type is kept; only the keys are read.
	 */
	private HashMap allExpObj = new HashMap();

	/**
	 * Maps each DEFINITION tag to the ids added under it, in insertion order. Export walks
	 * DEFINITION rather than this map, so the order of sections in the output follows DEFINITION.
	 */
	private LinkedHashMap values = new LinkedHashMap();

	/**
	 * Gathers error text from this class and from every handler, each entry prefixed with CRLF;
	 * the servlet methods treat any non-empty text as failure.
	 */
	private StringBuffer alertMessage = new StringBuffer();

	public StringBuffer getAlertMessage() {
		return this.alertMessage;
	}

	/**
	 * type is 1-based: type 3 uses DEFINITION[2][0] as its tag. For example, add(4,"12") twice
	 * stores "12" once, but add(3,"12") stores it again under the other tag. A type above
	 * DEFINITION.length is dropped with no message.
	 */
	public void add(int type, String id) {
		if (type <= DEFINITION.length) {
			if (!this.allExpObj.containsKey(type + "_" + id)) {
				String tag = DEFINITION[type - 1][0];
				ArrayList list = (ArrayList) this.values.get(tag);
				if (list == null) {
					list = new ArrayList();
					this.values.put(tag, list);
				}
				list.add(id);
				this.allExpObj.put(type + "_" + id, id);
			} else {
				return;
			}
		}
	}

	/**
	 * A node name matching no row gives null, and import then skips that node, which also covers
	 * whitespace text and comments between top-level elements.
	 */
	private String findClass(String tag) {
		for (int i = 0; i < DEFINITION.length; i++) {
			if (tag.equals(DEFINITION[i][0])) {
				return DEFINITION[i][1];
			}
		}
		return null;
	}

	public void importFromXmlFile(String file) throws Exception {
		importFromXmlFile(file, null);
	}

	/**
	 * Each handler's addObjectCache adds to this list after a successful import, and tableMaker
	 * reads it afterwards.
	 */
	private ArrayList tableObjects = new ArrayList();

	// 导入
	public void importFromXmlFile(String file, Connection outerConn)
			throws Exception {
		// When no connection is passed in, one is opened here and closed in finally. A caller's
		// connection stays open, but its autocommit is switched off and this method commits or
		// rolls back on it.
		FileInputStream inputStream = null;
		Connection conn = outerConn;
		try {
			if (outerConn == null) {
				conn = net.sylaria.common.ConnectionManager.getInstance()
						.getConnection();
			}
			net.sylaria.common.ConnectionManager.setAutoCommit(conn, false);

			inputStream = new FileInputStream(file);
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// 禁止 DOCTYPE 与外部实体，防止 XXE
			docBuilderFactory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilderFactory.setXIncludeAware(false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
			// The second argument to parse is the system id; the character encoding comes from the
			// file's own XML declaration, which exportToXmlString writes as gbk.
			Document doc = parser.parse(inputStream, "gbk");
			Element root = doc.getDocumentElement();
			root.normalize();
			NodeList allNodes = root.getChildNodes();
			Node tempNode = null;
			// Each top-level element whose name matches a DEFINITION tag gets a new handler, and
			// each of its child nodes is parsed and imported in document order.
			for (int i = 0; i < allNodes.getLength(); i++) {
				tempNode = allNodes.item(i);
				String className = findClass(tempNode.getNodeName());
				if (className != null && !className.trim().equals("")) {
					A_ImpExpObject imp = (A_ImpExpObject) Class.forName(
							className).newInstance();
					NodeList subNodes = tempNode.getChildNodes();
					for (int j = 0; j < subNodes.getLength(); j++) {
						Object o = imp.getObjectFromXmlNode(subNodes.item(j));
						// The connection is set only after getObjectFromXmlNode has run, so
						// parsing must not depend on it.
						imp.setConnection(conn);
						// Stops at the first failed object and rolls back what was imported so far.
						// The alert message is the only sign of failure.
						if (A_ImpExpObject.IMPORT_FAILURE == imp
								.importFromObject(o)) {
							if (imp.getAlertMessage().length() > 0) {
								alertMessage.append("\r\n").append(
										imp.getAlertMessage());
							}
							net.sylaria.common.ConnectionManager.rollback(conn);
							return;
						}
						// Only objects that imported successfully are cached for tableMaker.
						imp.addObjectCache(tableObjects);
					}
				}
			}
			// One commit covers every section, so objects imported early are not kept if a later
			// one fails or throws.
			net.sylaria.common.ConnectionManager.commit(conn);
		} catch (SAXParseException ex0) {
			throw ex0;
		} catch (Exception ex) {
			net.sylaria.common.ConnectionManager.rollback(conn);
			ex.printStackTrace();
			alertMessage.append("\r\n").append(ex.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
			// Only a connection this method opened is closed; the caller keeps ownership of its
			// own.
			if (outerConn == null) {
				net.sylaria.common.ConnectionManager.close(conn);
			}

		}
	}

	public void exportToXmlFile(String fileName) throws Exception {
		exportToXmlFile(fileName, null);
	}

	// 导出数据描述文件
	public void exportToXmlFile(String fileName, Connection conn)
			throws Exception {
		// An export failure returns "" with the reason in alertMessage, and then no file is
		// written.
		String content = exportToXmlString(conn);
		if (!content.equals("")) {
			Tools.writerTextFile(fileName, content);
		}
	}

	/**
	 * Each id gets a newly created handler. For example, ids "5" and "7" under one tag give that
	 * tag wrapped around the XML for 5 and then 7. A tag whose handlers all return blank is left
	 * out, and if nothing was added the result is only the declaration and an empty Imports
	 * element.
	 */
	public String exportToXmlString(Connection outerConn) throws Exception {
		StringBuffer xml = new StringBuffer();
		Connection conn = outerConn;
		try {
			if (outerConn == null) {
				conn = net.sylaria.common.ConnectionManager.getInstance()
						.getConnection();
			}
			for (int j = 0; j < DEFINITION.length; j++) {
				ArrayList list = (ArrayList) this.values.get(DEFINITION[j][0]);
				if (list != null) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < list.size(); i++) {
						A_ImpExpObject o = (A_ImpExpObject) Class.forName(
								DEFINITION[j][1]).newInstance();
						o.setConnection(conn);
						String content = o
								.getExportXmlString((String) list.get(i));
						if (content != null && !content.trim().equals("")) {
							sb.append(content);
						}

						// Handler alert text is collected even when the handler returned content,
						// so an export with partial failures still returns a document.
						if (o.getAlertMessage().length() > 0) {
							alertMessage.append("\r\n").append(
									o.getAlertMessage());
						}
					}

					if (sb.length() > 0) {
						xml.append("<").append(DEFINITION[j][0]).append(">");
						xml.append(sb);
						xml.append("</").append(DEFINITION[j][0]).append(">");
					}
				}
			}
			xml.insert(0,
					"<?xml version=\"1.0\" encoding=\"gbk\" ?><Imports>");
			xml.append("</Imports>");
		} catch (Exception ex) {
			ex.printStackTrace();
			alertMessage.append("\r\n").append(ex.getMessage());
			return "";
		} finally {
			if (outerConn == null) {
				net.sylaria.common.ConnectionManager.close(conn);
			}
		}
		return xml.toString();

	}

	/**
	 * Template upload: after the permission check, one uploaded file is saved under
	 * WEB-INF/fileupload and imported on a connection this method owns. Tables are built only when
	 * the import left no alert text. Every outcome ends on the message page.
	 */
	public static void importTemplateFromXmlFile(HttpServletRequest request,
			HttpServletResponse response) {
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		String message = null;
		if (opt == null) {
			message = "系统超时，请重新登录访问！";
		} else if (!opt.isSuperAdminUser()) {
			message = "当前用户没有此操作权限！";
		}
		if (message != null) {
			request.setAttribute("message", message);
			try {
				request.getRequestDispatcher("/sysadmin/message.jsp")
						.forward(request, response);
			} catch (Exception e) {
			}
			return;
		}
		Connection conn = null;
		String path = request.getSession().getServletContext()
				.getRealPath("/WEB-INF/");
		// The real path may or may not end with a separator, so one is added before the folder
		// name.
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		path += "fileupload";
		String fileName = null;
		try {
			Tools.createFolder(path);
			SingleFileUpload fieUpload = new SingleFileUpload(path);
			fieUpload.doUpload(request);
			fileName = fieUpload.getFileName();

			ExportImport imp = new ExportImport();
			// The separator is appended only after the uploader was given the folder, so path +
			// fileName names the uploaded file both for the import and for the delete in finally.
			path += File.separator;
			conn = ConnectionManager.getInstance().getConnection();
			imp.importFromXmlFile(path + fileName, conn);
			if (imp.alertMessage.length() > 0) {
				request.setAttribute("message",
						StringTools.toHtmlString(imp.alertMessage.toString()));
				request.setAttribute("back_url", request.getContextPath()
						+ "/sysadmin/emptytemplatedefine.jsp");
			} else {
				// This runs after importFromXmlFile has already committed, so a table-building
				// failure leaves the imported definitions in place and is only reported.
				imp.tableMaker(conn);
				if (imp.alertMessage.length() > 0) {
					request.setAttribute("message",
							"成功导入模板文件，自动创建数据失败"
									+ imp.alertMessage.toString());
					request.setAttribute("back_url", request.getContextPath()
							+ "/sysadmin/emptytemplatedefine.jsp");
				} else {
					request.setAttribute("javascript",
							"alert(\"成功导入模板文件\");parent.location=\""
									+ request.getContextPath()
									+ "/sysadmin/TemplateManage.pfm\"");
				}
			}
			// Runs whenever no exception was thrown, including when the import reported alert
			// text. It reloads configuration and the default database type, then refreshes
			// ObjectCache, DataEngine and TemplateEngine.
			net.sylaria.util.Configuration.refresh();
			synchronized (A_DbManager.DEFAULT_DATABASE) {
				net.sylaria.common.A_DbManager.DEFAULT_DATABASE = net.sylaria.util.Configuration
						.getInstance().getDb_Type();
			}
			net.gartania.engine.cache.ObjectCache.getInstance().refresh();
			net.gartania.engine.DataEngine.getInstance().refresh();
			net.gartania.engine.TemplateEngine.getInstance().refresh();
		} catch (SAXParseException ex0) {
			request.setAttribute("message", "导入文件格式解析错误");
			request.setAttribute("back_url", request.getContextPath()
					+ "/sysadmin/emptytemplatedefine.jsp");
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", ex.getMessage());
		} finally {
			// Whatever the outcome, the connection is closed and the uploaded file deleted before
			// the message page is forwarded.
			ConnectionManager.close(conn);
			Tools.deleteFile(path + fileName);
		}
		try {
			request.getRequestDispatcher("/sysadmin/message.jsp").forward(
					request, response);
		} catch (Exception e) {
		}
	}

	/**
	 * Same permission check, upload and import as importTemplateFromXmlFile, but with no table
	 * step or cache refresh; the back link is set for every outcome.
	 */
	public static void importCodeFromXmlFile(HttpServletRequest request,
			HttpServletResponse response) {
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		String message = null;
		if (opt == null) {
			message = "系统超时，请重新登录访问！";
		} else if (!opt.isSuperAdminUser()) {
			message = "当前用户没有此操作权限！";
		}
		if (message != null) {
			request.setAttribute("message", message);
			try {
				request.getRequestDispatcher("/sysadmin/message.jsp")
						.forward(request, response);
			} catch (Exception e) {
			}
			return;
		}
		Connection conn = null;
		String path = request.getSession().getServletContext()
				.getRealPath("/WEB-INF/");
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		path += "fileupload";
		String fileName = null;
		try {
			Tools.createFolder(path);
			SingleFileUpload fieUpload = new SingleFileUpload(path);
			fieUpload.doUpload(request);
			fileName = fieUpload.getFileName();
			ExportImport imp = new ExportImport();
			path += File.separator;
			conn = ConnectionManager.getInstance().getConnection();
			imp.importFromXmlFile(path + fileName, conn);
			if (imp.alertMessage.length() > 0) {
				request.setAttribute("message",
						StringTools.toHtmlString(imp.alertMessage.toString()));
			} else {
				request.setAttribute("message", "成功导入数据字典");
			}
		} catch (SAXParseException ex0) {
			request.setAttribute("message", "导入文件格式解析错误");
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", ex.getMessage());
		} finally {
			ConnectionManager.close(conn);
			Tools.deleteFile(path + fileName);
		}
		try {
			request.setAttribute("back_url", request.getContextPath()
					+ "/sysadmin/emptycodedefine.jsp");
			request.getRequestDispatcher("/sysadmin/message.jsp").forward(
					request, response);
		} catch (Exception e) {
		}
	}

	/**
	 * Table names from the data source, loaded on the first TableDefine and reused for the rest of
	 * this instance, so tables built earlier in the same run are not in it.
	 */
	private HashMap tables = null;

	/**
	 * For each cached TableDefine, a table whose lower-cased English name is absent is built by
	 * id, and any message returned is appended. An existing table has its fields synchronized over
	 * the id range read from UserTableField_sys: field ids 40 to 45 give synchronizeTableField(39,
	 * 45, empty).
	 */
	private void tableMaker(Connection conn) throws Exception {
		HashMap empty = new HashMap();
		if (this.tableObjects.size() > 0) {
			for (int i = 0; i < tableObjects.size(); i++) {
				Object o = tableObjects.get(i);
				if (o instanceof net.zalrovia.eo.dbtable.TableDefine) {
					net.zalrovia.eo.dbtable.TableDefine _table = (net.zalrovia.eo.dbtable.TableDefine) o;
					TableManager tm = TableManager.getInstance();
					tm.setConnection(conn);
					if (tables == null) {
						tables = tm.getDataSourceTableNames();
					}
					if (!tables.containsKey(_table.getEglName().toLowerCase())) {
						String msg = tm.buildTable(_table.getId());
						if (msg != null) {
							alertMessage.append(msg);
						}
					} else {
						int fieldId = -1, fieldId1 = -1;
						StringBuffer sqlBuf = new StringBuffer();
						sqlBuf.append(
								"Select min(Id),max(Id) from UserTableField_sys where TableId=")
								.append(_table.getId());
						ResultSet rs = conn.createStatement().executeQuery(
								sqlBuf.toString());
						if (rs.next()) {
							fieldId = rs.getInt(1);
							fieldId1 = rs.getInt(2);
						}
						rs.getStatement().close();

						if (fieldId != -1) {
							tm.synchronizeTableField(fieldId - 1, fieldId1,
									empty);
						}
					}
				}
			}
		}
	}

	/**
	 * Template download: requires a super-admin and at least one temp_Ids value. Each parameter
	 * group is added under a fixed type number, and the export is written to the response as an
	 * XML attachment.
	 */
	public static void downloadTemplate(HttpServletRequest request,
			HttpServletResponse response) {
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		String message = null;
		if (opt == null) {
			message = "系统超时，请重新登录访问！";
		} else if (!opt.isSuperAdminUser()) {
			message = "当前用户没有此操作权限！";
		}
		if (message != null) {
			request.setAttribute("message", message);
			try {
				request.getRequestDispatcher("/sysadmin/message.jsp")
						.forward(request, response);
			} catch (Exception e) {
			}
			return;
		}
		ExportImport exp = new ExportImport();

		String tpIds = null;
		String temp_Ids[] = request.getParameterValues("temp_Ids");
		// tpIds joins the selected template ids with "_" to build the file name: ids 3 and 8 give
		// "3_8", and the name ends in "3_8.xml".
		if (temp_Ids != null && temp_Ids.length > 0) {
			for (int i = 0; i < temp_Ids.length; i++) {
				if (tpIds != null) {
					tpIds += "_";
				} else {
					tpIds = "";
				}
				exp.add(4, temp_Ids[i]);
				tpIds += temp_Ids[i];
			}
		} else {
			request.setAttribute("message", "未选择指定的模板");
			try {
				request.getRequestDispatcher("/sysadmin/message.jsp").forward(
						request, response);
			} catch (Exception e) {
			}
			return;
		}

		String tcList[] = request.getParameterValues("tcList");
		if (tcList != null && tcList.length > 0) {
			for (int i = 0; i < tcList.length; i++) {
				exp.add(3, tcList[i]);
			}
		}

		String db[] = request.getParameterValues("db");
		if (db != null && db.length > 0) {
			for (int i = 0; i < db.length; i++) {
				// Each db id is added under both type 1 and type 2.
				exp.add(1, db[i]);
				exp.add(2, db[i]);
			}
		}
		String list[] = request.getParameterValues("list");
		if (list != null && list.length > 0) {
			for (int i = 0; i < list.length; i++) {
				exp.add(6, list[i]);
			}
		}
		String unit[] = request.getParameterValues("unit");
		if (unit != null && unit.length > 0) {
			for (int i = 0; i < unit.length; i++) {
				exp.add(8, unit[i]);
			}
		}
		String cList[] = request.getParameterValues("cList");
		if (cList != null && cList.length > 0) {
			for (int i = 0; i < cList.length; i++) {
				exp.add(5, cList[i]);
			}
		}
		String cUnit[] = request.getParameterValues("cUnit");
		if (cUnit != null && cUnit.length > 0) {
			for (int i = 0; i < cUnit.length; i++) {
				exp.add(7, cUnit[i]);
			}
		}

		// Here codes is one parameter split on CRLF, one id per line; downloadCode splits the same
		// parameter on ";".
		String _codes = request.getParameter("codes");
		if (_codes != null) {
			String[] codes = _codes.split("\r\n");
			for (int i = 0; i < codes.length; i++) {
				exp.add(9, codes[i]);
			}
		}

		String name = "导出模板_" + tpIds + ".xml";

		try {
			// Passing null makes the export open and close its own connection. A failed export
			// does not throw: it returns "", and that is what gets written as the file body.
			String fileContent = exp.exportToXmlString(null);
			response.setContentType("text/xml");
			response.addHeader("Content-Disposition", "attachment; filename=\""
					+ StringTools.u2a(name) + "\"");
			PrintWriter out = response.getWriter();
			out.print(fileContent);
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", ex.getMessage());
			try {
				request.getRequestDispatcher("/sysadmin/message.jsp").forward(
						request, response);
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Data-dictionary download: ids from codes, split on ";", go under type 9, and each dcList
	 * value goes under type 10. Neither is required, and with none the body is an empty Imports
	 * document.
	 */
	public static void downloadCode(HttpServletRequest request,
			HttpServletResponse response) {
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		String message = null;
		if (opt == null) {
			message = "系统超时，请重新登录访问！";
		} else if (!opt.isSuperAdminUser()) {
			message = "当前用户没有此操作权限！";
		}
		if (message != null) {
			request.setAttribute("message", message);
			try {
				request.getRequestDispatcher("/sysadmin/message.jsp")
						.forward(request, response);
			} catch (Exception e) {
			}
			return;
		}
		ExportImport exp = new ExportImport();
		String _codes = request.getParameter("codes");
		if (_codes != null) {
			String[] codes = _codes.split(";");
			for (int i = 0; i < codes.length; i++) {
				exp.add(9, codes[i]);
			}
		}

		String[] _dcList = request.getParameterValues("dcList");
		if (_dcList != null) {
			for (int i = 0; i < _dcList.length; i++) {
				exp.add(10, _dcList[i]);
			}
		}

		String name = "导出数据字典.xml";
		try {
			String fileContent = exp.exportToXmlString(null);
			response.setContentType("text/xml");
			response.addHeader("Content-Disposition", "attachment; filename=\""
					+ StringTools.u2a(name) + "\"");
			PrintWriter out = response.getWriter();
			out.print(fileContent);
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", ex.getMessage());
			try {
				request.getRequestDispatcher("/sysadmin/message.jsp").forward(
						request, response);
			} catch (Exception e2) {
			}
		}
	}
}
