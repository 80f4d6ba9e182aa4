/*
 * Caches engine resources in memory (templates, list and table objects, HTML units, field
 * verifiers, table aliases, code tables, component definitions and resource URLs), building each
 * on first request from the database, or from syscomponent.xml for components. Most getters look
 * up a map, and on a miss they lock it, look again, build through ResourceBuilder or SQL on a
 * connection from getConection, and store the result unless Configuration reports debug mode. The
 * default instance uses the default connection, and getInstance(tempConfig, dataConfig) keeps one
 * more instance per tempConfig in MultiObjectCache. components and resRelation are static and
 * shared by all instances; the other maps belong to each instance.
 */
package net.gartania.engine.cache;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.eo.FieldVerify;
import net.gartania.engine.manager.IntegerSequence;
import net.gartania.engine.node.I_HtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 *系统对象的Cache模块。系统的各种引擎、组件、页面对象、控件、查询列表对象
 * 数据表单对象，以及系统管理模块中用到的各种对象都在此进行定义。这些对象
 * 可以在内存中发布，发布后的对象将由此类统一进行管理。<br>
 * 提供对外接口由对象资源发布器（ResourceBuilder）进行对象的发布。对象将从数据库中取得，并缓存起来，支持
 * 对象缓存的刷新。<br>
 * 对象缓存采用单态模式，可以有2个实例，一个用于框架各引擎内部使用，另外一个用于组件缓存的刷新。
 *
 *<pre>
 *当系统运行时由引擎或者用户使用对象资源缓存的方式分2种：<br>
 *1）每次用户请求都去做“实例化+克隆”的动作，该方式对于应用量不是很大的情况下适用.<br>
 *这种调用采用“单态模式”，使用ObjectCache.getInstance()对象，所有的操作都在同一个缓存中。<br>
 *2）在刷新之前不需要“实例化”的动作，该方式在应用量比较大的情况下适用。<br>
 *这种调用方式先根据可配置的名称来区分一个具体的缓存的实例，不同实例之间的资源独立。<br>
 *再缓存实例中，也采用“单态模式”，以确保同一的缓存区内，不会形成多个缓存资源实例。
 *</pre>
 */
public class ObjectCache {

    /**
     * 页面模板缓存。使用页面模板的过程中进行缓存
     */
    private Hashtable templateCache = new Hashtable();

    /**
     * 数据对象缓存，包括表单对象、数据刷新对象、查询对象、编辑对象、系统数据表对象，
     * 使用到这些对象的过程中缓存。
     */
    private Hashtable dataObjectCache = new Hashtable();
    /**
     * 查询列表对象，在使用到查询列表模板的过程中进行缓存
     */
    private Hashtable queryListCache = new Hashtable();

    /**
     * 系统组件主要的配置信息
     */
    private static HashMap components = new HashMap();

    /**
     * 部件插入页面时所需的资源Url
     */
    private static HashMap resRelation = new HashMap();

    /**
     * 已用户表自定义的相关信息
     */
    private Hashtable userTables = new Hashtable();

    /**
     * 基础代码表辅助录入表
     */
    //codeTables[][0] - alias
    //codeTables[][1]- main table
    //codeTables[][2]- item table
    private String[][] codeTables = null; //for code table

    /**
     * 保存自定义查询列表
     */
    private Hashtable queryListObject = new Hashtable();

    /**
     * 保存html单元
     */
    private Hashtable htmlUnit = new Hashtable();


    /**
     * 保存字段校验器对象
     */
    private HashMap fieldVerify = new HashMap();

    /**
     * 存放已经取得成功的整数递值
     */
    private Hashtable IntSequence = new Hashtable();

    //当前Cache区域的模板对象取值的数据库配置文件名称
    private String tempConfig = null;
    //当前Cache对象取值时的数据库连接配置文件名称
    private String dataConfig = null;

    /**
     * 导入的对象单态
     */
    private static ObjectCache cache = new ObjectCache(null);

    /**
     * 取得默认的缓存实例，保证在同一个虚拟机中只
     * 会有一个静态的对象存在。
     * @return ObjectCache
     */
    public static ObjectCache getInstance() {
        // Returns the instance created when the class is loaded, whose constructor has already run
        // init against the default connection.
        return cache;
    }

