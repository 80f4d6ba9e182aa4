/*
 * Static helpers shared by the web application: operator permission and language lookups,
 * classification of database column type strings, JDBC Clob and Blob reading and writing, file and
 * text I/O, path string edits, and generation of HTML and JavaScript fragments for pages. The
 * column checks (isCharacter, isLongChar, isFloat, isNumeric, isLongDate, isDate, isBlob) are
 * combined by getFieldType, whose order of tests decides overlapping cases. The Blob and text
 * helpers that take no encoding use the saveEncoding field, read from Configuration once when the
 * class loads. The Oracle save methods write into a LOB taken from the current row of an updatable
 * ResultSet; the caller still has to commit the row change.
 */
package net.sylaria.util;

import com.alibaba.druid.proxy.jdbc.ClobProxyImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.Calendar;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.sylaria.common.DefaultPermissionAccess;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_PermissionAccess;
import net.sylaria.common.Operator;

import org.w3c.tidy.Tidy;

public class Tools
{
    /**
     * Read from the Configuration singleton only once, at class initialisation, so a later change
     * to the configured encoding does not reach readFromBlob(Blob) or writerTextFile(String,
     * String); the saveOracleBlob String overloads re-read the setting on each call instead.
     */
    private static String saveEncoding = Configuration.getInstance().getSaveEncoding();

    /**
     * 判断该用户的管理权限中是否包含该权限位
     *
     * @param op Operator  操作员信息
     * @param bit int   权限bit位
     * @return boolean
     */
    public static boolean isHaveRightBit(Operator op, int bit)
    {
        // Every bit set in bit must also be set in the operator's mask: with mask 0b0110, bit
        // 0b0100 gives true, but 0b0101 gives false because bit 0 is missing; a bit of 0 always
        // yields true.
        return ((op.getAdminRightBit() & bit) == bit);
    }

    /**
     * 获取用户的自定义语言
     *
     * @param operator Operator
     * @return String
     */
    public static String getUserLnaguage(Operator operator)
    {
        // A null operator falls back to the system-wide language from Configuration, so anonymous
        // callers still get a usable language code.
        if (operator == null)
            return Configuration.getInstance().getLanguage();
        else
            return operator.getLanguage();
    }
    
    public static String getUserLnaguage(HttpServletRequest request)
    {
        // getSession() with no argument creates a session if none exists; the logged-in operator
        // is expected under the "user_Info" attribute, and without it the configured default
        // language is used.
        Operator operator = (Operator)request.getSession().getAttribute("user_Info");
        if (operator == null) 
            return Configuration.getInstance().getLanguage();
        else
            return operator.getLanguage();
    }

    /**
     * 判断数据库字段类型是否为字符串
     *
     * @param typeValue string    数据库字段类型
     */
    public static boolean isCharacter(String typeValue)
    {
        // The match is a case-insensitive substring test, so "VARCHAR2(50)", "nchar" and
        // "char(10)" all count as character types.
        if (typeValue.toLowerCase().indexOf("char") != -1)
            return true;
        else
            return false;
    }

    /**
     * 是否为长字符
     *
     * @param typeValue string    数据库字段类型
     */
    public static boolean isLongChar(String typeValue)
    {
        if (typeValue.toLowerCase().indexOf("char") != -1)
        {
            int pos1 = typeValue.indexOf("(");
            int pos2 = typeValue.indexOf(")");
            int len = 0;

            // Without a well-formed "(...)" length, as in a bare "varchar", the column is never
            // treated as long.
            if (pos1 == -1 || pos2 == -1 || pos2 <= pos1) return false;

            try
            {
                // An unparsable length such as "(max)" is swallowed here and leaves len at 0,
                // which then yields false.
                len = Integer.parseInt(typeValue.substring(pos1 + 1, pos2));
            }
            catch (Exception e)
            {
            }

            // For example "varchar(300)" parses to 300 and is long, while "varchar(255)" is not;
            // only lengths above 255 count.
            if (len > 255)
                return true;
        }
        return false;
    }

    /**
     * 判断数据库字段类型是否为数字
     *
     * @param typeValue string    数据库字段类型
     */
    public static boolean isNumeric(String typeValue)
    {
        // Any type containing "int" counts unless it also has a comma, so "bigint" and "int(11)"
        // match; any type containing "float" always matches, comma or not.
        if ((typeValue.toLowerCase().indexOf("int") != -1 && typeValue.indexOf(",") == -1) ||
           typeValue.toLowerCase().indexOf("float") != -1)
            return true;
        else
            return false;
    }

