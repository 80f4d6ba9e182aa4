/*
 * Stores query-assistant definitions, their input rows and field verification rules in database
 * tables, using the JDBC connection conn inherited from A_DbManager. getInstance picks a
 * database-specific subclass by reflection, and that subclass supplies the SQL that differs
 * between databases: paging, inserts, the custom-query join, CLOB reads, and adding, changing or
 * importing field verify rules. The public methods create a statement on the shared connection,
 * map rows into beans, and close the statement through ConnectionManager in finally. Some methods
 * catch errors, print them and return -1, null or an empty bean, while several field-verify and
 * template methods let exceptions reach the caller. Assistant definitions live in
 * QueryAssisDefine_sys and their input rows in QueryAssisInput_sys, both keyed by the same Id.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.zalrovia.eo.CustomTempQueryBean;
import net.zalrovia.eo.FieldVerifyBean;
import net.zalrovia.eo.QueryAssisBean;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.StringTools;

/**
 * Subclasses must implement every abstract SQL builder below, and the concrete methods run
 * whatever SQL those builders return on the shared connection.
 */
public abstract class AssistantManager extends A_DbManager {
    public AssistantManager() {
    }

    /**
     * Passing null makes the overload fall back to DEFAULT_DATABASE.
     */
    public static AssistantManager getInstance() {
        return getInstance(null);
    }

    /**
     * db_Type is used unchanged as a package segment: with db_Type "abc" the class
     * net.zalrovia.manager.abc.AssistantManager is loaded. Callers must check the result for null.
     */
    public static AssistantManager getInstance(String db_Type) {
        AssistantManager am = null;
        String pkName = db_Type;

        try {
            if (pkName == null) {
                pkName = DEFAULT_DATABASE;
            }

            // Loads net.zalrovia.manager.<db_Type>.AssistantManager by reflection, so each
            // database type needs a subclass under that package. That subclass needs a public
            // no-argument constructor. A missing class, or one that is not a subclass, is only
            // printed, and null is returned.
            am = (AssistantManager)Class.forName("net.zalrovia.manager." + pkName + ".AssistantManager").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return am;
    }

    public PageObjectBean getQueryAssistant(int pageNum) {
        return this.getQueryAssistant(pageNum, DEFAULT_PAGE_SIZE);
    }

    /**
     * Runs the count query and then the subclass page query on the same Statement. For example,
     * pageNum 3 with pageSize 10 gives startPos 20, so the subclass SQL must skip 20 rows and
     * return up to 10.
     */
    public PageObjectBean getQueryAssistant(int pageNum, int pageSize) {
        QueryAssisBean[] qabs = null;
        PageObjectBean pob = new PageObjectBean();
        String sql = null;
        String sqlCount = "select count(*) from QueryAssisDefine_sys";
        int startPos = 0;
        Statement smt = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        // A zero or negative page size falls back to DEFAULT_PAGE_SIZE rather than returning an
        // empty page.
        if (pageSize <= 0) {
            pageSize = DEFAULT_PAGE_SIZE;
        }

        // pageNum 0 or below leaves startPos at 0, so the first page is returned.
        if (pageNum >= 1) {
            startPos = (pageNum - 1) * pageSize;
        }

        // Guards against the multiplication overflowing int for very large page numbers, which
        // would give a negative offset.
        if (startPos < 0) {
            startPos = 0;
        }

        // The page number is stored as passed in, even when it is below 1 and the first page was
        // fetched.
        pob.setCurrentPage(pageNum);
        pob.setPageSize(pageSize);

        try {
            smt = conn.createStatement();
            rs = smt.executeQuery(sqlCount);
            if (rs.next()) {
                pob.setTotalRecordCount(rs.getInt(1));
            }

            sql = this.getQueryAssistantSql(startPos, pageSize);
            // Running a second query on the same Statement closes the count result set, as JDBC
            // requires.
            rs = smt.executeQuery(sql);

            while(rs.next()) {
                list.add(this.getQueryAssistantFromResultSet(rs));
            }
        } catch (Exception ex) {
            // Errors are only printed, so the bean is returned with whatever count and rows were
            // gathered before the failure.
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }

        // With no rows listObject stays null rather than becoming an empty array, so callers must
        // handle null.
        if (list.size() > 0) {
            qabs = new QueryAssisBean[list.size()];
            qabs = (QueryAssisBean[])list.toArray(qabs);
        }

        pob.setListObject(qabs);
        return pob;
    }

    /**
     * With isAll false only the input rows are removed and the definition row is kept; with true
     * both are removed in one batch. The result is 0 on success and -1 on any exception.
     */
    public int deleteQueryAssistant(int id, boolean isAll) {
        Statement smt = null;
        int stateCode = 0;
        String sql = "delete from QueryAssisDefine_sys where Id=" + id;
        String sql1 = "delete from QueryAssisInput_sys where Id=" + id;

        try {
            smt = conn.createStatement();
            if (isAll) {
                smt.addBatch(sql);
            }

            smt.addBatch(sql1);
            smt.executeBatch();
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        } finally {
            ConnectionManager.close(smt);
        }

        return stateCode;
    }

    /**
     * Each id is parsed and deleted from both tables in turn. A non-numeric id throws
     * NumberFormatException at that point, and the deletes already run for earlier ids are not
     * undone here. This also returns -1, as does a null array.
     */
    public int deleteQueryAssistant(String[] ids) {
        PreparedStatement ps = null;
        PreparedStatement ps1 = null;
        int stateCode = 0;
        String sql = "delete from QueryAssisDefine_sys where Id=?";
        String sql1 = "delete from QueryAssisInput_sys where Id=?";

        try {
            ps = conn.prepareStatement(sql);
            ps1 = conn.prepareStatement(sql1);

            for(int i = 0; i < ids.length; ++i) {
                ps.setInt(1, Integer.parseInt(ids[i]));
                ps.execute();
                ps1.setInt(1, Integer.parseInt(ids[i]));
                ps1.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        } finally {
            ConnectionManager.close(ps);
            ConnectionManager.close(ps1);
        }

        return stateCode;
    }

    /**
     * Only the name and description are changed, and Temp_Id is left alone; setAssisTemplateId
     * changes that. The result is 0 even if no row has the Id, because the update count is not
     * checked.
     */
    public int modifyQueryAssistant(QueryAssisBean qab) {
        PreparedStatement ps = null;
        int stateCode = 0;
        String sql = "Update QueryAssisDefine_sys set AssisName=?,Description=? where Id=?";

        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, qab.getAssisName());
            ps.setString(2, qab.getDescription());
            ps.setInt(3, qab.getId());
            ps.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        } finally {
            ConnectionManager.close(ps);
        }

        return stateCode;
    }

