/*
 * Supplies MySQL-specific SQL and field-verification writes for the base AssistantManager, using
 * the inherited conn. Paging uses MySQL `limit offset,count`. New ids come either from a
 * SequenceManager value or from `IFNULL(max(Id),0)+1` inside an `insert ... select` on the same
 * table. The field-verification methods bind bean properties to prepared statements and signal
 * failure with -1 or an exception.
 */
package net.zalrovia.manager.mysql;

import net.zalrovia.eo.FieldVerifyBean;
import net.zalrovia.manager.SequenceManager;

public class AssistantManager extends net.zalrovia.manager.AssistantManager {

    /**
     * 获得分页查询辅助输入子句
     */
    @Override
    protected String getQueryAssistantSql(int startRow, int pageSize) {
        // startRow is the zero-based row offset and pageSize the row count, in MySQL limit order.
        return "select * from QueryAssisDefine_sys limit " + startRow + "," +
                pageSize;
    }

    @Override
    protected String getAddQueryAssistantSql() {
       // A positive sequence value is used as a literal id: for seq 57 the select yields
       // IFNULL(max(57),57), which is 57. Otherwise the id becomes max(Id)+1, or 1 on an empty
       // table. The aggregate makes the select return exactly one row even when the table is
       // empty, so exactly one row is inserted.
       int seq = new SequenceManager("assis", conn).getNextSequence();
        String id = null;
        if (seq > 0) {
            id = "IFNULL(max(" + seq + ")," + seq + ")";
        } else {
            id = "IFNULL(max(Id),0)+1";
        }
        String sql =  "Insert Into QueryAssisDefine_sys(Id,AssisName,Description) select " +
                      id + ",?,? from QueryAssisDefine_sys";
        return sql;
    }

    @Override
    protected String getaddCustomTempQuerySql(int id) {
        // SeqId is the maximum SeqId across the whole table plus one, starting at 1; the five
        // remaining values are bound by the caller in column order.
        return "Insert into QueryAssisInput_sys (Id,SeqId,Temp_Id,TemplateField_Id,List_Id,ListField_Id) select ?,IfNull(max(SeqId), 0)+1,?,?,?,? from QueryAssisInput_sys";
    }

    @Override
    protected String getStringFromClobField(java.sql.ResultSet rs, String fieldName) throws Exception{
        // MySQL text columns are read directly with getString instead of through a Clob.
        return rs.getString(fieldName);
    }

    @Override
    protected String getFieldVerify(int startRow, int pageSize) {
         // Only user-defined rules (IsSystemRule=0) are paged.
         return "select * from FieldVerifyDefine_sys where IsSystemRule=0 limit " + startRow + "," + pageSize;

    }

    @Override
     public void importFieldVerify(String ids, net.zalrovia.manager.AssistantManager am, boolean isKeepId) throws Exception{
        // Beans are read through the source manager am and inserted through this manager's own
        // connection, which allows copying rules between databases.
        FieldVerifyBean[] fvBeans = am.getFieldVerifyBeanByIds(ids);
        java.sql.PreparedStatement pstm = null;
        String sql = "Insert into FieldVerifyDefine_sys (" +
                     "Id,RuleName,RuleType,ErrorAlertMsg,ApplyFieldType," +
                     "Expression,ParameterList,Grammar,ImportSource) values(?,?,?,?,?,?,?,?,?)";
        int id = -1;
        int i = 2;
        if (fvBeans != null) {
            try {
            pstm = conn.prepareStatement(sql);
            for (int x = 0; x < fvBeans.length; x++) {
                // Parameters 2 to 9 are bound in column order for each bean, and the Id at index 1
                // is bound last, once it is known.
                i = 2;
                pstm.setString(i++, fvBeans[x].getRuleName());
                pstm.setInt(i++, fvBeans[x].getRuleType());
                pstm.setString(i++, fvBeans[x].getErrorAlertMsg());
                pstm.setInt(i++, fvBeans[x].getApplyFieldType());
                pstm.setString(i++, fvBeans[x].getExpression());
                pstm.setString(i++, fvBeans[x].getParameterNames());
                pstm.setString(i++, fvBeans[x].getGrammar());
                // ImportSource holds the value getImportSource computes from the source bean's id.
                pstm.setString(i++, getImportSource(fvBeans[x].getId()));
                // With isKeepId the source id is reused. Otherwise getFieldVerifyMaxId supplies a
                // new id, and -1 aborts the loop with an exception. Rows already executed for
                // earlier beans stay inserted.
                if (isKeepId) {
                    id = fvBeans[x].getId();
                }
                else {
                    id = getFieldVerifyMaxId();
                    if (id == -1)
                        throw new Exception("获取最大Id值错误");
                }
                pstm.setInt(1, id);
                pstm.execute();
            }
            } finally {
            // The statement is closed on both success and failure; a null bean array leaves it
            // unopened and inserts nothing.
            net.sylaria.common.ConnectionManager.close(pstm);
            }
        }
    }