    /**
     * 判断是否为日期型
     *
     * @param typeValue string    数据库字段类型
     */
    public static boolean isDate(String typeValue)
    {
        if (typeValue.toLowerCase().indexOf("date") != -1)
            return true;
        else
            return false;
    }

    /**
     * 判断是否为长日期型
     *
     * @param typeValue string    数据库字段类型
     */
    public static boolean isLongDate(String typeValue)
    {
        // Because "longdate" also contains "date", callers that must tell the two apart have to
        // test isLongDate first, as getFieldType does.
        if (typeValue.toLowerCase().indexOf("longdate") != -1)
            return true;
        else
            return false;
    }

    /**
     * 判断是否为数字类型
     *
     * @param typeValue string    数据库字段类型
     */
    public static boolean isNumber(String typeValue)
    {
        // Same integer test as isNumeric but without the float case, so "float" returns false
        // here.
        if (typeValue.toLowerCase().indexOf("int") != -1 && typeValue.indexOf(",") == -1)
            return true;
        else
            return false;
    }

    /**
     * 判断是否为浮点数
     *
     * @param typeValue string    数据库字段类型
     */
    public static boolean isFloat(String typeValue)
    {
        if (typeValue.toLowerCase().indexOf("float") != -1)
            return true;
        else
            return false;
    }

    /**
     * 判断数据库字段类型是否为Blob
     *
     * @param typeValue string    数据库字段类型
     */
    public static boolean isBlob(String typeValue)
    {
        if (typeValue.toLowerCase().indexOf("blob") != -1)
            return true;
        else return false;
    }

    /**
     * 判断该字段是否为clob(括号中的长度不小于4000)
     *
     * @param fieldType String   字段类型
     * @return boolean       是否为Clob
     */
    public static boolean isClob(String fieldType)
    {
        if (StringTools.isBlankStr(fieldType)) return false;

        // The text after the first "(" is taken and its last character dropped, assuming the type
        // ends with ")": "clob(4000)" becomes "4000"; with no "(" indexOf gives -1, so the whole
        // string minus its final character is tested.
        String type = fieldType.substring(fieldType.indexOf("(") + 1);
        type = type.substring(0, type.length() - 1);

        // The remainder must be an integer and at least 4000: "varchar(4000)" gives true,
        // "varchar(3999)" gives false, and a non-numeric remainder gives false.
        if (!StringTools.isInteger(type)) return false;
        else
            return Integer.parseInt(type, 10) >= 4000;

    }

    /**
     * 将数据库里面的Clob字段内容读取出来
     *
     * @param clob Clob  Clob字段内容
     * @return String 以字符串的形式返回
     */
    public static String readFromClob(Clob clob)
    {
        // A null Clob returns an empty string, not null, unlike readFromBlob which returns null
        // for a null Blob.
        StringBuffer sb = new StringBuffer("");
        if (clob == null) return "";

        try{
        Reader reader = clob.getCharacterStream();
        char buffer[] = new char[200];
        int i;
        // Text is copied in 200-character chunks until the reader reports -1 at end of stream.
        while ((i = reader.read(buffer, 0, 200)) != -1)
        {
            sb.append(new String(buffer, 0, i));
        }
        }catch(Exception e){e.printStackTrace();}
        return sb.toString();
    }

    /**
     * 将数据库里面的Blob字段内容读取出来
     *
     * @param blob Blob  Blob字段内容
     * @return String 以字符串的形式返回
     */
    public static String readFromBlob(Blob blob)throws Exception
    {
        // Decodes with the saveEncoding captured at class load.
        return readFromBlob(blob,saveEncoding);
    }

    /**
     * 将数据库里面的Blob字段内容读取出来
     *
     * @param blob Blob  Blob字段内容
     * @param encoding String saveencoding
     * @return String 以字符串的形式返回
     */
    public static String readFromBlob(Blob blob,String encoding)throws Exception
    {
      // Bytes are gathered in 3000-byte chunks into an in-memory buffer, so the whole Blob is held
      // in memory before decoding.
      byte temp[] = new byte[3000];
      int num = -1;
      ByteArrayOutputStream content = null;

      if (blob != null)
          {
              content = new ByteArrayOutputStream();

                InputStream in = blob.getBinaryStream();

                while ((num = in.read(temp)) > 0) content.write(temp, 0, num);
                in.close();
          }

      // content stays null only when blob was null, so null means no Blob at all, while an empty
      // Blob decodes to an empty string.
      if (content != null )
        return content.toString(encoding);
      else
        return null;
    }

