/*
 * Oracle-specific data access for templates, template class trees and HTML units, extending the
 * generic TemplateManager. Most methods either return SQL text for the base class to run or
 * execute statements on the inherited connection this.conn. New ids come from SequenceManager when
 * it returns a positive value, otherwise from max(Id)+1. BLOB columns are first written as
 * empty_blob(), then the row is selected again through an updatable statement and filled by
 * Tools.saveOracleBlob. addHtmlUnit and modifyHtmlUnit commit or roll back themselves; the import
 * methods leave the transaction to the caller.
 */
package net.zalrovia.manager.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.Template;
import net.zalrovia.manager.SequenceManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class TemplateManager extends net.zalrovia.manager.TemplateManager {
    /**
     * Read once when the class loads and passed to every saveOracleBlob call, so a configuration
     * change needs a restart to take effect here.
     */
    private static int oraConnState = Configuration.getInstance().getDataBaseConnType();

    public TemplateManager() {
    }

    /**
     * The first branch of the union returns the node's own hierarchy. The second returns the
     * largest hierarchy among its direct children: rows whose hierarchy starts with the parent's
     * and is exactly three characters longer. For example, parent "001" with children "001001" and
     * "001002" gives "001002". Oracle treats a substr start of 0 as 1.
     */
    protected String getChildHierarchySql(int id) {
        String sql = "select hierarchy, 0 from templateClassDefine_sys where Id=" + id + " union select max(a.hierarchy), 0 from templateClassDefine_sys a,templateClassDefine_sys b where b.id=" + id + " and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3";
        return sql;
    }

    /**
     * Top-level classes have three-character hierarchies. When none exist, max yields null.
     */
    protected String getChildHierarchySql1() {
        String sql = "select max(hierarchy) from templateClassDefine_sys where length(hierarchy)=3";
        return sql;
    }

    /**
     * With seq=42 the id expression is NVL(max(42),42). This evaluates to 42 whether the table is
     * empty or not. Because of the aggregate, the INSERT ... SELECT produces exactly one row.
     * Without a sequence, max(Id)+1 is used, giving 1 on an empty table. The three placeholders
     * are parentId, name and hierarchy.
     */
    protected String getAddTemplateClassSql() {
        SequenceManager sequenceHandler = new SequenceManager("tclass", this.conn);
        int seq = sequenceHandler.getNextSequence();
        String id = null;
        if (seq > 0) {
            id = "NVL(max(" + seq + ")," + seq + ")";
        } else {
            id = "NVL(max(Id),0)+1";
        }

        String sql = " insert into templateClassDefine_sys(Id ,parentId,name,hierarchy) select " + id + ",?,?,?  from templateClassDefine_sys";

        // 确保appId值不为空
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        HttpSession session = request.getSession();
        String appId = (String) session.getAttribute("appId");
        // appId is added only when it is non-blank and not the literal text "null". Single quotes
        // are doubled because the value is placed inside a SQL string literal.
        if (StringUtils.isNotBlank(appId) && !appId.equals("null")) {
            sql = " insert into templateClassDefine_sys(Id ,parentId,name,hierarchy,appId) select " + id + ",?,?,?,'" + appId.replace("'", "''") + "'" + "  from templateClassDefine_sys";
        }

        return sql;
    }

    /**
     * Action ids are numbered per template: the next one is max+1 within that Temp_Id, or 1 if the
     * template has none.
     */
    protected String getNextTemplateActionSql(int temp_Id) {
        String sql = "select NVL(max(Id),0)+1 from TemplateActionDefine_sys where Temp_Id=" + temp_Id;
        return sql;
    }

    /**
     * First step of moving a subtree. It prefixes '$' to every row whose first len characters
     * equal oldHierarchy, which covers the node and all its descendants. A len that is not numeric
     * throws NumberFormatException.
     */
    protected String getUpdateTemplateClassSql(String len, String oldHierarchy) {
        return "update templateClassDefine_sys  set hierarchy=concat('$',hierarchy) where substr(hierarchy,0," + Integer.parseInt(len.trim()) + ") in('" + oldHierarchy.replace("'", "''") + "')";
    }

    /**
     * Matches only rows carrying the '$' mark from getUpdateTemplateClassSql, so that statement
     * must run first. Example: resHierarchy "001" and marked row "$001002". substr(...,0,4) equals
     * "$001", the tail substr(hierarchy,5) is "002", and newHierarchy "005" yields "005002".
     */
    protected String getOrderOneTemplateClass(String resHierarchy, String newHierarchy) {
        return "update templateClassDefine_sys set hierarchy=concat('" + newHierarchy.replace("'", "''") + "',substr(hierarchy," + (resHierarchy.length() + 2) + ")) where substr(hierarchy,0," + (resHierarchy.length() + 1) + ")='$" + resHierarchy.replace("'", "''") + "'";
    }

    /**
     * Uses the same id scheme as getAddTemplateClassSql. The caller binds the 14 placeholders in
     * column order, from Class_Id through BindingMode.
     */
    protected String getAddTemplateSql() {
        SequenceManager sequenceHandler = new SequenceManager("template", this.conn);
        int seq = sequenceHandler.getNextSequence();
        String id = null;
        if (seq > 0) {
            id = "NVL(max(" + seq + ")," + seq + ")";
        } else {
            id = "NVL(max(Temp_Id),0)+1";
        }
        return "insert into TemplateDefine_sys(Temp_Id,Class_Id,TemplateName,AccessMethod,VariableDefine,InputParameter,CacheTime,AccessCondition,Status,isEntrance,SubmitTarget,RoleId,appName,isNeedLogin,BindingMode) select " + id + ",?,?,?,?,?,?,?,?,?,?,?,?,?,?  from TemplateDefine_sys";
    }

    /**
     * Uses readFromBlob without an encoding, unlike getStringFromBlob, which passes the configured
     * save encoding.
     */
    protected String getComponentDefine(ResultSet rs) throws Exception {
        return Tools.readFromBlob(rs.getBlob("ComponentDefine"));
    }

    /**
     * Inserts with empty BLOBs, then re-selects the row by id to write Content and IndexArea. With
     * isKeepId the unit's own id is reused; otherwise a new one is allocated. A classId of 0 or
     * less falls back to the unit's own class. Failures propagate to the caller, and no commit is
     * issued here.
     */
    protected void importNewHtmlUnit(HtmlUnit unit, int classId, boolean isKeepId) throws Exception {
        String sql = "Insert into HtmlUnit_sys(Id,Class_Id,UnitName,Type,Content,IndexArea,TokenNumber,Description,State,ImportSource) values(?,?,?,?,empty_blob(),empty_blob(),?,?,?,?)";
        ResultSet rs = null;
        int id = -1;
        PreparedStatement ps = null;
        Statement smt = null;
        int i = 1;
        try {
            if (isKeepId) {
                id = unit.getId();
            } else {
                SequenceManager sequenceHandler = new SequenceManager("htmlunit", this.conn);
                int seq = sequenceHandler.getNextSequence();
                String uid = null;
                if (seq > 0) {
                    uid = "Nvl(max(" + seq + ")," + seq + ")";
                } else {
                    uid = "Nvl(max(Id),0)+1";
                }
                // Same id scheme as the other inserts. The alias Id lets the value be read by
                // column name.
                String sqlMaxId = "select " + uid + " as Id from HtmlUnit_sys";
                ps = this.conn.prepareStatement(sqlMaxId);
                rs = ps.executeQuery();
                if (rs.next()) {
                    id = rs.getInt("Id");
                }
                // ps is about to be reassigned to the insert statement, so the id query must be
                // closed first.
                ConnectionManager.close(rs);
                ConnectionManager.close(ps);
                // -1 remains only if the id query returned no row.
                if (id == -1) {
                    throw new Exception("返回最大ID出错");
                }
            }
            ps = this.conn.prepareStatement(sql);
            ps.setInt(i++, id);
            if (classId <= 0) {
                ps.setInt(i++, unit.getClassId());
            } else {
                ps.setInt(i++, classId);
            }
            ps.setString(i++, unit.getUnitName());
            ps.setInt(i++, unit.getType());
            ps.setInt(i++, unit.getTokenNumber());
            ps.setString(i++, unit.getDescription());
            ps.setInt(i++, unit.getState());
            // ImportSource is derived from the unit's original id, even when a new id was
            // allocated above.
            ps.setString(i, getImportSource(unit.getId()));
            ps.execute();
            // The statement is updatable (CONCUR_UPDATABLE) so the selected row's BLOB columns can
            // be written through the result set.
            smt = this.conn.createStatement(1005, 1008);
            rs = smt.executeQuery("select Content,IndexArea from HtmlUnit_sys where Id=" + id);
            if (rs.next()) {
                Tools.saveOracleBlob(rs, "Content", unit.getContent(), oraConnState);
                Tools.saveOracleBlob(rs, "IndexArea", unit.getIndexArea(), oraConnState);
            }
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
            ConnectionManager.close(smt);
        }
    }

    /**
     * Reads only the columns selected by getHtmlUnitSql, so IndexArea and TokenNumber stay unset.
     */
    protected HtmlUnit getHtmlUnitFromResultSet(ResultSet rs) throws Exception {
        HtmlUnit hu = new HtmlUnit();
        hu.setId(rs.getInt("Id"));
        hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
        hu.setClassId(rs.getInt("Class_Id"));
        hu.setType(rs.getInt("Type"));
        hu.setContent(Tools.readFromBlob(rs.getBlob("Content")));
        hu.setDescription(StringTools.ifNull(rs.getString("Description")));
        hu.setState(rs.getInt("State"));

        return hu;
    }

    /**
     * Full mapping, including IndexArea and TokenNumber, so the result set must contain those
     * columns as well.
     */
    protected HtmlUnit getHtmlUnitFromResultSet0(ResultSet rs) throws Exception {
        HtmlUnit hu = new HtmlUnit();
        hu.setId(rs.getInt("Id"));
        hu.setClassId(rs.getInt("Class_Id"));
        hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
        hu.setType(rs.getInt("Type"));
        hu.setContent(Tools.readFromBlob(rs.getBlob("Content")));
        hu.setIndexArea(Tools.readFromBlob(rs.getBlob("IndexArea")));
        hu.setTokenNumber(rs.getInt("TokenNumber"));
        hu.setDescription(StringTools.ifNull(rs.getString("Description")));
        hu.setState(rs.getInt("State"));

        return hu;
    }

    /**
     * Pages with rownum. The inner query orders by Id, the middle layer numbers the ordered rows,
     * and the outer layer keeps one window. Example: startPos=20 and pageSize=10 keep row_Num 21
     * to 30. A classId of -1 switches the filter to Type, compared as a quoted value. A given id
     * takes precedence over the name substring match.
     */
    protected String getHtmlUnitSql(int startPos, int pageSize, String name, int classId, int type, int id) {
        StringBuffer sb = new StringBuffer();
        sb.append("select * from (select rownum as row_Num,x.* from (select a.Id,a.UnitName,a.Class_Id,a.Type,a.Content,a.Description,a.State from HtmlUnit_sys a");
        if (classId != -1) {
            sb.append(" where a.Class_Id=").append(classId);
        } else {
            sb.append(" where a.Type='").append(type).append("'");
        }

        if (id != -1) {
            sb.append(" and a.Id=").append(id);
        } else if (!StringTools.isBlankStr(name)) {
            sb.append(" and a.UnitName like'%").append(name.replace("'", "''")).append("%'");
        }

        sb.append(" order by a.Id) x ) x where row_Num>").append(startPos).append(" and row_Num<=").append(startPos + pageSize);

        return sb.toString();
    }

    /**
     * Runs in its own transaction and returns 0 on success or -1 after rolling back. Only Content
     * is written as a BLOB; IndexArea and TokenNumber are not set.
     */
    public int addHtmlUnit(HtmlUnit unit) {
        int stateCode = 0;

        SequenceManager sequenceHandler = new SequenceManager("htmlunit", this.conn);
        int seq = sequenceHandler.getNextSequence();
        String uid = null;
        if (seq > 0) {
            uid = "Nvl(max(" + seq + ")," + seq + ")";
        } else {
            uid = "Nvl(max(Id),0)+1";
        }
        String sql = "Insert into HtmlUnit_sys(Id,UnitName,Class_Id,Type,Content,Description,State) values(?,?,?,?,empty_blob(),?,?)";
        String sqlMaxId = "select " + uid + " as Id from HtmlUnit_sys";
        ResultSet rs = null;
        int id = -1;
        PreparedStatement ps = null;
        Statement smt = null;
        try {
            // Autocommit is turned off so that the insert and the BLOB write commit together. The
            // finally block sets it back to true regardless of its earlier value.
            ConnectionManager.setAutoCommit(this.conn, false);

            ps = this.conn.prepareStatement(sqlMaxId);
            rs = ps.executeQuery();
            if (rs.next()) {
                id = rs.getInt("Id");
            }
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
            if (id == -1) {
                throw new Exception("返回最大ID出错");
            }
            ps = this.conn.prepareStatement(sql);
            ps.setInt(1, id);
            ps.setString(2, unit.getUnitName());
            ps.setInt(3, unit.getClassId());
            ps.setInt(4, unit.getType());
            ps.setString(5, unit.getDescription());
            ps.setInt(6, unit.getState());
            ps.execute();
            // An updatable result set is needed so that saveOracleBlob can write into the new
            // row's empty Content.
            smt = this.conn.createStatement(1005, 1008);
            rs = smt.executeQuery("select Content from HtmlUnit_sys where Id=" + id);
            if (rs.next()) {
                Tools.saveOracleBlob(rs, "Content", unit.getContent(), oraConnState);
            }

            ConnectionManager.commit(this.conn);
        } catch (Exception ex) {

            // The return inside the catch still runs the finally block, which closes the resources
            // and restores autocommit.
            ConnectionManager.rollback(this.conn);
            stateCode = -1;
            ex.printStackTrace();
            return stateCode;
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
            ConnectionManager.close(smt);
            ConnectionManager.setAutoCommit(this.conn, true);
        }
        return stateCode;
    }

    /**
     * Content is reset to empty_blob() before the row is locked with FOR UPDATE and rewritten
     * through the updatable result set. If no row has this id, nothing changes and 0 is still
     * returned.
     */
    public int modifyHtmlUnit(HtmlUnit unit) {
        int stateCode = 0;
        String sql = "select UnitName,Type,Class_Id,Content,Description,State from HtmlUnit_sys where Id=" + unit.getId() + " for update";
        String sql0 = "update HtmlUnit_sys set Content=empty_blob() where Id=" + unit.getId();
        Statement smt = null;
        ResultSet rs = null;

        try {
            ConnectionManager.setAutoCommit(this.conn, false);

            smt = this.conn.createStatement(1005, 1008);
            // Must run before the select, so that the selected row holds an empty BLOB for
            // saveOracleBlob to fill.
            smt.execute(sql0);
            rs = smt.executeQuery(sql);
            if (rs.next()) {
                rs.updateString("UnitName", unit.getUnitName());
                rs.updateInt("Class_Id", unit.getClassId());
                rs.updateInt("Type", unit.getType());
                Tools.saveOracleBlob(rs, "Content", unit.getContent(), oraConnState);
                rs.updateString("Description", unit.getDescription());
                rs.updateInt("State", unit.getState());
                // The scalar column updates take effect only when updateRow is called.
                rs.updateRow();
            }
            ConnectionManager.commit(this.conn);
        } catch (Exception ex) {
            ConnectionManager.rollback(this.conn);
            stateCode = -1;
            ex.printStackTrace();
            return stateCode;
        } finally {
            ConnectionManager.close(smt);

            ConnectionManager.setAutoCommit(this.conn, true);
        }
        return stateCode;
    }

    /**
     * Both readers decode the column as a BLOB using the configured save encoding.
     * getStringFromText reads its column the same way.
     */
    protected String getStringFromBlob(ResultSet rs, String fieldName) throws Exception {
        return Tools.readFromBlob(rs.getBlob(fieldName), Configuration.getInstance().getSaveEncoding());
    }

    protected String getStringFromText(ResultSet rs, String fieldName) throws Exception {
        return Tools.readFromBlob(rs.getBlob(fieldName), Configuration.getInstance().getSaveEncoding());
    }

    /**
     * Both the update and the insert place Temp_Id last, so one binding sequence of 18 parameters
     * serves both. Every BLOB column starts as EMPTY_BLOB() and is filled after the statement
     * runs. Exceptions are rethrown unchanged after the statements are closed.
     */
    protected void doImportTemplate(Template template, boolean isModify) throws Exception {
        String sql = null;
        if (isModify) {
            sql = "Update TemplateDefine_sys set Class_Id=?,TemplateName=?,AccessMethod=?,HtmlContent=EMPTY_BLOB(),DataRetrRule=EMPTY_BLOB(),ComponentDefine=EMPTY_BLOB(),VariableDefine=?,InputParameter=?,CacheTime=?,AccessCondition=?,Status=?,AddDataRetrRule=EMPTY_BLOB(),IsEntrance=?,SubmitTarget=?,Formular=?,ItemTypePosition=?,CompileContent=EMPTY_BLOB(),RoleId=?,RowRight=?,AppName=?,IsNeedLogin=?,BindingMode=? where Temp_Id=?";
        } else {
            sql = "Insert into TemplateDefine_sys (Class_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule,ComponentDefine,VariableDefine,InputParameter,CacheTime,AccessCondition,Status,AddDataRetrRule,IsEntrance,SubmitTarget,Formular,ItemTypePosition,CompileContent,RoleId,RowRight,AppName,IsNeedLogin,BindingMode,Temp_Id) values(?,?,?,EMPTY_BLOB(),EMPTY_BLOB(),EMPTY_BLOB(),?,?,?,?,?,EMPTY_BLOB(),?,?,?,?,EMPTY_BLOB(),?,?,?,?,?,?)";
        }
        PreparedStatement ps = null;
        Statement smt = null;
        try {
            ps = this.conn.prepareStatement(sql);
            int i = 1;
            ps.setInt(i++, template.getClass_Id());
            ps.setString(i++, template.getTemplateName());
            ps.setString(i++, template.getAccessMethod());

            ps.setString(i++, StringTools.ifNull(template.getVariableDefine()));
            ps.setString(i++, StringTools.ifNull(template.getInputParameter()));
            ps.setInt(i++, template.getCacheTime());
            ps.setString(i++, StringTools.ifNull(template.getAccessCondition()));
            ps.setInt(i++, template.getStatus());
            // The IsEntrance column is bound from isMobileTemplate(), as 1 or 0.
            ps.setInt(i++, template.isMobileTemplate() ? 1 : 0);
            ps.setString(i++, StringTools.ifNull(template.getSubmitTarget()));

            ps.setString(i++, StringTools.ifNull(template.getFormular()));
            ps.setInt(i++, template.getItemTypePosition());
            ps.setString(i++, StringTools.ifNull(template.getRoleId()));
            ps.setString(i++, StringTools.ifNull(template.getRowRight()));
            ps.setString(i++, StringTools.ifNull(template.getAppName()));
            ps.setInt(i++, template.getIsNeedLogin());
            ps.setInt(i++, template.isDataBinding() ? 1 : 0);
            ps.setInt(i, template.getTemp_Id());
            ps.execute();

            smt = this.conn.createStatement(1005, 1008);

            // Re-selecting by Temp_Id finds the row that was just inserted or updated, so the five
            // BLOB columns can be written on the same connection.
            ResultSet rs = smt.executeQuery("select HtmlContent,DataRetrRule,ComponentDefine,AddDataRetrRule,CompileContent from TemplateDefine_sys where Temp_Id=" + template.getTemp_Id());
            if (rs.next()) {
                Tools.saveOracleBlob(rs, "HtmlContent", template.getHtmlContent(), oraConnState);
                Tools.saveOracleBlob(rs, "DataRetrRule", template.getDataRetrRule(), oraConnState);
                Tools.saveOracleBlob(rs, "ComponentDefine", template.getComponentDefine(), oraConnState);
                Tools.saveOracleBlob(rs, "AddDataRetrRule", template.getAddDataRetrRule(), oraConnState);
                Tools.saveOracleBlob(rs, "CompileContent", template.getCompileContent(), oraConnState);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            ConnectionManager.close(smt);
            ConnectionManager.close(ps);
        }
    }

    /**
     * Type 0 inserts and type 1 updates; any other type returns 1 without touching the database.
     * Both statements list the columns in the same order with Id last, so the seven bindings below
     * are shared. Returns 0, or -1 on failure, and does not commit.
     */
    public int importHtmlUnit(HtmlUnit unit, int type) {
        PreparedStatement ps = null;
        int stateCode = 0;
        Statement smt = null;
        try {
            String sql = null;
            if (type == 0) {
                sql = "Insert into HtmlUnit_sys(Class_Id ,UnitName,Type,Content,IndexArea,TokenNumber,Description,State,Id) values(?,?,?,EMPTY_BLOB(),EMPTY_BLOB(),?,?,?,?)";
            } else {
                if (type != 1) {
                    return 1;
                }
                sql = "Update HtmlUnit_sys set Class_Id=? ,UnitName=?,Type=?,Content=EMPTY_BLOB(),IndexArea=EMPTY_BLOB(),TokenNumber=?,Description=?,State=? where Id=?";
            }
            ps = this.conn.prepareStatement(sql);

            ps.setInt(1, unit.getClassId());
            ps.setString(2, unit.getUnitName());
            // Type is bound as text here, whereas importNewHtmlUnit binds it with setInt.
            ps.setString(3, unit.getType() + "");
            ps.setInt(4, unit.getTokenNumber());
            ps.setString(5, StringTools.ifNull(unit.getDescription()));
            ps.setInt(6, unit.getState());
            ps.setInt(7, unit.getId());
            ps.execute();
            smt = this.conn.createStatement(1005, 1008);
            // Selects by the unit's own id, which was bound as the last parameter in both the
            // insert and the update.
            ResultSet rs = smt.executeQuery("select Content,IndexArea from HtmlUnit_sys where Id=" + unit.getId());
            if (rs.next()) {
                Tools.saveOracleBlob(rs, "Content", unit.getContent(), oraConnState);
                Tools.saveOracleBlob(rs, "IndexArea", unit.getIndexArea(), oraConnState);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
            return stateCode;
        } finally {
            ConnectionManager.close(smt);
            ConnectionManager.close(ps);
        }
        return stateCode;
    }
}
