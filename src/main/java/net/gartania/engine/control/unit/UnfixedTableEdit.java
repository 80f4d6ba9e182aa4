/*
 * Processes one posted editable grid of the UnFixedTable component, which has a varying number of
 * rows. The constructor filters columns by the user's access rights and sorts the shown columns
 * into system fields, one key (sequence) field and editable fields. submitData then reads the
 * posted values from either the upload request or the plain servlet request. It fills blank or
 * dotted system-field values from condition tables or a relation expression and writes uploaded
 * files to disk. Finally it either posts every row through UserDataManager or deletes rows by key.
 * The steps share instance fields and must run in the order constructor, setFieldsValue,
 * validFieldValues, then deleteReords. Row x of each field's columnValues array belongs to the
 * same grid row.
 */
package net.gartania.engine.control.unit;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.CommonSqlParser;
import net.gartania.engine.ComponentData;
import net.gartania.engine.ListObject;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.UnFixedTable;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_CommonConstant;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFile;
import net.sylaria.common.upload.UpFiles;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Used once per request: the constructor fixes the column layout and submitData consumes the
 * posted data.
 */
public class UnfixedTableEdit {
	// 不定制表格的组件名称
	private String componentName;
	// 删除的默认主键字段值集合
	private String deleteIds = null;
	// 系统字段列表
	private UnfixedField[] sysfields;
	// 默认主键字段
	private UnfixedField sequenceField;
	// 编辑字段列表
	private UnfixedField[] fields;
	// 操作类型：2 为删除
	private int action_Type = 0;
	// 文件字段附带的扩展字段（文件类型及文件名）
	private ArrayList extFields = null;

	// 上传组件
	private FileUpLoad upload = null;
	// 文件上传请求对象
	private UpRequest upRequest = null;
	// request 对象
	private HttpServletRequest myRequest = null;
	// 包含文件类型字段的个数
	protected int uploadCount = 0;

	/**
	 * Supplies the cache config for table-name lookups and the template id that names the
	 * attachment subfolder.
	 */
	private Template template = null;

	/**
	 * style and listObject are indexed in parallel, so style[i] describes listObject.get(i);
	 * arrays are sized by validField before the loop fills them.
	 */
	public UnfixedTableEdit(HttpServletRequest request, ControlStyle[] style,
			UnFixedTable unfix, Connection conn) throws Exception {

		this.upload = unfix.getFileUpload();
		this.componentName = unfix.getComponentName();
		ListObject listObject = unfix.getListObject();
		if (unfix.getTemplatePara() != null) {
			template = unfix.getTemplatePara().getTemplate();
		}
		this.myRequest = request;

		int x = 0, y = 0;

		// 1. valid
		validField(request, listObject, style, conn);

		// 2. set fields
		for (int i = 0; i < style.length; i++) {
			// validField sets the control type to -1 or 0 for columns the user may not read or
			// link, so this test drops them.
			if (style[i].getControlType() > 0) {
				UnfixedField field = new UnfixedField();

				field.fieldAlias = listObject.get(i).getFieldAlias();
				field.fieldType = listObject.get(i).getFieldType();
				if (!style[i].isSequenceField()) {
					// For component "orders" and alias "o.CUST_NAME" this yields the form name
					// "orders_o_CUST_NAME".
					field.formControlName = componentName + "_"
							+ field.fieldAlias.replace('.', '_');
					// A code column shown as a text box posts its code under a separate "_code"
					// control name.
					if (listObject.get(i).isCodeItem()
							&& style[i].getControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_TEXT) {
						field.formControlName += "_code";
					}
				}
				field.formControlType = style[i].getControlType();

				// The sequence check comes first, so a column marked as both sequence and system
				// field becomes the key field.
				if (style[i].isSequenceField()) {
					field.formControlName = componentName + "_SeqField";
					sequenceField = field;
				} else if (style[i].isSystemField()) {
					sysfields[x++] = field;
				} else {
					fields[y++] = field;
				}
				field._isCodeItem = style[i].isCodeItem();
			}
		}
	}