    /**
     * 将数据库里面的Blob字段内容读取出来
     *
     * @param blob Blob  Blob字段内容
     * @return byte[] 以字节数组的形式返回
     */
    public static byte[] readBytesFromBlob(Blob blob) throws Exception
    {
      byte temp[] = new byte[3000];
      int num = -1;
      ByteArrayOutputStream content = null;

      if (blob != null)
          {
              content = new ByteArrayOutputStream();

                InputStream in = blob.getBinaryStream();

                while ((num = in.read(temp)) > 0) content.write(temp, 0, num);
                in.close();
          }

      // Same read loop as readFromBlob, returning raw bytes: null for a null Blob, and a
      // zero-length array for an empty one.
      return (content == null) ? null : content.toByteArray();
    }

    /**
     * 将数据库里面的Blob字段内容写成文件
     *
     * @param blob Blob  Blob字段内容
     * @param fileName String  文件的全路径
     * @return boolean 操作正确返回true
     */
    public static boolean saveBlobToFile(Blob blob, String fileName) throws Exception
    {
        // Returns false without touching the file system when blob is null, and false when the
        // target file cannot be opened; read or write errors after that propagate as exceptions.
        byte temp[] = new byte[3000];
        int num = -1;

        if (blob != null)
        {
            FileOutputStream fileOut = null;
            try
            {
                fileOut = new FileOutputStream(fileName);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return false;
            }
            InputStream in = null;
            try
            {
                in = blob.getBinaryStream();

                while ((num = in.read(temp)) > 0) fileOut.write(temp, 0, num);
            }
            finally
            {
                // The nested finally blocks close fileOut even when closing the Blob stream
                // throws, so the file handle is released on every path.
                try
                {
                    if (in != null) in.close();
                }
                finally
                {
                    fileOut.close();
                }
            }
        }
        else
            return false;
        return true;
    }

    /**
     * 将内容写入Oracle数据库中的clob字段
     *
     * @param rs ResultSet   当前操作的rs
     * @param fieldName String   当前要写入的字段
     * @param content String    当前要写入的内容
     * @param type  int 此处没有用到，可传0
     * @throws Exception
     */
    public static void saveOracleClob(ResultSet rs, String fieldName, String content, int type) throws Exception
    {
        // A null content leaves the column untouched; an empty string is still written.
        if (content == null) return;

        Clob clob = rs.getClob(fieldName);
        // setString writes from character position 1, the first position in JDBC LOB indexing.
        clob.setString(1,content);
        // 连接池返回的是代理对象，需取出原始Clob再更新
        ClobProxyImpl clobProxy = (ClobProxyImpl)clob;
        Clob rawClob = clobProxy.getRawClob();
        // The row change only reaches the database once the caller calls updateRow on rs, as JDBC
        // requires for updatable result sets.
        rs.updateClob(fieldName, rawClob);
    }

    /**
     * 将内容写入Oracle数据库中的clob字段
     *
     * @param rs ResultSet   当前操作的rs
     * @param index int    要写入的字段下标
     * @param content String    当前要写入的内容
     * @param type  int 此处没有用到，可传0
     * @throws Exception
     */
    public static void saveOracleClob(ResultSet rs, int index, String content, int type) throws Exception
    {
        // Unlike the name-based overload, this one writes into the Clob but never calls
        // rs.updateClob.
        if (content == null) return;

        Clob clob = rs.getClob(index);
        clob.setString(1,content);
    }

    /**
     * 将内容写入Oracle数据库中的blob字段
     *
     * @param rs ResultSet   当前操作的rs
     * @param index int    要写入的字段下标
     * @param content String    当前要写入的内容
     * @param type  int 此处没有用到，可传0
     * @throws Exception
     */
    public static void saveOracleBlob(ResultSet rs, int index, String content, int type) throws Exception
    {
        // The encoding is re-read from Configuration on each call, not taken from the cached
        // saveEncoding field.
        String encoding = Configuration.getInstance().getSaveEncoding();
        // A blank string returns early, leaving the existing Blob unchanged.
        if (StringTools.isBlankStr(content)) return;

        Blob blob = rs.getBlob(index);
        // The string is encoded first so its byte length is known; with a multi-byte encoding the
        // byte count can exceed the character count.
        byte[] byteContent = content.getBytes(encoding);
        // Writing starts at byte position 1, the first position in JDBC LOB indexing; the stream
        // is flushed and closed before updateBlob hands the Blob back to the row.
        OutputStream out = blob.setBinaryStream(1);
        out.write( byteContent, 0, byteContent.length);
        out.flush();
        out.close();
        rs.updateBlob(index, blob);
    }

