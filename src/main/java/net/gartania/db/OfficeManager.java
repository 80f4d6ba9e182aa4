/*
 * Stores Office documents, electronic stamps and handwritten signature images for a servlet
 * application, and serves them back to the browser. Office files are written to disk under a
 * per-user directory below absoluteOfficeFileDir, and their metadata is kept in OfficeControl_sys.
 * Stamps and signatures are kept as blobs in ElectronicStamp_sys and PictureSign_sys. The
 * file-system methods call init first, because basePath, userTemplatePath and
 * absoluteOfficeFileDir are instance fields that init rewrites from GlobalParameter on each call.
 * Methods that accept a Connection use the caller's connection when one is given, and otherwise
 * open their own and close it.
 */
package net.gartania.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.db.eo.ElecStamp;
import net.gartania.engine.ComponentData;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.io.ComponentParser;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.SingleFileUpload;
import net.sylaria.common.upload.UpFiles;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

public class OfficeManager {
	/**
	 * Key looked up in GlobalParameter by init to find the root directory for stored files.
	 */
	public static final String FILEROOTPATH = "fileRootPath";
	private String basePath;
	/**
	 * Relative directory for template files under basePath. init replaces it whenever the
	 * "userTemplatePath" global parameter is set.
	 */
	private String userTemplatePath = "模板文件"; // 模板文件相对路径

	/**
	 * Filled in by init, and always ends with a separator. Each user's files go in a subdirectory
	 * of it named after the user.
	 */
	private String absoluteOfficeFileDir=null;// 绝对路径+Office文件的保存路径
	/**
	 * Derives the storage paths. For example, fileRootPath "/data/files" becomes basePath
	 * "/data/files/office/" and absoluteOfficeFileDir "/data/files/office/uploadOfficeFile/". When
	 * the parameter is missing or empty, basePath is instead the web application's real path for
	 * /temp/.
	 */
	private void init(HttpServletRequest request) {
		GlobalParameter instance = GlobalParameter.getInstance();
		basePath = instance.getParameter(FILEROOTPATH);
		String _temp = instance.getParameter("userTemplatePath");
		if (_temp != null) {
			userTemplatePath = instance.getParameter("userTemplatePath");
		}
		if (basePath == null || basePath.equals("")){
			basePath = request.getSession().getServletContext().getRealPath("/temp/");
		}
		else{ //跟配置文件中的数据库附件的保存路径，放在同一路径下
			// Appends "office" and adds a separator in between only when the configured root lacks
			// a trailing one.
			basePath += (basePath.endsWith(File.separator) ? "" : File.separator) + "office";
		}
		// The other methods build paths by plain concatenation, so they depend on basePath ending
		// with a separator.
		if(!basePath.endsWith(File.separator)){
			basePath+=File.separator;
		}
		absoluteOfficeFileDir=basePath+"uploadOfficeFile"+File.separator;//保存office文件的路径
	}

	/**
	 * Deletes only records whose FileStatus is '0'.
	 */
	public boolean deleteFile(HttpServletRequest request) {
		return deleteFile(request, true);
	}
	/**
	 * Reads the stored file name and owner for the guid request parameter, deletes that file from
	 * the owner's directory, and then deletes the row. It returns false when no row matches or
	 * when any exception occurs, and true once the row delete has run.
	 */
	public boolean deleteFile(HttpServletRequest request,boolean checkStatus) {
		String guid = request.getParameter("guid");
		String officeFileNameDel = "";
		File officeFileDel = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			Tools.checkKeyword(guid);			
			String sqlStr = "select DocumentFileName,UserId from OfficeControl_sys where guid='"
					+ guid + "'";
			// With checkStatus set, a row in any other status fails to match, so nothing is
			// deleted and the method returns false.
			if(checkStatus)
				sqlStr+=" and FileStatus='0'" ;
			conn = ConnectionManager.getInstance().getConnection();
			 rs = conn.createStatement().executeQuery(sqlStr) ;				

			if (rs.next()) {
				officeFileNameDel = rs.getString("DocumentFileName");
				String userId=rs.getString("UserId");
				// Called only after a row is found, because the file path is needed only at that
				// point.
				init(request);
				if (officeFileNameDel != null && !officeFileNameDel.equals("")) {
					// absoluteOfficeFileDir already ends with a separator, so the extra one
					// produces a doubled separator, which java.io.File collapses when it
					// normalizes the path.
					officeFileDel = new File(absoluteOfficeFileDir + File.separator  +userId +File.separator+ officeFileNameDel);
					// The result of the file delete is not checked, so the row is removed even
					// when no file is on disk.
					if(officeFileDel.exists())
						officeFileDel.delete();
				}
				// Runs on the same connection as the query, before the finally block closes it.
				Statement delStmt = conn.createStatement();
				try {
					delStmt.execute("Delete from OfficeControl_sys where guid='" + guid + "'");
				} finally {
					delStmt.close();
				}
			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace() ;
			return false;
		}
		finally {
			
			if (rs != null)
				try { rs.getStatement().close(); } catch (Exception ex) { }
			ConnectionManager.close(conn) ;
		}
		return true;
	}

