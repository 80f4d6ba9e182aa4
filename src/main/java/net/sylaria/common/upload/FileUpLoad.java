/*
 * Parses a multipart form body from an input stream into plain fields (UpRequest) and uploaded
 * files (UpFiles) as soon as the object is constructed. Each constructor picks the input stream,
 * wraps it in a BaseIOInput line reader and calls init. init takes the first line as the part
 * delimiter, then walks the parts and sends each file part or plain field to its container. The
 * type filter and size limit are set after construction, so their setters re-check the files
 * already parsed and throw on the first one that fails. One constructor first copies the request
 * body to a fixed file and parses that copy while holding a class-wide lock.
 */
package net.sylaria.common.upload;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.common.Tools;
import net.sylaria.util.Configuration;

/**
 * <p>
 * Title: 上传处理类
 * </p>
 * 
 * <p>
 * Description: 提供HTTP上传数据的解析。
 * </p>
 */
public class FileUpLoad {

	/**
	 * 上传内容输入流
	 */
	private InputStream input;

	/**
	 * 用于用户对上传内容的边界串
	 */
	private byte[] boundary;

	/**
	 * boundary串的长度
	 */
	private int lenBoundary;

	/**
	 * 上传的文件个数
	 */
	private int fileCount = 0; // 上传个数

	/**
	 * 每个文件的大小限制
	 */
	private long limitSingleSize;

	/**
	 * 限制可上传的文件类型
	 */
	private String limitType = "";

	/**
	 * 表单提交的普通字段
	 */
	public UpRequest request;

	/**
	 * 获取Http请求的Url地址中的queryString
	 */
	private String queryString = null;

	/**
	 * 上传文件容器
	 */
	private UpFiles upFiles;

	/**
	 * 上传内容I/O操作类(负责读取InputStream中的一行内容)
	 */
	BaseIOInput bio = null;

	/**
	 * 上传内容换行符，即回车换行
	 */
	private static final byte[] CRLF = { 0x0d, 0x0a };

	/**
	 * 上传内容字符集
	 */
	private String encoding = Configuration.getInstance().getSaveEncoding();

	/**
	 * 构造函数
	 * 
	 * @param input
	 *            上传内容流
	 * @throws Exception
	 */
	public FileUpLoad(InputStream input) throws Exception {
		// Unlike the request constructors, queryString stays null here, so init passes null to
		// request.setQuerystring.
		this.input = input;
		bio = new BaseIOInput(input);
		init(); // 调用init()进行上传操作
	}

	/**
	 * 构造函数
	 * 
	 * @param input
	 *            上传内容流
	 * @param bufferSize
	 *            缓冲区大小
	 * @throws Exception
	 */
	private FileUpLoad(InputStream input, int bufferSize) throws Exception {
		// Only testUpload calls this constructor; bufferSize is handed to the BaseIOInput
		// constructor.
		this.input = input;
		bio = new BaseIOInput(input, bufferSize);
		init(); // 调用init()进行上传操作
	}

	/**
	 * 构造函数
	 * 
	 * @param request
	 *            Http请求对象
	 * @param isOutContent
	 *            是否先将客户端请求的内容保存至测试文件，再从该文件解析
	 * @throws Exception
	 */
	public FileUpLoad(HttpServletRequest request, boolean isOutContent)
			throws Exception {
		queryString = Tools.getQueryString(request); // 获取Http请求的Url地址中的queryString

		// 判断是否输出客户端请求的内容
		if (isOutContent) {
			// The lock is on the class because every instance writes and then reads the same fixed
			// file; without it, two requests could overwrite each other's copy between
			// testSaveContent and init.
			synchronized (FileUpLoad.class) {
				testSaveContent(request); // 输出客户端请求的内容
				input = this.getTestInputStream(); // 获取测试的上传内容存放地址的输入流
				bio = new BaseIOInput(input); // 实例化上传内容I/O操作类
				try {
					init(); // 调用init()进行上传操作
				} finally {
					// init closes the stream itself when it succeeds; the finally also closes the
					// copy when init throws.
					input.close();
				}
			}
		} else {
			input = request.getInputStream(); // 获取上传内容的输入流
			bio = new BaseIOInput(input); // 实例化上传内容I/O操作类
			init(); // 调用init()进行上传操作
		}
	}