    @Override
    protected String getAddFieldVerifySql() {
        return "Insert into FieldVerifyDefine_sys (" +
               "Id,RuleName,RuleType,ErrorAlertMsg,ApplyFieldType," +
               "Expression,ParameterList,Grammar) values(?,?,?,?,?,?,?,?)";
    }

    @Override
    public int addFieldVerify(FieldVerifyBean fvBean) {
        java.sql.PreparedStatement pstm = null;
        try {
            int id = -1;
            pstm = conn.prepareStatement(getAddFieldVerifySql());
            pstm.setString(2, fvBean.getRuleName());
            pstm.setInt(3, fvBean.getRuleType());
            pstm.setString(4, fvBean.getErrorAlertMsg());
            pstm.setInt(5, fvBean.getApplyFieldType());
            pstm.setString(6, fvBean.getExpression());
            pstm.setString(7, fvBean.getParameterNames());
            pstm.setString(8, fvBean.getGrammar());
            // The id is fetched after the other parameters are bound. -1 from getFieldVerifyMaxId,
            // or any exception, makes the method return -1, and 0 means the row was inserted.
            id = getFieldVerifyMaxId();
            if (id == -1) {
                return -1;
            }
            pstm.setInt(1, id);
            pstm.execute();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            net.sylaria.common.ConnectionManager.close(pstm);
        }
    }

    @Override
    public int modifyFieldVerify(FieldVerifyBean fvBean) {
        java.sql.PreparedStatement pstm = null;
        try {
            pstm = conn.prepareStatement(
                    "update FieldVerifyDefine_sys set RuleName=?," +
                    "RuleType=?,ErrorAlertMsg=?,ApplyFieldType=?,Expression " +
                    "=?,ParameterList=?,Grammar=? where Id=?");
            pstm.setString(1, fvBean.getRuleName());
            pstm.setInt(2, fvBean.getRuleType());
            pstm.setString(3, fvBean.getErrorAlertMsg());
            pstm.setInt(4, fvBean.getApplyFieldType());
            pstm.setString(5, fvBean.getExpression());
            pstm.setString(6, fvBean.getParameterNames());
            pstm.setString(7, fvBean.getGrammar());
            // Rows are matched by the bean's Id; the 0 result is returned after execute without
            // looking at how many rows changed.
            pstm.setInt(8, fvBean.getId());
            pstm.execute();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            net.sylaria.common.ConnectionManager.close(pstm);
        }
    }

    @Override
    protected String getgetCustomTempQuerySql(int id){
              // Both joins are left outer joins, so input rows whose template field or list item
              // has no match still appear, with null columns.
              String sql =
                        "select c.Id, c.SeqId, a.Temp_Id,a.Id as tempField_Id,a.DisChinaName,b.List_Id,b.ListFieldId,b.ListItemName from QueryAssisInput_sys c left outer join templatefielddefine_sys a on c.Temp_ID=a.Temp_Id and c.TemplateField_Id=a.Id left outer join ListItemDefine_sys b on c.List_Id=b.List_Id and c.ListField_Id=b.ListFieldId where c.Id=" +
                        id;
        return sql;
    }
}
