/*
 * Oracle-specific SQL and CLOB handling for query-assistant definitions and field verification
 * rules. Paging uses a RowNum subquery, and new ids come either from SequenceManager or from max
 * plus one. The Expression CLOB is written in two steps: the row is first inserted or updated with
 * Empty_Clob(), then updateVerifyExpression locks it for update and writes the content through
 * Tools.saveOracleClob. addFieldVerify, modifyFieldVerify and importFieldVerify all follow that
 * order on the inherited connection conn.
 */
package net.zalrovia.manager.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import net.zalrovia.eo.FieldVerifyBean;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.Tools;

public class AssistantManager extends net.zalrovia.manager.AssistantManager{

	
	//数据库连接类型,保存Clob时使用
    private static int oraConnState = Configuration.getInstance()
                                                   .getDataBaseConnType();
	/**
	 * 返回数据库服务器相关检索条件SQL组合
	 * @param startRow 起始行号
	 * @param pageSize 每页记录数
	 * @return SQL命令
	 */
	@Override
	protected String getQueryAssistantSql(int startRow, int pageSize){
		// RowNum is assigned before the outer filter, so rows numbered startRow up to
		// startRow+pageSize-1 come back. Example: startRow 11 and pageSize 10 give rows 11 to 20.
		// There is no order by.
		return "select * from (select a.*,RowNum as Num from QueryAssisDefine_sys a) where Num>=" + startRow
            		+ " and Num<" + (startRow + pageSize);
	}
	/**
	 * 返回数据库服务器相关增加条件SQL组合
	 * @return 增加的SQL 命令
	 */
	@Override
	protected String getAddQueryAssistantSql(){
		// Takes the next "assis" sequence value each time the SQL is built. A positive value
		// becomes the id through NVL(max(seq),seq), which is that constant even on an empty table,
		// because the aggregate always yields one row. Zero or less falls back to max(Id)+1.
		int seq=new SequenceManager("assis",conn).getNextSequence();
		String id=null;
		if(seq>0){
			id ="NVL(max("+seq+"),"+seq+")";
		}else{
			id="NVL(max(Id),0)+1";
		}
		String sql = "Insert Into QueryAssisDefine_sys(Id,AssisName,Description)"
                       + " select "+id+",?,? from QueryAssisDefine_sys";
		return sql;
	}
	/**
	 * 得到相关增加条件SQL组合
	 * @param id 主记录Id
	 * @return 增加的SQL 命令
	 */
	@Override
	protected String getaddCustomTempQuerySql(int id){
	// SeqId is the maximum over the whole table plus one, not per Id. The first ? binds Id,
	// followed by four more parameters.
	String sql = "Insert into QueryAssisInput_sys (Id,SeqId,Temp_Id,TemplateField_Id"+
						",List_Id,ListField_Id) select ?"+
						",Nvl(max(SeqId), 0)+1,?,?,?,? from QueryAssisInput_sys";
	return sql;
	}
	/**
	 * 得到相关内容
	 * @param rs Resultset 
	 * @param fieldName String 字段名
	 * @return String 字段内容
	 */
	@Override
	protected String getStringFromClobField(ResultSet rs, String fieldName) throws Exception{
		return Tools.readFromClob(rs.getClob(fieldName));
	}
    @Override
    protected String getFieldVerify(int startRow, int pageSize) {
        // Same RowNum paging, restricted to rules with IsSystemRule=0.
        return "select * from (select a.*,RowNum as Num from FieldVerifyDefine_sys a where a.IsSystemRule=0) where Num>=" +
        startRow + " and Num<" + (startRow + pageSize);
    }
    @Override
    protected String getAddFieldVerifySql() {
        // Expression starts as an empty CLOB that updateVerifyExpression must fill afterwards.
        // Parameter 1 is the Id.
        return "Insert into FieldVerifyDefine_sys (Id,RuleName,RuleType,ErrorAlertMsg" +
            ",ApplyFieldType,Expression,ParameterList,Grammar)" +
            " values(?,?,?,?,?,Empty_CLob(),?,?)";
    }
	private void updateVerifyExpression(int id,String content) throws Exception{
		// A scrollable, updatable result set lets the CLOB be written through the locked row, and
		// "for update" holds the lock until commit. A missing id writes nothing and raises no
		// error. Closing the statement also closes its result set under JDBC.
		Statement smt=conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
		try{
		ResultSet rs=smt.executeQuery("select Expression from FieldVerifyDefine_sys where Id="+id+" for update");
    	if(rs.next()){
			Tools.saveOracleClob(rs,1,content,oraConnState);
    	}
		}finally{
    	ConnectionManager.close(smt);
		}
	}
	/**
	 * 导入字段校验规则
	 * @param ids String
	 * @param am AssistantManager
	 * @param isKeepId boolean 是否保持原Id值
	 * @throws Exception
	 */
	@Override
	public void importFieldVerify(String ids,net.zalrovia.manager.AssistantManager am,boolean isKeepId) throws Exception{
		// For each bean, parameters 2 to 8 are bound first, then the id is chosen and bound to 1,
		// the row is inserted with an empty CLOB, and the expression is written. A null array does
		// nothing. There is no transaction handling here, so an exception stops the loop and
		// leaves earlier rows as conn's commit mode allows.
		FieldVerifyBean[] fvBeans=am.getFieldVerifyBeanByIds(ids);
		PreparedStatement pstm=null;
		int id=-1;
		int i=2;
		String sql="Insert into FieldVerifyDefine_sys(Id,RuleName,RuleType,ErrorAlertMsg" +
		",ApplyFieldType,Expression,ParameterList,Grammar,ImportSource)" +
		" values(?,?,?,?,?,Empty_CLob(),?,?,?)";
		if(fvBeans != null){
			try{
			pstm=conn.prepareStatement(sql);
			for(int x=0;x<fvBeans.length;x++){
				i=2;
				pstm.setString(i++,fvBeans[x].getRuleName());
				pstm.setInt(i++,fvBeans[x].getRuleType());
				pstm.setString(i++,fvBeans[x].getErrorAlertMsg());
				pstm.setInt(i++,fvBeans[x].getApplyFieldType());
				pstm.setString(i++,fvBeans[x].getParameterNames());
				pstm.setString(i++,fvBeans[x].getGrammar());
				pstm.setString(i++,getImportSource(fvBeans[x].getId()));
				if(isKeepId){
					id=fvBeans[x].getId();
				}else{
					id=getFieldVerifyMaxId();
					// getFieldVerifyMaxId signals failure with -1, which aborts the import.
					if(id==-1){
						throw new Exception("获取最大Id值错误");
					}
				}
				pstm.setInt(1,id);
				pstm.execute();
				updateVerifyExpression(id,fvBeans[x].getExpression());
			}
			}finally{
			ConnectionManager.close(pstm);
			}
		}
	}
	@Override
	public int addFieldVerify(FieldVerifyBean fvBean) {
		PreparedStatement pstm=null;
		int id=-1;
		// Auto-commit is toggled only when it was on. If the caller already has auto-commit off,
		// the insert and CLOB write join the caller's transaction.
		boolean isNeedSetCommitFalse = true;
		try{
			isNeedSetCommitFalse = conn.getAutoCommit();
            if (isNeedSetCommitFalse) {
                conn.setAutoCommit(false);
            }
            pstm=conn.prepareStatement(getAddFieldVerifySql());
			pstm.setString(2,fvBean.getRuleName());
			pstm.setInt(3,fvBean.getRuleType());
			pstm.setString(4,fvBean.getErrorAlertMsg());
			pstm.setInt(5,fvBean.getApplyFieldType());
			pstm.setString(6,fvBean.getParameterNames());
			pstm.setString(7,fvBean.getGrammar());
			id=getFieldVerifyMaxId();
			// On -1 the method returns before anything is written, and the finally block still
			// restores auto-commit.
			if(id==-1){
				return -1;
			}
			pstm.setInt(1,id);
			pstm.execute();
			updateVerifyExpression(id,fvBean.getExpression());
            if (isNeedSetCommitFalse) {
                conn.commit();
            }
			// Returns 0 on success and -1 on any failure, after a rollback.
			return 0;
		}catch(Exception e){
            if (isNeedSetCommitFalse) {
                ConnectionManager.rollback(conn);
            }
			e.printStackTrace();
			return -1;
		}finally{
            if (isNeedSetCommitFalse) {
                ConnectionManager.setAutoCommit(conn, true);
            }
			ConnectionManager.close(pstm);
		}
	}
    @Override
    public int modifyFieldVerify(FieldVerifyBean fvBean) {
        PreparedStatement pstm = null;
        try {
            // Auto-commit is always switched off here and forced back to true in finally, so any
            // work pending on conn is committed or rolled back together with this update.
            conn.setAutoCommit(false);
            pstm = conn.prepareStatement(
                    "update FieldVerifyDefine_sys set RuleName=?,RuleType=?,ErrorAlertMsg=?" +
                    ",ApplyFieldType=?,Expression=Empty_Clob(),ParameterList=?,Grammar=? where Id=?");
            pstm.setString(1, fvBean.getRuleName());
            pstm.setInt(2, fvBean.getRuleType());
            pstm.setString(3, fvBean.getErrorAlertMsg());
            pstm.setInt(4, fvBean.getApplyFieldType());
            pstm.setString(5, fvBean.getParameterNames());
            pstm.setString(6, fvBean.getGrammar());
            pstm.setInt(7, fvBean.getId());
            pstm.execute();
            updateVerifyExpression(fvBean.getId(), fvBean.getExpression());
            conn.commit();
            conn.setAutoCommit(true);
            return 0;
        } catch (Exception e) {
			ConnectionManager.rollback(conn);
            e.printStackTrace();
            return -1;
        } finally {
            ConnectionManager.setAutoCommit(conn, true);
            ConnectionManager.close(pstm);
        }
    }
	/**
	 * 得到相关查询SQL语句
	 * @param id 主记录ID值
	 * @return 查询SQL命令
	 */
	@Override
	protected String getgetCustomTempQuerySql(int id){
		// The outer joins keep input rows whose template field or list item no longer resolves,
		// with nulls in those columns.
		String sql="select c.Id, c.SeqId, a.Temp_Id,a.Id as tempField_Id"+
		",a.DisChinaName,b.List_Id,b.ListFieldId,b.ListItemName "+
		"from QueryAssisInput_sys c left outer join templatefielddefine_sys a "+
		"on c.Temp_ID=a.Temp_Id and c.TemplateField_Id=a.Id "+
		"left outer join ListItemDefine_sys b on c.List_Id=b.List_Id "+
		"and c.ListField_Id=b.ListFieldId where c.Id="+id;
		return sql;
	}
}
