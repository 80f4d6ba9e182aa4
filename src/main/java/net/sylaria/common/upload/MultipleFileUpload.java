/*
 * Parses a multipart/form-data request body and saves every file part into a directory that the
 * constructor checks for existence and write access. doUpload reads the first body line as the
 * boundary through MultiBaseIOInput, then scans line by line for part headers that contain
 * filename=. For each such header it reads the Content-Type line, rejects denied extensions and
 * hands the data to saveFile. The returned name, content type and size are kept in parallel arrays
 * that the index getters read. Callers construct the object, optionally call setEncoding or
 * setLimitLength, call doUpload, and only then read the results.
 */
package net.sylaria.common.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.common.Tools;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.util.Configuration;

public class MultipleFileUpload{
    /**
     * Charset used to decode part header lines and passed to request.setCharacterEncoding.
     */
    private String encoding = Configuration.getInstance().getSaveEncoding();
    private String path;
    private String[] fileNames;
    private InputStream input;
    private boolean eof = false;
    private String[] contentTypes = null;
    private String[] denyExtFile = null;//非法后缀名
    /**
     * Exact bytes of the first body line, handed to saveFile so it can find where each file's data
     * ends.
     */
    private byte[] boundary;

    /**
     * Reader over the request stream (possibly wrapped by limitStream) and the target directory,
     * created anew by each doUpload call.
     */
    MultiBaseIOInput bio = null;


    public void setEncoding(String encoding){
	this.encoding = encoding;
    }

    public MultipleFileUpload(String path) throws Exception{
	this.path = path;
	File dir = new File(path);
	if (!(dir.exists() && dir.isDirectory()))
	    throw new Exception("指定的文件存储路径不存在");
	if (!dir.canWrite())
	    throw new Exception("指定的文件存储路径不能写入文件");

    }

    public MultipleFileUpload(String path,String[] denyExtFile) throws Exception{
	this.path = path;
	this.denyExtFile = denyExtFile;
	File dir = new File(path);
	if (!(dir.exists() && dir.isDirectory()))
	    throw new Exception("指定的文件存储目录不存在");
	if (!dir.canWrite())
	    throw new Exception("指定的文件存储目录不能写入文件");
    }

    /**
     * A value of zero or less (default -1) turns off both the Content-Length check and the byte
     * counting in limitStream.
     */
    private long limit = -1;
    public void setLimitLength(long len){
	limit = len;
    }

    /**
     * Inserts a comma before every third digit counted from the right, e.g. 1234567 is built
     * reversed as "765,432,1" and returned as "1,234,567"; three digits or fewer are returned
     * unchanged.
     */
    private static String formatNumber(long value){
	StringBuffer bufValue = new StringBuffer();

	String strValue = value + "";
	int m = strValue.length();
	if (strValue.length() > 3) {
	    int n = 0;
	    for (int i = m; i > 0; i--) {
		if (n > 0 && (n % 3) == 0)bufValue.append(",");
		bufValue.append(strValue.substring(i - 1, i));
		n++;
	    }
	    return bufValue.reverse().toString();
	}
	return strValue;
    }