    /**
     * 将内容写入Oracle数据库中的blob字段
     *
     * @param rs ResultSet   当前操作的rs
     * @param index int    要写入的字段下标
     * @param content byte[]    当前要写入的内容
     * @param type  int 此处没有用到，可传0
     * @throws Exception
     */
    public static void saveOracleBlob(ResultSet rs, int index, byte[] content, int type) throws Exception
    {
        // Null or zero-length input returns early, so an empty array cannot be used to clear the
        // column.
        if (content == null || content.length == 0) return;

        Blob blob = rs.getBlob(index);
        OutputStream out = blob.setBinaryStream(1);
        out.write( content, 0, content.length);
        out.flush();
        out.close();
        rs.updateBlob(index, blob);
    }

    /**
     * 将内容写入Oracle数据库中的blob字段
     *
     * @param rs ResultSet   当前操作的rs
     * @param fieldName String    当前要写入的字段名称
     * @param content String    当前要写入的内容
     * @param type  int 此处没有用到，可传0
     * @throws Exception
     */
    public static void saveOracleBlob(ResultSet rs, String fieldName, String content, int type) throws Exception
    {
        // Same steps as the index-based String overload, addressing the column by name.
        String encoding = Configuration.getInstance().getSaveEncoding();
        if (StringTools.isBlankStr(content)) return;

        Blob blob = rs.getBlob(fieldName);
        byte[] byteContent = content.getBytes(encoding);
        OutputStream out = blob.setBinaryStream(1);
        out.write( byteContent, 0, byteContent.length);
        out.flush();
        out.close();
        rs.updateBlob(fieldName, blob);
    }

    /**
     * 将内容写入Oracle数据库中的blob字段
     *
     * @param rs ResultSet   当前操作的rs
     * @param fieldName String    当前要写入的字段名称
     * @param content byte[]   当前要写入的内容
     * @param type  int 此处没有用到，可传0
     * @throws Exception
     */
    public static void saveOracleBlob(ResultSet rs, String fieldName, byte[] content, int type) throws Exception
    {
        // Same steps as the index-based byte-array overload, addressing the column by name.
        if (content == null || content.length == 0) return;

        Blob blob = rs.getBlob(fieldName);
        OutputStream out = blob.setBinaryStream(1);
        out.write( content, 0, content.length);
        out.flush();
        out.close();
        rs.updateBlob(fieldName, blob);
    }

    /**
     * Streams content into the named Blob column in 2048-byte chunks, so large payloads need not
     * be loaded into memory first; content is read to end of stream but is not closed here.
     */
    public static void saveOracleBlob(ResultSet rs, String fieldName, InputStream content, int type)
       throws Exception
    {
      int BUFFER_SIZE = 2048;
      int readLen = -1;
      byte[] bytes = new byte[BUFFER_SIZE];

      // A null stream returns before any column access; an empty stream still opens, closes and
      // re-binds the Blob.
      if (content == null) return;

      Blob blob = rs.getBlob(fieldName);
      OutputStream out = blob.setBinaryStream(1);
      while ( (readLen = content.read(bytes)) != -1)
      {
        out.write(bytes, 0, readLen);
      }

      out.flush();
      out.close();

      rs.updateBlob(fieldName, blob);
    }

    /**
     * 判断字段类型
     *
     * @param type String
     * @return int
     */
    public static int getFieldType(String type)
    {
        // Character types are tested first and split on the 255 length limit, so "varchar(300)"
        // maps to TYPE_LONGCHAR and "char(10)" to TYPE_CHAR.
        if (isCharacter(type))
        {
            if (isLongChar(type))
                return I_DbConstant.TYPE_LONGCHAR;
            else
                return I_DbConstant.TYPE_CHAR;
        }

        // Float comes before numeric because isNumeric is also true for any type containing
        // "float".
        if (isFloat(type)) return I_DbConstant.TYPE_FLOAT;
        if (isNumeric(type)) return I_DbConstant.TYPE_NUMERIC;
        // Long date is tested before date because every "longdate" string also contains "date".
        if (isLongDate(type)) return I_DbConstant.TYPE_LONG_DATETIME;
        if (isDate(type)) return I_DbConstant.TYPE_DATETIME;
        if (isBlob(type)) return I_DbConstant.TYPE_BLOB;
        // Zero is returned when no known type matches, for example "text" or "decimal(10,2)".
        return 0;
    }

    /**
     * 创建文件夹
     */
    public static void createFolder(String path)
    {
        File dir = new File(path);
        // An existing directory is left alone; otherwise mkdirs creates any missing parent
        // directories, and its boolean result is ignored.
        if (dir.exists() && dir.isDirectory())  return;
        dir.mkdirs();
    }