	/**
	 * Returns quietly when the grid posted no keys and no deleted rows; otherwise it throws if any
	 * system field lacks a value.
	 */
	public void submitData(UserDataManager udm, UnFixedTable unfix)
			throws Exception {
		Connection conn = udm.getConnection();
		this.setFieldsValue(unfix);
		// 判断数据表格是否有记录存在
		if (sequenceField.valuesLength() == 0
				&& (deleteIds == null || deleteIds.equals(""))) {
			return;
		}
		// 判断系统是否能获得系统字段的数据
		this.validFieldValues();

		// Turns auto-commit off so the posted rows and deletes share one transaction on the
		// connection; no commit is issued here.
		if (conn.getAutoCommit()) {
			conn.setAutoCommit(false);
		}
		if (this.action_Type == I_TemplateConstant.ACTION_TYPE_DELETE) {
			// On a delete action every posted key is deleted too, joined with the hidden
			// "_DeleteRow" keys into one "\r\n"-separated list. For example, keys "3","4" plus "9"
			// give "3\r\n4\r\n9".
			StringBuffer tempId = new StringBuffer();
			for (int i = 0; i < sequenceField.valuesLength(); i++) {
				// 主键值以"\r\n"分隔
				if (tempId.length() > 0)
					tempId.append("\r\n");
				if (!StringTools.isBlankStr(sequenceField.columnValues[i]))
					tempId.append(sequenceField.columnValues[i]);

			}
			if (!StringTools.isBlankStr(deleteIds)) {
				if (tempId.length() > 0)
					tempId.append("\r\n");
				deleteIds = tempId.append(deleteIds).toString();
			} else {
				deleteIds = tempId.toString();
			}

			if (!deleteIds.trim().equals("")) {
				this.deleteReords(udm);
			}

		} else {
			// For a save, all rows are posted first, and rows the user removed in the grid are
			// deleted afterwards.
			udm.postUnfixedTableData(sysfields, sequenceField, fields);

			if (deleteIds != null && !deleteIds.trim().equals("")) {
				this.deleteReords(udm);
			}
		}
	}

	/**
	 * Treats a system-field value of the form "alias.field" as a reference. For "c.CUST_ID", table
	 * alias "c" is looked up and its field CUST_ID copied into the first slot when that field is
	 * non-empty. Blank or undotted values are left alone.
	 */
	private static void setValueFromTable(UnfixedField[] sysfields,
			TableObject[] tables) {
		int pos = -1;
		for (int i = 0; i < sysfields.length; i++) {
			String selfField = sysfields[i].getFieldValue();
			TableObject tagetTable = null;
			TableField sourceField = null;
			if (StringTools.isBlankStr(selfField)
					|| selfField.indexOf(".") == -1) {
				continue;
			}
			pos = selfField.indexOf(".");

			tagetTable = getTableByAlias(tables, selfField.substring(0, pos));
			if (tagetTable != null) {
				sourceField = tagetTable.getFieldByName(selfField
						.substring(pos + 1));
			}

			if (sourceField != null && !sourceField.isEmptyValue()) {
				sysfields[i].columnValues[0] = sourceField.getFieldValue();
			}
		}
	}