    /**
     * Below 1024 gives bytes, below 2^20 gives whole kilobytes, otherwise whole megabytes, always
     * truncated: 5,000,000 / 1,048,576 gives 4.
     */
    private static String convetSize(long size){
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


    /**
     * Raw name=value pieces of the query string split on '&', with no URL decoding.
     */
    private String[] qValues = null;

    /**
     * Null until at least one file is saved, so getFileSize, getFileName and getContentType throw
     * NullPointerException if called before that.
     */
    private long[] fileSizes = null;
    public long getFileSize(int index){
	return fileSizes[index];
    }

    private void testSaveContent(HttpServletRequest request) throws Exception{
	String fileName = "d:\\temp\\up.txt";
	InputStream _input = request.getInputStream();
	FileOutputStream out = new FileOutputStream(fileName, false);
	byte[] buf = new byte[30000];
	int len = 0;
	while ( (len = _input.read(buf)) != -1) {
	    out.write(buf, 0, len);
	}
	out.close();
    }

    /**
     * 进行文件上传
     * @param request ServletRequest
     * @throws Exception
     */
    public void doUpload(HttpServletRequest request) throws Exception{
	long mx = 0;
	String queryString = Tools.getQueryString(request);
	if (queryString != null) {
	    qValues = queryString.split("&");
	}
	// getContentLength returns -1 when the length is unknown, which passes this pre-check and
	// leaves enforcement to limitStream.
	mx = request.getContentLength();
	if (limit > 0 && mx > limit) {
	    throw new Exception("上载的内容超过指定的大小:" + convetSize(limit));
	}

	input = request.getInputStream();

	int pos = 0;
	String strAttributes = "";
	String name = "";

	request.setCharacterEncoding(encoding);
	byte[] line = null;
	input = request.getInputStream();
	if (limit > 0)
	    input = limitStream(input);

	bio = new MultiBaseIOInput(input,path);
	// Null means nothing could be read, so no arrays are built and length() stays 0.
	byte[] tempBoundary = bio.readLine();
	if (tempBoundary == null)
	    return;

	boundary = new byte[tempBoundary.length];
	int lenBoundary = boundary.length;
	for (int x = 0; x < lenBoundary; x++)
	    boundary[x] = tempBoundary[x];

	ArrayList list = null;
	while (!bio.eof()) {
	    line = bio.readLine();
	    if (line == null)
		continue;

	    strAttributes = new String(line, encoding);

	    // Only part headers carrying filename=" are handled; ordinary form fields are read past.
	    // The 10 is the length of filename=".
	    if ( (pos = strAttributes.indexOf("filename=\"")) >= 0) {
		String strFileExt = "";
		String strConterntType = "";
		String strFileName = "";

		// For filename="C:\x\b.txt" this yields C:\x\b.txt.
		int pos2 = strAttributes.indexOf("\"", pos + 10);
		if (pos2 >= 0) {
		    strFileName = strAttributes.substring(pos + 10, pos2);
		}

		//获取文件扩展名
		if (!strFileName.equals("")) {
		    if ( (pos = strFileName.lastIndexOf(".")) >= 0) {
			strFileExt = strFileName.substring(pos + 1);
		    }
		}

		//获取INPUT控件的名称
		pos = strAttributes.indexOf("name=\"");
		if (pos != -1) {
		    pos2 = strAttributes.indexOf("\"", pos + 6);
		    if (pos2 > pos)
			name = strAttributes.substring(pos + 6, pos2);
		}

		// The next line is taken as the Content-Type header, then the reader is advanced to the
		// next CRLF so the data read by saveFile starts after the header block.
		byte[] contentType = bio.readLine();
		if (contentType != null) {
		    strAttributes = new String(contentType, encoding);
		    bio.discardToDelimiter(CRLF);


		    // 14 is the length of "Content-Type: "; the value runs to the end of the line.
		    pos = strAttributes.indexOf("Content-Type: ");
		    if (pos >= 0) {
			strConterntType = strAttributes.substring(pos + 14);
		    }

		    // A file input left blank sends filename="" and saves nothing, but the trailing
		    // delimiter at 222 is still consumed.
		    if (!strFileName.equals("")) {
			if (list == null)
			    list = new ArrayList();
			String fileName = null;
			// Strips any client directory, backslash first, then slash: C:\x\b.txt becomes b.txt.
			pos = strFileName.lastIndexOf("\\");
			if (pos == -1) {
			    pos = strFileName.lastIndexOf("/");
			}
			if (pos != -1) {
			    fileName = strFileName.substring(pos + 1);
			}
			else
			    fileName = strFileName;

			// Trailing dots and spaces are trimmed only to find the extension, so "a.txt. " is
			// checked as txt while saveFile still receives the untrimmed name.
			String extName = fileName.replaceAll("[.\\s]+$", "");
			pos = extName.lastIndexOf(".");
			strFileExt = pos >= 0 ? extName.substring(pos + 1) : "";

			//检查文件后缀名
			if (denyExtFile != null && !"".equals(strFileExt)) {
			    for (int i = 0; i < denyExtFile.length; i++) {
				if (denyExtFile[i] != null && !denyExtFile[i].equals("") && denyExtFile[i].equalsIgnoreCase(strFileExt)) {
				    throw new TemplateMessageException("非法的文件类型[" + strFileExt + "]");
				}
			    }
			}

			// bio.fileSize is read right after saveFile, so it must hold the size of this save; it
			// goes into the list as a string and is parsed back at 233.
			fileName = bio.saveFile(boundary, fileName);
			list.add(new String[] {fileName, strConterntType, bio.fileSize + ""});

		    }

		    bio.discardToDelimiter(CRLF);


		    // The arrays are rebuilt from the whole list after each part, so they list every file
		    // saved so far even if a later part throws.
		    if (list != null) {
			fileNames = new String[list.size()];
			contentTypes = new String[list.size()];
			fileSizes = new long[list.size()];
			for (int i = 0; i < list.size(); i++) {
			    String[] temp = (String[]) list.get(i);
			    fileNames[i] = temp[0];
			    contentTypes[i] = temp[1];
			    fileSizes[i] = Long.parseLong(temp[2]);
			}
		    }

		}

	    }
	}

	input.close();
	// Checks the counted total once more after the body has been read.
	if (limit > 0 && bodyRead > limit)
	    throw new Exception("上载的内容超过指定的大小:" + convetSize(limit));

    }

    /**
     * Grows only through limitStream and is never reset, so a second doUpload on the same instance
     * keeps counting from the earlier total.
     */
    private long bodyRead = 0;
    private InputStream limitStream(InputStream in){
	return new java.io.FilterInputStream(in){
	    public int read() throws java.io.IOException{
		int b = super.read();
		if (b != -1) add(1);
		return b;
	    }
	    public int read(byte[] b, int off, int len) throws java.io.IOException{
		int n = super.read(b, off, len);
		if (n > 0) add(n);
		return n;
	    }
	    private void add(long n) throws java.io.IOException{
		bodyRead += n;
		if (bodyRead > limit)
		    throw new java.io.IOException("上载的内容超过指定的大小:" + convetSize(limit));
	    }
	};
    }

    /**
     * Returns the raw value of the first piece that starts with name=, e.g. "1" for name a in
     * a=1&ab=2; a piece with no '=' never matches.
     */
    public String getQueryString(String name){
	if (qValues == null)
	    return null;
	for (int i = 0; i < qValues.length; i++) {
	    if (qValues[i].startsWith(name + "="))
		return qValues[i].substring(name.length() + 1);
	}
	return null;
    }

    public int length(){
	return fileNames == null ? 0 : fileNames.length;
    }

    public String getFileName(int index){
	return fileNames[index];
    }


    public String getContentType(int index){
	return contentTypes[index];
    }

    /**
     * 回车换行符（CRLF）
     */
    private static final byte[] CRLF = new byte[] {
	(byte) '\r', (byte) '\n'};


    private InputStream getTestInputStream() throws Exception{
	return new java.io.FileInputStream("d:\\temp\\up1.txt");
    }


    public static void main(String[] args) throws Exception{

	MultipleFileUpload uploader = new MultipleFileUpload("d:\\temp");
	uploader.doUpload(null);

    }

}
