/*
 * Writes the code XML for an interaction alias into a directory as alias.xml, and exposes the
 * CodeManager's common code tables and code definitions. Each method points the shared CodeManager
 * instance at this controller's connection before calling it. makeXmlFile reports problems through
 * the returned message string instead of exceptions, except for failures in generating or writing
 * the XML.
 */
package net.zalrovia.manager.business;

public class CodeManagerController implements java.io.Serializable {

    private transient java.sql.Connection conn = null;

    public CodeManagerController(java.sql.Connection conn) {
        this.conn = conn;
    }

    /**
     * 根据给定alias生成代码XML文件
     * @param alias 给定的交互对象标识(alias)
     * @param url 保存文件的URL
     */
    public void makeXmlFile(String alias, String path, String url) throws
            java.io.IOException, Exception {
        // The returned message is dropped here, so callers of this overload cannot tell a missing
        // directory from success.
        makeXmlFile(alias, path, url, null);
    }

    public String makeXmlFile(String alias, String path, String url,
                              String deptCode) throws Exception {
        String strFileName = "";
        String strXmlContent = "";
        String message = "";

        // A missing directory is reported as a message and nothing is generated or written.
        if (!(new java.io.File(path).exists())) {
            message = "file path do not exist!";
            return message;
        }

        else {
            strFileName = path;
            String fileSeparator = System.getProperty("file.separator");

            // A separator is added only when missing, so path "/data/codes" with alias "dept"
            // gives "/data/codes/dept.xml".
            if (!path.trim().endsWith(fileSeparator)) {
                strFileName = path.trim() + fileSeparator;
            }

            strFileName = strFileName + alias + ".xml";
        }

        net.zalrovia.manager.CodeManager codeManager
                = net.zalrovia.manager.CodeManager.getInstance();

        codeManager.setConnection(conn);
        strXmlContent = codeManager.generateXML(alias, deptCode);

        // When generation yields blank content, no file is written and the URL is not recorded;
        // the empty string looks the same as success.
        if (strXmlContent.trim().equals("")) {
            return "";
        }

        // This changes the JVM-wide file.encoding property for the whole process, not just for
        // this write.
        System.setProperty("file.encoding", "GBK");

        net.sylaria.util.Tools.writerTextFile(strFileName,strXmlContent);

        // The URL is recorded only after the file has been written, so a failure here leaves the
        // file in place while returning a failure message.
        try {
            codeManager.writeUrlToField(alias, url);

        } catch (Exception ex) {
            message = "代码生成失败";
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * 取得所有通用代码表的名字
     */
    public String[] getAllCommonTables() {
        net.zalrovia.manager.CodeManager codeManager
                = net.zalrovia.manager.CodeManager.getInstance();

        codeManager.setConnection(conn);

        return codeManager.getAllCommonTables();
    }

    /**
     * 取得一个数据交互对象对应的所有通用代码主表定义记录
     * @param alias 数据交互对象标识
     * @param tableName 通用代码表名
     */
    public net.zalrovia.eo.CodeDefine[] getAllCommCodeDefine(String tableName,
            String alias) throws Exception {

        net.zalrovia.eo.CodeDefine[] codeDefines = null;

        net.zalrovia.manager.CodeManager codeManager
                = net.zalrovia.manager.CodeManager.getInstance();

        codeManager.setConnection(conn);

        // The third argument is passed as null for every call from this controller.
        codeDefines = codeManager.getAllCommCodeDefine(tableName, alias, null);

        return codeDefines;
    }

}