	/**
	 * Reads a join expression from the component's tag data and fills system fields from the other
	 * side of each equality. Without an expression, or when it cannot be split, it falls back to
	 * condition values and dotted references.
	 */
	private static void setValueFromRelation(UnFixedTable unfix,
			UnfixedField[] sysfields, TableObject[] tables) throws Exception {
		ComponentData cd = unfix.getTemplate().getComponent(
				unfix.getComponentName());
		int pos = -1;
		String[][] relation = null;
		String sql = null;

		if (cd != null) {
			sql = cd.getTagData();
		}
		if (StringTools.isBlankStr(sql)) {
			for (int i = 0; i < sysfields.length; i++) {
				if (sysfields[i].isEmptyValue(0)) {
					UnfixedTableEdit.setValuesFromCondition(unfix, sysfields[i]);
				}
			}
			UnfixedTableEdit.setValueFromTable(sysfields, tables);
			return;
		}

		// Keeps the table alias with its dot, for example "o." from "o.CUST_ID", so only relation
		// sides of this table match below.
		String currentAlias = sysfields[0].fieldAlias.substring(0,
				sysfields[0].fieldAlias.indexOf(".") + 1);

		String[] temp = CommonSqlParser.getInstance().splitRelation(sql);
		if (temp == null) {
			for (int i = 0; i < sysfields.length; i++) {
				if (sysfields[i].isEmptyValue(0)) {
					UnfixedTableEdit.setValuesFromCondition(unfix, sysfields[i]);
				}
			}
			UnfixedTableEdit.setValueFromTable(sysfields, tables);
			return;
		}

		// 表关系,二维数组
		relation = new String[temp.length][2];

		// Each relation element is split at its first "=", for example "c.ID=o.CUST_ID" into
		// "c.ID" and "o.CUST_ID".
		for (int i = 0; i < temp.length; i++) {
			pos = temp[i].indexOf("=");
			relation[i][0] = temp[i].substring(0, pos);
			relation[i][1] = temp[i].substring(pos + 1);
		}
		if (relation == null) {
			return;
		}

		for (int j = 0; j < relation.length; j++) {
			String selfField = null;
			String relaField = null;
			TableObject tagetTable = null;
			UnfixedField targetField = null;
			TableField sourceField = null;

			// Whichever side carries the current alias is the field to fill. For "c.ID=o.CUST_ID"
			// the system field "o.CUST_ID" receives the value of field ID in the table aliased
			// "c".
			if (relation[j][1].startsWith(currentAlias)) {
				selfField = relation[j][1];
				relaField = relation[j][0];
			} else if (relation[j][0].startsWith(currentAlias)) {
				selfField = relation[j][0];
				relaField = relation[j][1];
			} else {
				continue;
			}

			pos = selfField.indexOf(".");

			targetField = getFieldByName(selfField, sysfields);

			pos = relaField.indexOf(".");

			tagetTable = getTableByAlias(tables, relaField
					.substring(0, pos));
			if (tagetTable != null) {
				sourceField = tagetTable.getFieldByName(relaField
						.substring(pos + 1));
			}

			if (sourceField != null && targetField != null
					&& !sourceField.isEmptyValue()) {
				targetField.columnValues[0] = sourceField.getFieldValue();
			}

		}
	}

	/**
	 * Matches the full alias such as "o.CUST_ID" exactly; returns null when no system field has
	 * it.
	 */
	private static UnfixedField getFieldByName(String fieldAlias,
			UnfixedField[] sysfields) {
		for (int i = 0; i < sysfields.length; i++) {
			if (sysfields[i].fieldAlias.equals(fieldAlias)) {
				return sysfields[i];
			}
		}
		return null;
	}

