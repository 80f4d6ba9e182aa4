/*
 * Builds a parameterized INSERT statement for one table from a comma-separated configuration text,
 * then inserts CSV rows one at a time over a connection the caller supplies. The constructor
 * parses the configuration into FieldObjectBean entries keyed by CSV column name. readHeader then
 * re-binds those entries to the actual header positions of a CsvReader and rebuilds the SQL, and
 * importLine binds each row's values by the stored field type and executes. When a key column is
 * given, each inserted row gets a fresh GUID as its first parameter, and the collected GUIDs let
 * updateFieldValues later touch only this import's rows. setConnection must be called before
 * importLine, updateFieldValues, updateCode or addFiledCodeFromTable.
 */
package net.sylaria.util;

import java.io.BufferedReader;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.gartania.call.CommonDataProcess;
import net.gartania.call.eo.DataLineObject;
import net.gartania.db.CodeFactory;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

/**
 * 本程序是将CSV文件导入到数据库的程式，
 * （1）必须配置一个配置文件 配置文件第一行为CSV本身需要导入的数据库表名;例如ZYRY
 * (2)从第二行，必须用逗号分隔表字段，第一个字段必须为数据库字段类型:1表示varchar型,2表示number,3表示float,8表示datetime；
 * 第二个字段为"表字段的英文名称/CSV文件中该列的名称"；如果第三个字段存在，则为代码表的别名，
 * csv文件中列名必须和配置文件中的一致
 * 
 * 注意：配置文件的编码必须和CSV文件的编码一致
 * 必须保证csv文件有列头，表示这一列的意义
 */