	/**
	 * String literal used as the monitor while a template tag is written.
	 */
	private static String LOCKED="lock";
	/**
	 * Builds the TagId value stored with a new document, in the form "guid,<column>,<table>". The
	 * workflow instance field name comes from the template's cached "_instanceField_" tag, or else
	 * from the "instancefield" attribute of the component whose id is "wflow". For example, a
	 * field alias "t1.docId", with alias t1 mapping to table Doc, yields "guid,docId,Doc". The
	 * method returns null when the template or the field name is absent. A null or non-numeric
	 * tagId makes new Integer throw NumberFormatException.
	 */
	private String getTagString(String tagId)
	{
		Template template=ObjectCache.getInstance(null,null).getTemplate(new Integer(tagId));
		if(template==null)
			return null;
		String wfInstanceField =(String)template.getTag("_instanceField_");
		if(wfInstanceField==null)
		{
		
		ComponentData cData=null;
		for(Enumeration enums=template.getComponentIds(); enums.hasMoreElements();)
		{
			String id=(String)enums.nextElement();
			ComponentData cData1=template.getComponent(id);
			// Takes the first component with id "wflow"; the loop stops there.
			if(cData1.getId().equals("wflow"))
			{
				cData=cData1;
				break;
			}
		}
		if(cData!=null)
		{
			
			ComponentParser cp= new ComponentParser();
			Map attributes=cp.parseAttribute(cData.getAttr());
			wfInstanceField=(String) attributes.get("instancefield");
			// The parsed name is cached on the template only outside debug mode, so in debug mode
			// the attributes are parsed again on every call.
			if(!Configuration.getInstance().isDebug())
			{
				synchronized(LOCKED)
				{
					template.setTag("_instanceField_", wfInstanceField);
				}
				
			}
		}
	}
	if(wfInstanceField!=null)	
	{
		
		TemplateField field= template.getFieldByName(wfInstanceField);
		String fieldAlias=field.getFieldAlias();
		// The alias must contain a dot: the part before it is a table alias and the part after it
		// is the column.
		int pos=fieldAlias.indexOf(".");
		String tableName=ObjectCache.getInstance(null,null).getTableNameByAlias(fieldAlias.substring(0, pos));
		return "guid,"+fieldAlias.substring(pos+1)+","+tableName;
	}
	return null;
	}