     //可以根据配置信息来实例化一个对象Cache实例，该实例仅仅是对本Cache内部
     // 所持有的各种模板对象的实例化。单态模式。不同小区的传入参数不同。传入
     // 相同名称的参数的缓存东西相同。
     public static ObjectCache getInstance(String tempConfig,String dataConfig){
        // A null tempConfig means the default configuration, so the static instance is returned
        // and dataConfig is ignored.
        if(tempConfig == null) {
            return cache;
        }
        MultiObjectCache mCache = MultiObjectCache.getInstance();
        // Instances are keyed by tempConfig alone: a later call with the same tempConfig but a
        // different dataConfig gets the instance built by the first call.
        ObjectCache ocache = mCache.getObjectCache(tempConfig);
        if(ocache == null) {
            // The lookup is repeated under the MultiObjectCache lock, so two threads asking for a
            // new tempConfig at the same moment create and register one instance between them.
            synchronized(mCache) {
                ocache = mCache.getObjectCache(tempConfig);
                if(ocache == null) {
                    // The constructor runs init at once, so the alias and resource URL queries go
                    // through the connection named by this tempConfig.
                    ocache = new ObjectCache(tempConfig);
                    if(dataConfig != null) {
                      ConnectionManager mgr =ConnectionManager.getInstance();
                      Configuration dataConf = mgr.getConfiguration(dataConfig);
                      Configuration defaultConf = Configuration.getInstance();

                      // dataConfig is kept only when its connection type or database URL differs
                      // from the default configuration. For example, a dataConfig with the same
                      // type and URL as the default is dropped, dataConfig stays null, and
                      // getTemplate then adds no dbconfig variable.
                      if((dataConf.getDataBaseConnType() != defaultConf.getDataBaseConnType()) ||
                          !(dataConf.getDB_Url().equals(defaultConf.getDB_Url())) ) {
                          //保存数据库配置的不一致信息。
                        ocache.dataConfig = dataConfig;
                      }

                    }
                    // The instance is registered after dataConfig is decided, so the next lookup
                    // of this tempConfig finds it with its final settings.
                    mCache.putObjectCache(tempConfig,ocache);
                }
            }
        }
        return ocache;

     }

    /**
     * 刷新各种配置信息，包括框架引擎运行需要使用的各种配置信息，以便启用最新的设置。<br>
     * 包括引擎的初始化文件、系统部件管理文件、查询列表模板、表单编辑模板，
     * 选择项显示内容等信息的配置，详细信息可根据需要参考相关技术文档。
     */
    public void refresh() {
        //Synchronized是为了防止重新刷新时再在多刷新
        synchronized(components) {
            // This instance's maps are emptied, along with the static components and resRelation
            // maps that all instances share. fieldVerify and IntSequence are not touched here, and
            // codeTables becomes null so the next code table lookup reads it again.
            templateCache.clear();
            dataObjectCache.clear();
            queryListCache.clear();
            components.clear();
            resRelation.clear();
            userTables.clear();
            codeTables = null;
            queryListObject.clear();
            htmlUnit.clear();
            // init reloads components, user tables and resource URLs right away, while templates,
            // lists, table objects and HTML units are rebuilt only when next requested.
            // initComponent locks components too, which works here because this thread already
            // holds that lock.
            init();
            //清空所有的缓存配置信息
            MultiObjectCache.getInstance().refresh();


        }
    }

    /**
     * 初始化资源配置文件，首先读取系统部件配置文件，然后查询数据库构造对象缓存。
     * 此方法只是在系统实例化的时候执行一次，如果需要重新进行配置，可以使用Cache的刷新方法.
     */
    private void init() {
        //不论是否是多组配置文件的读取，这里都是使用的默认配置。如果有多组配置的读取，会在模块使用的时候动态替换。
        System.out.println("Start reading all object's definition......");
        // Only the first instance to find the static components map empty parses the file.
        // Instances created while it is filled skip the parse.
        initComponent();  //读syscomponent.xml文件初始化component对象。
        // Reads every alias row through this instance's connection, so an instance for another
        // tempConfig gets its own alias table.
        cacheUserTable();//读表UserTableDefine_sys数据表，初始化userTables表

        // Skipped when the shared resRelation already holds entries, so instances built later
        // reuse the URLs loaded earlier.
        initCommonResDefine();//读表IncludeUrlDefine_sys，初始化放在resRelation中
    }

    /**
     * The constructor is private, so instances come only from the static field and getInstance.
     * The static field cache is declared after components and resRelation, so those maps already
     * exist when this constructor runs init during class loading. If that field were placed above
     * them, they would still be null here.
     */
    private ObjectCache(String tempConfig) {
        //根据所提供的参数不同，取值的数据库地址不同
        this.tempConfig = tempConfig;
        init();
    }

    /**
     * 根据自定义表的别名取得具体的数据库表的名称。
     *
     * @param alias 表的别名，可以通过改方法将别名解释为具体的数据库表名称，
     *  范例:getTableNameByAlias("UserInfo")中UserInfo为一个自定义数据库表的别名。
     * @return String，如果配置信息中包括有该数据库别名，将返回其具体的数据库名称，
     *  否则返回null。
     */
    public String getTableNameByAlias(String alias) {
        // An empty map is read as not yet loaded, so if the table has no usable rows, every call
        // queries it again. A miss returns null without the single-alias query that
        // getTableByAlias makes.
        if (userTables.size() == 0) {
            cacheUserTable();
        }
        String[] temp = (String[])userTables.get(alias);
        if (temp != null) {
            // Element 0 is the trimmed DbTableName. The business name in element 1 is not returned
            // here.
            return temp[0];
        }
        return null;
    }