public class CsvImportToDb implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * 创建该程序所使用的数据库连接
     */
    private Connection conn = null;

    /**
     * 数据库操作对象，基本上是第一次执行就知道后续的语句了
     */
    private PreparedStatement ps = null;
    /**
     * 该对象需要按照Hash的顺序添加
     */
    private FieldObjectBean[] fieldsArray = null;

    /**
     * 导入数据的SQL语句
     */
    private String sql = null;

    /**
     * Name of the key column; when non-empty it is prepended to the column list and receives a new
     * GUID for every inserted row.
     */
    private String systemKey = null;

    /**
     * Fields whose configuration line had a third entry (a code alias); readHeader rebuilds this
     * list from matched header columns, and updateCode walks it.
     */
    private ArrayList codeFields = new ArrayList();

    /**
     * Taken verbatim from the first configuration line and spliced into every INSERT and UPDATE
     * statement built here.
     */
    private String tableName = null;

    private boolean isDebug = false;

    /**
     * 该方法等同于 CsvImportToDb(configuration,systemKey,false)
     * 
     * @param configuration
     *            配置文件路径
     * @param systemKey
     *            该表中用于引用的主键
     * @throws Exception
     */
    public CsvImportToDb(String configuration, String systemKey) throws Exception
    {
        this(configuration, systemKey, false);
    }

    /**
     * 该集合用于存储所有的字段信息
     */
    private LinkedHashMap fields = new LinkedHashMap();

    /**
     * 读取配置文件，创建
     * 
     * @param configuration
     * @param systemKey
     */
    public CsvImportToDb(String configuration, String systemKey, boolean isDebug) throws Exception
    {
        this.systemKey = systemKey;
        this.isDebug = isDebug;
        String content = Tools.readTextFile(configuration);
        // An empty configuration is rejected with an exception before any parsing starts.
        if (content.equals("")) throw new Exception("\u914d\u7f6e\u6587\u4ef6\u8bfb\u53d6\u4e3a\u7a7a");
        BufferedReader br = new BufferedReader(new StringReader(content));
        String l = br.readLine();
        this.tableName = l;// 第一行为表名
        StringBuffer type = new StringBuffer();
        StringBuffer sql = new StringBuffer();
        StringBuffer para = new StringBuffer();
        int pos = -1;
        int index = 0;
        // Each pass reads its line at the top, so the table-name line read above is never parsed
        // as a field; blank lines are skipped, and the pass that reads null leaves the loop
        // through continue.
        while (l != null)
        {
            l = br.readLine();
            if (l == null || l.trim().equals("")) continue;
            if (sql.length() > 0)
            {
                sql.append(",");
                type.append(",");
                para.append(",");
            }
            // Example: 1,NAME/Full name,SEX gives type 1, column NAME, header key Full name and
            // code alias SEX; every non-blank line needs at least one comma or t[1] throws.
            String[] t = l.split(",");
            FieldObjectBean field = new FieldObjectBean();
            // Only lines with a slash become registered fields with indexes, and index counts only
            // those lines; the column and placeholder below are appended for every line.
            if (t[1].indexOf("/") != -1)// 是否有别名
            {
                pos = t[1].indexOf("/");
                String name = t[1].substring(pos + 1);
                t[1] = t[1].substring(0, pos);
                field.name = name;
                field.fieldType = Integer.parseInt(t[0]);
                field.fieldName = t[1];
                field.dataIndex = index;// 在数据行中的位置
                // Here data position and parameter position are equal; readHeader replaces both
                // with the real header layout.
                field.index = (index++);// 在参数中的位置
                this.fields.put(name, field);
            }
            sql.append(t[1]);
            type.append(t[0]);
            if (t.length > 2)
            {
                codeFields.add(field);// 需要代码转换的字段
                field.codeAlias = t[2];
            }
            para.append("?");
        }
        index = 0;
        // LinkedHashMap iterates in insertion order, so the array keeps configuration order; a
        // repeated header name replaces the earlier bean but keeps its first position.
        this.fieldsArray = new FieldObjectBean[this.fields.size()];
        Iterator its = this.fields.keySet().iterator();
        while (its.hasNext())
        {
            String key = (String) its.next();
            fieldsArray[index++] = (FieldObjectBean) this.fields.get(key);
        }
        // With a key column its name goes first and one extra placeholder is added, so the GUID is
        // parameter 1 and every field parameter shifts by one, matching x = 2 in importLine.
        if (systemKey != null && !systemKey.equals(""))
        {
            // 如果指定了主键
            sql.insert(0, systemKey + ",");// 将该表中的主键用于引用
            para.append(",?");
        }
        // Example: table T, columns A,B and key G give Insert into T(G,A,B) values(?,?,?).
        sql.insert(0, "(").append(") values(").append(para.toString()).append(")");
        this.sql = sql.insert(0, tableName).insert(0, "Insert into ").toString();
        if (isDebug) System.out.println(this.sql);
    }

    /**
     * importLine prepares this.sql only once on this connection, so readHeader must run before the
     * first importLine for its column list to take effect.
     */
    public void setConnection(Connection conn)
    {
        this.conn = conn;
    }

    /**
     * Matches each trimmed header name exactly against the configured names and rebuilds the
     * INSERT with only matched columns, in header order. All bindings are reset to -1 first so
     * importLine skips unmatched fields, and codeFields is rebuilt from matched fields with an
     * alias. Empty header names are reported on stdout and ignored. If nothing matches, an
     * exception is thrown and this.sql keeps its previous value.
     */
    public void readHeader(CsvReader reader) throws Exception
    {
        reader.readHeaders();
        int j = reader.getHeaderCount();
        StringBuffer sql = new StringBuffer();
        StringBuffer para = new StringBuffer();
        int index = 0;
        this.codeFields.clear();
        for (int i = 0; i < this.fieldsArray.length; i++)
        {
            fieldsArray[i].dataIndex = -1;// 重置该索引
            fieldsArray[i].index = -1;// 重置该索引
        }
        for (int i = 0; i < j; i++)
        {
            String data = reader.getHeader(i);
            if (data == null || "".equals(data.trim()))
            {
                System.out.println("\u6570\u636e\u5934\u884c" + (i + 1) + "\u5217\u4e2d\u5305\u542b\u7a7a\u540d\u79f0");
                continue;
            }
            FieldObjectBean field = (FieldObjectBean) this.fields.get(data.trim());
            if (field == null) continue;
            // Example: headers [x, Name, Age] with Name and Age configured give Name dataIndex 1,
            // index 0 and Age dataIndex 2, index 1.
            field.dataIndex = i;// 该标记直接从0开始，在数据行中位置
            field.index = (index++);// 该位置从0开始计算，在参数中位置
            if (sql.length() > 0)
            {
                sql.append(",");
                para.append(",");
            }
            sql.append(field.fieldName);
            if (field.codeAlias != null)// 存在代码表下切换
            {
                this.codeFields.add(field);
            }
            para.append("?");
        }
        if (systemKey != null && !systemKey.equals(""))
        {// 如果指定了主键
            sql.insert(0, systemKey + ",");// 将该表中的主键用于引用
            para.append(",?");
        }
        // No header column matched a configured field.
        if (index == 0)
        {// 不符合要求的数据格式
            throw new Exception("\u5bfc\u5165\u6587\u4ef6\u7684\u6570\u636e\u683c\u5f0f\u9519\u8bef\uff0c\u975ecsv\u6587\u672c\u6587\u4ef6");
        }
        sql.insert(0, "(").append(") values(").append(para.toString()).append(")");
        this.sql = sql.insert(0, tableName).insert(0, "Insert into ").toString();
        if (isDebug) System.out.println("\u5217\u5934\u9009\u62e9\u5b57\u6bb5\u7684SQL\uff1a" + this.sql);
    }

    /**
     * 用于存储系统的主键，在本次导入系统中所有唯一的
     */
    private HashMap sysKeyMaps = new HashMap();

    /**
     * 导入数据行
     * 
     * @param reader
     * @return 如果指定主键，则返回系统主键
     * @throws Exception
     */
    public String importLine(CsvReader reader) throws Exception
    {
        int fType = -1;
        // Prepared on the first call from whatever this.sql holds at that moment and reused for
        // all later rows.
        if (this.ps == null)
        {
            this.ps = this.conn.prepareStatement(this.sql);// 创建
        }
        int x = 1;
        String guid = null;
        if (systemKey != null && !systemKey.equals(""))
        {
            // A new GUID per row is bound as parameter 1; x then offsets the fields so parameter
            // index 0 binds to position 2.
            guid = new GUID().toString();
            x = 2;
            this.ps.setString(1, guid);// 设置第一个参数
        }
        int j = 0;
        for (int i = 0; i < fieldsArray.length; i++)
        {
            if (fieldsArray[i].dataIndex == -1) continue;
            fType = fieldsArray[i].fieldType;// 字段类型
            j = fieldsArray[i].index;
            String data = reader.get(fieldsArray[i].dataIndex); // 从数据行中获取
            // A hit in codeBeans wins; on a miss defaultValue is used if set, else the raw CSV
            // text. Example: codeBeans {Male=1} with default 9 turns Male into 1 and Unknown into
            // 9.
            if (fieldsArray[i].codeBeans != null)// 存在数据兑换
            {
                String tmp = (String) fieldsArray[i].codeBeans.get(data.trim());
                if (tmp != null)
                {
                    data = tmp;
                }
                else
                {
                    if (fieldsArray[i].defaultValue != null)
                    {
                        data = fieldsArray[i].defaultValue;
                    }
                }
            }
            else
            {
                // Without a lookup table a non-null defaultValue replaces every value of this
                // column, whatever the CSV holds.
                if (fieldsArray[i].defaultValue != null)
                {
                    data = fieldsArray[i].defaultValue;
                }
            }
            // Types other than 1, 2, 3 and 8 bind nothing for that parameter.
            switch (fType)
            {
                case 1:
                    this.ps.setString(x + j, data);
                    break;
                case 2:
                    // Text that StringTools.isInteger rejects, or blank text, becomes SQL NULL
                    // instead of throwing for the row.
                    if (data.trim().equals("") || !StringTools.isInteger(data.trim()))
                    {
                        this.ps.setNull(x + j, Types.INTEGER);
                    }
                    else
                    {
                        this.ps.setLong(x + j, Long.parseLong(data.trim()));
                    }
                    break;
                case 3:
                    if (data.trim().equals("") || !StringTools.isNumeric(data.trim()))
                    {
                        this.ps.setNull(x + j, Types.DOUBLE);
                    }
                    else
                    {
                        this.ps.setDouble(x + j, Double.parseDouble(data));
                    }
                    break;
                case 8:
                    if (data.trim().equals("") || !StringTools.isDate(data))
                    {
                        this.ps.setNull(x + j, Types.DATE);
                    }
                    else
                    {
                        // Dashes become slashes before conversion, so a dash-separated value
                        // reaches stringToTimestamp slash-separated.
                        if (data.indexOf("-") != -1) data = data.replaceAll("-", "/");
                        this.ps.setTimestamp(x + j, StringTools.stringToTimestamp(data.trim()));
                    }
                    break;
            }
        }
        // Each row executes on its own without batching; the GUID is recorded only after execute
        // returns, so a failed row is never targeted by updateFieldValues.
        this.ps.execute();
        if (systemKey != null && !systemKey.equals(""))
        {
            this.sysKeyMaps.put(guid, guid);
        }
        return guid;
    }

    /**
     * 将某一个字段的值更新到本次导入的所有数据中
     * 
     * @param fieldName
     * @param fieldType
     * @param value
     */
    public void updateFieldValues(String fieldName, int fieldType, String value) throws Exception
    {
        updateFieldValues(fieldName, fieldType, value, null);
    }

    /**
     * 将某一个字段更新到本次导入的部分数据中
     * 
     * @param fieldName
     * @param fieldType
     * @param value
     * @param whereSQL
     * @throws Exception
     */
    public void updateFieldValues(String fieldName, int fieldType, String value, String whereSQL) throws Exception
    {
        // Returns at once before any keyed row is imported, which also covers a configuration
        // without a key column, where no GUIDs are stored.
        if (this.sysKeyMaps.size() == 0) return;
        StringBuffer sql = new StringBuffer();
        sql.append("Update ").append(this.tableName).append(" set ").append(fieldName).append("=?");
        sql.append(" where ").append(this.systemKey).append("=?");
        // whereSQL is appended verbatim; value X with whereSQL STATUS='0' yields Update T set F=?
        // where G=? and STATUS='0'.
        if (whereSQL != null) sql.append(" and ").append(whereSQL);
        Iterator its = this.sysKeyMaps.keySet().iterator();
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        while (its.hasNext())
        {
            String guid = (String) its.next();
            // The value is rebound for every GUID; types 2 and 3 throw NumberFormatException on
            // non-numeric text, and any other type binds nothing for parameter 1.
            switch (fieldType)
            {
                case 1:
                    ps.setString(1, value);
                    break;
                case 2:
                    ps.setLong(1, Long.parseLong(value));
                    break;
                case 3:
                    ps.setDouble(1, Double.parseDouble(value));
                    break;
                case 8:
                    if (StringTools.isDate(value))
                    {
                        if (value.indexOf("-") != -1) value = value.replaceAll("-", "/");
                        ps.setTimestamp(1, StringTools.stringToTimestamp(value));
                    }
                    else
                    {
                        ps.setNull(1, Types.DATE);
                    }
                    break;
                default:
            }
            ps.setString(2, guid);
            ps.execute();
        }
        ConnectionManager.close(ps);
    }

    /**
     * 当该表中存在代码表字段的时候将代码表中的替换调该表中的中文
     * 
     * @throws Exception
     */
    public void updateCode() throws Exception
    {
        // Returns when no field carries a code alias, so no lookup is requested.
        if (this.tableName == null || this.codeFields.size() == 0) return;
        CodeFactory cf = new CodeFactory();
        StringBuffer sql = new StringBuffer();
        for (int i = 0; i < codeFields.size(); i++)
        {
            FieldObjectBean field = (FieldObjectBean) this.codeFields.get(i);
            cf.setConnection(this.conn);
            // For each key k of the alias map, rows whose column equals map.get(k) are set to k;
            // all pairs for one column go in a single batch.
            LinkedHashMap map = cf.getCodeMapBylias(field.codeAlias);
            Iterator its = map.keySet().iterator();
            if (sql.length() > 0) sql.delete(0, sql.length());
            sql.append("Update ").append(this.tableName).append(" set ").append(field.fieldName).append("=?");
            sql.append(" where ").append(field.fieldName).append("=?");
            PreparedStatement smt = this.conn.prepareStatement(sql.toString());
            while (its.hasNext())
            {
                String value = (String) its.next();
                String name = (String) map.get(value);
                if (this.isDebug) System.out.println(sql.toString() + " [" + value + "," + name + "]");
                smt.setString(1, value);
                smt.setString(2, name);
                smt.addBatch();
            }
            smt.executeBatch();
            ConnectionManager.close(smt);
        }
    }

    /**
     * 通过查询配置sql设置该字段的数据兑换表，并设置默认值
     * 
     * @param cnFieldName
     *            字段全称区别字段英文名称配置文件，中文字段在csv文件列头，必须完全一致
     * @param sql
     *            数据兑换查询[0]代码 [1]名称
     * @param defaultValue
     *            默认代码
     */
    public void addFiledCodeFromTable(String cnFieldName, String sql, String defaultValue)
    {
        FieldObjectBean filed = null;
        // Matches on the CSV header name, not the column name; an unknown name leaves all fields
        // unchanged.
        for (int i = 0; i < this.fieldsArray.length; i++)
        {
            if (this.fieldsArray[i].name.equals(cnFieldName))
            {

                filed = this.fieldsArray[i];
                break;
            }
        }
        if (filed != null)
        {
            PageObjectBean pob = CommonDataProcess.getQueryResultBySql(sql, -1, 1, conn);
            ArrayList result = (ArrayList) pob.getListObject();
            if (result != null && result.size() > 0)
            {// 存在数据
                HashMap codes = new HashMap();
                for (int i = 0; i < result.size(); i++)
                {
                    DataLineObject line = (DataLineObject) result.get(i);
                    // Keyed by the query's second column with the first as value, so a query
                    // returning code then name lets importLine replace a CSV name with its code; a
                    // repeated name keeps the last code.
                    codes.put(String.valueOf(line.get(1).getFieldValue()), String.valueOf(line.get(0).getFieldValue()));
                }
                filed.codeBeans = codes;
            }
            // Set even when the query returns no rows; with no lookup table importLine then writes
            // this default into every row of the column.
            filed.defaultValue = defaultValue;
        }
    }

    /**
     * 辅助类，因为该类目前只专门用于该程序，所以没有Set和Get方法
     */
    class FieldObjectBean
    {
        /**
         * CSV header text; the key under which the bean is stored in fields.
         */
        String name = null;

        /**
         * 1 string, 2 integer, 3 float, 8 timestamp, as switched on in importLine and
         * updateFieldValues; defaults to string.
         */
        int fieldType = 1;

        /**
         * Database column name written into the INSERT and UPDATE statements.
         */
        String fieldName = null;

        /**
         * 数据在数据行中的索引
         */
        int dataIndex = -1;

        /**
         * 该数据字段在SQL参数中的索引
         */
        int index = -1;

        String codeAlias = null;// 数据兑换表

        /**
         * Filled by addFiledCodeFromTable; maps CSV text to the value inserted instead.
         */
        HashMap codeBeans = null;

        String defaultValue = null;
    }

    /**
     * 测试程序，只读取配置文件
     * 
     * @param args
     */
    public static void main(String[] args) throws Exception
    {
        // Only parses a configuration and prints nothing unless debug is on; no connection is
        // opened.
        new CsvImportToDb("c:\\1.txt", "guid");
    }
}