	/**
	 * 更新Office表的各个字段
	 * 
	 * @param conn
	 * @param guid                系统的主键
	 * @param pguid               父节点GUID
	 * @param title               显示出来的文件名
	 * @param fileName            实际保存在硬盘的文件名 可能部分生成;部分是当前文件名
	 * @param fileType            office文件类型
	 * @param size
	 * @param userName
	 * @param tagId               模板ID,跟OfficeControl_sys进行关联
	 */
	private void updateTable(Connection conn, String guid, String pGuid,
			String title, String fileName, String fileType, int size,
			String userName, String tagId) {
		// Opens its own connection only when conn is null, and closes only that connection in
		// finally.
		Connection _conn = conn;
		PreparedStatement ps = null;

		boolean isUpdateTitle = false;
		try {
			// Running parameter index. The setXxx calls must keep the same order as the
			// placeholders in the SQL.
			int i = 1;
			if (conn == null) {
				_conn = ConnectionManager.getInstance().getConnection();
			}
			String sql = null;
			if (guid == null || guid.equals("")) {
				// 插入记录
				guid = new GUID().toString();
				sql = "Insert into OfficeControl_sys(Guid,PGuid,DocumentTitle,DocumentType,"
						+ "DocumentFileName,DocumentFileSize,UserId,tagId,SubmitTime) "
						+ "values(?,?,?,?,?,?,?,?,?)";
				ps = _conn.prepareStatement(sql);
				ps.setString(i++, guid);
				ps.setString(i++, pGuid);
				ps.setString(i++, title);
				ps.setString(i++, fileType);
				ps.setString(i++, fileName);
				ps.setInt(i++, size);
				ps.setString(i++, userName);
				// The TagId column receives the string built by getTagString, not the raw template
				// id.
				ps.setString(i++, getTagString(tagId));
				ps.setTimestamp(i, new java.sql.Timestamp(new Date().getTime()));
				ps.execute();

			} else {
				sql = null;
				// 更新记录，title为公文中的电子表单和文档时，不更新标题
				if(title!=null&&(!title.equals(""))&&(!title.equals("新电子表"))&&(!title.equals("新文档")))
				{
					// The title is left unchanged when it is empty, null, or one of the two
					// placeholder titles. In every case the file size is updated.
					sql = "Update OfficeControl_sys set DocumentTitle=?,DocumentFileSize=? where guid=?";
					isUpdateTitle = true;
				}
				else{
					sql = "Update OfficeControl_sys set DocumentFileSize=? where guid=?";
				}
				ps = _conn.prepareStatement(sql);
				// With a title the parameters are (title, size, guid); without one they are (size,
				// guid).
				if(isUpdateTitle)
					ps.setString(i++, title);
				ps.setInt(i++, size);
				ps.setString(i, guid);
				ps.execute();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, including a bad tagId, reaches the caller as a RuntimeException.
			throw new RuntimeException(ex);
		} finally {
			ConnectionManager.close(ps);
			if (conn == null)
				ConnectionManager.close(_conn);
		}
	}

	/**
	 * 从数据库中得到保存的文件名和用户ID
	 * 
	 * @return 返回fileValue,fileValue[0]为文件名，fileValue[1]为用户ID
	 */
	private String[] getFileValuesByGuid(Connection conn, String guid) {
		// Returns {DocumentFileName, UserId}, or null when no row matches or the query fails. The
		// caller owns conn, so only the statement is closed here. A null guid binds SQL NULL,
		// which matches no row, so the result is null.
		PreparedStatement ps = null;
		try  {
			String sql = "Select DocumentFileName,UserId from OfficeControl_sys "
					+ "where guid=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, guid);
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				return new String[] { rs.getString("DocumentFileName"),rs.getString("UserId") };
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(ps);
		}
		return null;
	}

	/**
	 * 保存office 文件去具体的文件系统中
	 * 
	 * guid : 浏览器端传递过来的参数 直接修改该文件的保存文件； pguid : 父节点guid ， 新建的时候需要指定
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String saveOfficeFile(HttpServletRequest request,
			ServletContext application) throws Exception {
		// Parses the multipart upload and decides the disk name and owner directory. It saves the
		// first uploaded file, then inserts or updates the OfficeControl_sys row through
		// updateTable on the same connection. An existing guid overwrites the stored file in
		// place. Otherwise a new timestamp-plus-GUID name is generated. An upload with no files
		// returns an empty string.
		init(request);
		FileUpLoad upload = new FileUpLoad(request, "utf-8");
		UpRequest _request = upload.getRequest();
		UpFiles files = upload.getFiles();
		if (files.length() == 0)
			return "";

		String _fileName = files.getUpFile(0).getFileName();
		// Position of the last dot in the uploaded name, or -1 when the name has no extension.
		int pos = _fileName.lastIndexOf(".");
		// 显示在浏览器端的文件名
		String oriFileName = _request.getParameter("fileName");
		// 真实的文件名
		String fileName = null;
		String fileType = _request.getParameter("fileType");
		Operator op = (Operator)request.getSession().getAttribute("user_Info");
		String userName = "";
		if (op != null)
			userName = op.getUserName();
		int size = files.getUpFile(0).getBytes().length;
		String guid = _request.getQueryString("guid");
		String tagId=_request.getQueryString("tid");
		String temp[]=null;
		Connection conn=null;
		try {
			conn= ConnectionManager.getInstance().getConnection();
			// When a row exists, its stored file name is reused, so the new bytes replace the old
			// file.
			temp = getFileValuesByGuid(conn,guid);
			if (guid != null && temp !=null){
				fileName = temp[0];
			}
			if (fileName == null){
				fileName = getUniqueImageName();
			}
			// Example: uploading "report.doc" with no guid gives fileName
			// "<yyyyMMddHHmmss><GUID>.doc" and display title "report".
			if (pos != -1) {
				if(guid == null || guid.equals("")){
					fileName += _fileName.substring(pos);
				}
				if(oriFileName== null || oriFileName.equals(""))
				   oriFileName = _fileName.substring(0, pos);  // 不包含扩展名
				
			} else {
				// Without an extension in the upload, the suffix comes from fileType, and is added
				// only if the name does not already end with it.
				if(oriFileName== null || oriFileName.equals(""))
					oriFileName = fileName;
				if(fileType.equals("Word.Document")){
					 fileName += fileName.toLowerCase().endsWith(".doc") ? "" : ".doc";
				} else if(fileType.equals("Excel.Sheet")){
					 fileName += fileName.toLowerCase().endsWith(".xls") ? "" : ".xls";
				}
			}
			  
			// A new document is saved in the current user's directory, which is created here. An
			// existing one stays in its recorded owner's directory.
			if (temp == null) { //是新建的文档
				File fileDir = new File(absoluteOfficeFileDir + userName
						+ File.separator);
				fileDir.mkdirs();
			}else{ //不是新建的文档
				userName=temp[1];
			}
			// Saves only the first uploaded file, even when several were sent.
			files.getUpFile(0).saveAs(absoluteOfficeFileDir + userName+File.separator, fileName);			
			String pGuid = _request.getQueryString("pguid");
			updateTable(conn, guid, pGuid, oriFileName, fileName, fileType, size, userName,tagId);			
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}finally{
			ConnectionManager.close(conn);
		}
		return "成功保存文档";
	}

	/**
	 * 直接上传文件
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String uploadFile(HttpServletRequest request)
			throws Exception {
		// Needs a logged-in user in the session under "user_Info". SingleFileUpload writes the
		// file directly into that user's directory under its uploaded name, and a new row is then
		// always inserted. The method returns null on success, or the exception message passed
		// through StringTools.toJavaScript when the row cannot be written.
		init(request);
		Operator op = (Operator)request.getSession().getAttribute("user_Info");
		File fileDir = new File(absoluteOfficeFileDir+ op.getUserName()
				+ File.separator);
		fileDir.mkdirs();
		SingleFileUpload upload = new SingleFileUpload(absoluteOfficeFileDir
				+ op.getUserName() + File.separator);
		upload.doUpload(request);
		String fileName = upload.getFileName();
		String pGuid = upload.getQueryString("pguid");
		String tagId=upload.getQueryString("tid");
		try {
			String  fileType = upload.getContentType();
			// Excel is detected by a content type containing "ms-excel" or by an .xls/.xlsx name.
			// Word is detected only by a .doc/.docx name. Any other file keeps its raw content
			// type as DocumentType.
			if(fileType.indexOf("ms-excel")!=-1||fileName.toLowerCase().endsWith(".xlsx")||fileName.toLowerCase().endsWith(".xls"))
				fileType="Excel.Sheet";
			else if(fileName.toLowerCase().endsWith(".doc")||fileName.toLowerCase().endsWith(".docx"))
				fileType = "Word.Document";
			updateTable(null, null, pGuid, fileName,fileName, fileType,(int)upload.getFileSize(),
					op.getUserName(),tagId);
		} catch (Exception ex) {
			ex.printStackTrace();
			return StringTools.toJavaScript(ex.getMessage());
		}
		return null;
	}

	/**
	 * Produces yyyyMMddHHmmss followed by a GUID, zero-padding each two-digit part. For example,
	 * 9:05:07 becomes "090507".
	 */
	private static String getUniqueImageName() {
		Calendar calendar = Calendar.getInstance();
		String _year = "";
		String _month = "";
		String _day = "";
		String _hour = "";
		String _min = "";
		String _sec = "";

		int year = calendar.get(Calendar.YEAR);
		_year = "" + year;

		// Calendar.MONTH counts from 0, so January (0) becomes "01".
		int month = calendar.get(Calendar.MONTH) + 1;
		if (month < 10)
			_month = "0" + month;
		else
			_month = "" + month;

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if (day < 10)
			_day = "0" + day;
		else
			_day = "" + day;

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (hour < 10)
			_hour = "0" + hour;
		else
			_hour = "" + hour;

		int min = calendar.get(Calendar.MINUTE);
		if (min < 10)
			_min = "0" + min;
		else
			_min = "" + min;

		int sec = calendar.get(Calendar.SECOND);
		if (sec < 10)
			_sec = "0" + sec;
		else
			_sec = "" + sec;

		return _year + _month + _day + _hour + _min + _sec + new GUID().toString();
	}

	/**
	 * 列举出所有模板文件。通过参数指定要列出目录
	 */
	public String[] listTemplateFiles(HttpServletRequest request, String subDir) {
		init(request);
		if (subDir == null && userTemplatePath == null)
			return new String[] { "模板文件对应的目录不存在" };
		if (userTemplatePath == null)
			userTemplatePath = subDir;

		String filePath = basePath + userTemplatePath;
		File dirs = new File(filePath);
		return dirs.list();
	}

	/**
	 * 列举出所有模板文件
	 */
	public String[] listTemplateFiles(HttpServletRequest request) {
		return listTemplateFiles(request, null);
	}

	/**
	 * 打开模板文件
	 * 
	 * @param request 接收参数 f（模板文件名）
	 * @param response
	 */
	public void loadTemplateFile(HttpServletRequest request,
			HttpServletResponse response) {
		// Streams the template named by parameter f. A missing name, or one without a
		// .doc/.docx/.xls/.xlsx suffix, falls back to newWordTemplate.doc in
		// basePath/templateFile. Any other name is read from the user template directory.
		init(request);
		String filePath = "";
		String fileName = request.getParameter("f");
		if (fileName == null || fileName.trim().equals("")
				|| (!fileName.toLowerCase().endsWith(".doc")
						&& !fileName.toLowerCase().endsWith(".docx")
						&& !fileName.toLowerCase().endsWith(".xls")
						&& !fileName.toLowerCase().endsWith(".xlsx"))) {
			fileName="newWordTemplate.doc";
			filePath = basePath + "templateFile" + File.separator;
		} else {
			if (userTemplatePath == null)
				userTemplatePath = "templateFile";

			filePath = basePath + userTemplatePath + File.separator;
		}
		ServletOutputStream stream =null;
		InputStream in = null;
		try{
	        // Copies the file to the response in 10000-byte chunks until read returns -1.
	        byte bt[] = new byte[10000];
	        int readLength = 0;
			File file = new File(filePath + fileName);
			// The file is sent only if its canonical path lies under filePath, so a name such as
			// "../x/a.doc" gets the error page.
			if(file.exists() && isInsideDir(filePath, file))
			{
				stream = response.getOutputStream();
	        	 in = new FileInputStream(filePath + fileName);
	            while (readLength != -1)
	             {
	                  if ((readLength = in.read(bt)) != -1)
	                   {
	                     stream.write(bt, 0, readLength);
	                   }        
	             }
				in.close();
		        stream.close();	
		        
			}else{
				// A missing or refused file forwards to the message page with an error text
				// instead of file bytes.
				response.setContentType("text/html");
				request.setAttribute("message","打开文件错误，指定文件不存在");
				try {
					request.getRequestDispatcher("/engine/message.jsp").forward(request,response);
				} catch (Exception ex) {
					ex.printStackTrace();
				}					
			}
			   
			
			return;				
			
		}catch(Exception e){
			e.printStackTrace();
			if (in != null)
				try { in.close(); } catch (IOException ex) { }
		}
		
	}

	/**
	 * Compares canonical paths and adds a trailing separator to the base, so that for base
	 * "/a/tpl" a target "/a/tpl2/x" is rejected while "/a/tpl/x" is accepted.
	 */
	private static boolean isInsideDir(String dir, File file) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * 显示文件
	 */
	public void showFile(HttpServletRequest request,
			HttpServletResponse response) {

		// With no guid, serves a blank template chosen by the fileType parameter. Otherwise it
		// loads the row, sets the content type and file name header, and streams the file from the
		// owner's directory. When the guid matches no row, filePath and fileName remain "",
		// File("") does not exist, and the error page is shown.
		init(request);
		String filePath = "";
		boolean isNewFile = true;
		String filetype = "";
		String guid = "";
		String fileName = "";
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		guid = request.getParameter("guid") == null ? "" : request
				.getParameter("guid").toString().trim();
		if (guid.equals("")) {
			isNewFile = true;
		} else {
			isNewFile = false;
		}
		if (isNewFile) {// 是新文件
			filetype = request.getParameter("fileType") == null ? ""
					: request.getParameter("fileType").trim();
			if (filetype.equalsIgnoreCase("excel")) {
				fileName = "newExcelTemplate.xls";
			} else if (filetype.equalsIgnoreCase("word")) {
				fileName = "newWordTemplate.doc";
			} else if (filetype.equalsIgnoreCase("ppt")) {
				fileName = "newPptTemplate.ppt";
			} else {
				// Unknown or missing fileType values fall back to the Word template.
				filetype = "word";
				fileName = "newWordTemplate.doc";
			}
			filePath = basePath + "templateFile" + File.separator;
		} else {
			try {
				Tools.checkKeyword(guid); 
				conn = ConnectionManager.getInstance().getConnection();
				stmt = conn.createStatement(
						ResultSet.TYPE_SCROLL_SENSITIVE,
						ResultSet.CONCUR_UPDATABLE);
				rs = stmt.executeQuery("select * from OfficeControl_sys "
						+ "where guid='" + guid + "'");

				if (rs.next()) { // 不是新文档
					filetype = rs.getString("DocumentType");
					String userId=rs.getString("UserId");
					if (filetype.equalsIgnoreCase("Word.Document")) {
						response.setContentType("application/msword");
						filetype = "word";
					} else if (filetype.equalsIgnoreCase("Excel.Sheet")) {
						response.setContentType("application/vnd.ms-excel");
						filetype = "excel";
					} else {
						// Types other than Word and Excel use the stored DocumentType itself as
						// the content type.
						response.setContentType(filetype);
					}
					filePath = absoluteOfficeFileDir+userId+File.separator;
					fileName = rs.getString("DocumentFileName");
					
					// The header value passes the stored disk file name through StringTools.u2a.
					response.addHeader("Content-Disposition", "filename=\""+StringTools.u2a(fileName)+"\"");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if (stmt != null)
					try { stmt.close(); } catch (Exception ex) { }
				ConnectionManager.close(conn);
			}
		}
		ServletOutputStream stream =null;
		InputStream in = null;
		try{
	        byte bt[] = new byte[10000];
	        int readLength = 0;
			File file = new File(filePath + fileName);
			if(file.exists())
			{
				stream = response.getOutputStream();
	        	 in = new FileInputStream(filePath + fileName);
	            while (readLength != -1)
	             {
	                  if ((readLength = in.read(bt)) != -1)
	                   {
	                     stream.write(bt, 0, readLength);
	                   }        
	             }
				in.close();
		        stream.close();	
		        
			}else{
				response.setContentType("text/html");
				request.setAttribute("message","打开文件错误，指定文件不存在");
				try {
					request.getRequestDispatcher("/engine/message.jsp").forward(request,response);
				} catch (Exception ex) {
					ex.printStackTrace();
				}					
			}
			   
			
			return;				
			
		}catch(Exception e){
			e.printStackTrace();
			if (in != null)
				try { in.close(); } catch (IOException ex) { }
		}
    
	}

	/**
	 * Message texts whose positions match the codes "0" to "5" returned by saveStampFile.
	 */
	private static String STAMP_MESSAGE[] = new String[] { "印章文件为空",
			"系统超时，请重新登录访问", "当前用户不能添加印章", "指定的印章不存在", "只能是印章拥有者才能修改密码", "成功保存电子印章" };

	/*****************************************************************************
	 * 电子印章处理
	 ****************************************************************************/

	/**
	 * 保存印章文件
	 * 
	 * guid : 浏览器端传递过来的参数，为空时新建印章，否则修改该印章
	 * 
	 * @param request
	 * @param application
	 * @return
	 * @throws Exception
	 */
	public String saveStampFile(HttpServletRequest request,
			ServletContext application) throws Exception {
		// Returns a code rather than text: "0" no file, "1" no session user, "2" a new stamp by a
		// non-super-admin, "3" unknown guid, "4" caller is not the owner, "5" saved. A null guid
		// creates a stamp. Any non-null guid, even an empty one, is treated as an edit of an
		// existing stamp.
		init(request);
		FileUpLoad upload = new FileUpLoad(request, "gbk");
		UpRequest _request = upload.getRequest();
		UpFiles files = upload.getFiles();
		if (files.length() == 0)
			return "0";

		Operator op = (Operator)request.getSession().getAttribute("user_Info");

		String guid = _request.getQueryString("guid");

		if (op == null) {
			return "1";
		}
		if (guid == null) { // 新建
			if (!op.isSuperAdminUser()){
				return "2";
			}
		} else { // 修改
			ElecStamp es = getElecStamp(guid, null);
			if (es == null) {
				return "3";
			} else if (!es.getOwner().equals(op.getUserId())) {
				return "4";
			}
		}
		String owner = _request.getQueryString("owner");
		String elecStampName = _request.getQueryString("name");
		String creator = "";
		if (op != null) {
			creator = op.getUserId();
		}

		Connection conn = null;
		try {
			ElecStamp es = new ElecStamp();
			es.setGuid(guid);
			es.setOwner(owner);
			es.setStampName(elecStampName);
			es.setCreator(creator);
			es.setFileContent(files.getUpFile(0).getBytes());
			conn = ConnectionManager.getInstance().getConnection();
			// The shared manager is given this request's connection before add or update, and the
			// connection is closed in finally.
			ElecStampManager esm = ElecStampManager.getInstance();
			esm.setConnection(conn);
			if (guid == null) {
				esm.addElecStamp(es);
			} else {
				esm.updateElecStamp(es);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			ConnectionManager.close(conn);
		}
		return "5";
	}

	/**
	 * 通过电子印章的固有guid得到电子印章
	 * 
	 * @param guid 要查询的印章guid
	 * @param conn 数据库连接
	 * @return 返回印章对象
	 */
	public ElecStamp getElecStamp(String guid, Connection conn) {
		// Returns the stamp with its blob content, or null when the guid matches nothing or the
		// query fails.
		Connection _conn = conn;
		ElecStamp es = null;
		PreparedStatement ps = null;
		try {
			if (conn == null) {
				_conn = ConnectionManager.getInstance().getConnection();
			}

			String sql = "Select * from ElectronicStamp_sys where guid=?";
			ps = _conn.prepareStatement(sql);

			ps.setString(1, guid);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				es = new ElecStamp();
				es.setGuid(rs.getString("Guid"));
				es.setStampName(rs.getString("StampName"));
				es.setCreator(rs.getString("Creator"));
				es.setOwner(rs.getString("Owner"));
				es.setSubmitTime(rs.getTimestamp("SubmitTime"));
				es.setFileContent(net.sylaria.util.Tools
						.readBytesFromBlob(rs.getBlob("FileContent")));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(ps);
			if (conn == null) {
				ConnectionManager.close(_conn);
			}
		}
		return es;
	}

	/**
	 * 删除电子印章
	 * 
	 * @param request
	 * @return
	 */
	public int removeElecStamp(HttpServletRequest request) {
		// Returns 1 without deleting when the caller is not a logged-in super admin, and 0 after
		// the delete runs, even if no row matched.
		Connection conn = null;
		Operator op = (Operator)request.getSession().getAttribute("user_Info");
		PreparedStatement ps = null;
		if (op == null || !op.isSuperAdminUser())
			return 1;
		try {
			conn = ConnectionManager.getInstance().getConnection();
			String sql = "Delete from ElectronicStamp_sys where guid=?";

			ps = conn.prepareStatement(sql);
			ps.setString(1, request.getParameter("guid"));
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			ConnectionManager.close(ps);
			ConnectionManager.close(conn);
		}
		return 0;
	}

	/**
	 * 查询印章
	 * 
	 * @param owner 印章拥有者
	 * @param pageNum 页号
	 * @param pageSize 每页记录数
	 * @return 返回一个PageObjectBean对象
	 */
	public PageObjectBean searchElecStamp(String owner, int pageNum,
			int pageSize) {
		// Delegates the paged query to ElecStampManager on a connection opened and closed here.
		Connection conn = null;
		PageObjectBean po = null;
		try {
			ElecStampManager esm = ElecStampManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			esm.setConnection(conn);
			po = esm.searchElecStamp(owner, pageNum, pageSize);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			ConnectionManager.close(conn);
		}
		return po;
	}

	/**
	 * 得到指定人名的已启用电子印章的guid和名字，列表元素为 {guid, 名字}
	 * 
	 * @param owner 要获取的印章拥有者
	 * @return
	 */
	public ArrayList getElecStampByOwner(String owner) {
		// Opens and closes its own connection.
		return getElecStampByOwner(owner, null);
	}

	/**
	 * 得到指定人名的已启用电子印章的guid和名字，列表元素为 {guid, 名字}
	 * 
	 * @param owner
	 * @param conn
	 * @return
	 */
	public ArrayList getElecStampByOwner(String owner, Connection conn) {
		// Returns only stamps with Status=1, each as a two-element String array of {Guid,
		// StampName}. The list is empty when there are none or when the query fails.
		Connection _conn = conn;
		ArrayList list = new ArrayList();
		PreparedStatement ps = null;
		try {
			if (conn == null) {
				_conn = ConnectionManager.getInstance().getConnection();
			}
			ps = _conn
					.prepareStatement("Select Guid,StampName from ElectronicStamp_sys where Owner=? and Status=1");
			ps.setString(1, owner);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String ss[] = new String[] { rs.getString("Guid"),
						rs.getString("StampName") };
				list.add(ss);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(ps);
			if (conn == null)
				ConnectionManager.close(_conn);
		}
		return list;
	}

	/**
	 * 显示电子印章文件
	 * 
	 * @param request
	 * @param response
	 */
	public void showStampFile(HttpServletRequest request,
			HttpServletResponse response) {
		// Writes the stamp bytes directly to the response without setting a content type. An
		// unknown guid forwards to the message page, and other exceptions are swallowed.
		Connection conn = null;
		try {
			conn = ConnectionManager.getInstance().getConnection();
			ElecStamp es = getElecStamp(request.getParameter("guid"), conn);
			if (es != null) {
				ServletOutputStream stream = response.getOutputStream();
				stream.write(es.getFileContent());
				stream.close();
			} else {
				response.setContentType("text/html");
				request.setAttribute("message", "打开文件错误，指定文件不存在");
				try {
					request.getRequestDispatcher("/engine/message.jsp")
							.forward(request, response);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {

		} finally {
			ConnectionManager.close(conn);
		}
		return;
	}

	/*****************************************************************************
	 * 红章签名相关操作 采用getPicuteSign取得得到用户的手写签字图片文件。 用户保存手写签字图片通过savePicuteSign操作完成
	 ****************************************************************************/
	/**
	 * 得到用户的手写签字图片文件
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public ElecStamp getPicuteSign(HttpServletRequest request) throws Exception {
		// Opens and closes its own connection.
		return getPicuteSign(request, null);
	}

	/**
	 * 得到用户的手写签字图片文件
	 * 
	 * @param request
	 * @param conn
	 * @return 返回ElecStamp
	 * @throws Exception
	 */
	public ElecStamp getPicuteSign(HttpServletRequest request, Connection conn)
			throws Exception {
		// Looks up the signature whose Owner is the session user's id and uses only the first
		// matching row. With no session user, the null dereference is caught inside the try block,
		// so the method returns null.
		Connection _conn = conn;
		ElecStamp es = null;
		Operator op = (Operator)request.getSession().getAttribute("user_Info");
		PreparedStatement ps = null;
		try {
			if (conn == null) {
				_conn = ConnectionManager.getInstance().getConnection();
			}

			String sql = "Select * from PictureSign_sys where Owner=?";
			ps = _conn.prepareStatement(sql);
			ps.setString(1, op.getUserId());

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				es = new ElecStamp();
				es.setGuid(rs.getString("Guid"));
				es.setStampName(rs.getString("SignName"));
				es.setCreator(rs.getString("Creator"));
				es.setOwner(rs.getString("Owner"));
				es.setSubmitTime(rs.getTimestamp("SubmitTime"));
				es.setFileContent(net.sylaria.util.Tools
						.readBytesFromBlob(rs.getBlob("FileContent")));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(ps);
			if (conn == null) {
				ConnectionManager.close(_conn);
			}
		}
		return es;
	}

	/**
	 * 创建或者重新导入一个手写签字图片文件记录
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String savePicuteSign(HttpServletRequest request) throws Exception {
		// Does not call init, because signatures are stored in the database, not on disk. Both
		// owner and creator are set to the session user. An empty or null guid adds a new
		// signature, and any other value updates it. The returned codes follow saveStampFile: "0"
		// no file, "1" no user, "5" saved.
		FileUpLoad upload = new FileUpLoad(request, "gbk");
		UpRequest _request = upload.getRequest();
		UpFiles files = upload.getFiles();
		if (files.length() == 0)
			return "0";
		
		Operator op = (Operator)request.getSession().getAttribute("user_Info");
		String guid = _request.getParameter("guid");
		if (op == null) { 
			return "1";
		}
		String name = _request.getParameter("signName");
		String creator = "";
		if (op != null) {
			creator = op.getUserId();
		}

		Connection conn = null;
		try {
			ElecStamp es = new ElecStamp();
			es.setGuid(guid);
			es.setOwner(creator);
			es.setStampName(name);
			es.setCreator(creator);
			es.setFileContent(files.getUpFile(0).getBytes());
			conn = ConnectionManager.getInstance().getConnection();
			ElecStampManager esm = ElecStampManager.getInstance();
			esm.setConnection(conn);
			if (guid == null || guid.equals("")) {
				esm.addPicturesign(es);
			} else {
				esm.updatePicturesign(es);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			ConnectionManager.close(conn);
		}
		return "5";
	}
}