    /**
     *计算字符串的hash值  用于检索用.
     */
    public static int StringHashValue(String value)
    {
        // Each character is shifted in 4 bits at a time; when the masked top nibble is positive as
        // a signed int, it is folded back into the low bits and cleared, keeping the value from
        // overflowing as the string grows.
        int h = 0;
        int g=0;
        int i = 0;
        while (i < value.length())
        {
            h = (h << 4) + value.charAt(i++);
            // Because h is a signed int, the fold runs only when bits 28 to 30 hold a value and
            // bit 31 is clear.
            if ((g = (h & 0xF0000000)) > 0)
            {
                 h ^= (g >> 24);
                 h ^= g;
            }
        }

        return h;
    }

    /**
    * *****直接调用方法说明******************
    * 功能: 删除字符串重复的\\
    * 例子:
    * Java code
    * System.out.println(correctPathchar("d:\\test\\test2\\call.exe"));
    * 输出: d:\test\test2\call.exe
    * */
   public static String correctPathchar(String args)
   {
       // Null input returns an empty string instead of throwing.
       if (args == null) return "";
       StringBuffer sb = new StringBuffer();
       for (int i = 0 ; i < args.length(); i ++)
       {
           // A backslash is dropped whenever another backslash follows it, so a run of three
           // backslash characters becomes one and a single backslash is kept.
           if (args.charAt(i) == '\\' && i < args.length() - 1 && args.charAt(i+1) == '\\')
               ;
           else
               sb.append(args.charAt(i));
       }
       return sb.toString();
   }

   /**
    * *****直接调用方法说明******************
    * 功能: 将字符串中含有\\的字符串转变为\\\\
    * 例子:
    * Java code
    * System.out.println(replacePathchar("d:\\test\\test2\\call.exe"));
    * 输出: d:\\\\test\\\\test2\\\\call.exe
    * */
   public static String replacePathchar(String args)
   {
       if (args == null) return "";
       StringBuffer sb = new StringBuffer();
       for (int i = 0 ; i < args.length(); i ++)
       {
           // Every backslash is written twice, so a path with one backslash per separator comes
           // out with two per separator; other characters pass through unchanged.
           if (args.charAt(i) == '\\')
           {
               sb.append("\\");
           }
           sb.append(args.charAt(i));
       }
       return sb.toString();
   }

   public static String getPermitFunction(HttpServletRequest request)
   {
     // Method code 0 selects the no-argument getPermitUrl lookup in the two-argument overload.
     return getPermitFunction(request, 0);
   }

   public static boolean isEnableItemRightBind()
   {
     // The permission implementation is named in configuration; an empty or missing name falls
     // back to DefaultPermissionAccess.
     String permissionClass = Configuration.getInstance().getPermissionClass();
     I_PermissionAccess access = null;

     if (permissionClass != null && !permissionClass.equals(""))
     {
       // This specific class is always created through its static getInstance; any failure prints
       // the error and reports the feature as disabled.
       if (permissionClass.equals("net.sysplat.access.external.PermissionAccess"))
       {
         Method method = null;
         try
         {
           method = Class.forName(permissionClass).getMethod("getInstance", null);
           access = (I_PermissionAccess)method.invoke(null, null);
         }
         catch (Exception ex)
         {
           ex.printStackTrace();
           return false;
         }
       }
       else
       {
         try
         {
           Method method = null;
           Class c = Class.forName(permissionClass);
           // getMethod either returns a method or throws NoSuchMethodException, so classes without
           // getInstance reach the catch below instead of this else branch.
           if ((method = c.getMethod("getInstance", null)) != null)
           {
             access = (I_PermissionAccess)method.invoke(null, null);
           }
           else
           {
             access = (I_PermissionAccess)c.newInstance();
           }
         }
         catch (NoSuchMethodException ex0)
         {
           // 没有getInstance方法时直接实例化
           try
           {
             // The no-argument constructor is used; if that fails too, the error is ignored and
             // access stays null, which yields false.
             access = (I_PermissionAccess)Class.forName(permissionClass).newInstance();
           }
           catch (Exception e)
           {
           }
         }
         catch (Exception ex)
         {
           ex.printStackTrace();
           return false;
         }
       }
     }
     else
     {
       access = DefaultPermissionAccess.getInstance();
     }

     // Any path that left access null reports item right binding as disabled.
     return (access != null) ? access.isEnableItemRightBind() : false;
   }

