/*
 * Oracle SQL text for code tables, returned to the parent CodeManager, which runs it. The builders
 * use || for concatenation, NVL(max(...))+1 for new keys and a nested rowNum subquery for paging,
 * with table names and values spliced straight into the text.
 */
package net.zalrovia.manager.oracle;

public class CodeManager extends net.zalrovia.manager.CodeManager {
	
	/**
	 * 得到SQL命令
	 * @param arr 数组字符串
	 * @param str 另外的字符串
	 * @return 执行的SQL命令
	 */
    @Override
    protected String getSqlOfArr(String[] arr,String str) {
        // arr needs at least four entries: arr[0] is the queried table, arr[1] the literal
        // Itemtable value, arr[2] the alias prefix before the dot, and arr[3] an extra column.
        // Fewer entries return null. Example: arr[2] "P" and str "P.x" match rows whose Alias is
        // x.
        if (arr != null && arr.length > 3) {
            return "select '" + arr[2] + ".' || Alias as AssisAlias ,ID,'" + arr[1] +
                "' as Itemtable," + arr[3] + " from " + arr[0] + " where '" +
                arr[2] + ".' || Alias='" + str + "'";
        }
        return null;
    }	
    /**
     * 得到SQL命令
     * @param tableName 表名
     * @return  执行的SQL命令
     */
	@Override
	protected String getAddNativeCodeItemSql(String tableName){
		// Code becomes max(Code)+1 among rows with the given Id and Deptcode, or 1 when there are
		// none. The binds are Id, ItemName, Deptcode, then Id and Deptcode again.
		return "insert into " + tableName +
		" (Id,Code,ItemName,ItemType,PyName,Deptcode)" +
		" select ?,NVL(max(Code),0)+1,?,null,null,? from " + tableName + " where Id=? and Deptcode=?";
	}
	/**
	 * 得到SQL命令
	 * @param tableName 表名
	 * @param alias 主别名
	 * @param classGuid 分类Guid
	 * @return 执行的SQL命令
	 */
	
	@Override
	protected String getAllCommCodeDefineSql(String tableName, String alias, String classGuid){
		// With no classGuid, the left outer join keeps definitions that have no class. Given one,
		// inner joins restrict to that class. bm is the register alias, a dot, then the row's own
		// alias.
		if(classGuid==null){
			return "select a.*,c.ClassName,b.Alias || '.' || a.Alias as bm from "+
			tableName+" a left outer join CodeClassDefine_sys c on a.ClassGuid=c.Guid"+
			",assisInputRegister_sys b where a.MainAlias='"+alias+"' and a.MainAlias=b.Alias";
		}else{
			return "select a.*,c.ClassName,b.Alias || '.' || a.Alias as bm from "+
			tableName+" a,assisInputRegister_sys b,CodeClassDefine_sys c where a.MainAlias='"+
			alias+"' and a.MainAlias=b.Alias and a.ClassGuid=c.Guid and " +
					"c.Guid='"+classGuid+"'";
		}
	}
    @Override
    protected String getCodeItemSql(String tableName, String id,
    		int currentPage, int pageSize) {
        int startPos = 0;
		if (pageSize <= 0) {
			pageSize = DEFAULT_PAGE_SIZE;
		}
		if (currentPage >= 1) {
			startPos = (currentPage - 1) * pageSize;
		}
		if (startPos < 0) {
			startPos = 0;
		}
        // Rows are numbered after ordering by code, and only those in (startPos,
        // startPos+pageSize] are kept. Example: page 2 of size 10 returns rows 11 to 20.
        return "select * from (select a.*, rowNum as row_Num from (select * from " +
                tableName + " where Id=" + id +
                " order by code) a) b where row_Num>" + startPos + " and row_Num<=" +
                (startPos + pageSize);
    }
    @Override
    protected String getAddMainCodeSql(String tableName){
    	return "Insert into "+tableName+" (Id, CnName,CodeType" +
    			",Alias,MainAlias,XmlUrl,ModiStatus,ClassGuid)" +
    			" select Nvl(max(Id),0)+1,?,?,?,?,?,?,? from "+tableName;
    }		
}
