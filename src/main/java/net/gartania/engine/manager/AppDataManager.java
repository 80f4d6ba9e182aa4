/*
 * Manages attachment rows in a configurable table and their files in a directory, using the
 * inherited connection. A database-specific subclass, loaded by reflection, supplies the insert
 * SQL and the blob writing. Uploaded files wait in the directory as "smartcms_" plus the last URL
 * segment. addAttachment inserts one row per attachment and optionally stores the content as a
 * blob, then renames each staged file to its final name or deletes it. The static methods work on
 * the OpinionDic_sys table, and each opens and closes its own connection from ConnectionManager.
 */
package net.gartania.engine.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.engine.common.Tools;
import net.gartania.engine.eo.Attachment;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

public abstract class AppDataManager extends A_DbManager
{
	/**
	 * Bit flags tested with &. ADD_METHOD_ALL is 1|2, so it passes both the FILE test and the BOLB
	 * test.
	 */
	protected static final int ADD_METHOD_FILE = 1;
	protected static final int ADD_METHOD_BOLB = 2;
	protected static final int ADD_METHOD_ALL = 3;
	
	/**
	 * Overwritten by addAttachment whenever it is given a positive method, and the new value stays
	 * in effect for later calls on the same instance.
	 */
	private int add_Method = ADD_METHOD_FILE;
	
	/**
	 * Table used by every attachment query here; setTableName ignores blank names and keeps the
	 * current one.
	 */
	protected String storageTable="Attachment_User";
	
	public static AppDataManager getInstance()
	{
		return getInstance(null);
	}
	
