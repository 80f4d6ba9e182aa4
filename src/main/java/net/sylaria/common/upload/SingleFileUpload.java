/*
 * Saves the one file part of a multipart request, copying it straight from the request stream into
 * a directory that the constructor validates. doUpload calls readBoundary for the delimiter line
 * and readFileInfo for the header block. From these it derives the name, extension and content
 * type, applies the deny list, and picks a non-clashing name with getUniqueFileName. It then
 * copies the remaining bytes in chunks, using Content-Length to cut off the closing delimiter. The
 * fields eof, totalRead and fileName change during doUpload, so each instance handles a single
 * request.
 */
package net.sylaria.common.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.common.Tools;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>Title: 文件上传控件 </p>
 */

public class SingleFileUpload {
  /**
   * Charset used to decode the header block returned by readFileInfo.
   */
  private String encoding = Configuration.getInstance().getSaveEncoding();
  private String path;
  /**
   * Optional target name. If null, doUpload takes the uploaded name; if it has no dot, doUpload
   * appends the uploaded extension. After doUpload it holds the final name, made unique.
   */
  private String fileName;
  private InputStream input;
  /**
   * Shared stop flag for readBoundary, readFileInfo and the copy loop; once set, no further reads
   * happen.
   */
  private boolean eof = false;
  private String contentType = null;
  private String[] denyExtFile = null;//非法后缀名

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public SingleFileUpload(String path) throws Exception {
    this.path = path;
    File dir = new File(path);
    if (!(dir.exists() && dir.isDirectory()))
      throw new Exception("指定的文件存储路径不存在");
    if (!dir.canWrite())
      throw new Exception("指定的文件存储路径不能写入文件");

  }

  public SingleFileUpload(String path, String fileName) throws Exception {
    this.path = path;
    this.fileName = fileName;
    File dir = new File(path);
    if (!(dir.exists() && dir.isDirectory()))
      throw new Exception("指定的文件存储目录不存在");
    if (!dir.canWrite())
      throw new Exception("指定的文件存储目录不能写入文件");
  }

  public SingleFileUpload(String path, String fileName,String[] denyExtFile) throws Exception {
    this.path = path;
    this.fileName = fileName;
    this.denyExtFile = denyExtFile;
    File dir = new File(path);
    if (!(dir.exists() && dir.isDirectory()))
      throw new Exception("指定的文件存储目录不存在");
    if (!dir.canWrite())
      throw new Exception("指定的文件存储目录不能写入文件");
  }

  private long limit = -1;
  public void setLimitLength(long len) {
    limit = len;
  }

  private static String formatNumber(long value) {
    StringBuffer bufValue = new StringBuffer();

    String strValue = value + "";
    int m = strValue.length();
    if (strValue.length() > 3) {
      int n = 0;
      for (int i = m; i > 0; i--) {
        if (n > 0 && (n % 3) == 0) bufValue.append(",");
        bufValue.append(strValue.substring(i - 1, i));
        n++;
      }
      return bufValue.reverse().toString();
    }
    return strValue;
  }

  private static String convetSize(long size) {
    if (size < 1024) {
      return formatNumber(size) + "字节";
    }
    else if (size < Math.pow(2, 20)) {
      return formatNumber(size / 1024) + "千字节";
    }
    else {
      long newSize = size / (int) Math.pow(2, 20);
      return formatNumber(newSize) + "兆";
    }
  }


  private String[] qValues = null;
  /**
   * Counts every byte consumed, including the boundary line and header block, and getFileSize
   * returns this total.
   */
  private long totalRead = 0;

  public long getFileSize() {
    return totalRead;
  }

  private void testSaveContent(HttpServletRequest request) throws Exception{
      String fileName = "d:\\temp\\up.txt";
    InputStream _input = request.getInputStream();
    FileOutputStream out = new FileOutputStream(fileName,false);
     byte[] buf = new byte[30000];
    int len = 0;
    while((len = _input.read(buf)) != -1){
      out.write(buf,0,len);
    }
    out.close();
  }