	/**
	 * Returns null for a null table array or when no alias matches.
	 */
	private static TableObject getTableByAlias(TableObject[] tables,
			String alias) {
		if (tables != null) {
			for (int i = 0; i < tables.length; i++) {
				if (alias.equals(tables[i].getAlias())) {
					return tables[i];
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unused")
	private void test() {
		if (this.sysfields != null) {
			for (int i = 0; i < sysfields.length; i++) {
				System.out.println("********:" + sysfields[i].getFieldName());
			}
		}
		System.out.println("********:" + this.sequenceField.getFieldName());
		for (int i = 0; i < fields.length; i++) {
			System.out.println("********:" + fields[i].getFieldName());
		}
	}

	/**
	 * Builds one parameterised delete, such as "Delete from ORDERS where CUST_ID=? and ROW_ID=?".
	 * It binds the system-field values once and executes the statement once per key in deleteIds.
	 */
	private void deleteReords(UserDataManager udm) throws Exception {
		Connection conn = udm.getConnection();
		String tempConfig = null;
		if (template != null) {
			tempConfig = template.getTempConfig();
		}
		ObjectCache cache = ObjectCache.getInstance(tempConfig, null);
		StringBuffer deleteSql = new StringBuffer("Delete from ");
		// The table alias is taken from the key field; column names of the system fields are cut
		// at the same offset.
		int pos = this.sequenceField.getFieldAlias().indexOf(".");
		String alias = null;
		String tableName = null;
		int sysFieldCount = 0;

		if (pos == -1) {
			throw new Exception("非法的字段别名["
					+ this.sequenceField.getFieldAlias() + "]");
		}

		alias = this.sequenceField.getFieldAlias().substring(0, pos);

		// The alias must map to a real table name in the object cache, otherwise nothing is
		// deleted and an exception is thrown.
		tableName = cache.getTableNameByAlias(alias);
		if (tableName == null) {
			throw new Exception("未定义表别名[" + alias + "]对应的数据库表");
		}

		deleteSql.append(tableName).append(" where ");
		if (this.sysfields != null) {
			for (int i = 0; i < this.sysfields.length; i++) {
				if (i > 0) {
					deleteSql.append(" and ");
				}
				deleteSql.append(
						this.sysfields[i].getFieldAlias().substring(pos + 1))
						.append("=?");
			}
		}
		// The key condition always comes last, so its placeholder index is the number of system
		// fields plus one.
		if (this.sysfields != null && this.sysfields.length > 0) {
			deleteSql.append(" and ");
		}
		deleteSql.append(
				this.sequenceField.getFieldAlias().substring(pos + 1))
				.append("=?");

		PreparedStatement ps = conn.prepareStatement(deleteSql.toString());
		try {
		if (this.sysfields != null) {
			for (int i = 0; i < this.sysfields.length; i++) {
				// Only character and integer system fields can be bound; any other type aborts
				// before a row is deleted.
				switch (this.sysfields[i].getFieldType()) {
				case I_DbConstant.TYPE_CHAR:
					ps.setString(i + 1, this.sysfields[i].getValue(0));
					break;
				case I_DbConstant.TYPE_INT:
					ps.setInt(i + 1, Integer.parseInt(
							this.sysfields[i].getValue(0), 10));
					break;
				default:
					throw new Exception("系统字段只能是字型或整数类型");
				}
			}
			sysFieldCount = this.sysfields.length;
		}

		// 分割提交的主键数据值
		String[] ids = this.deleteIds.split("\r\n");
		// Keys "5\r\n9" give two executions with the system-field parameters unchanged; a key that
		// is not a number fails parseInt for an integer key field.
		for (int i = 0; i < ids.length; i++) {
			switch (this.sequenceField.getFieldType()) {
			case I_DbConstant.TYPE_CHAR:
				ps.setString(sysFieldCount + 1, ids[i]);
				break;
			case I_DbConstant.TYPE_INT:
				ps.setInt(sysFieldCount + 1, Integer.parseInt(ids[i], 10));
				break;
			default:
				throw new Exception("系统字段只能是字符型或整数类型");
			}
			ps.execute();
		}
		} finally {
			// Closes the statement even when binding or executing throws.
			ConnectionManager.close(ps);
		}
	}

	/**
	 * Any system field still blank after relation lookup stops the submit with an exception.
	 */
	private void validFieldValues() throws Exception {
		if (this.sysfields != null) {
			for (int i = 0; i < sysfields.length; i++) {
				if (StringTools.isBlankStr(this.sysfields[i].getFieldValue())) {
					throw new Exception("系统字段未能获得数据，不能进行数据提交");
				}
			}
		}
	}

	private int calculateFileCount(UnfixedField[] fields) {
		int count = 0;
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getFormControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE) {
				count++;
			}
		}
		return count;
	}

	/*
	 * 判断提交的文件保存路径是否为合法的自定义路径
	 */
	private boolean isCustomFilePath(String _fileSavePath) {
		String attachRoot = GlobalParameter.getInstance().getParameter("attachdir");
		// Strips one trailing slash so the prefix test below adds exactly one.
		attachRoot = (attachRoot != null ? attachRoot : "/WEB-INF/attachment").replaceAll("/$", "");
		if (_fileSavePath != null && !_fileSavePath.trim().equals("")
				&& Pattern.matches("\\/[A-Za-z_][A-Za-z_\\-0-9]*(\\/[A-Za-z_][A-Za-z_0-9]*)*(\\/)?", _fileSavePath)
				&& _fileSavePath.startsWith(attachRoot + "/")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Physical directory for saved files, worked out on the first file and reused for all fields
	 * and rows.
	 */
	private String filePath = null;
	/**
	 * Web-style path stored in the column value in front of each saved file name.
	 */
	private String filePath1 = null;

	/**
	 * Saves the upload under a free name: if "report.pdf" exists it tries "report(0).pdf", then
	 * "report(1).pdf", and so on. It renames the upload when the name changed and returns the
	 * final file name; path must end with a separator.
	 */
	private String saveUniqueFile(UpFile aFile, String path) throws Exception {
		File file = new File(path, aFile.getFileName());
		String fileName = null;
		int pos = -1;
		if (file.exists()) {
			if (!StringTools.isBlankStr(aFile.getFileExtName())) {
				pos = aFile.getFileName().lastIndexOf(".");
				fileName = aFile.getFileName().substring(0, pos);
			} else {
				fileName = aFile.getFileName();
			}
			int i = 0;
			while (true) {
				String _fileName = fileName + "(" + i + ")." + StringTools.ifNull(aFile.getFileExtName()); 
				file = new File(path, _fileName);
				if (!file.exists()) {
					fileName = _fileName;
					break;
				}
				i++;
			}
		} else {
			fileName = aFile.getFileName();
		}

		// The canonical path of the target must stay inside the save directory, so a file name
		// that climbs out of it aborts the save.
		if (!isInsideDirectory(new File(path), new File(path, fileName))) {
			throw new Exception("非法的文件名[" + aFile.getFileName() + "]");
		}

		if (!fileName.equals(aFile.getFileName())) {
			aFile.changeFileName(fileName);
		}

		aFile.setSavePath(path);

		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Tools.writerBinaryFile(path + fileName, aFile.getBytes());
		return fileName;
	}

	/**
	 * The appended separator keeps "/data/att" from accepting "/data/attic/x".
	 */
	private static boolean isInsideDirectory(File dir, File file)
			throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Keeps only uploads whose form name starts with this component's prefix. Every match goes
	 * through addByNull, while only non-empty ones go through add. An empty upload set is returned
	 * as is.
	 */
	private UpFiles getUpFilesByPrefix(UpFiles files) {
		int len = files.getAllFileIncNull();
		if (len == 0) {
			return files;
		}
		UpFiles _upFiles = new UpFiles();
		UpFile upFile = null;
		String prefix = this.componentName + "_";
		for (int i = 0; i < len; i++) {
			upFile = files.getUpFileIncNull(i);
			if (upFile.getName().startsWith(prefix)) {
				if (!upFile.isEmpty()) {
					_upFiles.add(upFile);
				}
				_upFiles.addByNull(upFile);
			}
		}
		return _upFiles;
	}

	/**
	 * Fills columnValues of every field from the request and sets action_Type and deleteIds. It
	 * then resolves system fields and appends any BLOB companion fields to fields.
	 */
	private void setFieldsValue(UnFixedTable unfix) throws Exception {
		boolean isSetSysFieldValueFormRelation = false;
		// set values for fields
		if (upload != null) {
			upRequest = upload.getRequest();
			// A missing or non-numeric action_Type leaves the current value, 0 at first, so the
			// submit is treated as a save.
			try {
				this.action_Type = Integer.parseInt(upRequest
						.getParameter("action_Type"), 10);
			} catch (Exception e) {
			}
			if (this.sysfields != null) {
				for (int i = 0; i < sysfields.length; i++) {
					sysfields[i].columnValues = upRequest
							.getParameterValues(sysfields[i].formControlName);
				}
			}
			this.sequenceField.columnValues = upRequest
					.getParameterValues(sequenceField.formControlName);

			UpFile file = null;
			int fx = 0,
			fileCount = this.calculateFileCount(this.fields);
			UpFiles files = null;
			for (int i = 0; i < this.fields.length; i++) {
				if (this.fields[i].getFormControlType() == I_TemplateConstant.QUERY_CONTROL_TYPE_FILE) {
					if (files == null) {
						// 只取属于本组件的上传文件
						files = this.getUpFilesByPrefix(upload.getFiles());
					}
					this.fields[i].files = files;
					if (this.sequenceField.columnValues != null) {
						this.fields[i].columnValues = new String[this.sequenceField.columnValues.length];
						this.fields[i].fileIndex = new int[this.sequenceField.columnValues.length];

						UnfixedField tempField = null;
						// BLOB columns get a companion "_ext" character field. It holds content
						// type and file name as "type\r\nname" per row and is linked both ways
						// through relatedField.
						if (this.fields[i].fieldType == I_DbConstant.TYPE_BLOB
								&& this.action_Type != I_TemplateConstant.ACTION_TYPE_DELETE) {
							if (this.extFields == null) {
								this.extFields = new ArrayList();
							}
							tempField = new UnfixedField();
							tempField.columnValues = new String[this.sequenceField.columnValues.length];
							tempField.fieldType = I_DbConstant.TYPE_CHAR;
							tempField.fieldAlias = this.fields[i].getFieldAlias()
									+ "_ext";
							tempField.extendField = true;

							tempField.relatedField = fields[i];
							fields[i].relatedField = tempField;

							this.extFields.add(tempField);
						}

						for (int x = 0; x < this.fields[i].columnValues.length; x++) {
							file = files.getUpFileIncNull(x * fileCount + fx);
							this.fields[i].fileIndex[x] = x * fileCount + fx;
							if (file == null) {
								fx++;
								continue;
							}
							this.fields[i].columnValues[x] = file.getFileName();

							// Character file columns store a path instead of bytes: the file is
							// written to disk and the column holds filePath1 plus the saved name.
							if (this.fields[i].fieldType == I_DbConstant.TYPE_CHAR
									&& this.action_Type != I_TemplateConstant.ACTION_TYPE_DELETE) {
								
								// Builds the save location once. With attachdir unset and template
								// id 7, filePath1 is "/WEB-INF/attachment/t7/". With formAttach
								// "/data" the files go to "/data/WEB-INF/attachment/t7/"; without
								// formAttach they go to the servlet real path.
								if (this.filePath == null) {
									if (this.isCustomFilePath(upRequest
											.getParameter("_fileSavePath"))) {
										this.filePath1 = upRequest
												.getParameter("_fileSavePath");
									} else {
										String attachdir = GlobalParameter
												.getInstance().getParameter(
														"attachdir");
										if (attachdir != null) {
											this.filePath1 = attachdir;
										} else {
											this.filePath1 = "/WEB-INF/attachment";
										}
									}

									if (!filePath1.endsWith("/")) {
										filePath1 += "/";
									}

									if (template != null)
										filePath1 += "t" + template.getTemp_Id()
												+ "/";

									String root = GlobalParameter
											.getInstance().getParameter(
													"formAttach");
									if (root != null) {
										if (root.endsWith(File.separator)) {
											root = root.substring(0, root
													.length() - 1);
										}
										// On Windows the web-style slashes are turned into
										// backslashes before joining with the formAttach root.
										if (File.separator.equals("\\")) {
											filePath = root
													+ filePath1.replaceAll("/",
															"\\\\");
										} else {
											filePath = root + filePath1;
										}
									} else {
										filePath = myRequest.getSession()
												.getServletContext()
												.getRealPath(filePath1);
									}
									if (!filePath.endsWith(File.separator)) {
										filePath += File.separator;
									}
								}

								
								if (!file.isEmpty())
									this.fields[i].columnValues[x] = filePath1
											+ this.saveUniqueFile(file, filePath);
							}
							
							if(tempField!=null ){
								if(file.getContentType()!=null){
									tempField.columnValues[x] = file.getContentType()+"\r\n"+file.getFileName();
								}
							}
						}

						// Moves to the next file column once all rows of this field are read.
						fx++;
					}

				} else {

					this.fields[i].columnValues = upRequest
							.getParameterValues(this.fields[i].formControlName);
					
					if(this.fields[i].columnValues!=null){
						// Blank posted cells take the value found in the condition tables.
						setValuesFromCondition(unfix,fields[i]);
					}
				}
			}
			this.deleteIds = upRequest.getParameter(this.componentName
					+ "_DeleteRow");
		} else {
			try {
				this.action_Type = Integer.parseInt(myRequest
						.getParameter("action_Type"), 10);
			} catch (Exception e) {
			}
			if (this.sysfields != null) {
				for (int i = 0; i < sysfields.length; i++) {
					sysfields[i].columnValues = myRequest
							.getParameterValues(sysfields[i].formControlName);
				}
			}
			this.sequenceField.columnValues = myRequest
					.getParameterValues(sequenceField.formControlName);
			for (int i = 0; i < this.fields.length; i++) {
				this.fields[i].columnValues = myRequest
						.getParameterValues(this.fields[i].formControlName);
				if(this.fields[i].columnValues!=null){
					setValuesFromCondition(unfix,fields[i]);
				}
			}
			this.deleteIds = myRequest.getParameter(this.componentName
					+ "_DeleteRow");
		}

		// A blank system field, or one holding a dotted "alias.field" reference, triggers the
		// relation lookup for all system fields.
		if (this.sysfields != null) {
			for (int i = 0; i < sysfields.length; i++) {
				if (StringTools.isBlankStr(this.sysfields[i].getFieldValue())
						|| this.sysfields[i].getFieldValue().indexOf(".") != -1) {
					isSetSysFieldValueFormRelation = true;
					break;
				}
			}
		}
		if (isSetSysFieldValueFormRelation) {
			setValueFromRelation(unfix, this.sysfields, unfix
					.getTemplateTableObject());
		}

		// Companion fields go after the edited fields, so UserDataManager receives them in the
		// same array.
		if (this.extFields != null && this.extFields.size() > 0) {
			UnfixedField[] _fields = new UnfixedField[this.fields.length
					+ this.extFields.size()];
			System.arraycopy(this.fields, 0, _fields, 0, this.fields.length);
			for (int x = this.fields.length, y = 0; x < _fields.length; x++) {
				_fields[x] = (UnfixedField) this.extFields.get(y++);
			}
			this.fields = _fields;
		}
	}

	// 从查询条件中获得如客户ID等basetable定义的字段值 并赋予UnfixedField formField
	private static void setValuesFromCondition(UnFixedTable unfix, UnfixedField field) {

		TableObject[] tables = unfix.getTableObject();
		TableField _field = null;

		if (tables == null) {
			return;
		}

		for (int i = 0; i < tables.length; i++) {
			if (field.fieldAlias.startsWith(tables[i].getAlias())) {
				// 从查询result中获取表中字段的值，注意：必须是基表
				_field = tables[i].getFieldByName(field.getFieldName());
				if (_field != null) {
					break;
				}
			}
		}

		if (_field != null && !_field.isEmptyValue()) {
			for(int i=0;i<field.valuesLength();i++){
				if(field.isEmptyValue(i)){
					field.columnValues[i] = _field.getFieldValue();
				}
			}
		}
	}

	/**
	 * Hides columns the user may not read (type -1) or link (type 0). It sizes the field arrays
	 * from the remaining shown columns and throws if no key field or no editable field is shown.
	 * sysfields stays null when there is no system field.
	 */
	private void validField(HttpServletRequest request, ListObject listObject,
			ControlStyle[] style, Connection conn) throws Exception {

		int[] count = new int[3];

		for (int j = 0; j < listObject.length(); j++) {
			if (listObject.get(j).isViewAccessByRole()
					&& !net.gartania.engine.common.Tools.isAccessByExpression(
							listObject.get(j), request,
							I_CommonConstant.LIST_FIELD_RIGHT_READ, conn)) {
				style[j].setControlType(-1);
			}
			if (listObject.get(j).isLinkAccessByRole()
					&& !net.gartania.engine.common.Tools.isAccessByExpression(
							listObject.get(j), request,
							I_CommonConstant.LIST_FIELD_RIGHT_LINK, conn)) {
				style[j].setControlType(0);
			}
			if (style[j].isSystemField() && style[j].getControlType() > 0) {
				count[0]++;
			} else if (style[j].getControlType() > 0) {
				if (style[j].isSequenceField()) {
					count[1]++;
				} else {
					count[2]++;
				}
			}
		}

		if (count[0] > 0) {
			this.sysfields = new UnfixedField[count[0]];
		}
		if (count[1] == 0) {
			throw new Exception("不能获取定义的顺序字段");
		}
		if (count[2] > 0) {
			this.fields = new UnfixedField[count[2]];
		} else {
			throw new Exception("不能获取定义的编辑字段");
		}

	}
}