   public static String getPermitFunction(HttpServletRequest request,int method)
   {
     StringBuffer sb = new StringBuffer();
     String permissionClass = Configuration.getInstance().getPermissionClass();
     Method callMethod = null;

     // Generates the JavaScript text of a showPermitWindow function; a method code above 1 adds a
     // second "type" parameter to its signature.
     sb.append("\r\n  function showPermitWindow(permitString").append(method > 1 ? ", type" : "")
       .append(")\r\n  {\r\n");
     Object[] obj = null;

     if (permissionClass != null && !permissionClass.equals(""))
     {
       try
       {
         // A positive method code looks up a static getPermitUrl(HttpServletRequest, int) and
         // passes the request and code; zero or less looks up a no-argument static getPermitUrl.
         if (method > 0)
         {
           callMethod = Class.forName(permissionClass)
             .getMethod("getPermitUrl", HttpServletRequest.class, int.class);
           obj = new Object[]{request, new Integer(method)};
         }
         else
         {
           callMethod = Class.forName(permissionClass).getMethod("getPermitUrl", null);
         }
       }
       catch (Exception e)
       {
       }
     }

     if (callMethod != null)
     {
       try
       {
         String url = (String)callMethod.invoke(null, obj);
         // The returned URL is wrapped in double quotes unless it already contains one, so a plain
         // path becomes a JavaScript string literal while an expression that already has quotes is
         // kept as written.
         if (url.indexOf("\"") == -1)
         {
           url = "\"" + url + "\"";
         }
         sb.append("    var _left = window.screen.width/2-300;\r\n");
         sb.append("    var caller = new Object();\r\n");
         sb.append("    caller.inputObj = permitString;\r\n");
         sb.append("    caller.setValue = _setPermission;\r\n");
         // The generated script calls top.DIALOG_WIN.open and assigns _setPermission, so the page
         // must provide both; the dialog is centred horizontally by subtracting 300 from half the
         // screen width.
         sb.append("    top.DIALOG_WIN.open(\"权限设置\", caller, ").append(url)
           .append(" , {left:_left, top:100,width:570,height:546})");
       }
       catch (Exception ex)
       {
         // If invoking getPermitUrl fails, only the opening and closing of the function are
         // emitted, giving a JavaScript function with an empty body.
         ex.printStackTrace();
       }
     }
     else
     {
       // Without a configured provider, the fallback opens the built-in permitwindow.jsp under the
       // request's context path as a modal dialog and returns its result.
       sb.append("      return window.showModalDialog(\"").append(request.getContextPath())
         .append("/sysadmin/templatedefine/permitwindow.jsp\", permitString, \"dialogTop:160px;dialogLeft:400px;dialogWidth:380px;dialogHeight:300px;help: no;scroll:no; status:no\")");
     }

     sb.append("\r\n  }");
     return sb.toString();
   }

    /**
     * 读取文件成二进制
     *
     * @param filePath String
     * @return byte[]
     * @throws Exception
     */
    public static byte[] getBinarayFile(String filePath) throws Exception
    {
        File file = new File(filePath);
        // A missing file yields null rather than an exception.
        if (!file.exists()) return null;

        long fileSize = file.length();
        // Java arrays are indexed by int, so files longer than Integer.MAX_VALUE bytes are refused
        // with a console message and a null result.
        if (fileSize > Integer.MAX_VALUE)
        {
            System.out.println(filePath + "，文件太大");
            return null;
        }

        FileInputStream fi = new FileInputStream(file);
        byte[] buffer = new byte[(int) fileSize];
        int offset = 0;
        int numRead = 0;

        try
        {
        // read may return fewer bytes than requested, so the loop keeps reading at the advancing
        // offset until the buffer is full or end of stream is reached.
        while ( (offset < buffer.length) && (numRead = fi.read(buffer, offset, buffer.length - offset)) >= 0)
        {
            offset += numRead;
        }

        // A file that shrank during reading leaves the buffer short and is reported as an
        // exception instead of returning a partly filled array.
        if (offset != buffer.length)
        {
            throw new Exception("文件读取错误" + file.getName());
        }
        }
        finally
        {
            fi.close();
        }

        return buffer;
    }

    /**
     * 保存二进制文件
     *
     * @param fullFileName String
     * @param content byte[]
     * @throws Exception
     */
    public static void writerBinaryFile(String fullFileName, byte[] content) throws Exception
    {
    	// Any existing file is overwritten; the finally block closes the stream even if the write
    	// fails.
    	FileOutputStream fileOut = new FileOutputStream(fullFileName);
    	try
    	{
    	    fileOut.write(content);
    	    fileOut.flush();
    	}
    	finally
    	{
    	    fileOut.close();
    	}
    }