	/**
	 * Same reflection pattern as AddRuleManager: loads ...manager.<db_Type>.AppDataManager, and
	 * any failure gives null.
	 */
	public static AppDataManager getInstance(String db_Type)
	{
		AppDataManager adm = null;
		String pkName = db_Type;

		try
		{
			if(pkName == null)pkName = DEFAULT_DATABASE;
			adm = (AppDataManager)Class.forName("net.gartania.engine.manager."+pkName+".AppDataManager").newInstance();

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return adm;
	}
	
	public void setTableName(String storageTab)
	{
		if(!StringTools.isBlankStr(storageTab))
		{
			storageTable = storageTab;
		}
	}

	/**
	 * 删除多个附件（删除数据表中的附件记录和文件系统中的文件）
	 *
	 * @param int  Id 附件数据对象的Id
	 * @param int  TableId 附件数据对象的TableId
	 * @param String SeqIds 附件数据对象的SeqId的序列(可为多个序列号，用逗号隔开)，可为空, 
	 * @param String fileDir 文件目录
	 * @return void
	 */
	public  void deleteAttachment(int id, int tableId,String seqIds, String fileDir) throws Exception
	{
		Attachment[] atts = null;
		Statement smt = null;
		String newPath = fileDir;
		int pos = -1;
		
		// A seqIds value containing a comma becomes an IN list ("3,5" gives " and SeqId in(3,5)");
		// any other non-blank value becomes an equality test.
		String sql = "delete from " + storageTable + " where Id=" + id + " and TableId=" +tableId;
		if(!StringTools.isBlankStr(seqIds))
		{
			if(seqIds.indexOf(",")!=-1)sql+=" and SeqId in("+seqIds+")";
			else sql+=" and SeqId="+seqIds;
		}
		
		// The rows are read before the delete so their URLs are still available. When nothing
		// matches, no delete runs.
		atts = getAttachment(id,tableId,seqIds);
		if( atts == null )return ;
		
		try
		{
			smt = conn.createStatement();
			smt.execute(sql);

			if (!newPath.endsWith(File.separator))newPath += File.separator;

			for( int i=0;i<atts.length;i++)
			{
				// The final file name is the text after the last '/' in the URL, e.g. "up/x.doc"
				// gives fileDir/x.doc. URLs without '/' are skipped, and the staged "smartcms_"
				// copy is not touched.
				pos = atts[i].getUrl().lastIndexOf("/");
				if (pos == -1 ) continue;
				
				File file =new File(newPath+ atts[i].getUrl().substring(pos+ 1));
	 			if(file.exists())file.delete();

			}
			

		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			
			ConnectionManager.close(smt);
			
		}

	}
	
	protected abstract String getAddAttachmentSql();
	
	/**
	 * Returns an open ResultSet that the caller must close along with its statement. The statement
	 * is closed here only when no result set was produced. Errors are printed and null is
	 * returned.
	 */
	public  ResultSet getBlobContent(String id , String tId ,String seqId)
	{
		Statement smt = null;
		ResultSet rs =null;
		try
		{
			Tools.checkKeyword(id);
		
			Tools.checkKeyword(tId);
			Tools.checkKeyword(seqId);
			String sql = "select FileName, ContentType,Content from " + storageTable + " where Id="  + id + " and TableId=" +tId
				+" and SeqId=" + seqId;
			
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(rs == null) ConnectionManager.close(smt);
		}
		return rs;
	}
	
	/**
	 * 获取多个附件
	 *
	 * @param int  Id 附件数据对象的Id
	 * @param int  TableId 附件数据对象的TableId
	 * @return Attachment[] 附件数据对象数组
	 *
	 */
	public Attachment[] getAttachment(int id, int tableId) throws Exception
	{
		return getAttachment(id,tableId,null);
	}
	/**
	 * Returns null rather than an empty array when no row matches; rows are ordered by SeqId.
	 */
	public Attachment[] getAttachment(int id, int tableId,String seqIds) throws Exception
	{
		ArrayList fileList = new ArrayList();
		Statement smt = null;
		ResultSet rs = null;
		Attachment[] atta =null;
		
		try
		{
			Tools.checkKeyword(seqIds);
			String sql = "select * from " + storageTable + " where Id=" + id + " and TableId=" +tableId;
			if(!StringTools.isBlankStr(seqIds))
			{
				if(seqIds.indexOf(",")!=-1)sql+=" and SeqId in("+seqIds+")";
				else sql+=" and SeqId="+seqIds;
			}
			sql+=" order by SeqId";
			
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			while (rs.next())
			{
				Attachment attachement = new Attachment();
				//取得一个附件数据对象
				attachement.setId(rs.getInt("Id"));
				attachement.setTableId(rs.getInt("tableId"));
				attachement.setSeqId(rs.getInt("SeqId"));
				attachement.setFileName(rs.getString("FileName"));
				attachement.setUrl(rs.getString("Url"));
				attachement.setContentType(rs.getString("ContentType"));
				attachement.setSize(rs.getInt("FSize"));
				attachement.setRedact(rs.getString("Redact"));
				attachement.setSubmitTime(StringTools.dateToString(rs.getDate("SubmitTime")));

				fileList.add(attachement);
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			
		}
		
		//将附件数据对象复制到新的Attachment[]
		if (fileList.size() >0 )
		{
			atta = new Attachment[fileList.size()];
			atta = (Attachment[]) fileList.toArray(atta);
		}

		//返回附件数据对象数组
		return atta;
	}
	
	
	/**
	 * 统计附件数量
	 *
	 * @param int  Id 附件数据对象的Id
	 * @param int  tableId 附件数据对象的TableId
	 * @return int 附件数量
	 *
	 */
	public  int getAttachmentCount(int id, int tableId)
		throws Exception
	{
		int count = 0;
		Statement smt = null;
		ResultSet rs = null;
		String sql = "select count(*) from " + storageTable + " where Id=" + id + " and TableId=" +tableId;


		Attachment[] atta = null;
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if (rs.next()) count = rs.getInt(1);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			
		}
		return count;
	}
	
	
	protected abstract void addFileContentToBlob(Attachment[] attachments,String fileDir) throws Exception;

	/**
	 * 添加多个附件（保存附件数据到附件表，并处理文件目录中的临时文件）
	 *
	 * @param Attachment[] 一个或多个附件数据对象
	 * @param fileDir 临时文件所在的目录名
	 * @return void
	 */
	public void addAttachment(Attachment[] atta, String fileDir)
		throws Exception
	{
		addAttachment(atta,fileDir,0);
	}

	/**
	 * An addMethod of 0 keeps the instance's current add_Method.
	 */
	public void addAttachment(Attachment[] atta, String fileDir, int addMethod)
		throws Exception
	{
		PreparedStatement ps =  null;
		String sql = null;
		String newPath = fileDir;
		boolean isNeedTrans = false;
		

		// The directory check comes before the null check, so a missing directory throws even when
		// atta is null.
		if (new File(fileDir).exists()==false)
		{
			throw new Exception("文件目录[" + fileDir + "]不存在");
		}

		if( atta == null)return;

		if (!newPath.endsWith(File.separator))newPath += File.separator;

		if(addMethod>0) add_Method = addMethod;
		// A local transaction is opened only when the connection is in autocommit mode and either
		// blob storage is on or there is more than one attachment. With autocommit already off,
		// commit and rollback are left to the caller.
		if( ((add_Method & ADD_METHOD_BOLB)==ADD_METHOD_BOLB) || atta.length>1)
		{
			if(conn.getAutoCommit())
			{
				isNeedTrans = true;
			}			
		}
		
		try
		{
			if(isNeedTrans)ConnectionManager.setAutoCommit(conn,false);

			sql = getAddAttachmentSql();
			ps = conn.prepareStatement(sql);
			for( int i=0;i<atta.length;i++)
			{
				// Entries without a file name or URL, or whose staged file is absent, get no row.
				if(StringTools.isBlankStr(atta[i].getFileName()) || StringTools.isBlankStr(atta[i].getUrl())) continue;
				
				if( isFileExist( atta[i],fileDir)==false) continue;
					
				// Parameters 1 to 7 are the column values and 8 and 9 repeat Id and TableId, so
				// getAddAttachmentSql must supply nine placeholders in exactly this order.
				ps.setInt(1, atta[i].getId());
				ps.setInt(2, atta[i].getTableId());
				ps.setString(3,atta[i].getFileName());
				ps.setString(4,atta[i].getUrl());
				ps.setString(5,atta[i].getContentType());
				ps.setInt(6,atta[i].getSize());
				ps.setString(7,atta[i].getRedact());
				
				ps.setInt(8, atta[i].getId());
				ps.setInt(9, atta[i].getTableId());
				ps.execute();
			}
			
			// Blob content is written only after all rows are inserted, by the subclass.
			if((add_Method & ADD_METHOD_BOLB)==ADD_METHOD_BOLB)addFileContentToBlob(atta,fileDir);
			

			// This pass covers every attachment, including those skipped above, whenever its
			// staged file exists.
			for( int i=0;i<atta.length;i++)
			{
				int pos =-1;
				
				String fileName = null;
				if(StringTools.isBlankStr(atta[i].getUrl())) continue;
				
				pos = atta[i].getUrl().lastIndexOf("/");
				
				if(pos==-1)continue;
				
				fileName = atta[i].getUrl().substring(pos+ 1);
				
				File oriFile = new File(newPath+ "smartcms" + "_"+fileName);
				if(oriFile.exists()==false) continue;
				
				// Without the FILE flag (BOLB only) the staged file is deleted. With FILE or ALL,
				// it is renamed without the prefix, e.g. "smartcms_x.doc" becomes "x.doc".
				if((add_Method & ADD_METHOD_FILE)!=ADD_METHOD_FILE)
				{
					oriFile.delete();
				}
				else
				{
					File newFile = new File(newPath+fileName);
					oriFile.renameTo(newFile);
				}
			}			

			if(isNeedTrans)ConnectionManager.commit(conn);

		}
		catch (Exception ex)
		{
			// Rollback undoes only the database rows; file renames and deletes done before the
			// failure stay in place.
			if(isNeedTrans)ConnectionManager.rollback(conn);
			throw ex;
		}
		finally
		{
			
			ConnectionManager.close(ps);
			// Autocommit is restored only when this method turned it off.
			if(isNeedTrans) ConnectionManager.setAutoCommit(conn,true);
		}
	}

	
	
	/**
	 * Checks the staged path: directory + "smartcms_" + last URL segment. It throws if the
	 * directory is missing and returns false for a null attachment or a URL without '/'.
	 */
	private boolean isFileExist(Attachment atta, String fileDir) throws Exception
	{
		String newPath = fileDir;
		int pos = -1;
		
		if (new File(fileDir).exists()==false)
		{
			throw new Exception("文件目录[" + fileDir + "]不存在");
		}
		if( atta == null)return false;
		
		if (!newPath.endsWith(File.separator))newPath += File.separator;

		
		pos = atta.getUrl().lastIndexOf("/");
		
		if(pos==-1)return false;
		
		String fileName = atta.getUrl().substring(pos+ 1);
		

		File file =new File(newPath+ "smartcms" + "_"+fileName);
		
		return file.exists();
	}
	/**
	 * Opens the staged file for reading, and the caller must close the stream. It returns null for
	 * a null attachment, a URL without '/', or a missing file.
	 */
	protected InputStream getContent(Attachment atta, String fileDir) throws Exception
	{
		String newPath = fileDir;
		int pos = -1;
		
		if (new File(fileDir).exists()==false)
		{
			throw new Exception("文件目录[" + fileDir + "]不存在");
		}
		if( atta == null)return null;
		
		if (!newPath.endsWith(File.separator))newPath += File.separator;
		
		pos = atta.getUrl().lastIndexOf("/");
		
		if(pos==-1)return null;
		
		String fileName = atta.getUrl().substring(pos+ 1);
		
		if(isFileExist( atta, fileDir)==false) return null;
	
		return new FileInputStream(newPath+ "smartcms" + "_"+fileName);
		
	}
	
	/**
	 * 获取常用意见
	 * @param operator Operator 操作员
	 * @return ArrayList
	 */
	public static ArrayList getOpinionDic(Operator operator)
	{
		return getOpinionDic(operator,null);
	}
	/**
	 * 获取常用意见,并按流程进行分组
	 * @param operator Operator 操作员
	 * @param processId String 流程ID
	 * @return ArrayList 
	 */
	public static ArrayList getOpinionDic(Operator operator,String processId)
	{
		// Always returns a list: it is empty when operator is null, and on an error it holds
		// whatever rows were read, with the error printed.
		ArrayList list = new ArrayList();
		
		Connection _conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
	
		if (operator == null)return list;
		try
		{
			_conn =  ConnectionManager.getInstance().getConnection();
			StringBuffer sql = new StringBuffer();
			// The union selects shared entries (UserId null) and the operator's own entries with
			// ProcessId 0. A processId that is an integer adds both kinds of entries for that
			// process, and then a second user placeholder has to be bound.
			sql.append("select * from OpinionDic_sys where UserId is Null and ProcessId=0");
			sql.append(" union select * from OpinionDic_sys where UserId=? and ProcessId=0");
			
			boolean hasProcess = StringTools.isInteger(processId);
			if(hasProcess)
			{
				sql.append(" union select * from OpinionDic_sys where UserId is Null and ProcessId=").append(processId);
				sql.append(" union select * from OpinionDic_sys where UserId=? and ProcessId=").append(processId);
			}
			ps = _conn.prepareStatement(sql.toString());
			ps.setString(1, operator.getUserId());
			if(hasProcess)ps.setString(2, operator.getUserId());
			rs = ps.executeQuery();
			while (rs.next())
			{
				// Each row becomes {Guid, Content, ProcessId}, with Guid replaced by null for
				// shared rows. deleteOpinionDic also matches UserId, so shared rows cannot be
				// removed through it.
				list.add(new String[]{rs.getString("UserId")==null?null:rs.getString("Guid"),rs.getString("Content"),rs.getInt("ProcessId")+""});
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(ps);
			ConnectionManager.close(_conn);
			
		}
		return list;
	}

	/**
	 * 删除常用意见
	 *
	 * @param operator 操作员
	 * @param guid 常用意见的标识
	 * @return void
	 */
	public static void deleteOpinionDic(Operator operator, String guid)
	{
		Connection _conn = null;
		PreparedStatement ps =  null;
		
		try
		{
			_conn =  ConnectionManager.getInstance().getConnection();

			String sql = "delete from OpinionDic_sys where guid=? and UserId=?";
				
			ps = _conn.prepareStatement(sql);
			ps.setString(1, guid);
			ps.setString(2, operator.getUserId());
			ps.execute();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(ps);
			ConnectionManager.close(_conn);
			
		}
	}

	/**
	 * 新增常用意见
	 */
	public static void addOpinionDic(Operator operator, String content)
	{
		addOpinionDic(operator,content,null,null);
	}
	/**
	 * 新增常用意见
	 * @param operator Operator 操作员
	 * @param content String 意见内容
	 * @param processId String 流程Id
	 * @param lc String "1"时按流程Id保存
	 */
	public static void addOpinionDic(Operator operator, String content,  String processId,String lc)
	{
		Connection _conn = null;
		PreparedStatement ps =  null;
		if (operator == null)return;
		try
		{
			_conn =  ConnectionManager.getInstance().getConnection();

			ps = _conn.prepareStatement("Insert into OpinionDic_sys (Guid,Content,UserId, ProcessId) values(?,?,?,?)");

			ps.setString(1, new GUID().toString());
			ps.setString(2, content);
			ps.setString(3, operator.getUserId());
			
			// The process id is stored only when lc is "1" and processId is an integer; otherwise
			// 0 is stored, which getOpinionDic treats as not tied to a process.
			if("1".equals(lc) && StringTools.isInteger(processId))
			{
				ps.setInt(4, Integer.parseInt(processId));
			}
			else ps.setInt(4, 0);
			
			ps.execute();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			
			ConnectionManager.close(ps);
			ConnectionManager.close(_conn);
			
		}
	}

}
