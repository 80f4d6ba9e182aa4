/*
 * Carries the outcome of a multi-file upload back to the page and turns the uploaded file list
 * into attachment records. The upload component's result text in fileList is parsed into
 * Attachment objects, capped by a per-record quota. They are then handed to the shared
 * AppDataManager with the chosen save method and an optional table override. The delete methods
 * read their inputs from the servlet request and report failures through code and message rather
 * than exceptions. They either remove one stored file from disk or delete records through
 * AppDataManager.
 */
package net.gartania.engine.eo;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.manager.AppDataManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.StringTools;

/**
 * <p>Title:文件上传结果</p>。
 * <p>Description:结合多文件上传组件，获取上载到服务器上的文件</p>
 */

public class UpLoadResult {
	/**
	 * Returned by getComponentName when no component name has been set.
	 */
	private static final String DEFAULT_COMPONENT_NAME = "com";
	/** 文件保存列表及属性(文件大小,文件类型等) 结果集*/
	private String fileList;
	/** 上传后提示信息 */
	private String message;
	/** 上传结果代码 */
	private int code;
	/** 上载处理返回窗口 */
	private String callWindow;
	private String componentName;
	/** 相关表名 */
	private String storageTable = null;
	
	/**
	 * Passed unchanged to AppDataManager.addAttachment to select how attachment content is stored.
	 */
	private int saveMethod = I_TemplateConstant.ADD_METHOD_FILE;
	
	/**
	 * 获取返回信息列表
	 * @return 返回信息列表
	 *
	 */
	public String getFileList() {
		return (fileList == null ? "": fileList);
	}
	
	public void setTableName(String storageTab){
		// Blank names are ignored, so storageTable keeps its previous value; while it is null the
		// manager's own table setting is left alone.
		if(!StringTools.isBlankStr(storageTab)){
			storageTable = storageTab;
		}
	}

	/**
	 * 设置返回文件列表信息
	 * @param fileList 返回文件列表信息
	 *
	 */
	public void setFileList(String fileList) {
		this.fileList = fileList;
	}
	
	/**
	 * 设置附件存储方案
	 * @param saveMethod 附件存储方案
	 *
	 */
	public void setSaveMethod(int saveMethod){
		this.saveMethod = saveMethod;
	}
	
	/**
	 * 获取附件存储方案
	 * @return 附件存储方案
	 *
	 */
	public int getSaveMethod(){
		return this.saveMethod;
	}

	/**
	 * 获取提示信息
	 * @return 提示信息
	 *
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * 设置提示消息
	 * @param message 提示消息
	 *
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * 获取返回代码
	 * @return 返回代码
	 *
	 */
	public int getCode() {
		return code;
	}

	/**
	 * 设置返回代码
	 * @param code 返回代码
	 *
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * 获取返回的调用窗口名
	 * @return 返回的调用窗口名
	 *
	 */
	public String getCallWindow() {
		// A blank window name is returned as the four-letter text "null", not as a null reference.
		return (StringTools.isBlankStr(callWindow) ? "null":callWindow );
	}

	/**
	 * 设置文件调用的窗口名称
	 * @param callWindow 调用的窗口名称
	 *
	 */
	public void setCallWindow(String callWindow) {
		this.callWindow = callWindow;
	}
	
	public Attachment[] getAttachment(int id,int tableId,Connection conn) throws Exception{
		// AppDataManager is used as a shared instance, so the connection and any table override
		// are set on it right before each use.
		AppDataManager adm = AppDataManager.getInstance();
		adm.setConnection(conn);
		if(!StringTools.isBlankStr(this.storageTable)){
			adm.setTableName(this.storageTable);
		}
		return adm.getAttachment(id,tableId);
	}