  public void doUpload(HttpServletRequest request) throws Exception {
    int pointer = 0;
    long mx = 0;
    String queryString = Tools.getQueryString(request);
    if (queryString != null) {
      qValues = queryString.split("&");
    }
    // Declared body length; the copy loop compares it with totalRead to find where the file data
    // ends.
    mx = request.getContentLength();
    if (limit > 0 && mx > limit) {
      throw new Exception("上载的内容超过指定的大小:" + convetSize(limit));
    }

    input = request.getInputStream();

    byte[] boundary = readBoundary();
    // Bytes that follow the file data: CRLF, the boundary, "--" and a final CRLF. A 40-byte
    // boundary gives 2 + 40 + 2 + 2 = 46.
    int remainLen = (2 + boundary.length + 2 + 2);

    // Counts the boundary plus the CRLF that readBoundary consumed without returning.
    totalRead = boundary.length + 2;

    // A 1 MiB buffer that is written out once it is at least half full, or when the body ends.
    int bufSize = 1048576 ;
    byte[] readBuffer = new byte[bufSize];

    /**
     * 开始进行数据读取：
     * boundary之后是文件属性信息（文件名、Content-Type），以一个空行结束，其后为文件数据。
     */
    byte[] fileInfo = readFileInfo();
 	// readFileInfo leaves its four-byte CRLFCRLF terminator out of the array, so the terminator is
 	// added here.
 	totalRead += fileInfo.length + 4;

    String strFileName = null;
    int pos = -1;

    String strAttributes = new String(fileInfo, encoding);
      //获取文件名
    if ( (pos = strAttributes.indexOf("filename=\"")) >= 0) {
        int pos2 = strAttributes.indexOf("\"", pos + 10);
        if (pos2 >= 0) {
          strFileName = strAttributes.substring(pos + 10, pos2);
        }

        // Strips any client directory, backslash first, then slash: C:\x\a.txt becomes a.txt.
        pos = strFileName.lastIndexOf("\\");
        if (pos == -1) {
          pos = strFileName.lastIndexOf("/");
        }
        if (pos != -1) {
          strFileName = strFileName.substring(pos + 1);
        }
      }


     String ext = "";
   if (strFileName != null) {
     // Unlike the multi-file upload, the trim changes the saved name itself: "a.txt. " is saved as
     // a.txt.
     strFileName = strFileName.replaceAll("[.\\s]+$", "");
   }
   // Also covers a file input left blank, which sends filename="", so nothing is written.
   if(strFileName == null || strFileName.equals("")) {
     throw new Exception("上传内容为空");
   }

   //检查文件后缀名
   if (strFileName.indexOf(".") != -1) {
	   // Takes the text after the last dot: a.tar.gz gives gz.
	   ext = strFileName.substring(strFileName.lastIndexOf(".") + 1);
   }

   // Matching ignores case and skips null or empty entries; a name without an extension is never
   // rejected.
   if(denyExtFile != null && !"".equals(ext)){
	   for(int i = 0;i < denyExtFile.length;i++){
		   if(denyExtFile[i] != null && !denyExtFile[i].equals("") && denyExtFile[i].equalsIgnoreCase(ext)){
			   throw new TemplateMessageException("非法的文件类型[" + ext + "]");
		   }
	   }
   }

     // Constructed with avatar, an upload of me.PNG becomes avatar.PNG; avatar.jpg is kept as
     // given.
     if (this.fileName == null) {
       this.fileName = strFileName;
     }
     else if (!"".equals(ext) && this.fileName.indexOf(".") == -1) {
       this.fileName += "." + ext;
     }

      //获取Content-Type类型
        pos = strAttributes.indexOf("Content-Type: ");
        if (pos >= 0) {
          this.contentType = strAttributes.substring(pos + 14);
        }

    String fullPath = path;
	if (!fullPath.endsWith(File.separator))
		fullPath += File.separator;

    // Done after the extension is settled, so the existence check uses the full final name.
    fileName = getUniqueFileName(fullPath,fileName);


    //读取文件内容
    FileOutputStream o = null;

    int readLong = -1;
    try {
      o = new FileOutputStream(fullPath + fileName);

      // Reads append at pointer; while the buffer is under half full and the stream has not ended,
      // the loop keeps reading before it writes.
      while (!eof) {
        readLong = input.read(readBuffer, pointer, bufSize - pointer);
        if (readLong != -1) {
          totalRead += readLong;
          pointer += readLong;
          if (pointer < (bufSize / 2))
            continue;
        }
        else{
          eof = true;
        }

        // When at most remainLen bytes of the declared length are still unread, the buffer already
        // holds part of the trailer, which is dropped from the count. With remainLen 46 and 20
        // bytes unread, pointer shrinks by 26.
        if (  (mx - totalRead) <= remainLen) {
          eof = true;
          pointer -= (remainLen - (int) (mx - totalRead));
        }

        if (pointer > 0)
          o.write(readBuffer, 0, pointer);

        pointer = 0;
      }

    }
    catch(Exception e){
      throw e;
    }
    finally {
      // Errors from close are ignored, so an exception from the copy is the one that reaches the
      // caller.
      try{
        o.close();
      }
      catch(Exception e){

      }
    }
    try{
    input.close();
    }
    catch(Exception e){

    }

  }