    /**
     * 读取文本文件
     *
     * @param fullFileName String
     * @return String
     * @throws Exception
     */
    public static String readTextFile(String fullFileName) throws Exception
    {
    	// The one-argument form always decodes as GBK, independent of the configured save
    	// encoding.
    	return Tools.readTextFile(fullFileName,"GBK");
    }

    /**
     * 读取文本文件
     *
     * @param fullFileName String
     * @param encoding String
     * @return String
     * @throws Exception
     */
    public static String readTextFile(String fullFileName,String encoding) throws Exception
    {
    	StringBuffer sb = new StringBuffer();
    	FileInputStream fileIn = null;
    	try
    	{
    	    fileIn = new FileInputStream(fullFileName);
    	    InputStreamReader reader = new InputStreamReader(fileIn,encoding);
    	    int len = 0;
    	    char[] buffer = new char[200];

    	    // Characters are decoded in 200-character chunks; a wrong encoding garbles text but
    	    // does not stop reading.
    	    while ( (len = reader.read(buffer)) != -1)
    	    {
    	    	sb.append(buffer,0,len);
    	    }

    	    fileIn.close();
    	}
    	catch(Exception ex){ex.printStackTrace(); throw ex;}
    	finally
    	{
    	    if (fileIn != null) fileIn.close();
    	}

    	return sb.toString();
    }

    /**
     * 保存文本文件
     *
     * @param fullFileName String
     * @param content String
     * @throws Exception
     */
    public static void writerTextFile(String fullFileName, String content) throws Exception
    {
    	// Writes with the class-load saveEncoding and replaces any existing file content.
    	FileOutputStream fileOut = new FileOutputStream(fullFileName);
    	OutputStreamWriter writer = new OutputStreamWriter(fileOut,saveEncoding);
    	writer.write(content);
    	writer.flush();
    	writer.close();
    }

    /**
     * 保存文件
     *
     * @param fullFileName String
     * @param content String
     * @param encoding 文本文件编码
     * @throws Exception
     */
    public static void writerTextFile(String fullFileName, String content, String encoding)throws Exception
    {
    	// Same as the two-argument form but with the caller's encoding, such as "GBK" or "UTF-8".
    	FileOutputStream fileOut = new FileOutputStream(fullFileName);
    	OutputStreamWriter writer = new OutputStreamWriter(fileOut,encoding);
    	writer.write(content);
    	writer.flush();
    	writer.close();
    }

    /**
     * 删除一个文件
     *
     * @param fullFileName String
     */
    public static void deleteFile(String fullFileName)
    {
    	File file0 = new File(fullFileName);
    	// A missing file is skipped, and the boolean from delete is ignored, so failures are
    	// silent.
    	if (file0.exists()) file0.delete();
    }

    /**
     * 拷贝一个文件
     *
     * @param sourceFile String
     * @param targetFile String
     * @return String 源文件不存在时返回提示信息，否则返回null
     */
    public static String copyFile(String sourceFile, String targetFile)
    {
    	File in = new File(sourceFile);

    	// The only non-null return is this message for a missing source; open or copy failures are
    	// printed and still return null.
    	if (!in.exists()) return "源文件["+sourceFile+"]不存在";

    	FileInputStream  fin=null;
    	FileOutputStream fout=null;
    	try{
    		fin = new FileInputStream(in);
    	}
    	catch(FileNotFoundException e)
    	{
    		e.printStackTrace();
    		return null;
    	}

    	try{
    		fout = new FileOutputStream(targetFile);
    	}
    	catch(FileNotFoundException ex)
    	{
    		ex.printStackTrace();
    		// The already opened input is closed before giving up, so a bad target path does not
    		// leak the source handle.
    		try{ fin.close(); }catch(IOException e2){}
    		return null;
    	}

    	// Data is copied in 5 KB chunks until read returns -1.
    	byte[] b = new byte[5*1024];//1024*5的缓冲字节

    	int c;

    	try
    	{
    		while((c = fin.read(b)) !=  -1)
    	    {
    	    	fout.write(b,0,c);
    	    }

    	    fin.close();
    	    fout.flush();
    	    fout.close();

    	}catch(IOException e1){e1.printStackTrace();}

    	return null;
    }

