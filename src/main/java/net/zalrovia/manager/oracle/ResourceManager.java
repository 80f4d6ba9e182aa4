/*
 * Builds the Oracle-specific SQL text that the inherited resource manager runs against
 * ResourceDefine and resrighttypedefine. A resource's place in the tree is a hierarchy string that
 * grows by three characters per level, so ancestry tests compare a prefix taken with substr
 * starting at 0, which Oracle reads as position 1. New ids and sequence numbers come from
 * NVL(max(...),0)+1. Reordering takes two statements: rows are first marked with a leading '$',
 * then the marked prefix is rewritten.
 */
package net.zalrovia.manager.oracle;

public class ResourceManager extends net.zalrovia.manager.ResourceManager {
	protected String getSearchResourceByIdSql(int id) {
		String sql = "select a.* from ResourceDefine a,ResourceDefine b "
				+ "where b.Id=" + id
				+ " and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy " 
				+ " and length(a.hierarchy) >length(b.hierarchy)";
		return sql;

	}

	protected String getChildHierarchySql(int resId) {
		String sql = "select hierarchy,0 from ResourceDefine  " 
				+ "where Id=" + resId
				+ " union select max(a.hierarchy),0 from ResourceDefine a,ResourceDefine b "
				+ "where b.Id=" + resId
				+ " and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy"
				+ " and length(a.hierarchy)=length(b.hierarchy) + 3";

		return sql;
	}
	/**
	 * sql[0] yields the next sequenceId for the resource, which is 1 when it has none yet; sql[1]
	 * yields its highest rightBit, or 4 when none exist.
	 */
	protected String[] getRightBitSql(int resId){
		String[] sql=new String[2];
		sql[0]="select NVL(max(sequenceId),0)+1,0 as temp from resrighttypedefine "
				+ " where resourceId=" + resId;
		sql[1]="select NVL(max(rightBit),4), 0 as temp from resrighttypedefine "
				+ " where resourceId=" + resId;
		return sql;
		
	}

	protected String getChildHierarchySql1() {

		String sql = "select max(hierarchy) from ResourceDefine where length(hierarchy)=3";
		return sql;
	}

	protected String getAddResourceSql() {
		String sql = null;
		// The Id is computed inside the insert itself, and the eleven placeholders bind parentId
		// through description in column order.
		sql = "Insert into ResourceDefine (Id,parentId,name,hierarchy,url,ResourceIcon,AccessMethod,Creator,CreateTime,SystemMark,isApp,description) "
				+ "select NVL(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,? from ResourceDefine";
		return sql;
	}
	protected String getSqlOfId(){
		return "select NVL(max(Id),0)+1 from ResourceDefine";
	}

	protected String getUpdateResourceSql(String len, String oldHierarchy) {
		return "update ResourceDefine set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,"
				+ Integer.parseInt(len.trim()) + ") in('" + quoteLiteral(oldHierarchy) + "')";
	}

	private static String quoteLiteral(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	/**
	 * Rebuilds a comma-separated list so that each item is quoted once. Already-quoted items are
	 * unwrapped and unescaped first; for example "'001', 002" becomes "'001','002'".
	 */
	private static String quoteLiteralList(String list) {
		StringBuilder sb = new StringBuilder();
		String[] items = list.split(",");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")) {
				item = item.substring(1, item.length() - 1).replace("''", "'");
			}
			if (i > 0) {
				sb.append(",");
			}
			sb.append("'").append(quoteLiteral(item)).append("'");
		}
		return sb.toString();
	}

	/**
	 * Rewrites rows carrying the '$' mark plus resHierarchy. With resHierarchy "001" and
	 * newHierarchy "002", the row "$001005" keeps substr from position 5 ("005") and becomes
	 * "002005".
	 */
	protected String getOrderOneResourceSql(String resHierarchy,
			String newHierarchy) {
		return "update ResourceDefine set hierarchy=concat('"
				+ quoteLiteral(newHierarchy)
				+ "',substr(hierarchy,"
				+ (resHierarchy.length() + 2)
				+ ")) where substr(hierarchy,0,"
				+ (resHierarchy.length() + 1)
				+ ")='$"
				+ quoteLiteral(resHierarchy) + "'";
	}

	protected String getOrderResourceUpdateSql(String len, String strHierarchy) {
		return "update ResourceDefine  set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,"
				+ Integer.parseInt(len.trim())
				+ ") in("
				+ quoteLiteralList(strHierarchy)
				+ ")";

	}

}