  //从请求行参数中获取指定名称的参数值，模拟request.getQueryString()。
  public String getQueryString(String name) {
    if (qValues == null)
      return null;
    for (int i = 0; i < qValues.length; i++) {
      if (qValues[i].startsWith(name + "="))
        return qValues[i].substring(name.length() + 1);
    }
    return null;
  }

  public String getFileName() {
    return fileName;
  }

  public String getContentType() {
    return contentType;
  }


  /**
   * Returns a name, without the path, that does not yet exist in path, checking again through
   * recursion. If a.txt exists, a_1.txt is tried next, then a_2.txt. If the text after the last
   * underscore is not accepted by StringTools.isInteger, _1 is appended, so my_file.txt becomes
   * my_file_1.txt.
   */
  private static String getUniqueFileName(String path, String fileName) {

    File file = new File(path + fileName);
    int pos0 = fileName.lastIndexOf(".");
    String ext = "";
    if (pos0 != -1) {
      ext = fileName.substring(pos0);
      fileName = fileName.substring(0, pos0);
    }

    int pos = fileName.lastIndexOf("_");
    if (file.exists()) {
      if (pos == -1) {
        return getUniqueFileName(path, fileName + "_1" + ext);
      }
      else {
        String _index = fileName.substring(pos + 1);
        if (StringTools.isInteger(_index)) {
          return getUniqueFileName(path,
                                   fileName.substring(0, pos) + "_" + (Integer.parseInt(_index)+1) + ext);
        }
        else{
          return getUniqueFileName(path, fileName + "_1" + ext);
        }
      }
    }
    else {
      return fileName + ext;
    }
  }

  /**
   * 回车换行符（CRLF）
   */
  private static final byte[] CRLF = new byte[] {
      (byte) '\r', (byte) '\n'};

  /**
   * read到第一个CRLF（0D,0A）为止的字节数组（排除最后面的两个字节）,主要用于获取boundary,
   * @return byte[] 一个不包括末尾CRLF（回车/换行符）的字节数组。
   */
  private byte[] readBoundary() {
    byte[] tempLineBuffer = new byte[256];
    byte[] boundary = null;
    int index = 0;
    int readByte = 0;
    try {
      while (!eof) {
        readByte = input.read();
        // The CR before the LF is stored but the LF is not, so copying index - 1 bytes drops the
        // CR as well.
        if (readByte == CRLF[1] && tempLineBuffer[index - 1] == CRLF[0]) {
          break;
        }
        tempLineBuffer[index++] = (byte) readByte;
      }
    }
    catch (Exception ex) {
      // A line longer than the 256-byte buffer ends here through the index exception, setting eof
      // and returning the bytes collected so far.
      eof = true;
    }
    if (index > 1) {
      boundary = new byte[index - 1];
      System.arraycopy(tempLineBuffer, 0, boundary, 0, index - 1);
    }
    return boundary;
  }

  /**
   * read到第一个连续CRLFCRLF（0D,0A,0D,0A）为止的字节数组（排除最后面的四个字节）,主要用于获取文件属性信息。
   * @return byte[] 一个不包括末尾CRLFCRLF（回车/换行符/回车/换行符）的字节数组。
   */
  private byte[] readFileInfo() {
    byte[] tempLineBuffer = new byte[1024];
    byte[] fileInfo = null;
    int index = 0;
    int readByte = 0;
    try {
      while (!eof) {
        readByte = input.read();
        // Stops at an LF whose three stored predecessors are CR, LF and CR; those three are then
        // left out by copying index - 3 bytes.
        if (readByte == CRLF[1] && tempLineBuffer[index - 1] == CRLF[0] &&
            tempLineBuffer[index - 2] == CRLF[1] && tempLineBuffer[index - 3] == CRLF[0]) {
          break;
        }
        tempLineBuffer[index++] = (byte) readByte;
      }
    }
    catch (Exception ex) {
      eof = true;
    }
    if (index > 3) {
      fileInfo = new byte[index - 3];
      System.arraycopy(tempLineBuffer, 0, fileInfo, 0, index - 3);
    }
    return fileInfo;
  }


  private InputStream getTestInputStream() throws Exception {
    return new java.io.FileInputStream("d:\\temp\\up1.txt");
  }


  public static void main(String[] args) throws Exception {

    SingleFileUpload uploader = new SingleFileUpload("d:\\temp");
    uploader.doUpload(null);

  }

}
