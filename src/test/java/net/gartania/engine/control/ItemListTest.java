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
}
