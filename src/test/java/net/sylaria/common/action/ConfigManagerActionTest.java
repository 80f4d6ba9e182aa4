/*
 * Drives the configuration pages through ConsoleClient against a temporary web root holding copies
 * of actions.properties and configuration.xml. settingsJob walks the normal path: show the current
 * file, test its database connection, save it under a suffixed name, reopen and re-save that copy,
 * then test it. settingsRules sends file names that climb out of WEB-INF or do not exist, then
 * uses a client with no login.
 */
package net.sylaria.common.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sylaria.util.Configuration;
import net.zalrovia.action.ConsoleClient;

/**
 * The settings job (ConfigManagerAction) through the front controller, on a copy of the web application's
 * WEB-INF (the files it writes stay in the copy).
 */
class ConfigManagerActionTest {

	private static final String MSG = "/sysadmin/Message.jsp";

	/**
	 * JUnit creates a fresh directory for each test method and deletes it afterwards, so the two
	 * tests never see each other's saved files.
	 */
	@TempDir
	Path webRoot;

	private String copyWebInf() throws Exception {
		Path webInf = Files.createDirectories(webRoot.resolve("WEB-INF"));
		for (String name : new String[] { "actions.properties", "configuration.xml" })
			Files.copy(new File("src/main/webapp/WEB-INF", name).toPath(), webInf.resolve(name));
		// ConsoleClient gets the root as a file: URL with the copied WEB-INF directly beneath it.
		return "file:" + webRoot;
	}

	/**
	 * Builds the whole settings form as alternating names and values, with the caller's pairs
	 * first. For example form("fileName", "x", "configName", "h9改") yields fileName, x,
	 * configName, h9改, then the defaults including configName, h9. The later check for h9改 shows
	 * the first value of a repeated name is the one saved.
	 */
	private static String[] form(String... values) {
		// The database URL is read from the Configuration singleton when the form is built, so
		// saved files keep the URL the current configuration already has.
		String[] form = { "configName", "h9", "mobile", "false", "saveEncoding", "UTF-8", "contentEncoding", "UTF-8",
				"debug", "false", "organizeName", "组织列表", "codePath", "", "webServer", "tomcat", "contentLength", "0",
				"appSubDir", "engine", "dateFormat", "yyyy-MM-dd", "bindingMode", "false", "permissionClass", "",
				"dataBase_Type", "mysql", "dbVersion", "", "connection_Type", "2", "jndi", "",
				"dataBase_Driver", "org.mariadb.jdbc.Driver", "dataBase_User", "root", "dataBase_Password", "********",
				"language", "", "dataBase_Url", Configuration.getInstance().getDB_Url() };
		String[] all = new String[form.length + values.length];
		System.arraycopy(values, 0, all, 0, values.length);
		System.arraycopy(form, 0, all, values.length, form.length);
		return all;
	}

	@Test
	void settingsJob() throws Exception {
		ConsoleClient c = new ConsoleClient(copyWebInf(), "admin", "admin123");

		assertEquals("/sysadmin/ShowCurrentConfig.jsp", c.post("ShowCurrentConfig.pfm"));
		assertEquals("mysql", ((Configuration) c.attr("conf")).getDb_Type());
		// Each list entry is a String array whose element 1 is a file name; a fresh copy has just
		// configuration.xml, which is why the size reaches 2 after the _t1 save.
		assertEquals("configuration.xml", ((String[]) ((List) c.attr("list")).get(0))[1]);
		assertEquals(MSG, c.post("TestDataBaseConnection.pfm", "f", "configuration.xml"));
		assertEquals("测试数据库连接成功", c.text("message"));

		// save as configuration.xml_t1 (the unchanged password is taken from the file shown), then save it
		assertEquals(MSG, c.post("SaveConfigAs.pfm", form("fileName", "configuration.xml", "saveExt", "t1")));
		assertEquals("成功保存配置文件", c.text("message"));
		assertEquals("ShowSpecifyConfig.pfm?fileName=configuration.xml_t1", c.text("back_url"));
		assertEquals("/sysadmin/ShowCurrentConfig.jsp", c.post("ShowSpecifyConfig.pfm", "fileName", "configuration.xml_t1"));
		assertEquals("h9", ((Configuration) c.attr("conf")).getConfigName());
		// SaveConfig with fileName configuration.xml_t1 rewrites that file instead of adding a
		// third one, as the list size of 2 below shows.
		c.post("SaveConfig.pfm", form("fileName", "configuration.xml_t1", "saveExt", "t1", "configName", "h9改"));
		c.post("ShowSpecifyConfig.pfm", "fileName", "configuration.xml_t1");
		assertEquals("h9改", ((Configuration) c.attr("conf")).getConfigName());
		assertEquals(2, ((List) c.attr("list")).size());
		c.post("TestDataBaseConnection.pfm", "f", "configuration.xml_t1");
		assertEquals("测试数据库连接成功", c.text("message"));
	}

	@Test
	void settingsRules() throws Exception {
		String root = copyWebInf();
		ConsoleClient c = new ConsoleClient(root, "admin", "admin123");
		// files outside WEB-INF, or missing
		c.post("ShowSpecifyConfig.pfm", "fileName", "../../web.xml");
		assertEquals("系统在WEB-INF目录下找不到配置文件../../web.xml", c.text("message"));
		c.post("RefreshConfig.pfm", "fileName", "../configuration.xml");
		assertEquals("指定的配置文件名称不存在", c.text("message"));
		c.post("TestDataBaseConnection.pfm", "f", "configuration.xml_none");
		assertTrue(c.text("message").startsWith("测试数据库连接失败!"));
		c.post("SaveConfig.pfm", form("fileName", "../x.xml", "saveExt", "t1", "dataBase_Password", "pw"));
		assertTrue(c.text("message").startsWith("保存配置文件失败"));
		// The failed save must leave no x.xml in the temp root one level above WEB-INF.
		assertEquals(false, Files.exists(webRoot.resolve("x.xml")));

		// Null credentials give a client with no login, so the page forwards to the message view
		// with the timeout text.
		ConsoleClient nobody = new ConsoleClient(root, null, null);
		assertEquals(MSG, nobody.post("ShowCurrentConfig.pfm"));
		assertEquals("系统超时，请重新登录！", nobody.text("message"));
	}
}