	/**
	 * 获取测试的上传内容存放地址的输入流
	 * 
	 * @return 输入流对象
	 * @throws Exception
	 */
	private InputStream getTestInputStream() throws Exception {
		// Reads back the same fixed path that testSaveContent writes.
		return new FileInputStream("d:\\temp\\up.txt");
	}

	/**
	 * 构造函数
	 * 
	 * @param request
	 *            Http请求对象
	 * @throws Exception
	 */
	public FileUpLoad(HttpServletRequest request) throws Exception {
		queryString = Tools.getQueryString(request); // 获取Http请求的Url地址中的queryString
		input = request.getInputStream(); // 获取上传内容的输入流
		bio = new BaseIOInput(input); // 实例化上传内容I/O操作类
		init(); // 调用init()进行上传操作
	}

	/**
	 * 构造函数
	 * 
	 * @param request
	 *            Http请求对象
	 * @param encoding
	 *            上传内容的字符集编码
	 * @throws Exception
	 */
	public FileUpLoad(HttpServletRequest request, String encoding)
			throws Exception {
		// The caller's encoding replaces the configured default before init decodes header lines
		// and sets it on UpRequest.
		this.encoding = encoding;
		queryString = Tools.getQueryString(request); // 获取Http请求的Url地址中的queryString
		input = request.getInputStream(); // 获取上传内容的输入流
		bio = new BaseIOInput(input); // 实例化上传内容I/O操作类
		init(); // 调用init()进行上传操作
	}

	/**
	 * 构造函数
	 * 
	 * @param request
	 *            Http请求对象
	 * @param totalLength
	 *            限制总的可上传长度
	 * @throws Exception
	 */
	public FileUpLoad(HttpServletRequest request, long totalLength)
			throws Exception {
		queryString = Tools.getQueryString(request); // 获取Http请求的Url地址中的queryString
		input = request.getInputStream(); // 获取上传内容的输入流
		bio = new BaseIOInput(input); // 实例化上传内容I/O操作类

		// The declared Content-Length is compared before any parsing, so an oversized body is
		// rejected without being read. A body of unknown length is read first and rejected once it
		// passes the limit. A totalLength of zero or less turns the check off.
		long mx = 0;
		if (totalLength > 0) { // 判断是否限制总的可上传长度
			if ((mx = request.getContentLength()) > totalLength) { // 超出限制总的可上传长度，抛出异常
				throw new Exception("上载的内容超过指定的大小:" + convetSize(totalLength));
			}
			if (mx < 0) { // 长度未知(如分块传输)时，读取内容并按限制长度检查
				java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
				byte[] buf = new byte[30000];
				int len = 0;
				// The read stops with an exception as soon as the buffered size passes the limit,
				// so memory holds at most totalLength plus one 30000-byte block.
				while ((len = input.read(buf)) != -1) {
					body.write(buf, 0, len);
					if (body.size() > totalLength) {
						throw new Exception("上载的内容超过指定的大小:" + convetSize(totalLength));
					}
				}
				// The fully read body replaces the request stream, and a new BaseIOInput is needed
				// because the earlier one wraps the drained stream.
				input = new java.io.ByteArrayInputStream(body.toByteArray());
				bio = new BaseIOInput(input);
			}
		}

		init(); // 调用init()进行上传操作
	}

	/**
	 * 设置上传的文件类型，并检查构造时已解析的文件
	 * 
	 * @param limitType
	 *            上传的文件类型，以"|"分隔的扩展名(如 jpg|gif)，为空时不限制
	 * @throws Exception
	 *             有文件的类型不在其中
	 */
	public void setLimitType(String limitType) throws Exception {
		// Wrapping both the list and the extension in pipes makes the match whole-token and
		// case-insensitive: with limitType jpg|GIF, a.gif looks for |gif| in |jpg|gif| and passes,
		// while an extension pg is not found even though jpg contains it. A null or empty
		// limitType only stores the value.
		this.limitType = limitType;
		for (int i = 0; limitType != null && !limitType.equals("") && i < fileCount; i++) {
			if (("|" + limitType.toLowerCase() + "|").indexOf("|"
					+ upFiles.getUpFile(i).getFileExtName().toLowerCase() + "|") == -1) {
				throw new Exception("文件[" + upFiles.getUpFile(i).getFullFileName()
						+ "]的类型不在允许上传的类型之内:" + limitType);
			}
		}
	}