    /**
     * 使缓存的UserTable定义重新载入。
     */

    public static synchronized void removeUserTable() {
        // Only the default instance is reset, and instances from getInstance(tempConfig,
        // dataConfig) keep their alias maps. The empty map makes the next alias lookup reload
        // every row.
        cache.userTables = new Hashtable();
    }

    /**
     * The connection follows tempConfig, not dataConfig: null gives the default connection,
     * otherwise the one configured under that name. Every caller here closes it in a finally
     * block.
     */
    private Connection getConection() throws Exception {
        if(tempConfig == null) {
           return ConnectionManager.getInstance().getConnection();
        }
        else {
           return ConnectionManager.getInstance().getConnection(tempConfig);
        }

    }
    /**
     * 根据提供的ID取出相应信息填充好的HtmlUnit，用于构造页面级别，如果
     * 正式系统的话，使用缓存的方式只进行一次初始化,在引擎刷新或初始化
     * 运行时才进行缓存的重建，否则只是开发过程中。
     *
     * @param id HtmlUnit的ID
     * @return I_HtmlUnit，如果提供合法的ID，则填充好相应属性的HtmlUnit，否则为空。
     */
    public I_HtmlUnit getHtmlUnit(int id) {
        I_HtmlUnit hu = null;
        ResourceBuilder rb = null;
        // Fast path without a lock. Keys are Integer ids, so removeHtmlUnit must be given an
        // Integer to match an entry.
        hu = (I_HtmlUnit)htmlUnit.get(new Integer(id));
        if (hu == null) {
            synchronized (htmlUnit) {
                //使用synchronized以便防止在并发情况下重复构建HtmlUnit
                hu = (I_HtmlUnit)htmlUnit.get(new Integer(id));
                if(hu == null){
                    rb = new ResourceBuilder();
                    Connection conn =null;
                    try {
                        conn = getConection();
                        // If building fails, the exception is printed and hu stays null. Null is
                        // not cached, so the next call tries again.
                        hu = rb.createHtmlUnit(id,conn);
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }finally {
                        ConnectionManager.close(conn);
                    }
                }

                //在非Debug情况下进行缓存
                if (hu != null && !Configuration.getInstance().isDebug()) {
                    htmlUnit.put(new Integer(id), hu);
                }
            }

        }
        return hu;
    }

    /**
     * 根据自定义表的别名取得具体的数据库表的名称及业务名称。
     *
     * @param alias 表的别名，可以通过改方法将别名解释为具体的数据库表名称，
     *  范例:getTableByAlias("UserInfo")中UserInfo为一个自定义数据库表的别名。
     * @return String[]，如果配置信息中包括有该数据库别名，将返回其具体的数据库名称和业务名称，
     *  否则返回null。
     */
    public String[] getTableByAlias(String alias) {
      // Same lazy load as getTableNameByAlias: an empty map triggers the full alias query first.
      if (userTables.size() == 0) {
          cacheUserTable();
      }
      String[] temp = null;
      temp  = (String[])userTables.get(alias);
      if (temp == null) {
          // Aliases missing from the bulk load, such as rows added after it, are fetched one at a
          // time, and getUserTable adds them to the map.
          temp = getUserTable(alias);
      }
      return temp;
    }
    /**
     * Loads every field verifier at once and indexes each by its getId value. If the builder
     * returns no list or an empty one, the map stays empty and each later getFieldVerify call
     * queries again.
     */
    private void cacheFieldVerify() {
        //由于这个需要在几个地方使用，所以控制不能在多个线程同时存在
        synchronized (fieldVerify) {
          //当前的对象如果大小==0说明没有被初始化。
                if (fieldVerify.size() == 0) {
                    ResourceBuilder rb = new ResourceBuilder();
                    ArrayList list = null;
                    Connection conn = null;
                    try {
                        conn = getConection();
                        list = rb.createFieldVerify(conn);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        ConnectionManager.close(conn);
                    }

                    if (list != null) {
                        FieldVerify fv = null;
                        for (int i = 0; i < list.size(); i++) {
                            fv = (FieldVerify) list.get(i);
                            fieldVerify.put(new Integer(fv.getId()), fv);

                        }
                    }
                }
        }

    }

