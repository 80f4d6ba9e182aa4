/*
 * MySQL form of the publish manager, giving the insert statements for site and toolkit definitions
 * and a paged toolkit query. Each insert works out its new ID as max(Id)+1 in the same statement,
 * and IfNull makes the first row get 1. The paging method runs a count query and then a LIMIT
 * query on one Statement, turns each row into a bean through the inherited getToolkitDefineBean,
 * and fills a PageObjectBean.
 */
package net.bradevo.manager.mysql;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.bradevo.eo.ToolkitDefineBean;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

/**
 * 类名称：PublishManager 类描述：发布管理程序Mysql数据库实现
 */
public class PublishManager extends
		net.bradevo.manager.PublishManager {
	@Override
	protected String getAddSiteDefineSql() {
		return "insert into WebSiteDefine(ID,FTPNAME,FTPADDRESS,FTPTYPE,FTPPATH,FTPUSER,"
				+ "FTPPWD,TIMEISSUE,AUTOISSUE,HOUREGAP,MINUTEGAP,HomePageTemplate,HomePageFileName,HomePageImagePath)"
				+ "select IfNull(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,? from WebSiteDefine";
	}

	@Override
	protected String getAddToolKitSql() {
		// CONDITION is a reserved word in MySQL, so the column name has to be backquoted here.
		return "insert into PublishToolkitDefine (ID,TOOLKITNAME,SiteId,QUERYURL,`CONDITION`)"
				+ " select IfNull(max(Id),0)+1,?,?,?,? from PublishToolkitDefine";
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
		// Pages count from 1, so page 3 of size 10 starts at offset 20, and a page number of 0 or
		// less stays at offset 0.
		if (curPageNum >= 1) {
			startPos = (curPageNum - 1) * curPageSize;
		}
		// A very large page number times the page size can overflow int to a negative value, which
		// this resets to the first row.
		if (startPos < 0) {
			startPos = 0;
		}

		// 设置当前页和页大小
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);
		// SQL语句

		sql = "select * from PublishToolkitDefine where Id>0 and SiteId ="
				+ siteId + " order by Id limit " + startPos + ","
				+ curPageSize;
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
		// The list object is set only when rows came back, so an empty page leaves it unset.
		if (list.size() > 0) {
			ToolkitDefineBean[] tks = new ToolkitDefineBean[list.size()];
			tks = (ToolkitDefineBean[]) list.toArray(tks);
			pob.setListObject(tks);
		}
		return pob;
	}
}
