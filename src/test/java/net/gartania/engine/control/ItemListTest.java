package net.gartania.engine.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A form with a menu component (imenu) built from the resource tree, through the engine's own node factory
 * (ResourceDefine) and through the portal's (ResourceFactory2, answered by the stand-in net.sysplat.access.*).
 */
class ItemListTest {

	@Test
	void menuFromResourceTree() throws Exception {
		long n = System.nanoTime() % 1000000L * 10;
		String h = "Q" + (char) ('a' + n % 26) + (char) ('a' + n / 26 % 26);
		FormDesign.update("insert into ResourceDefine(Id,ParentId,Name,Hierarchy,Url) values(?,0,'根栏目',?,'/r.jsp'),"
				+ "(?,?,'新闻',?,'/news.jsp'),(?,?,'国内新闻',?,'/news1.jsp'),(?,?,'公告',?,'/notice.jsp')", n + 1, h, n + 2, n + 1, h + "001",
				n + 3, n + 2, h + "001001", n + 4, n + 1, h + "002");
		String comp = "\r\nimenu\r\nmn\r\n{\"factoryClass\":\"%s\",\"nodId\":\"" + (n + 1) + "\",\"listStyle\":\"1\",\"isCache\":\"0\"}";
		try {
			for (String factory : new String[] { "net.gartania.engine.external.ResourceFactory", "net.gartania.engine.external.ResourceFactory2" }) {
				FormDesign f = new FormDesign("t_mn", new String[0], "<%C_mn%>", "[菜单]" + String.format(comp, factory)).compile();
				String html = f.show("edittype", "0");
				// tree rows [index, parent index, name, url, ...]
				assertTrue(html.contains("[1,0,\"新闻\",\"/news.jsp\"") && html.contains("[2,1,\"国内新闻\"")
						&& html.contains("[3,0,\"公告\""), factory + ": " + html);
			}
		} finally {
			// its rows would upset the console's numbering of top-level resources
			FormDesign.update("delete from ResourceDefine where Id between ? and ?", n + 1, n + 4);
		}
	}

	/** The path menu (menu type 3): a node and its ancestors, topmost first, each with its own id. */
	@Test
	void pathOfANode() throws Exception {
		long n = System.nanoTime() % 1000000L * 10 + 5;
		String h = "P" + (char) ('a' + n % 26) + (char) ('a' + n / 26 % 26);
		FormDesign.update("insert into ResourceDefine(Id,ParentId,Name,Hierarchy,Url) values(?,0,'根栏目',?,'/r.jsp'),"
				+ "(?,?,'新闻',?,'/news.jsp'),(?,?,'国内新闻',?,'/news1.jsp')", n + 1, h, n + 2, n + 1, h + "001", n + 3, n + 2, h + "001001");
		java.sql.Connection conn = net.sylaria.common.ConnectionManager.getInstance().getConnection();
		try {
			net.gartania.engine.external.ResourceFactory f = new net.gartania.engine.external.ResourceFactory();
			f.setConnection(conn);
			net.gartania.engine.common.ItemNode path = f.getPathNode("" + (n + 3), 0, -1);
			org.junit.jupiter.api.Assertions.assertEquals(3, path.length());
			for (int i = 0; i < 3; i++)
				org.junit.jupiter.api.Assertions.assertEquals(n + 1 + i, path.get(i).getId());
		} finally {
			net.sylaria.common.ConnectionManager.close(conn);
			FormDesign.update("delete from ResourceDefine where Id between ? and ?", n + 1, n + 3);
		}
	}
}
