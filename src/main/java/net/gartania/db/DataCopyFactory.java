/*
 * Generates, for one template, the insert-select statements that copy a business record into a new
 * record with a new key, and packs them into a DataCopyObject. getDataCopyObject builds one
 * statement per editable table that is not filtered out, then setComnentSql adds one for each
 * DataListComponent or UnFixedTable component. In each statement the first key column takes the
 * placeholder {T} (new key) in the select list and {O} (source key) in the where clause.
 * DataCopyObject later binds both placeholders as parameters.
 */
package net.gartania.db;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Map;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.io.ComponentParser;
import net.sylaria.common.I_DbConstant;

/**
 * <p>
 * Title:业务数据复制工厂类(DataCopyFactory)
 * </p>
 * <p>
 * Description: 用于建立可以复制业务系统数据的类
 * </p>
 */
public class DataCopyFactory implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Instances are created only inside getDataCopyObject, which needs one to reach the private
	 * helpers.
	 */
	private DataCopyFactory() {
	};

	/**
	 * @param temp_Id 指定的模板Id
	 * @param filerTableAlias 不复制的表别名
	 */
	public static DataCopyObject getDataCopyObject(int temp_Id, String[] filerTableAlias) throws Exception {
		DataCopyFactory df = new DataCopyFactory();
		java.util.ArrayList sqlList = new java.util.ArrayList();
		// A null result means the template has no editable tables, so nothing could be copied.
		TableObject[] tables = ObjectCache.getInstance(null, null).getTableObject(temp_Id, 2);
		if (tables == null) {
			throw new Exception("指定的模板没有定义可编辑字段");
		}
		for (int i = 0; i < tables.length; i++) {
			// Aliases in filerTableAlias match case-insensitively; a null filter copies every
			// table.
			if (!df.isInFilter(tables[i].getAlias(), filerTableAlias)) {
				// The statement needs the first system field as its key, so a table with no system
				// fields is rejected before any SQL is built.
				if (tables[i].sysLength() == 0) {
					throw new Exception("表[" + tables[i].getBusinessName() + "]的没有定义系统字段");
				}
				sqlList.add(df.getCopySql(tables[i]));
			}
		}
		df.setComnentSql(temp_Id, sqlList);
		DataCopyObject object = new DataCopyObject();
		object.executeSql = sqlList;
		return object;
	}

	/**
	 * Builds "insert into T(cols) Select vals from T where key={O}" from the system fields first
	 * and the ordinary fields after. Example: system fields ID (char) and CREATOR, ordinary NAME
	 * and BLOB DOC give "insert into T(ID,CREATOR,NAME,DOC,DOC_ext) Select
	 * '{T}',CREATOR,NAME,DOC,DOC_ext from T where ID='{O}'".
	 */
	private String getCopySql(TableObject table) throws Exception {
		StringBuffer sqlStr = new StringBuffer();
		Enumeration tableEnum = table.getAllFields();
		TableField theField = null;
		// Used only to detect a field name listed twice among the system fields; the stored value
		// is ignored.
		java.util.Hashtable sysFields = new java.util.Hashtable();//系统字段
		StringBuffer insertParameter = new StringBuffer();
		StringBuffer whereBuf = new StringBuffer();
		sqlStr.append("insert into " + table.getTableName() + "(");
		for (int i = 0; i < table.sysLength(); i++) {
			theField = table.getSysField(i);
			// Fields with status UNDO are left out of both the column list and the select list.
			if (theField.getStatus() != TableObject.UNDO) {
				if (sysFields.containsKey(theField.getFieldName())) {
					throw new Exception("系统定义错误，定义重复的编辑字段");
				}
				sysFields.put(theField.getFieldName(), " ");
				if (i > 0) {
					sqlStr.append(",");
					insertParameter.append(",");
				}
				sqlStr.append(theField.getFieldName()); //设置字段名
				// The system field at index 0 is treated as the key: the new key is inserted in
				// its place and the old key selects the source row.
				if (i == 0) { //主键字段直接指定替换常量
					// Char keys get quotes around the placeholder; DataCopyObject strips them
					// again when it turns the placeholder into a bind parameter.
					if (theField.getFieldType() == I_DbConstant.TYPE_CHAR) {
						insertParameter.append("'").append("{T}").append("'");
					} else {
						insertParameter.append("{T}");
					}
					//where语句
					if (theField.getFieldType() == I_DbConstant.TYPE_CHAR) {
						whereBuf.append(theField.getFieldName()).append("='").append("{O}").append("'");
					} else {
						whereBuf.append(theField.getFieldName()).append("=").append("{O}");
					}
				} else {
					// Any other system field copies its own column value from the source row.
					insertParameter.append(theField.getFieldName());
				}
			}
		}
		whereBuf.insert(0, " where ");
		while (tableEnum.hasMoreElements()) {
			theField = (TableField) tableEnum.nextElement();
			// System fields were already written in the loop above, so they are skipped here to
			// avoid listing a column twice.
			if (theField.getStatus() == TableObject.UNDO || theField.isSystemField()) {
				continue;
			}
			sqlStr.append(",");
			insertParameter.append(",");
			insertParameter.append(theField.getFieldName());
			sqlStr.append(theField.getFieldName());
			// A BLOB column has a companion column named with the suffix _ext, which is copied
			// alongside it.
			if (theField.getFieldType() == I_DbConstant.TYPE_BLOB) { //文件型
				sqlStr.append(",");
				insertParameter.append(",");
				insertParameter.append(theField.getFieldName()).append("_ext");
				sqlStr.append(theField.getFieldName()).append("_ext");
			}
		}
		sqlStr.append(")");
		insertParameter.insert(0, "Select ").append(" from ").append(table.getTableName()).append(whereBuf);
		sqlStr.append(" ").append(insertParameter);
		return sqlStr.toString();
	}

	private boolean isInFilter(String alias, String[] filter) {
		if (filter == null) {
			return false;
		}
		for (int i = 0; i < filter.length; i++) {
			if (alias.equalsIgnoreCase(filter[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 设置各个自定义组件的insert-select语句
	 * 
	 * @param temp_Id
	 * @param sqlList
	 * @throws Exception
	 */
	private void setComnentSql(int temp_Id, java.util.ArrayList sqlList) throws Exception {
		ObjectCache cache = ObjectCache.getInstance(null, null);
		Template template = cache.getTemplate(new Integer(temp_Id));
		Enumeration enums = template.getComponentIds();
		if (enums == null) {
			return;
		}
		while (enums.hasMoreElements()) {
			ComponentData cData = template.getComponent((String) enums.nextElement());
			if (!cData.getClassName().equalsIgnoreCase("net.gartania.engine.control.DataListComponent")
					&& !cData.getClassName().equalsIgnoreCase("net.gartania.engine.control.UnFixedTable")) {
				continue;
			}
			StringBuffer sqlStr = new StringBuffer();//完整的insert语句
			StringBuffer insertParameter = new StringBuffer();
			StringBuffer whereBuf = new StringBuffer();
			String sql = cData.getTagData();
			int pos = sql.indexOf(" ");
			int pos1 = sql.indexOf(".");
			// The alias is the text between the first space and the first dot of the tag data; for
			// example "select b.id" yields "b".
			String alias = sql.substring(pos + 1, pos1);
			String tableName = cache.getTableNameByAlias(alias);
			ComponentParser parser = new ComponentParser();
			Map attris = parser.parseAttribute(cData.getAttr()); //获取属性
			String listId = (String) attris.get("listid");
			// Only the part before the first comma of listid is the list id; for example "12,3"
			// gives list 12.
			listId = listId.substring(0, listId.indexOf(","));
			ListObject list = cache.getListObject1(Integer.parseInt(listId));
			int count = 0;
			for (int i = 0; i < list.length(); i++) {
				ListField theField = list.get(i);
				// Only list fields under this component's table alias become columns; the "alias."
				// prefix is stripped to get the column name.
				if (theField.getFieldAlias().startsWith(alias + ".")) {
					String fieldName = theField.getFieldAlias().substring(theField.getFieldAlias().indexOf(".") + 1);
					if (count > 0) {
						sqlStr.append(",");
						insertParameter.append(",");
					}
					sqlStr.append(fieldName); //设置字段名
					// count starts at 0, so the first matching field becomes the key, with {T} in
					// the select list and {O} in the where clause.
					if (count++ == 0) { //主键字段直接指定替换常量
						if (theField.getFieldType() == I_DbConstant.TYPE_CHAR) {
							insertParameter.append("'").append("{T}").append("'");
						} else {
							insertParameter.append("{T}");
						}
						//where语句
						if (theField.getFieldType() == I_DbConstant.TYPE_CHAR) {
							whereBuf.append(fieldName).append("='").append("{O}").append("'");
						} else {
							whereBuf.append(fieldName).append("=").append("{O}");
						}
					} else {
						insertParameter.append(fieldName);
					}
					if (theField.getFieldType() == I_DbConstant.TYPE_BLOB) { //文件型
						sqlStr.append(",");
						insertParameter.append(",");
						insertParameter.append(fieldName).append("_ext");
						sqlStr.append(fieldName).append("_ext");
					}
				}
			}
			// The column list is wrapped afterwards, giving "Insert into tbl(cols) Select vals
			// from tbl where key={O}".
			sqlStr.insert(0, "(").insert(0, tableName).insert(0, "Insert into ").append(")").append(" Select ").append(
					insertParameter).append(" from ").append(tableName).append(" where ").append(whereBuf);
			sqlList.add(sqlStr.toString());
		}
	}
}
