/*
 * Supplies MySQL SQL strings for the base CodeManager: the alias lookup, code item insertion, code
 * definition listing, paged code item reads and main code insertion. New ids and codes are
 * computed inside `insert ... select` as max+1 with IFNULL, so the first row gets 1.
 */
package net.zalrovia.manager.mysql;

public class CodeManager extends net.zalrovia.manager.CodeManager{
    protected String getSqlOfArr(String[] arr, String str){
        // arr must have at least four entries: [0] source table, [1] item table label, [2] alias
        // prefix, [3] column list. With prefix "P", str "P.x" matches rows whose alias is "x".
        // Shorter or null arrays return null.
        if (arr != null && arr.length > 3) { //能取到表名、名称字段名、交互对象名称
                String temp = "select  concat('" + arr[2] +
                        ".', alias) as AssisAlias ,ID,'" +arr[1]+"' as itemtable,"+arr[3] + " from " + arr[0] +
                        " where concat('" + arr[2] +
                        ".' ,  ALIAS)='" + str + "'";
                return temp;
            }
            return null;
    }

    protected String getAddNativeCodeItemSql(String tableName){
        // The new code is one more than the largest code for the same id and deptcode, and 1 if
        // there is none. Parameters bind as id, itemname, deptcode, then id and deptcode for the
        // filter.
        return "insert into " + tableName +
        " (id,code,itemname,itemtype,pyname,deptcode) select ?,IFNULL(max(code),0)+1,?,null,null,? from " +
        tableName + " where id=? and deptcode=?";
    }

    protected String getAllCommCodeDefineSql(String tableName,String alias,String classGuid){
            // Without classGuid, the left outer join keeps definitions that have no class; with a
            // classGuid, the inner join keeps only definitions of that class.
            if(classGuid==null)
            return "select a.*,c.ClassName,concat(b.alias,'.',a.alias) as bm  from " +
            tableName +
            " a left outer join CodeClassDefine_sys c on a.ClassGuid=c.Guid," +
            "assisInputRegister_sys b where a.MainAlias='" +
            alias + "' and a.MainAlias=b.Alias";
            return "select a.*,c.ClassName,concat(b.alias,'.',a.alias) as bm  from " +
            tableName +
            " a,assisInputRegister_sys b,CodeClassDefine_sys c where a.MainAlias='" +
             alias + "' and a.MainAlias=b.Alias and a.ClassGuid=c.Guid and c.Guid='"+classGuid+"'";
    }

     protected String getCodeItemSql(String tableName,String id,int currentPage,int pageSize){
         int startPos = 0;
         // A non-positive pageSize falls back to DEFAULT_PAGE_SIZE. currentPage 3 with pageSize 20
         // gives offset 40, and pages below 1 read from offset 0.
         if(pageSize<=0) pageSize=DEFAULT_PAGE_SIZE;
         if (currentPage >= 1) {
             startPos = (currentPage - 1) * pageSize;
         }

         if (startPos < 0) {
             startPos = 0;
         }

         return "select * from " + tableName + " where Id=" +
                          id + " order by code limit " + startPos +
                          "," + pageSize;
     }

     protected String getAddMainCodeSql(String tableName) {
         // The Id is max(Id)+1 over the whole table; the seven parameters bind CnName through
         // ClassGuid in column order.
         return
         "insert into " + tableName +
         " (Id, CnName,CodeType,Alias,MainAlias,XmlUrl,ModiStatus,ClassGuid) select IFNULL(max(Id),0)+1,?,?,?,?,?,?,? from " +
         tableName;

     }

}