    public static String getDateFormater(HttpServletRequest request, ServletContext application)
    {
    	String filePath = null; //当前操作的路径
      FileInputStream fis = null;
      InputStreamReader isr = null;
      BufferedReader br = null;
      int pos = -1;
      StringBuffer buf = new StringBuffer();


      // The configuration file is located under the web application's real path, adding a
      // separator when the root path lacks one.
      filePath = application.getRealPath("/");
      if ( !filePath.endsWith(File.separator) )
        filePath += File.separator;

      filePath = filePath + "WEB-INF/dataformat.txt";
      try
      {
        fis = new FileInputStream(filePath);
        isr = new InputStreamReader(fis, "GBK");
        br = new BufferedReader(isr);
        String temp = br.readLine();

        while(temp != null)
        {
          temp = temp.trim();
          // Lines starting with "#" are comments and are skipped after trimming.
          if (!temp.startsWith("#"))
          {
            pos = temp.indexOf(" ");
            // Operator precedence groups this as (pos != -1 and starts with "0 ") or starts with
            // "1 "; either prefix contains a space, so pos is always found for matching lines.
            if (pos != -1 && temp.startsWith("0 ") || temp.startsWith("1 ") )
            {
              buf.append("<option value=\"");
              // For the line "1 yyyy-MM-dd" the option value becomes "1,yyyy-MM-dd" and the
              // visible text "yyyy-MM-dd": the leading digit, a comma, then the trimmed format
              // after the first space.
              buf.append(temp.charAt(0)).append(",").append(temp.substring(pos+1).trim());
              buf.append("\">").append(temp.substring(pos+1).trim()).append("</option>\r\n");
            }
          }
          temp = br.readLine();
        }

        fis.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        // On failure the page gets an error message through the "message" request attribute and a
        // null result, so callers must check for null before writing the options.
        request.setAttribute("message", "读取配置[dataformat.txt]文件时出错");
        return null;
      }
      finally
      {
        if (fis != null) try { fis.close(); } catch (IOException e) {}
      }

      return buf.toString();
    }


    /**
     * 根据时间生成一个名称
     * @return
     */
    public static String getUniqueNameByTime()
    {
        // Produces a 14-character timestamp for four-digit years, year then two-digit month, day,
        // hour in 24-hour form, minute and second; calls within the same second return the same
        // name.
        Calendar calendar = Calendar.getInstance();
        String _year = "";
        String _month = "";
        String _day = "";
        String _hour = "";
        String _min = "";
        String _sec = "";

        int year = calendar.get(Calendar.YEAR);
        _year = ""+year;

        // Calendar months start at 0, so 1 is added to give 1 through 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        if(month < 10) _month = "0"+month;
        else _month = "" + month;

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if(day < 10) _day= "0" + day;
        else _day = "" + day;

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if(hour < 10) _hour = "0" + hour;
        else _hour = "" + hour;

        int min = calendar.get(Calendar.MINUTE);
        if(min < 10) _min = "0" + min;
        else _min = "" + min;

        int sec = calendar.get(Calendar.SECOND);
        if(sec < 10) _sec = "0" + sec;
        else _sec = "" + sec;

        return _year + _month + _day + _hour + _min + _sec;
    }
    
    /**
     * 使用Tidy将HTML整理为XHTML
     * @param sourceHtml
     * @return
     * @throws Exception
     */
    public static String doTidy( String sourceHtml) throws Exception{  
        // The HTML is encoded as gb2312 bytes, and Tidy is set to read and write that same
        // encoding, so characters outside gb2312 cannot survive the round trip.
        ByteArrayInputStream stream = new ByteArrayInputStream(sourceHtml.getBytes("gb2312"));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Tidy tidy = new Tidy();	
        // 这里设置输入输出的编码
        tidy.setInputEncoding("gb2312");
        tidy.setQuiet(true);
        tidy.setOutputEncoding("gb2312");
        tidy.setShowWarnings(false);
        tidy.setIndentContent(true);
        tidy.setSmartIndent(true);
        // 取消属性的换行
        tidy.setIndentAttributes(false);
        // A 1024-column wrap length keeps most lines unwrapped, and setXHTML makes Tidy emit
        // well-formed XHTML.
        tidy.setWraplen(1024);
        tidy.setXHTML(true);
            
        //输出错误信息
        tidy.setErrout(new PrintWriter(System.out));
        // Tidy's error output goes to standard output through the PrintWriter configured above,
        // although quiet mode and disabled warnings keep most messages out.
        tidy.parse(stream, output);
            
        // ByteArrayOutputStream.toString() with no argument decodes with the platform default
        // charset, not the gb2312 output encoding set above.
        String str= output.toString();
        stream.close();
        output.close();
        return str;
    }
    /**
     * Console entry point that reads a fixed local CSV path with the default GBK encoding and
     * prints its text.
     */
    public static void main(String[] args) throws Exception
    {
    	String x = Tools.readTextFile("e:\\test2.csv");
    	System.out.println(x);
    }
    
}