    /**
     * 根据ID获取字段验证信息
     */
    public FieldVerify getFieldVerify(int id) {
        // This size test runs without the lock, and cacheFieldVerify repeats it under the lock.
        if (fieldVerify.size() == 0) {
            //表示如果没有配置的验证信息就去表中找。
            cacheFieldVerify();
        }
        // Returns null when no verifier has this id.
        return (FieldVerify) fieldVerify.get(new Integer(id));
    }

    /**
     * 使缓存的字段校验对象重新载入。
     */
    public static synchronized void removeFieldVerify() {
        //由于这个在新增或者修改字段校验信息的时候需要被断开，只能采用这样的方式进行。
        if (cache.fieldVerify.size() > 0) {
            // Replacing the map of the default instance makes its next getFieldVerify reload all
            // verifiers. Other instances keep theirs.
            cache.fieldVerify = new HashMap();
        }
    }

    /**
     * Synchronized on this instance, so concurrent first loads run the query once. Later callers
     * see a non-empty map and skip it.
     */
    private synchronized void cacheUserTable() {
        if (userTables.size() == 0) {
            Connection conn = null;
            String sql = "select alias, DbTableName, BusinessName from usertabledefine_sys where Id>0";
            Statement stmt = null;
            ResultSet rs = null;
            try {
                conn = getConection();
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);

                while (rs.next()) {

                    // Rows with an empty alias are skipped. Alias and DbTableName are trimmed, and
                    // BusinessName is kept as stored. A later row with the same trimmed alias
                    // replaces an earlier one.
                    if (!StringTools.isEmptyString(rs.getString("alias")))
                        userTables.put(rs.getString("alias").trim(),
                                       new String[] {
                                       rs.getString("dbTableName").trim(),
                                       rs.getString("BusinessName")});
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            finally {
                ConnectionManager.close(stmt);
                ConnectionManager.close(conn);
            }
        }
    }

    /**
     * Looks up one alias with a bound parameter and uses only the first matching row, storing a
     * hit under its trimmed alias. Returns null when no row matches or the query fails.
     */
    private String[] getUserTable(String alias) {
        Connection conn = null;
        String sql =
                "select alias,DbTableName,BusinessName from usertabledefine_sys where Id>0 and Alias=?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        String[] temp = null;
        try {
            conn = getConection();
            ps = conn.prepareStatement(sql);
            ps.setString(1,alias);
            rs = ps.executeQuery();
            if (rs.next() && !StringTools.isEmptyString(rs.getString("alias"))) {
                temp = new String[] {
                        rs.getString("dbTableName").trim(),
                        rs.getString("BusinessName")};
                // Locks the map itself, not this instance, so this put does not wait for
                // cacheUserTable to finish.
                synchronized(userTables) {
                    userTables.put(rs.getString("alias").trim(),temp);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
            ConnectionManager.close(conn);
        }
        return temp;
    }
    /**
     * Collects rows in a Vector first because the count is unknown until the loop ends, then
     * copies them into codeTables as [alias, main table, item table]. With no rows, or on a failed
     * query, codeTables stays null and the next lookup reads the table again.
     */
    private synchronized void initCodeTable() {
        Connection conn = null;
        String sql =
                "select alias, tableName, itemTableName from AssisInputRegister_sys";
        Statement stmt = null;
        ResultSet rs = null;
        Vector vec = new Vector();

        try {
            conn = getConection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next()) {

                // Rows with an empty alias are left out, so every stored alias is non-empty.
                if (!StringTools.isEmptyString(rs.getString("alias"))) {
                    String[] temp = new String[3];
                    temp[0] = rs.getString("alias");
                    temp[1] = rs.getString("tableName");
                    temp[2] = rs.getString("itemTableName");
                    vec.add(temp);
                }
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
            ConnectionManager.close(conn);
        }

        if (vec.size() > 0) {
            // Example: two rows ("dept","DeptMain","DeptItem") and ("area","AreaMain","AreaItem")
            // give a 2x3 array, and getCodeMainTable("dept") then returns "DeptMain".
            codeTables = new String[vec.size()][3];
            for (int i = 0; i < vec.size(); i++) {
                String[] temp = (String[])vec.get(i);
                codeTables[i][0] = temp[0];
                codeTables[i][1] = temp[1];
                codeTables[i][2] = temp[2];
            }
        }

    }

    /**
     * 根据辅助录入的代码表别名取得该类代码的主表
     * @param alias String
     * @return String
     */
    public String getCodeMainTable(String alias) {
        String tableName = null;
        // Loaded on first use. The second null test handles a load that found nothing.
        if (codeTables == null) {
            initCodeTable();
        }
        if (codeTables == null) {
            return null;
        }
        // Linear search in which the first row whose alias equals the argument wins. Aliases are
        // compared as stored, without trimming, and null means no match.
        for (int i = 0; i < codeTables.length; i++) {
            if (codeTables[i][0].equals(alias)) {
                tableName = codeTables[i][1];
                break;
            }
        }
        return tableName;
    }

    /**
     * 根据辅助录入的代码表别名取得该类代码的记录内容表
     * @param alias String
     * @return String
     */
    public String getCodeItemTable(String alias) {
      String tableName = null;
      // Like getCodeMainTable, this loads the table when codeTables has not been filled yet.
      if (codeTables == null) {
          initCodeTable();
      }
      if (codeTables == null) {
          return null;
      }
      for (int i = 0; i < codeTables.length; i++) {
          // Returns element 2, the item table, of the first row whose alias matches.
          if ((codeTables[i][0]) != null && codeTables[i][0].equals(alias)) {
              tableName = codeTables[i][2];
              break;
          }
      }
      return tableName;
    }
    /**
     * 读取系统的配置文件syscomponent.xml,并将该文件保存到对象中。
     * 要求使用该类的实例，将配置文件放在与该类处在同一包目录下（或者该类的使用者
     * 与该配置文件处在同一个包中）
     */
    private void initComponent() {
      // An unlocked test first, then the same test under the components lock, so only one thread
      // parses the file while the map is empty.
      if(components.size() > 0){
         return;
      }
      synchronized(components) {
        if(components.size() > 0){
             return;
        }
        try {
            // The file is located relative to this class through Configuration. If it cannot be
            // found or read, the error is printed and components stays empty, so getComponentData
            // returns null for every id.
            readConfiguration(Configuration.getConfigurationFile(this,
                    "syscomponent.xml"));
        } catch (Exception ex) {
            System.out.println("Error：未能找到配置文件syscomponent.xml");
            ex.printStackTrace();
        }
      }

    }

    /**
     * 读取相关配置信息
     * @param inputStream InputStream
     */
    private void readConfiguration(InputStream inputStream) {
        try {
             //Create the document builder
          InputSource xmlInp = new InputSource(inputStream);

          DocumentBuilderFactory docBuilderFactory =
              DocumentBuilderFactory.newInstance();
          //不解析外部实体
          docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          // With these features off, entity references and external DTDs named in syscomponent.xml
          // are not fetched, and parsing works from the given stream.
          docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();

          // Parse the document
          Document doc = parser.parse(xmlInp);

          Element root = doc.getDocumentElement();

          // normalize merges adjacent text nodes, so the child walk below sees at most one text
          // node between elements.
          root.normalize();

          // Only direct children of the root are read, so Component elements nested deeper are
          // ignored.
          NodeList allNodes = root.getChildNodes();

          //构造起对页面进行解析的初始化对象
          Node tempNode = null;
          String id = null;
          String name = null;
          String classStr = null;
          String type = null;
          String cacheTime = null;
          //接下来读具体的页面内容
          for (int x = 0; x < allNodes.getLength(); x++) {
              tempNode = allNodes.item(x);

              if(tempNode.getNodeType() == Node.ELEMENT_NODE  && tempNode.getNodeName().equals("Component")){

                  name = ((Element)tempNode).getAttribute("name");
                  id   = ((Element)tempNode).getAttribute("id");
                  classStr   = ((Element)tempNode).getAttribute("class");
                  type   = ((Element)tempNode).getAttribute("type");
                  cacheTime = ((Element)tempNode).getAttribute("cacheTime");
                  // getAttribute gives an empty string for a missing attribute, so a Component
                  // without an id is skipped, and a repeated id replaces the earlier entry.
                  // Example: <Component id="5" name="menu" cacheTime="30"/> becomes a
                  // ComponentData under key "5" with cache time 30.
                  if(!(id == null || id.equals(""))){
                      //设置ComponentData属性值
                      ComponentData cd = new ComponentData(name,id,null,null);
                      cd.setClassName(classStr);
                      cd.setType(type);
                      // setCacheTime is called only when cacheTime parses as a base-10 integer.
                      if(StringTools.isInteger(cacheTime)) {
                        cd.setCacheTime(Integer.parseInt(cacheTime,10));
                      }
                      components.put(id,cd);
                  }
              }

          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
    }

    /**
     * 根据部件的ID定义取得该部件插入到页面中所需的资源文件，如需要引入的js脚本、用于
     * 显示系统页面的html文件等，取得的资源放入缓存中。
     * @param id String
     * 部件的id
     */
    private void getCommonResDefineById(String id) {
        // This loads only the row for the requested id, and only while that id is not cached.
        if (resRelation.get(id) != null) {
            return;
        }
        Connection conn = null;
        String sql =
                "select Inc_Id,Url from IncludeUrlDefine_sys where Inc_Id=?";
        ResultSet rs = null;
        PreparedStatement ps = null;
        // Checked again under the lock, because another thread may have loaded this id while this
        // one waited.
        synchronized (resRelation) {
            if (resRelation.get(id) != null) {
                return;
            }
            try {
                conn = getConection();
                ps = conn.prepareStatement(sql);
                // The id is bound as a string, but the map key is Inc_Id read back as an integer
                // in decimal, so later lookups hit only when id is written that way, for example
                // "12".
                ps.setString(1, id);
                rs = ps.executeQuery();
                while (rs.next()) {
                    // Only the first row is used. An empty Url stores nothing, so getResourceUrl
                    // returns null and the next call queries again.
                    if (!StringTools.isEmptyString(rs.getString("Url")))
                        resRelation.put(rs.getInt("Inc_Id") + "", rs.getString("Url").trim());
                    break;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                ConnectionManager.close(rs);
                ConnectionManager.close(ps);
                ConnectionManager.close(conn);
            }
        }

    }

    /**
     * 从数据库中提取系统的html，初始化参数获取信息
     */
    public void initCommonResDefine() {
        // A non-empty resRelation is treated as fully loaded.
        if (resRelation.size() > 0) {
            return;
        }
        Connection conn = null;
        String sql =
                "select Inc_Id,Url from IncludeUrlDefine_sys " ;
        Statement stmt = null;
        ResultSet rs = null;
        synchronized (resRelation) {
            // Tested again under the lock so that concurrent callers load the table once.
            if (resRelation.size() > 0) {
                return;
            }
            try {
                conn = getConection();
                stmt = conn.createStatement();
                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    // Blank Urls are skipped, and a later row with the same Inc_Id replaces an
                    // earlier one.
                    if (!StringTools.isEmptyString(rs.getString("Url")))
                        resRelation.put(rs.getInt("Inc_Id") + "",rs.getString("Url").trim());
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                ConnectionManager.close(stmt);
                ConnectionManager.close(conn);
            }
        }
    }

    /**
     * 使缓存的页面资源Url对象重新载入。
     */
    public synchronized void removeResourceUrl() {
        // resRelation is static, so this empties the URLs for every instance. The lock taken is on
        // this instance, not on the map.
        resRelation.clear();
    }

    /**
     * 根据部件的ID定义取得该部件插入到页面中所需的资源文件，如需要引入的js脚本、用于
     * 显示系统页面的html文件等。先去缓存中取，如果没有再重新去加载
     * @param id String
     *            部件Id
     * @return String
     *         相应的Component所要插入的相应资源。
     */
    public String getResourceUrl(String id) {
        // On a miss, only the requested id is loaded, not the whole table.
        String url = (String) resRelation.get(id);
        if (url == null) {
            getCommonResDefineById(id);
            if (resRelation.get(id) != null) {
                url = (String) resRelation.get(id);
            }
        }
        return url;
    }

    /**
     * 根据部件的Id取得部件的ComponentDate对象。此对象保存了组件在构建页面的过程中所
     * 要使用到的各样参数。
     * @param id String
     *           部件的id。
     * @return ComponentData
     *         得到相应组件的已加载的配置内容参数。
     */
    public ComponentData getComponentData(String id) {
        //If the system is at debug mode, get it every time.
        if(Configuration.getInstance().isDebug() || components ==null){
            // Reads from the static components map. initComponent parses the file only while that
            // map is empty.
            initComponent();
        }

        return (ComponentData)components.get(id);
    }


    /**
     * 将模板信息加载到缓存中。范例:putTemplate(1,ttObject)
     * @param key Object
     * 模板对象的关键字
     **
     * @param template Template
     * 模板对象
     **/
    private void putTemplate(Object key,Template template){
        templateCache.put(key,template);
    }

    /**
     * 根据关键字取得对应的模板信息。
     * @param key Integer
     * 模板对象的关键字。
     *
     * @return <code>Template</code>
     * 返回取得的模板对象，该对象包括了业务数据加载，页面布局控制等信息的配置。
     */
     public Template getTemplate(Object key){
        Template template = null;
        // key must be an Integer. -1 is treated as no template and returns null without a query.
        int temp_Id = ((Integer)key).intValue();
        if(temp_Id == -1){
            return null;
        }
        template = (Template)templateCache.get(key);
        if(template == null) {
            synchronized(templateCache) {
                Connection conn = null;
                ResourceBuilder rb = new ResourceBuilder();
                // Checked again under the templateCache lock so that concurrent first requests
                // build the template once.
                template = (Template)templateCache.get(key);
                if(template == null){
                   try {
                        conn = getConection();
                        template = rb.createTemplate(conn, temp_Id, true);
                        // A missing template returns from inside the try. The finally block still
                        // closes the connection, and nothing is cached.
                        if(template == null) {
                          return null;
                        }
                        // Every built template records this cache's tempConfig, which is null for
                        // the default instance.
                        template.setConfigParameter(tempConfig);
                        //将相应的dbconfig信息传给模板处理。告诉模板用哪组配置。
                        if((dataConfig != null) && (template.getVariable("dbconfig")== null)) {
                            // dbconfig is set only when getInstance kept a dataConfig and the
                            // template has no dbconfig of its own, so a template's own value wins.
                            template.addVariable("dbconfig", dataConfig);
                        }
                        if(template != null && !Configuration.getInstance().isDebug()){
                           // Stored under a new Integer equal to key, so removeTemplate finds it
                           // when given an Integer.
                           putTemplate(new Integer(temp_Id),template);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                         ConnectionManager.close(conn);
                    }
               }

            }

       }

       return template;
     }

     /**
      * 移除缓存中的模板对象内容。
      * @param key
      */
     public void removeTemplate(Object key){
       // The next getTemplate call with this key rebuilds the template from the database.
       templateCache.remove(key);
     }

     /**
      * 将查询列表信息加载到缓存中。范例:putListObject(1,lObject)
      * @param key int
      * 查询列表的关键字
      **
      * @param list ListObject
      * 查询列表资源数据对象
      **/
    private void putListObject(Object key,ListObject list){
         // Called only by getListObject(int), and only outside debug mode.
         queryListCache.put(key,list);
    }

    /**
    *根据关键字取得查询列表信息
    *
    *@param key  int列表对象关键字
    *
    */
    private ListObject getListObject(Object key){
      return (ListObject)queryListCache.get(key);
    }


  /**
    * 根据查询列表的Id取得相应的查询列表，该列表中的查询中的条件字段在系统
    * 初始化的时候就已经存在了默认的值。该对象可以直接用于查询列表的构造。
    * @param temp_Id int
    * 查询列表的关键字Id。
    *
    * @return <code>ListObject</code>
    * 完全初始化的查询列表对象
    */
    public ListObject getListObject(int temp_Id) {
      ListObject listObject = null;
      if(temp_Id == -1){
        return null;
      }
      // Integer key, so removeListObject must also be passed an Integer.
      listObject = getListObject(new Integer(temp_Id));
      if(listObject == null){
          synchronized (queryListCache) {
              ResourceBuilder rb = null;
              Connection conn = null;
              listObject = getListObject(new Integer(temp_Id));
              if(listObject == null){
                  try {
                      conn = getConection();
                      rb = new ResourceBuilder();
                      // Built from the list definition with this id and stored only outside debug
                      // mode, so in debug mode every call rebuilds it.
                      listObject = rb.createListObject(conn, temp_Id, true);
                      if (!Configuration.getInstance().isDebug()) {
                          putListObject(new Integer(temp_Id), listObject);
                      }
                  } catch (Exception ex) {
                      ex.printStackTrace();
                  } finally {
                      ConnectionManager.close(conn);
                  }

              }
          }
      }

      return listObject;
    }
   /**
    * 根据查询列表的Id取得相应的查询列表，该列表中的查询中的条件字段在系统
    * 初始化的时候就已经存在了默认的值。该对象可以直接用于查询列表的构造。
    * 这种获取方式是对应的页面没有直接提供查询列表的配置信息，只是提供了某种
    * 将指定的数据表对应的查询列表出来而已。
    * @param listId int
    * @return ListObject
    */
   public ListObject getListObject1(int listId) {
     ListObject listObject = null;
     if (listId == -1) {
       return null;
     }
     // This is a separate map from the one used by getListObject(int), so the same id can hold one
     // object of each kind. removeListObject1 clears entries from this map.
     listObject = (ListObject)queryListObject.get(new Integer(listId));
     if (listObject == null) {
       synchronized (queryListObject) {
         ResourceBuilder rb = null;
         Connection conn = null;
         listObject = (ListObject)queryListObject.get(new Integer(listId));
         if (listObject == null) {
           try {
             conn = getConection();
             rb = new ResourceBuilder();
             listObject = rb.createListObject1(conn, listId, true);
             if (!Configuration.getInstance().isDebug()) {
               queryListObject.put(new Integer(listId), listObject);
             }
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
          finally {
            ConnectionManager.close(conn);
          }

         }
       }
     }
     return listObject;
   }
    /**
     * 根据配置任务和表缺省构建方式，取得相关的表选对象.
     * @param temp_Id int
     * @param type int
     * @return TableObject[]
     */
    public TableObject[] getTableObject(int temp_Id, int type) {
        Object tableObjects =null;//在此处要强制要做为一个对象类型对待，不做细化处理。
        TableObject[] tables =null;
        if(temp_Id == -1){
            return null;
        }
        // Each temp_Id holds a table of its built objects keyed by type, so every type is built
        // and cached on its own, and removing the temp_Id drops all of them.
        Hashtable byType = (Hashtable) getDataObject(new Integer(temp_Id));
        tableObjects = (byType == null) ? null : byType.get(new Integer(type));
        if(tableObjects == null){
            //样样参照给定的页面Id进行资源的构建
            synchronized(dataObjectCache){
                ResourceBuilder rb = null;
                Connection conn = null;
                byType = (Hashtable) getDataObject(new Integer(temp_Id));
                // Checked again under the dataObjectCache lock so that concurrent callers build
                // each type once.
                tableObjects = (byType == null) ? null : byType.get(new Integer(type));
                if (tableObjects == null) {

                    try {
                        rb = new ResourceBuilder();
                        conn = getConection();
                        //2:UI展现的表单 4:保存需要的表单 3:查询表单
                        if(type == I_TemplateConstant.TABLE_OBJECT_TYPE_UPDATE){
                            // A type that matches none of the three branches leaves tableObjects
                            // null, and outside debug mode that is cached as "none".
                            tableObjects =  rb.createTableObject(conn,
                                temp_Id, true);
                        }else if(type == I_TemplateConstant.TABLE_OBJECT_TYPE_SUBMIT){
                            tableObjects =  rb.createSubmitTableObject(conn,
                                temp_Id);
                        }else if(type == I_TemplateConstant.TABLE_OBJECT_TYPE_QUERY){
                            tableObjects =  rb.createQueryTableObject(conn,
                                temp_Id);
                        }

                        if(!Configuration.getInstance().isDebug()) {
                            // "none" records a miss so that repeated lookups do not hit the
                            // database.
                            if (byType == null) putDataObject(new Integer(temp_Id), byType = new Hashtable());
                            byType.put(new Integer(type), (tableObjects==null)?"none":tableObjects);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally{
                         ConnectionManager.close(conn);
                    }
                }
            }
        }
        // "none" and null both end at the final return, where tables is null. Example:
        // getTableObject(7, QUERY) with "none" cached skips the lock and returns null.
        if((tableObjects!= null) && !(tableObjects.equals("none"))){
             tables = (TableObject[])tableObjects;
             // Callers receive a new array of clones, never the cached array itself. How deep each
             // copy goes depends on TableObject.clone.
             TableObject[] itemTables = new TableObject[tables.length];
             for(int m=0; m< tables.length;m++){
                itemTables[m] = (TableObject)tables[m].clone();
             }

            return itemTables;
        }

        return tables;
    }

    /**
     * 取得相应的数据库表的递增整数序列
     * @param tableName String
     * @param fieldName String
     * @return IntegerSequence
     */
    public IntegerSequence getIntegerSequence(String tableName,String fieldName){
        IntegerSequence ints = null;
        // Only the lower-cased table name forms the key, so getIntegerSequence("Orders","id")
        // followed by ("ORDERS","no") returns the first sequence. fieldName is used only when a
        // sequence is created.
        ints = (IntegerSequence)IntSequence.get(tableName.toLowerCase());
        if(ints == null) {
            ints = new IntegerSequence(tableName,fieldName);
            // In debug mode a new IntegerSequence is created on every call.
            if (!Configuration.getInstance().isDebug()) {
                IntSequence.put(tableName.toLowerCase(), ints);
            }
        }

        return ints;
    }
    /**
     * 移除这个查询列表对象的内容。
     * @param key 查询列表对象的关键字
     */
    public synchronized void removeListObject(Object key){
        // The key must be an Integer to match entries stored by getListObject(int).
        queryListCache.remove(key);
    }

    /**
     * 移除这个调用对象的内容
     * @param key
     */
    public synchronized void removeListObject1(Object key){
        queryListObject.remove(key);
    }

    /**
     * 移除这个HtmlUnit的内容。
     * @param key HtmlUnit的关键字
     */
    public synchronized void removeHtmlUnit(Object key){
        // The key must be an Integer, as stored by getHtmlUnit.
        htmlUnit.remove(key);
    }

    /**
     * 将表单数据对象加载到缓存中。
     * @param key Object
     * 数据对象的关键字
     **
     * @param tables Object
     * 表单对象的资源数据对象
     **/
    public void putDataObject(Object key,Object tables){
        // getTableObject stores entries under Integer temp_Id keys, and expects as the value a
        // Hashtable from Integer type to either a TableObject[] or "none".
        dataObjectCache.put(key,tables);
    }

    /**
     * 取得指定键的数据对象。
     *
     * @param key Object
     *
     * @return Object
     */
    public Object getDataObject(Object key) {
        // Returns whatever was stored. For keys filled by getTableObject, that is the per-type
        // Hashtable.
        return dataObjectCache.get(key);
    }

    /**
     * 移除表单对象的缓存内容
     * @param key
     */
    public synchronized void removeDataObject(Object key){
        // The next getTableObject call for this key rebuilds each type it is asked for.
        dataObjectCache.remove(key);
    }

}
