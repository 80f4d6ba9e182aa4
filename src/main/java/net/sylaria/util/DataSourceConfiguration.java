/*
 * Loads database source definitions from a datasource.xml found through Configuration.getRootPath
 * and keeps them for lookup. Each top-level DataSource element with a non-blank name becomes a
 * DataSource object in vec, filled from its driver, URL, filter, table-type, database-type, user
 * and password child elements. SystemTable elements supply newline-separated table names, stored
 * lowercased in systemTable for isSystemTable. Load parses another stream into the same
 * collections, and getConnection opens a JDBC connection from one DataSource entry through
 * DriverManager.
 */
package net.sylaria.util;

import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.zalrovia.eo.DataSource;
import net.sylaria.common.I_DbConstant;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DataSourceConfiguration
    implements I_DbConstant, Cloneable

{

    /**
     * DataSource entries in document order; getVec hands out this same Vector.
     */
    private Vector vec = new Vector();
    /**
     * Key and value are both the trimmed lowercased table name, which makes lookups
     * case-insensitive.
     */
    private HashMap systemTable=new HashMap();

    public DataSourceConfiguration()
    {

        // Any failure to locate or read the file is printed and swallowed, so construction still
        // succeeds with empty collections.
        try
        {
           
            String rootClassPath = Configuration.getRootPath(this);

            // The root path is joined by plain concatenation and parsed as a URL, so it must end
            // with a separator and carry a protocol.
            rootClassPath += "datasource.xml";

            URL url = new URL(rootClassPath);

            try (InputStream in = url.openStream())
            {
                readConfiguration(in);
            }
          
        }
        catch (Exception ex)
        {
            System.out.println("Error\uff1a\u672a\u80fd\u627e\u5230\u914d\u7f6e\u6587\u4ef6datasource.xml");
            
            ex.printStackTrace();
        }
    }

    private void readConfiguration(InputStream stream)
    {
        // Errors are printed and swallowed; DataSource entries added before a failure stay in vec.
        try
        {

            InputSource xmlInp = new InputSource(stream);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // 禁止解析外部实体
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Keeps the parser from fetching an external DTD named in the document.
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();

            Document doc = parser.parse(xmlInp);

            Element root = doc.getDocumentElement();

            root.normalize();

            NodeList allNodes = root.getChildNodes();

            NodeList dbNodes = null;

            Node tempNode = null;

            // Only direct children of the root are examined; DataSource or SystemTable elements
            // nested deeper are ignored.
            for (int x = 0; x < allNodes.getLength(); x++)
            {
                tempNode = allNodes.item(x);
                if (tempNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    if (tempNode.getNodeName().equals("DataSource"))
                    {
                        dbNodes = tempNode.getChildNodes();
                        DataSource ds = new DataSource();
                        if (tempNode.getNodeType() == Node.ELEMENT_NODE)
                        {
                            ds.setDb_name(((Element)tempNode).getAttribute("name"));
                        }
                        // getAttribute returns an empty string for a missing attribute, so unnamed
                        // entries are skipped here.
                        if (ds.getDb_name() == null || ds.getDb_name().trim().equals(""))
                        {
                            continue;
                        }
                        for (int y = 0; y < dbNodes.getLength(); y++)
                        {
                            tempNode = dbNodes.item(y);
                            if (tempNode.getNodeName().equals("DataBase-Driver"))
                            {
                                // DataBase-Driver and DataBase-Url must contain text, since their
                                // first child is read without a null check, unlike the other
                                // elements.
                                ds.setDb_Driver(tempNode.getChildNodes().item(0).getNodeValue());
                            }
                            else if (tempNode.getNodeName().equals("DataBase-Url"))
                            {
                                ds.setDb_Url(tempNode.getChildNodes().item(0).getNodeValue());
                            }
                            else if (tempNode.getNodeName().equals("RegExp-Filter"))
                            {

                                if (tempNode.getChildNodes().item(0) != null)
                                {
                                    ds.setRegExp_Filter(tempNode.getChildNodes().item(0).getNodeValue());
                                }
                            }
                            else if (tempNode.getNodeName().equals("TabType"))
                            {
                                if (tempNode.getChildNodes().item(0) != null)
                                {
                                    ds.setTabType(tempNode.getChildNodes().item(0).getNodeValue());
                                }
                            }
                            else if (tempNode.getNodeName().equals("DataBase_Type"))
                            {
                                if (tempNode.getChildNodes().item(0) != null)
                                {
                                    ds.setDb_Type(tempNode.getChildNodes().item(0).getNodeValue());
                                }
                            }
                            else if (tempNode.getNodeName().equals("DataBase-User"))
                            {
                                if (tempNode.getChildNodes().item(0) != null)
                                {
                                    ds.setDb_User(tempNode.getChildNodes().item(0).getNodeValue());
                                }
                            }
                            else if (tempNode.getNodeName().equals("DataBase-Password"))
                            {
                                if (tempNode.getChildNodes().item(0) != null)
                                {
                                    ds.setDb_Password(tempNode.getChildNodes().item(0).getNodeValue());
                                }
                            }

                        }
                        // Added even when some child elements are absent; the matching setters are
                        // then simply not called.
                        this.vec.add(ds);
                    }//系统表
                    else if(tempNode.getNodeName().equals("SystemTable"))
                    {
                        String tables=tempNode.getChildNodes().item(0)==null?null:tempNode.getChildNodes().item(0).getNodeValue();
                        String[] arrTable=null;
                        if(tables==null||tables.trim().equals("")) continue;
                        // Example: lines Users and ROLES with blank lines between give keys users
                        // and roles; trim removes a trailing carriage return left by the split.
                        arrTable=tables.trim().split("\n");
                        for(int i=0;i<arrTable.length;i++)
                        {
                            if(arrTable[i].trim().equals("")) continue;
                            this.systemTable.put(arrTable[i].trim().toLowerCase(),arrTable[i].trim().toLowerCase());
                        }
                    }
                }//Element
            }//所有的
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * 判断是否系统核心表
     * @param tableName
     * @return
     */
    public boolean isSystemTable(String tableName)
    {
        // Names StringTools.isBlankStr reports blank return true; otherwise the name is lowercased
        // and trimmed, so " Users " matches users.
        if(StringTools.isBlankStr(tableName)) return true;
        return this.systemTable.get(tableName.toLowerCase().trim())!=null;
    }

    public Vector getVec()
    {
        return vec;
    }

    /**
     * 用于重载配置
     * 
     * @param stream
     */
    public void Load(InputStream stream)
    {
        // Adds to vec and systemTable without clearing them, so loading the same file again
        // duplicates DataSource entries while systemTable keys are overwritten.
        readConfiguration(stream);
    }

    public static Connection getConnection(DataSource ds) throws Exception
    {
        // Loads the driver class by name before DriverManager is asked for a connection; an
        // unknown class name throws ClassNotFoundException to the caller.
        Class.forName(ds.getDb_Driver());
               return DriverManager.getConnection(ds
                              .getDb_Url(),
                              ds.getDb_User(),
                              ds.getDb_Password());

    }
}
