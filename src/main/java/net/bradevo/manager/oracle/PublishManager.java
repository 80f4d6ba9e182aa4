/*
 * Oracle form of the publish manager, giving insert statements for site, toolkit and field-check
 * rows plus paged queries. Inserts derive the new ID as NVL(max(Id),0)+1 in the same statement, so
 * an empty table starts at 1. The toolkit page runs a count query and then a ROWNUM-windowed query
 * on one Statement, maps rows through the inherited getToolkitDefineBean and fills a
 * PageObjectBean.
 */
package net.bradevo.manager.oracle;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.bradevo.eo.ToolkitDefineBean;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

/**
 * 类名称：PublishManager 类描述：发布管理程序Oracle数据库实现
 */
public class PublishManager extends
		net.bradevo.manager.PublishManager {

	@Override
	protected String getAddSiteDefineSql() {
		return "insert into WebSiteDefine(ID,FTPNAME,FTPADDRESS,FTPTYPE,FTPPATH,FTPUSER,"
				+ "FTPPWD,TIMEISSUE,AUTOISSUE,HOUREGAP,MINUTEGAP,HomePageTemplate,HomePageFileName,HomePageImagePath)select NVL(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,? from WebSiteDefine";
	}

	@Override
	protected String getAddToolKitSql() {
		return "insert into PublishToolkitDefine (ID,TOOLKITNAME,SiteId,QUERYURL,CONDITION)"
				+ " select NVL(max(Id),0)+1,?,?,?,? from PublishToolkitDefine";
	}

	/**
	 * 获取工具箱分页
	 * 
	 * @param curPageNum
	 *            当前页
	 * @param curPageSize
	 *            各页大小
	 * @return PageObjectBean
	 */
	@Override
	protected PageObjectBean getToolKitPage(int curPageNum, int curPageSize,
			int siteId) {
		String sqlCount = null;
		String sql = null;
		int startPos = 0;
		Statement smt = null;
		ResultSet rs = null;
		PageObjectBean pob = new PageObjectBean();
		ArrayList list = new ArrayList();
		// 根据当前页号和页大小得出起始位置
		if (curPageSize <= 0) {
			curPageSize = DEFAULT_PAGE_SIZE;
		}
		// Page 2 of size 10 gives startPos 10, and a page number below 1 keeps it at 0.
		if (curPageNum >= 1) {
			startPos = (curPageNum - 1) * curPageSize;
		}
		if (startPos < 0) {
			startPos = 0;
		}
		// 设置当前页和页大小
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);
		// SQL语句
		sql = "select a.* from (select a.*,rowNum as row_Num from (select b.* from PublishToolkitDefine b where Id>0 and SiteId ="
				+ siteId
				+ " order by Id desc) a) a"
				+ " where  row_Num>"
				+ startPos
				+ " and row_Num<="
				+ (startPos + curPageSize)
				+ " order by Id";
		sqlCount = "select count(*) from PublishToolkitDefine where Id>0 and SiteId ="
				+ siteId;

		try {
			smt = conn.createStatement();
			// 计算总的记录数
			rs = smt.executeQuery(sqlCount);
			if (rs.next()) {
				pob.setTotalRecordCount(rs.getInt(1));
			}
			// 查询数据

			rs = smt.executeQuery(sql);

			while (rs.next()) {
				list.add(getToolkitDefineBean(rs));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		if (list.size() > 0) {
			ToolkitDefineBean[] tks = new ToolkitDefineBean[list.size()];
			tks = (ToolkitDefineBean[]) list.toArray(tks);
			pob.setListObject(tks);
		}
		return pob;
	}

	/**
	 * Numbering starts at 1 and the window is half-open, so startRow 1 with pageSize 10 returns
	 * Num 1 to 10, numbered in whatever order the table gives with no ORDER BY.
	 */
	protected String getFieldVerify(int startRow, int pageSize) {
		return "select * from (select a.*,RowNum as Num from FieldVerify a) where Num>="
				+ startRow + " and Num<" + (startRow + pageSize);

	}

	/**
	 * Same max+1 ID scheme as the other inserts, with six bound values following the ID.
	 */
	protected String getAddFieldVerifySql() {
		return "insert into FieldVerify (ID,Name,AlertMessage,ExpressionType,FieldType,Expression,Type)"
				+ " select NVL(max(Id),0)+1,?,?,?,?,?,? from FieldVerify";
	}
}