	/**
	 * 添加附件到数据表中
	 * @param id 附件挂接数据id
	 * @param tableId 附件挂接数据表Id
	 * @param limitCount 数量限制 -1表示此次不限制，按最大数量保存处理
	 * @param fileDir 文件上传物理目录
	 * @param conn 数据连接
	 * @throws Exception 附件操异常
	 *
	 */
	public void addAttachement(int id,int tableId,int limitCount,String fileDir,Connection conn) throws Exception{
		AppDataManager adm = AppDataManager.getInstance();
		int remainCount = limitCount;
		try {
			adm.setConnection(conn);
			if(!StringTools.isBlankStr(this.storageTable)){
				adm.setTableName(this.storageTable);
			}
			int currentCount = adm.getAttachmentCount(id,tableId);
			// The remaining quota is limitCount minus what is already stored, floored at zero. A
			// limit of 5 with 3 stored allows 2 more, and with 7 stored allows none. A limit of -1
			// becomes 999999, which acts as no limit.
			if(remainCount != -1){
				remainCount = limitCount - currentCount;
				if(remainCount < 0){
					remainCount = 0;
				}
			}else{
				remainCount = 999999;
			}
			// With a quota of zero or no parseable entries this array is null and is passed to
			// addAttachment as such.
			Attachment[] attas = getAttachment(id,tableId,remainCount);
			adm.addAttachment(attas,fileDir,this.saveMethod);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
		* <p> 函数描述: 删除文件
		* <p> 参数描述：
		*@param  application  servlet相关参数
		*@param  request request 获取请求对象参数
		*/		
	public void deleteAttachment(ServletContext application,HttpServletRequest request){
		// Code and message are only set on the failure paths; a successful delete, or one where
		// the file no longer exists, leaves them untouched.
		String newPath = request.getParameter("upFileURLdefine");
		String _fileName = request.getParameter("fileName");
		setComponentName(request.getParameter("componentName"));
		if (StringTools.isBlankStr(_fileName)) {
			setCode(-1);
			setMessage("要删除的文件名为空");
			return;
		}
		// 文件名不得包含路径, 防止删除存储目录以外的文件
		if (_fileName.indexOf("..") != -1 || _fileName.indexOf('/') != -1 || _fileName.indexOf('\\') != -1) {
			setCode(-1);
			setMessage("要删除的文件名不合法");
			return;
		}
		if (StringTools.isBlankStr(newPath)) {
			setCode(-1);
			setMessage("文件上载目录配置错误");
			return;
		}
		// getRealPath maps the web path to a disk directory and returns null when it cannot, which
		// is reported as a missing directory.
		newPath = application.getRealPath(newPath);
		if (newPath == null) {
			setCode(-1);
			setMessage("文件存储目录不存在");
			return;
		}

		if (!newPath.endsWith(File.separator)) {
			newPath += File.separator;
		}

		try {			

			// Stored files carry the prefix "smartcms_", so the requested name "a.doc" maps to
			// that directory plus "smartcms_a.doc". A file that no longer exists is skipped
			// silently.
			File deleteFile = new File(newPath + "smartcms" + "_"
					+ _fileName);			
			if (deleteFile.exists()) {
				deleteFile.delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * <p> Description:删除数据表中按id及tableId 对应的文件内容
	 * <p> 参数描述：
	 *@param  application  servlet相关参数
	 *@param  request request 获取请求对象参数
	 */
	public void deleteAttachFromDb(ServletContext application,HttpServletRequest request){
		Connection conn = null;
		try{
			// Opens its own connection for the three-argument overload and closes it in finally
			// whether or not the delete succeeds.
			conn = ConnectionManager.getInstance().getConnection();
			this.deleteAttachFromDb(application,request,conn);
			this.setComponentName(request.getParameter("componentName"));
		}catch(Exception e){
			setCode(-1);
			setMessage("文件删除失败");
			e.printStackTrace();
		}finally{
			ConnectionManager.close(conn);
		}
	}
	
	/**
	 * <p> Description:删除数据表中按id及tableId 对应的文件内容
	 * <p> 参数描述：
	 *@param  application  servlet相关参数
	 *@param  request request 获取请求对象参数
	 *@param  conn 数据连接
	 */
	public void deleteAttachFromDb(ServletContext application,HttpServletRequest request,Connection conn){
		AppDataManager adm = null;
		String fileDir = request.getParameter("upFileURLdefine");
		int id = -1;
		int tableId = -1;
		String seqIds = request.getParameter("seqIds");
		
		if (StringTools.isBlankStr(fileDir)) {
			setCode(-1);
			setMessage("文件上载目录配置错误");
			return;
		}
		
		// Both id and tableId must pass isInteger before parsing; otherwise nothing is deleted and
		// a parameter error is reported.
		if(!(StringTools.isInteger(request.getParameter("id")) && StringTools.isInteger(request.getParameter("tableId")))){
			setCode(-1);
			setMessage("模板参数传递错误");
			return;
		}
		tableId = Integer.parseInt(request.getParameter("tableId"),10);
		id  = Integer.parseInt(request.getParameter("id"),10);
		adm = AppDataManager.getInstance();
		if(!StringTools.isBlankStr(this.storageTable)){
			adm.setTableName(this.storageTable);
		}
		fileDir = application.getRealPath(fileDir);		
		try {
			adm.setConnection(conn);
			adm.deleteAttachment(id,tableId,seqIds,fileDir);
		} catch (Exception e) {
			setCode(-1);
			setMessage("文件删除失败");
			e.printStackTrace();
		}
	}
	
	public void deleteAttachFromDb(int id,int tableId,String seqIds,String fileDir,Connection conn) throws Exception{
		// Unlike the request-based overloads, failures here propagate to the caller instead of
		// being recorded in code and message.
		AppDataManager adm = null;		
		adm = AppDataManager.getInstance();
		try {
			adm.setConnection(conn);
			if(!StringTools.isBlankStr(this.storageTable)){
				adm.setTableName(this.storageTable);
			}
			adm.deleteAttachment(id,tableId,seqIds,fileDir);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * <p> Description:获取文件信息
	 * <p> 函数描述: 获得当前保存的文件内容
	 * <p> 参数描述：@param
	 * Attachment[] atta 内容处理
	 */
	private Attachment[] getAttachment(int id,int tableId,int limitCount) {
		String[] allFile = null;
		ArrayList list = new ArrayList();
		Attachment[] attas = null;
		Attachment atta = null;	
		int count = limitCount;
		int pos = -1;
		// fileList holds entries separated by a blank line. Each entry's first line is the file
		// name and the rest is "url,size,contentType,redact", for example
		// "a.doc\r\n/up/a.doc,2048,application/msword,0".
		if (!StringTools.isBlankStr(fileList)) {
			allFile = this.fileList.split("\r\n\r\n");
			for (int i = 0; i < allFile.length; i++) {
				atta = null;
				if (!StringTools.isBlankStr(allFile[i])) {
					// The quota is checked only for non-blank entries, and entries with no line
					// break are skipped without using any of it.
					if(count <= 0){
						break;
					}
					pos = allFile[i].indexOf("\r\n");
					if (pos != -1) {
						atta = new Attachment();
						atta.setId(id);
						atta.setTableId(tableId);
						atta.setFileName(allFile[i].substring(0, pos));
						setAttaValue(allFile[i].substring(pos + 2), atta);		
						list.add(atta);						
						count--;
					}					
				}				
			}			
		}
		// Returns null, not an empty array, when no entry was parsed.
		if (list.size() > 0) {
			attas = new Attachment[list.size()];
			attas = (Attachment[]) list.toArray(attas);
		}
		return attas;
	}

	private void setAttaValue(String value, Attachment atta) {
		// The limit of 4 keeps any further commas inside the fourth field; a non-integer size is
		// stored as -1.
		String[] temp = value.split(",", 4);
		atta.setUrl(temp[0]);
		if (StringTools.isInteger(temp[1])) {
			atta.setSize(Integer.parseInt(temp[1], 10));
		} else {
			atta.setSize(-1);
		}
		atta.setContentType(temp[2]);
		atta.setRedact(temp[3]);
	}
	
	public String getComponentName() {
		// Falls back to the default lazily, so a null set through setComponentName later reads as
		// "com".
		if(this.componentName == null){
			this.componentName = DEFAULT_COMPONENT_NAME;
		}
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
}