	/**
	 * 设置文件的大小限制，并检查构造时已解析的文件
	 * 
	 * @param size
	 *            文件大小
	 * @throws Exception
	 *             有文件超过限定的字节数
	 */
	public void setLimitSigleFileSize(long size) throws Exception {
		// A size of zero or less only stores the value; otherwise the first parsed file larger
		// than size ends the loop with an exception, and later files are not checked.
		this.limitSingleSize = size;
		for (int i = 0; size > 0 && i < fileCount; i++) {
			if (upFiles.getUpFile(i).getBytes().length > size) {
				throw new Exception("文件[" + upFiles.getUpFile(i).getFullFileName()
						+ "]超过限定的字节数:" + size);
			}
		}
	}

	/**
	 * 获取上传的Http普通字段(表单提交的普通字段)
	 * 
	 * @return Http请求对象
	 */
	public UpRequest getRequest() {
		return this.request;
	}

	/**
	 * 获取上传的的文件集合
	 * 
	 * @return 上传的的文件集合
	 */
	public UpFiles getFiles() {
		return upFiles;
	}

	/**
	 * 获取上传的的文件总数
	 * 
	 * @return 上传的的文件总数
	 */
	public int fileCount() {
		return fileCount;
	}

	/**
	 * Copies the request body unchanged, in 30000-byte reads, into the fixed file, and truncates
	 * any earlier copy because append is false.
	 */
	private void testSaveContent(HttpServletRequest request) throws Exception {
		String fileName = "d:\\temp\\up.txt"; // 服务器上保存缓存文件名
		InputStream _input = request.getInputStream();
		FileOutputStream out = new FileOutputStream(fileName, false);
		try {
			byte[] _line = new byte[30000];
			int len = 0;
			while ((len = _input.read(_line)) != -1) {
				out.write(_line, 0, len);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * 分析处理HttpServletRequest提交的上传内容
	 * 
	 * @throws Exception
	 */
	private void init() throws Exception {
		int pos = 0; // 字符串分析位置
		String strAttributes = ""; // 暂时存储报头字段的串变量
		String name = ""; // name参数
		request = new UpRequest(); // 实例化Http提交的普通字段
		request.setCharacterEncoding(encoding);
		upFiles = new UpFiles(); // 实例化上传的的文件集合
		byte[] line = null; // 存储一行的上传内容(byte)

		// The first line of the body is taken as the part delimiter; a null result returns at
		// once, leaving request and upFiles empty and the query string unset.
		byte[] tempBoundary = bio.readLine(); // 读取用户定义的边界串,Http报头
		if (tempBoundary == null) { // 无数据
			return;
		}

		// 重新申请内存空间保存用户的边界串
		boundary = new byte[tempBoundary.length];
		lenBoundary = boundary.length;
		for (int x = 0; x < lenBoundary; x++) { // 复制
			boundary[x] = tempBoundary[x];
		}

		// 循环读取内容，直至结束
		while (!bio.eof()) {
			// Lines holding neither filename=" nor name=", such as delimiter lines and blank
			// lines, fall through both branches and are skipped; null lines are skipped until eof.
			line = bio.readLine();
			if (line == null) {
				continue;
			}
			strAttributes = new String(line, encoding);
			if ((pos = strAttributes.indexOf("filename=\"")) >= 0) { // 是否为文件描述段
				String strFileExt = ""; // 文件扩展名
				String strConterntType = ""; // 文件类型
				String strFileName = ""; // 文件名

				// pos + 10 skips the ten characters of filename=" and the name runs to the next
				// quote; for filename="a.b.txt" the name is a.b.txt and the extension after the
				// last dot is txt.
				int pos2 = strAttributes.indexOf("\"", (pos + 10)); // 文件名后的双引字符位置
				if (pos2 >= 0) { // 获取完整的文件名
					strFileName = strAttributes.substring(pos + 10, pos2);
				}

				// 获得文件扩展名
				if (!strFileName.equals("")) { // 文件名不为空
					pos = strFileName.lastIndexOf(".");
					if (pos >= 0) {
						strFileExt = strFileName.substring(pos + 1);
					}
				}

				// 文档参数名
				pos = strAttributes.indexOf("name=\"");
				// The first name=" in the line is used; in form-data; name="doc"; filename="a.txt"
				// that is doc, because the field name comes before filename.
				if (pos != -1) {
					pos2 = strAttributes.indexOf("\"", pos + 6);
					if (pos2 > pos) {
						name = strAttributes.substring(pos + 6, pos2);
					}
				}

				// The line after the disposition line is taken as the Content-Type header, and the
				// discard then consumes the blank line between the headers and the content.
				byte[] contentType = bio.readLine(); // 读取Content-Type内容
				UpFile upFile;
				if (contentType != null) {
					strAttributes = new String(contentType, encoding);
					bio.discardToDelimiter(CRLF); // 丢弃空行直至下一个内容段开始

					// 获取文件类型内容
					pos = strAttributes.indexOf("Content-Type: ");
					if (pos >= 0) { // 文件类型
						// pos + 14 skips Content-Type: and its space, so Content-Type: image/png
						// yields image/png.
						strConterntType = strAttributes.substring(pos + 14);
					}

					// 实例化一个上传对象
					upFile = new UpFile(bio.readByDelimiter2(boundary));

					// A part with an empty filename still has its bytes read up to the boundary,
					// but it only gets a name and is not counted in fileCount.
					if (!strFileName.equals("")) {
						// 设置上传文件参数名(Http参数名)
						upFile.setName(name);

						// 设置文件全名
						upFile.setFileName(strFileName);

						// 设置文件扩展名
						if (!strFileExt.equals("")) {
							upFile.setFileExtName(strFileExt);
						}

						// 设置文件内容类型
						if (!strConterntType.equals("")) {
							upFile.setFileCntentType(strConterntType);
						}

						// 判断是否超过文件的限制大小
						if (limitSingleSize > 0) { // 单个文件的长度限制
							if (upFile.getBytes().length > this.limitSingleSize) {
								throw new Exception("文件["
										+ upFile.getFullFileName()
										+ "]超过限定的字节数:" + limitSingleSize);
							}
						}

						// 添加至上传文件容器中
						upFiles.add(upFile);
						fileCount++;
					} else {
						upFile.setName(name);
					}
				} else {
					// No line after the disposition line means the stream ended, so an empty
					// UpFile that holds only the field name is stored.
					upFile = new UpFile();
					upFile.setName(name);
				}

				// 文件容器中加入该文件项（包括未选择文件的项）
				upFiles.addByNull(upFile);
				bio.discardToDelimiter(CRLF); // 丢弃空行直至下一个内容段开始
			} else if ((pos = strAttributes.indexOf("name=\"")) >= 0) { // 数据内容段
				// One discard skips the blank line before the value; the second moves to the next
				// line after the value has been read up to the boundary.
				bio.discardToDelimiter(CRLF); // 丢弃空行直至下一个内容段开始
				name = strAttributes.substring(pos + 6,
						strAttributes.length() - 1);
				request.setRequestItem(name, bio.readByDelimiter2(boundary));
				bio.discardToDelimiter(CRLF); // 丢弃空行直至下一个内容段开始
			}
		}
		// The query string is set only here, after every part is read, so it is never set when the
		// body had no first line.
		input.close();
		request.setQuerystring(queryString);
	}

	/**
	 * 释放内容
	 */
	public void close() {
		// input.close() runs before the fields are cleared, so if it throws, the exception is
		// swallowed and boundary, request and upFiles are kept.
		try {
			input.close();
			boundary = null;
			request = null;
			upFiles = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * 按指定单位大小显示字节大小
	 * 
	 * @param size
	 *            字节数
	 * @return 转换的值
	 */
	private static String convetSize(long size) {
		// Integer division truncates: 1500 gives 1 千字节, and 5000000 gives 5000000 / 1048576 = 4 兆.
		if (size < 1024) {
			return formatNumber(size) + "字节";
		} else if (size < Math.pow(2, 20)) {
			return formatNumber(size / 1024) + "千字节";
		} else {
			long newSize = size / (int) Math.pow(2, 20);
			return formatNumber(newSize) + "兆";
		}
	}

	/**
	 * 从右向左每3位用符号","分隔
	 * 
	 * @param value
	 *            需要转换的数值
	 * @return 转换后的串
	 */
	private static String formatNumber(long value) {

		// Digits are appended from the right with a comma before every third one, then the buffer
		// is reversed: 1234567 builds 765,432,1 and returns 1,234,567, while three digits or fewer
		// come back unchanged.
		StringBuffer bufValue = new StringBuffer();
		String strValue = value + "";

		int m = strValue.length();
		if (strValue.length() > 3) {
			for (int i = m, n = 0; i > 0; i--, n++) {
				if (n > 0 && n % 3 == 0) {
					bufValue.append(",");
				}
				bufValue.append(strValue.substring(i - 1, i));
			}
			return bufValue.reverse().toString();
		} else {
			return strValue;
		}
	}

	/**
	 * Closing o right after construction is possible because init has already read the whole
	 * stream during the constructor.
	 */
	public static void testUpload(int size) throws Exception {
		FileInputStream o = new FileInputStream("d:\\temp\\up.txt");
		FileUpLoad f1 = new FileUpLoad(o, size);
		o.close();

		// 文件保存
		UpFiles fs = f1.getFiles();
		for (int i = 0; i < f1.fileCount; i++) {
			fs.getUpFile(i).save("d:\\temp\\");
			System.out.println(fs.getUpFile(i).getFileName() + ",字节数："
					+ fs.getUpFile(i).getBytes().length);
		}
		// 得到Request对象，用request.getParameterValues(arg)得到用字符提交的变量值
		UpRequest req = f1.getRequest();
		String t1[] = req.getParameterValues("c_253_540_unf_Name");
		String t2[] = req.getParameterValues("c_253_540_unf_sex");
		String t3[] = req.getParameterValues("c_253_540_unf_sex_code");
		String t4[] = req.getParameterValues("c_253_540_unf_age");
		String t5[] = req.getParameterValues("c_253_540_SeqField");
		int i = 0;
		if (t1 != null) {
			for (i = 0; i < t1.length; i++) {
				System.out.println("t1_" + i + ":" + t1[i]);
			}
			if (i < 7)
				System.out.println("***************");
		}
		if (t2 != null) {
			for (i = 0; i < t2.length; i++)
				System.out.println("t2_" + i + ":" + t2[i]);
			if (i < 7)
				System.out.println("***************");
		}
		if (t3 != null) {
			for (i = 0; i < t3.length; i++)
				System.out.println("t3_" + i + ":" + t3[i]);
			if (i < 7)
				System.out.println("***************");
		}
		if (t4 != null) {
			for (i = 0; i < t4.length; i++)
				System.out.println("t4_" + i + ":" + t4[i]);
			if (i < 7)
				System.out.println("***************");
		}
		if (t5 != null) {
			for (i = 0; i < t5.length; i++)
				System.out.println("t5_" + i + ":" + t5[i]);
			if (i < 7)
				System.out.println("***************");
		}

		// 直接得到提交的变量（如，c_253_540_unf_Pid 是不存在名字为c_253_540_unf_Pid 的组件）
		if (f1.getRequest().getParameter("c_253_540_unf_Pid") != null) {
			System.out.println("c_253_540_unf_Pid:"
					+ f1.getRequest().getParameter("c_253_540_unf_Pid"));
		}
	}

	/*
	 * 测试
	 */
	public static void main(String[] args) throws Exception {

		// The value passes through testUpload as the bufferSize of the private constructor.
		int i = 107;
		testUpload(i);

	}

}