    /**
     * The subclass SQL must take exactly two parameters, name then description. The row's Id comes
     * from that SQL, unlike insertQueryAssistant, which writes the bean's own Id and Temp_Id.
     */
    public int addQueryAssistant(QueryAssisBean qab) {
        PreparedStatement ps = null;
        int stateCode = 0;
        String sql = this.getAddQueryAssistantSql();

        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, qab.getAssisName());
            ps.setString(2, qab.getDescription());
            ps.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        } finally {
            ConnectionManager.close(ps);
        }

        return stateCode;
    }

    public int insertQueryAssistant(QueryAssisBean qab) {
        PreparedStatement ps = null;
        int stateCode = 0;
        String sql = "Insert Into QueryAssisDefine_sys(Id,AssisName,Temp_Id,Description) values(?,?,?,?)";

        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, qab.getId());
            ps.setString(2, qab.getAssisName());
            ps.setInt(3, qab.getTempId());
            ps.setString(4, qab.getDescription());
            ps.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        } finally {
            ConnectionManager.close(ps);
        }

        return stateCode;
    }

    /**
     * Returns a new empty bean, not null, when no row matches or an error occurs. A null id
     * reaches parseId and fails there, and that error is caught too.
     */
    public QueryAssisBean getQueryAssistant(String id) {
        PreparedStatement smt = null;
        ResultSet rs = null;
        QueryAssisBean qab = new QueryAssisBean();
        String sql = "select * from QueryAssisDefine_sys where Id=?";

        try {
            if (id != null) {
                // The lower-cased id goes to the inherited checkKeyword first; if that throws, the
                // lookup is skipped and the empty bean is returned.
                checkKeyword(id.toLowerCase());
            }

            smt = conn.prepareStatement(sql);
            smt.setInt(1, parseId(id));
            rs = smt.executeQuery();
            if (rs.next()) {
                qab = this.getQueryAssistantFromResultSet(rs);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }

        return qab;
    }

    /**
     * Returns only the first definition that uses the template, or null when none does, unlike the
     * Id lookup above, which returns an empty bean.
     */
    public QueryAssisBean getQueryAssistantByTemplate(int temp_Id) {
        Statement smt = null;
        ResultSet rs = null;
        QueryAssisBean qab = null;
        String sql = "select * from QueryAssisDefine_sys where Temp_Id=" + temp_Id;

        try {
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            if (rs.next()) {
                qab = new QueryAssisBean();
                qab = this.getQueryAssistantFromResultSet(rs);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }

        return qab;
    }

    protected abstract String getAddQueryAssistantSql();

    protected abstract String getQueryAssistantSql(int startPos, int pageSize);

    /**
     * Reads the Id, Temp_Id, AssisName and Description columns by name. The two text columns pass
     * through StringTools.ifNull.
     */
    public QueryAssisBean getQueryAssistantFromResultSet(ResultSet rs) throws Exception {
        QueryAssisBean qab = new QueryAssisBean();
        qab.setId(rs.getInt("Id"));
        qab.setTempId(rs.getInt("Temp_Id"));
        qab.setAssisName(StringTools.ifNull(rs.getString("AssisName")));
        qab.setDescription(StringTools.ifNull(rs.getString("Description")));
        return qab;
    }

    protected abstract String getgetCustomTempQuerySql(int id);

    /**
     * Returns each input row as a comma-joined string in the fixed order Id, SeqId, Temp_Id,
     * TemplateField_Id, List_Id, ListField_Id, for example "5,1,12,40,3,7". Errors leave the list
     * as far as it got.
     */
    public ArrayList getCustomTempQuery1(int id) {
        Statement smt = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();

        try {
            smt = conn.createStatement();
            rs = smt.executeQuery("Select * from queryassisinput_sys where id=" + id);

            while(rs.next()) {
                StringBuffer t = new StringBuffer();
                t.append(rs.getInt("Id")).append(",");
                t.append(rs.getInt("SeqId")).append(",");
                t.append(rs.getInt("Temp_Id")).append(",");
                t.append(rs.getInt("TemplateField_Id")).append(",");
                t.append(rs.getInt("List_Id")).append(",");
                t.append(rs.getInt("ListField_Id"));
                list.add(t.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }

        return list;
    }

    /**
     * The subclass SQL must return the columns read below: Id, SeqID, Temp_Id, tempField_Id,
     * DisChinaName, List_Id, ListFieldId and ListItemName. The result is null when no rows come
     * back or the query fails.
     */
    public CustomTempQueryBean[] getCustomTempQuery(int id) {
        CustomTempQueryBean[] cqbs = null;
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        int i = 0;

        try {
            sql = this.getgetCustomTempQuerySql(id);
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);

            while(rs.next()) {
                CustomTempQueryBean cqb = new CustomTempQueryBean();
                cqb.setId(rs.getInt("Id"));
                cqb.setSeqId(rs.getInt("SeqID"));
                cqb.setTemp_Id(rs.getInt("Temp_Id"));
                cqb.setTempField_Id(rs.getInt("tempField_Id"));
                cqb.setTempFieldName(rs.getString("DisChinaName"));
                cqb.setList_Id(rs.getInt("List_Id"));
                cqb.setListField_Id(rs.getInt("ListFieldId"));
                cqb.setListFieldName(StringTools.ifNull(rs.getString("ListItemName")));
                list.add(cqb);
                // setCustomTempQueryName fills in the template and list names on this bean with
                // two more queries on the same connection.
                if (i == 0) {
                    this.setCustomTempQueryName(cqb);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }

        if (list.size() > 0) {
            cqbs = new CustomTempQueryBean[list.size()];
            cqbs = (CustomTempQueryBean[])list.toArray(cqbs);
        }

        return cqbs;
    }

    protected abstract String getaddCustomTempQuerySql(int id);

    /**
     * Inserts all rows as one transaction: the current auto-commit mode is saved, turned off, the
     * rows are committed together, and on any failure everything is rolled back and -1 is
     * returned. The subclass SQL takes five parameters in the order id, Temp_Id, TempField_Id,
     * List_Id, ListField_Id. An empty array commits nothing and returns 0.
     */
    public int addCustomTempQuery(CustomTempQueryBean[] cqb, int id) {
        PreparedStatement ps = null;
        int stateCode = 0;
        String sql = this.getaddCustomTempQuerySql(id);
        // Starts as true so that finally can still restore a mode if getAutoCommit itself throws.
        boolean autoCommit = true;

        try {
            autoCommit = conn.getAutoCommit();
            ConnectionManager.setAutoCommit(conn, false);
            ps = conn.prepareStatement(sql);

            for(int i = 0; i < cqb.length; ++i) {
                ps.setInt(1, id);
                ps.setInt(2, cqb[i].getTemp_Id());
                ps.setInt(3, cqb[i].getTempField_Id());
                ps.setInt(4, cqb[i].getList_Id());
                ps.setInt(5, cqb[i].getListField_Id());
                ps.execute();
            }

            ConnectionManager.commit(conn);
        } catch (Exception ex) {
            ConnectionManager.rollback(conn);
            ex.printStackTrace();
            stateCode = -1;
        } finally {
            ConnectionManager.close(ps);
            // Restoring the saved mode in finally keeps this method from leaving the shared
            // connection in manual-commit mode for later callers.
            ConnectionManager.setAutoCommit(conn, autoCommit);
        }

        return stateCode;
    }

    /**
     * Both lookups share one Statement, so the second query closes rs0. A name is left unset when
     * its row is missing or a query fails.
     */
    public void setCustomTempQueryName(CustomTempQueryBean cqb) {
        Statement smt = null;
        ResultSet rs0 = null;
        ResultSet rs1 = null;

        try {
            smt = conn.createStatement();
            rs0 = smt.executeQuery("select TemplateName from TemplateDefine_sys where Temp_Id=" + cqb.getTemp_Id());
            if (rs0.next()) {
                cqb.setTemplateName(StringTools.ifNull(rs0.getString("TemplateName")));
            }

            rs1 = smt.executeQuery("select ListName from QueryListDefine_sys where Id=" + cqb.getList_Id());
            if (rs1.next()) {
                cqb.setQueryListName(StringTools.ifNull(rs1.getString("ListName")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }

    }

    /**
     * Removes a single input row, picked by both its Id and its SeqId.
     */
    public int deleteQueryAssistantItem(int id, int seqId) {
        PreparedStatement ps = null;
        int stateCode = 0;
        String sql = "delete from QueryAssisInput_sys where Id=? and SeqId=?";

        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, id);
            ps.setInt(2, seqId);
            ps.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        } finally {
            ConnectionManager.close(ps);
        }

        return stateCode;
    }

    protected abstract String getStringFromClobField(ResultSet rs, String fieldName) throws Exception;

    /**
     * Rows whose ApplyFieldType is -1 are returned for any fieldType, alongside those matching it,
     * ordered by Id. Errors, including NumberFormatException for a non-numeric fieldType, reach
     * the caller. The statement is prepared before the try block, so a failed prepare leaves
     * nothing to close.
     */
    public ArrayList getFieldVerifyDefine(String fieldType) throws Exception {
        ArrayList list1 = new ArrayList();
        String sql = "Select * from FieldVerifyDefine_sys where ApplyFieldType=-1 or ApplyFieldType=? order by Id";
        PreparedStatement smt = null;
        ResultSet rs = null;
        smt = conn.prepareStatement(sql);
        try {
        smt.setInt(1, parseId(fieldType));
        rs = smt.executeQuery();

        while(rs.next()) {
            FieldVerifyBean fvb = new FieldVerifyBean();
            fvb.setId(rs.getInt("Id"));
            fvb.setRuleName(rs.getString("RuleName"));
            fvb.setRuleType(rs.getInt("RuleType"));
            fvb.setSystemRule(rs.getInt("IsSystemRule") == 1);
            fvb.setErrorAlertMsg(rs.getString("ErrorAlertMsg"));
            fvb.setApplyFieldType(rs.getInt("ApplyFieldType"));
            fvb.setExpression(StringTools.ifNull(this.getStringFromClobField(rs, "Expression")));
            fvb.setParameterNames(StringTools.ifNull(rs.getString("ParameterList")));
            fvb.setGrammar(StringTools.ifNull(rs.getString("Grammar")));
            list1.add(fvb);
        }

        } finally {
            ConnectionManager.close(smt);
        }
        return list1;
    }

    /**
     * Maps the same columns as the loop in getFieldVerifyDefine but catches errors: a failing
     * column leaves it and every later field unset, and the partly filled bean is still returned.
     */
    protected FieldVerifyBean getFieldVerifyBean(ResultSet rs) {
        FieldVerifyBean fvBean = new FieldVerifyBean();

        try {
            fvBean.setId(rs.getInt("Id"));
            fvBean.setRuleName(rs.getString("RuleName"));
            fvBean.setRuleType(rs.getInt("RuleType"));
            fvBean.setSystemRule(rs.getInt("IsSystemRule") == 1);
            fvBean.setErrorAlertMsg(rs.getString("ErrorAlertMsg"));
            fvBean.setApplyFieldType(rs.getInt("ApplyFieldType"));
            fvBean.setExpression(StringTools.ifNull(this.getStringFromClobField(rs, "Expression")));
            fvBean.setParameterNames(StringTools.ifNull(rs.getString("ParameterList")));
            fvBean.setGrammar(StringTools.ifNull(rs.getString("Grammar")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return fvBean;
    }

    protected abstract String getFieldVerify(int startPos, int pageSize);

    protected abstract String getAddFieldVerifySql();

    public PageObjectBean getQueryFieldVerify(int pageNum) throws Exception {
        return this.getQueryFieldVerify(pageNum, DEFAULT_PAGE_SIZE);
    }

    /**
     * Uses the same paging and offset rules as getQueryAssistant, but counts only rules with
     * IsSystemRule 0. The subclass page SQL must filter the same way, or the page count will not
     * match the rows. Exceptions reach the caller.
     */
    public PageObjectBean getQueryFieldVerify(int pageNum, int pageSize) throws Exception {
        FieldVerifyBean[] fv = null;
        PageObjectBean pob = new PageObjectBean();
        String sql = null;
        String sqlCount = "select count(*) from FieldVerifyDefine_sys where IsSystemRule=0";
        int startPos = 0;
        Statement smt = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        if (pageSize <= 0) {
            pageSize = DEFAULT_PAGE_SIZE;
        }

        if (pageNum >= 1) {
            startPos = (pageNum - 1) * pageSize;
        }

        if (startPos < 0) {
            startPos = 0;
        }

        pob.setCurrentPage(pageNum);
        pob.setPageSize(pageSize);
        smt = conn.createStatement();
        try {
            rs = smt.executeQuery(sqlCount);
            if (rs.next()) {
                pob.setTotalRecordCount(rs.getInt(1));
            }

            sql = this.getFieldVerify(startPos, pageSize);
            rs = smt.executeQuery(sql);

            while(rs.next()) {
                list.add(this.getFieldVerifyBean(rs));
            }
        } finally {
            ConnectionManager.close(smt);
        }

        if (list.size() > 0) {
            fv = new FieldVerifyBean[list.size()];
            fv = (FieldVerifyBean[])list.toArray(fv);
        }

        pob.setListObject(fv);
        return pob;
    }

    /**
     * Returns every rule with IsSystemRule 0, ordered by Id, with no paging.
     */
    public ArrayList queryFieldVerifyValues() throws Exception {
        ResultSet rs = null;
        PreparedStatement pstm = null;
        ArrayList list = new ArrayList();
        pstm = conn.prepareStatement("select * from FieldVerifyDefine_sys where IsSystemRule=0 order by Id");
        try {
            rs = pstm.executeQuery();
            while(rs.next()) {
                list.add(this.getFieldVerifyBean(rs));
            }
        } finally {
            ConnectionManager.close(pstm);
        }

        return list;
    }

    /**
     * Works out the Id for a new rule: one above the current maximum, but never below 30. A
     * maximum of 12 gives 30 and a maximum of 45 gives 46. An empty table makes max(Id) SQL NULL,
     * which getInt reads as 0, so the result is 30. On error the result is -1.
     */
    protected int getFieldVerifyMaxId() throws Exception {
        int id = -1;
        Statement smt = null;
        ResultSet rs = null;

        try {
            smt = conn.createStatement();
            rs = smt.executeQuery("Select max(Id) from FieldVerifyDefine_sys");
            if (rs.next()) {
                id = rs.getInt(1);
                if (id < 30) {
                    id = 30;
                } else {
                    ++id;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }

        return id;
    }

    public abstract int addFieldVerify(FieldVerifyBean fvb);

    public abstract void importFieldVerify(String ids, AssistantManager source, boolean overwrite) throws Exception;

    /**
     * ids is a comma-separated list: "3, 7,9" becomes [3,7,9] and the SQL Id in(?,?,?). Only rules
     * with IsSystemRule 0 are matched, no order is requested, and null is returned when nothing
     * matches. An empty string throws NumberFormatException before any SQL runs.
     */
    public FieldVerifyBean[] getFieldVerifyBeanByIds(String ids) throws Exception {
        ResultSet rs = null;
        PreparedStatement pstm = null;
        ArrayList list = new ArrayList();
        int[] idValues = parseIds(ids);
        pstm = conn.prepareStatement("select * from FieldVerifyDefine_sys where IsSystemRule=0 and Id in(" + placeholders(idValues.length) + ")");
        try {
            for (int i = 0; i < idValues.length; ++i) {
                pstm.setInt(i + 1, idValues[i]);
            }
            rs = pstm.executeQuery();

            while(rs.next()) {
                list.add(this.getFieldVerifyBean(rs));
            }
        } finally {
            ConnectionManager.close(pstm);
        }

        if (list.size() > 0) {
            FieldVerifyBean[] fbs = new FieldVerifyBean[list.size()];
            fbs = (FieldVerifyBean[])list.toArray(fbs);
            return fbs;
        } else {
            return null;
        }
    }

    /**
     * Looks up any rule by Id, including system rules. The result is null when the rule is
     * missing, the id is not numeric or the query fails.
     */
    public FieldVerifyBean getFieldVerify(String id) {
        ResultSet rs = null;
        PreparedStatement pstm = null;
        FieldVerifyBean fvBean = null;

        try {
            pstm = conn.prepareStatement("select * from FieldVerifyDefine_sys where Id =?");
            pstm.setInt(1, parseId(id));
            rs = pstm.executeQuery();
            if (rs.next()) {
                fvBean = this.getFieldVerifyBean(rs);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstm);
        }

        return fvBean;
    }

    public abstract int modifyFieldVerify(FieldVerifyBean fvb);

    /**
     * Deletes by Id with no IsSystemRule filter, so system rules listed in ids are removed too.
     * Errors reach the caller.
     */
    public void deleteFieldVerifyByIds(String ids) throws Exception {
        int[] idValues = parseIds(ids);
        PreparedStatement pstm = conn.prepareStatement("delete from FieldVerifyDefine_sys where Id in (" + placeholders(idValues.length) + ")");
        try {
            for (int i = 0; i < idValues.length; ++i) {
                pstm.setInt(i + 1, idValues[i]);
            }
            pstm.execute();
        } finally {
            ConnectionManager.close(pstm);
        }
    }

    /**
     * Both ids are parsed inside the try block, so a non-numeric value throws
     * NumberFormatException after the statement is prepared and still closes it.
     */
    public void setAssisTemplateId(String id, String tid) throws Exception {
        String sql = "Update queryassisdefine_sys set Temp_Id=? where Id=?";
        PreparedStatement smt = conn.prepareStatement(sql);
        try {
            smt.setInt(1, parseId(tid));
            smt.setInt(2, parseId(id));
            smt.execute();
        } finally {
            ConnectionManager.close(smt);
        }
    }

    /**
     * For each distinct assistant Id whose input rows use template tid, loads its definition rows
     * as [AssisName, Temp_Id, Id] string arrays. Temp_Id in each array comes from the definition
     * table and can differ from tid. Each inner Statement is closed right after its rows are read.
     */
    public ArrayList getAssisString(String tid) throws Exception {
        ArrayList list = new ArrayList();
        String sql = "select distinct Id,Temp_Id from queryassisinput_sys where Temp_Id=?";
        PreparedStatement smt = conn.prepareStatement(sql);
        smt.setInt(1, parseId(tid));
        ResultSet rs = smt.executeQuery();

        while(rs.next()) {
            sql = "Select * from queryassisdefine_sys where Id=" + rs.getInt("Id");
            Statement smt1 = conn.createStatement();
            try {
                ResultSet rs1 = smt1.executeQuery(sql);

                while(rs1.next()) {
                    String[] s = new String[]{rs1.getString("AssisName"), rs1.getInt("Temp_Id") + "", rs1.getInt("Id") + ""};
                    list.add(s);
                }
            } finally {
                ConnectionManager.close(smt1);
            }
        }

        ConnectionManager.close(smt);
        return list;
    }

    /**
     * Trims surrounding spaces, so " 12 " gives 12. A null id is passed on to Integer.parseInt,
     * which throws NumberFormatException.
     */
    private static int parseId(String id) {
        return Integer.parseInt(id == null ? null : id.trim());
    }

    /**
     * String.split drops trailing empty parts, so "1,2," gives [1,2]. An empty part in the middle,
     * as in "1,,2", throws NumberFormatException.
     */
    private static int[] parseIds(String ids) {
        String[] parts = ids.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            values[i] = parseId(parts[i]);
        }
        return values;
    }

    /**
     * Builds the comma-separated bind markers for an IN list: a count of 3 gives "?,?,?".
     */
    private static String placeholders(int count) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }
}
