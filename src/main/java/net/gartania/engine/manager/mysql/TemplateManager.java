/*
 * Builds runtime objects for MySQL from the system definition tables: a template row, its field
 * permission, list definitions, list column and link queries, code-table lookups and HTML units.
 * Each lookup prepares a statement on the inherited connection, reads at most the first row, and
 * closes the result set and then the statement in a finally block. A missing row yields null
 * rather than an error. Long-text columns are read through getStringFromClobField, and the
 * protected SQL builders return query text for callers to run.
 */
package net.gartania.engine.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.gartania.engine.ListObject;
import net.gartania.engine.Template;
import net.gartania.engine.control.unit.ItemHtmlUnit;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.util.StringTools;

/**
 * MySQL的运行期模板管理类：从TemplateDefine_sys等定义表构造模板、列表与HTML单元对象
 */
public class TemplateManager extends net.gartania.engine.manager.TemplateManager {

	/**
	 * Returns null when no row has this Temp_Id; any SQL or mapping failure is rethrown unchecked,
	 * after the finally block has closed the statement.
	 */
	public Template makeTemplate(int tempId) {
		Template template = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select * from TemplateDefine_sys where Temp_Id=?");
			ps.setInt(1, tempId);
			rs = ps.executeQuery();
			if (rs.next()) {
				template = new Template();
				template.setTemp_Id(rs.getInt("Temp_Id"));
				template.setTemplateName(rs.getString("TemplateName"));
				// Only the first character of the trimmed value is kept, so " R " becomes 'R'; a
				// null or blank column leaves the access method unset.
				String accessMethod = StringTools.ifNull(rs.getString("AccessMethod")).trim();
				if (accessMethod.length() > 0) {
					template.setAccessMethod(accessMethod.charAt(0));
				}
				template.setPosition(rs.getInt("ItemTypePosition"));
				template.setBinaryContent(rs.getBytes("CompileContent"));
				template.setDataRetrRule(getStringFromClobField(rs, "DataRetrRule"));
				template.setAddDataRetrRule(getStringFromClobField(rs, "AddDataRetrRule"));
				template.setInputParameter(rs.getString("InputParameter"));
				template.setCacheTime(rs.getLong("CacheTime"));
				template.setRoleId(rs.getString("RoleId"));
				// Only the value 1 marks login as required; 0, 2 or a NULL column (read as 0) mean
				// it is not.
				template.setNeedLogin(rs.getInt("IsNeedLogin") == 1);
				template.setVariableDefine(rs.getString("VariableDefine"));
				template.setComponentDefine(getStringFromClobField(rs, "ComponentDefine"));
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		return template;
	}

	public String getTemplateFieldPermission(int tempId) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String permission = null;
		try {
			ps = conn.prepareStatement("Select Permission from TemplateCompile_sys where Temp_Id=?");
			ps.setInt(1, tempId);
			rs = ps.executeQuery();
			if (rs.next()) {
				permission = rs.getString("Permission");
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		// Null when the template has no field permission of its own.
		return permission;
	}

	/**
	 * 字段类型映射：1整数、2字符、8日期、32长文本、64二进制、128日期时间(longdate)、256浮点数，
	 * 不能识别的类型为0
	 */
	protected int getFieldType(String fieldType) {
		// The order of checks decides overlapping names, and the input must not be null. For
		// example, "varchar(20)" matches "char" first, "int(10,2)" becomes float because of its
		// comma, and "bigint" becomes an integer.
		String type = fieldType.toLowerCase();
		if (type.indexOf("char") != -1) {
			return TYPE_CHAR;
		}
		if (type.indexOf("float") != -1
				|| (type.indexOf("int") != -1 && type.indexOf(",") != -1)) {
			return TYPE_FLOAT;
		}
		if (type.indexOf("int") != -1) {
			return TYPE_INT;
		}
		// Checked before "date" because "longdate" also contains "date"; "datetime" falls through
		// to TYPE_DATETIME.
		if (type.indexOf("longdate") != -1) {
			return TYPE_LONG_DATETIME;
		}
		if (type.indexOf("date") != -1) {
			return TYPE_DATETIME;
		}
		if (type.indexOf("blob") != -1) {
			return TYPE_BLOB;
		}
		if (type.indexOf("text") != -1 || type.indexOf("clob") != -1) {
			return TYPE_CLOB;
		}
		return 0;
	}

	/**
	 * 取模板所关联的查询列表（ListTemplate_sys）
	 */
	public ListObject makeListObject(int tempId) throws Exception {
		// The list is found through the join table; if several lists are linked, only the first
		// row returned is used. A null result means the template has no list.
		ListObject list = getListObject("select a.* from QueryListDefine_sys a, ListTemplate_sys b "
				+ "where a.Id=b.ListId and b.Temp_Id=?", tempId);
		if (list != null) {
			list.setTemp_Id(tempId);
		}
		return list;
	}

	/**
	 * 按列表ID取查询列表
	 */
	public ListObject makeListObject1(int listId) throws Exception {
		return getListObject("select * from QueryListDefine_sys where Id=?", listId);
	}

	/**
	 * Shared by both list lookups, so the SQL must take exactly one int parameter. Returns null
	 * when no row matches.
	 */
	private ListObject getListObject(String sql, int id) throws Exception {
		ListObject list = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, id);
			rs = ps.executeQuery();
			if (rs.next()) {
				list = ListObject.getInstance();
				list.setId(rs.getInt("Id"));
				list.setListName(StringTools.ifNull(rs.getString("ListName")));
				list.setPageSize(rs.getInt("PageSize"));
				list.setIsShowTitleName(rs.getInt("IsShowTitleName"));
				list.setShowSequence(rs.getInt("IsShowSequence"));
				list.setOrderFields(rs.getString("SortFields"));
				// Style and pagination id are passed together, so both columns must be present in
				// the query's result.
				list.setListStyle(rs.getInt("Style"), rs.getInt("PaginationId"));
				list.setStyleSheet(getStringFromClobField(rs, "StyleSheet"));
				list.setAttachHtml(getStringFromClobField(rs, "AttachHtml"));
				list.setMemo(rs.getString("Memo"));
			}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		return list;
	}

	/**
	 * Columns come ordered by DisplayOrder, with ListFieldId deciding ties, and listId is spliced
	 * into the SQL as a number.
	 */
	protected String getListFieldSql(int listId) {
		// Columns without a table field (Field_Id 0) are kept, with no type.
		return "select a.*, b.FieldType, b.CodeItem, b.IsSystemField from ListItemDefine_sys a "
				+ "left outer join UserTableField_sys b on a.Field_Id=b.Id where a.List_Id="
				+ listId + " order by a.DisplayOrder, a.ListFieldId";
	}

	/**
	 * Returns the link items of one list column, ordered by LinkId; the left join keeps links that
	 * have no table field, with a null FieldType.
	 */
	protected String getListFieldLinkSql(int listId, int listFieldId) {
		return "select a.*, b.FieldType from ListLinkItem_sys a "
				+ "left outer join UserTableField_sys b on a.Field_Id=b.Id where a.List_Id="
				+ listId + " and a.ListFieldId=" + listFieldId + " order by a.LinkId";
	}

	/**
	 * tempArr为{代码定义表, 代码项表, 注册别名, 是否部门相关}；
	 * 结果列依次为：完整别名、代码定义ID、代码项表、是否部门相关
	 */
	protected String getSqlOfArr(String[] tempArr, String assisAlias) {
		// Fewer than four entries, or a null array, yields null instead of a query.
		if (tempArr != null && tempArr.length > 3) {
			String prefix = tempArr[2].trim() + ".";
			// The registered alias is matched as prefix plus Alias. For example, with tempArr[2]
			// "dept" and an Alias of "code" the match is against "dept.code". Single quotes in
			// assisAlias are doubled so that the value stays one SQL string literal, while
			// tempArr[3] goes in unquoted as the fourth result column.
			return "select concat('" + prefix + "', Alias) as AssisAlias, Id, '"
					+ tempArr[1].trim() + "' as ItemTable, " + tempArr[3].trim() + " from "
					+ tempArr[0].trim() + " where concat('" + prefix + "', Alias)='"
					+ assisAlias.replaceAll("'", "''") + "'";
		}
		return null;
	}

	/**
	 * 按HtmlUnit_sys.Type创建单元：1数据列表、3不定长数据编辑、2分页、4栏目列表、5工作流操作样式
	 */
	public I_HtmlUnit getHtmlUnit(int id) {
		// Types 1 and 3 share DataListHtmlUnit, and types 4 and 5 share ItemHtmlUnit. Returns null
		// when the id is missing or the type is unknown.
		I_HtmlUnit unit = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select Id,UnitName,Type,Content,IndexArea,State from HtmlUnit_sys where Id=?");
			ps.setInt(1, id);
			rs = ps.executeQuery();
			if (rs.next()) {
				int type = rs.getInt("Type");
				if (type == I_CustomConstant.HTML_UNIT_DATALIST || type == I_CustomConstant.HTML_UNIT_UNFIXED_EDIT) {
					unit = new DataListHtmlUnit();
				} else if (type == I_CustomConstant.HTML_UNIT_PAGINATION) {
					unit = new PaginationHtmlUnit();
				} else if (type == I_CustomConstant.HTML_UNIT_ITEM || type == I_CustomConstant.HTML_WORKFLOW_TRANSITION) {
					unit = new ItemHtmlUnit();
				} else {
					// Returning from inside try still runs the finally block, so the result set
					// and statement are closed.
					return null;
				}
				unit.setId(rs.getInt("Id"));
				unit.setType(type);
				unit.setUnitName(rs.getString("UnitName"));
				// setContent is called after the id, type and name are set; its exceptions are
				// wrapped in a RuntimeException below.
				unit.setContent(getStringFromClobField(rs, "Content"),
						getStringFromClobField(rs, "IndexArea"), rs.getInt("State"));
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		return unit;
	}

	/**
	 * Reads the column directly as a string, and every long-text column in this class is read
	 * through this method.
	 */
	protected String getStringFromClobField(ResultSet rs, String columnName) throws Exception {
		return rs.getString(columnName);
	}
}
