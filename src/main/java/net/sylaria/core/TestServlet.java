/*
 * Holds a servlet that prints a request body to standard output, plus static helpers that speak
 * raw HTTP over sockets to a server on localhost port 80. The service method reads the whole input
 * stream, splits it on CRLF and URL-decodes each line as UTF-8 before printing it. main runs only
 * clinet2, which sends a GET with a cookie and echoes the reply. server and server1 listen on port
 * 80, clinet posts a form to /test, and clinet1 posts a logon form and pulls out the Set-Cookie
 * value. The helpers share no state, and each one opens its own socket.
 */
package net.sylaria.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class TestServlet extends HttpServlet{


/**
 * Overrides the generic service entry point, so every HTTP method arrives here and is never passed
 * on to doGet or doPost. Nothing is written to the response.
 */
public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException
{
	InputStream is = req.getInputStream();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	int len = 0;
	byte[] temp = new byte[200];
	// Copies the body in 200-byte chunks until read returns -1. The last chunk may hold fewer than
	// 200 bytes, which is why only len bytes are written.
	while((len = is.read(temp)) != -1){
		out.write(temp, 0, len);
	}
	is.close();
	// The bytes are decoded with the platform default charset before splitting. For example, the
	// body "a=1\r\nb=%41" gives two lines, and the second prints as "b=A".
	String[] arr = new String(out.toByteArray()).split("\r\n");
	for (int i = 0; i < arr.length; i++)
	{
		// URLDecoder throws IllegalArgumentException on a malformed % escape, and that exception
		// propagates out of service.
		System.out.println(URLDecoder.decode(arr[i], "utf-8"));
	}
}


	/**
	 * Sends the given cookie exactly as written, in the Cookie header of a GET built by clinet2.
	 */
	public static void main(String[] args) throws Exception 
	{
		String url = "http://localhost/sysadmin/CodeManage.pfm";
		String cookie = "JSESSIONID=SESSION_ID_PLACEHOLDER";
		clinet2(url, cookie);
	}
	public static void server() throws Exception
	{
		ServerSocket sk = new ServerSocket(80);
		Socket ck = sk.accept();
		InputStream is = ck.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = 0;
		byte[] temp = new byte[200];
		for (int i = 0; i < 200; i++){
			System.out.print((char)is.read());
		}
		is.close();
		sk.close();
	}
	public static void server1() throws Exception
	{
		ServerSocket sk = new ServerSocket(80);
		// Accepts connections and closes each one straight away, forever. An accept failure is
		// printed and the loop goes on.
		while(true){
			Socket ck;
			try {
				ck = sk.accept();
				System.out.println("创建一个信息的连接");
				ck.close();				
			} catch (Exception e1) {
				e1.printStackTrace();
			}	
		}
	}
	private static void clinet() throws Exception
	{
		Socket ck = new Socket("localhost", 80);
		OutputStream out = ck.getOutputStream();
		out.write("POST /test HTTP/1.1\r\n".getBytes());
		out.write("accept: www/source, text/html, image/gif, image/jpeg, */*\r\nAccept-Language: zh-cn\r\nContent-Type: application/x-www-form-urlencoded\r\nAccept-Encoding: gzip, deflate\r\nUser-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; (R1 1.3))\r\nHost: localhost\r\nContent-Length: 30\r\nConnection: Keep-Alive\r\nCache-Control: no-cache\r\n".getBytes());
		// Each header line above already ends in CRLF, so this extra CR LF forms the blank line
		// that ends the header block.
		out.write(13);
		out.write(10);
		out.write("name=测试的新型\r\n\r\ndddddddddddd".getBytes());
		out.flush();
		out.close();
	}
	private static void clinet2(String url, String cookie) throws Exception
	{
		Socket ck = new Socket("localhost", 80);
		OutputStream out = ck.getOutputStream();		
		// The url goes into the request line as given, so the full absolute URL becomes the
		// request target.
		out.write(("GET " + url + " HTTP/1.1\r\n").getBytes());
		out.write(("accept: www/source; text/html; image/gif; image/jpeg; */*\r\nUser-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; (R1 1.3))\r\nHost: localhost\r\nCookie: " + cookie + "\r\n").getBytes());
		out.write(13);
		out.write(10);
		out.flush();
		InputStream in = ck.getInputStream();
		int b = 0;
		// HTTP/1.1 keeps the connection open by default, so this loop ends only when the server
		// closes it. Each byte is printed as a single char, with no charset decoding.
		while((b = in.read()) != -1)
			System.out.print((char) b);
		in.close();
	}
	private static String clinet1(String cookie0) throws Exception
	{
		byte[] data = "userid=admin&pwd=PASSWORD_PLACEHOLDER".getBytes();
		Socket ck = new Socket("localhost", 80);
		OutputStream out = ck.getOutputStream();
		String cookie = "";
		out.write("POST http://localhost/sysadmin/SystemLogon.pfm HTTP/1.1\r\n".getBytes());
		// Content-Length is taken from data.length, so it matches the bytes written below. The
		// Cookie header is added only when cookie0 is non-null.
		out.write(("accept: www/source, text/html, image/gif, image/jpeg, */*\r\nAccept-Language: zh-cn\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nAccept-Encoding: gzip, deflate\r\n"
				+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; (R1 1.3))\r\n"
				+ "Host: localhost\r\nContent-Length: " + data.length + "\r\n"  + (cookie0 != null?"Cookie: " + cookie0 + "\r\n":"") + "Cache-Control: no-cache\r\n").getBytes());
		out.write(13);
		out.write(10);
		out.write(data);
		out.flush();
		
		InputStream in = ck.getInputStream(); 
		int len = 0;
		byte[] temp = new byte[300];
		// A single read of up to 300 bytes, so only this first part of the response is searched
		// for Set-Cookie.
		len = in.read(temp);
		// Decodes all 300 bytes, including the zero bytes past len that the read did not fill.
		String _temp = new String(temp);
		int pos1 = _temp.indexOf("Set-Cookie: ");
		// Keeps the text up to the first ';' or the end of the header line. For example, "Set-Cookie: JSESSIONID=abc; Path=/"
		// gives "JSESSIONID=abc". If there is no Set-Cookie, "" is returned.
		if(pos1 != -1){
			int pos2 = _temp.indexOf(";", pos1);
			int eol = _temp.indexOf("\r\n", pos1);
			if(pos2 == -1 || (eol != -1 && eol < pos2))
				pos2 = eol != -1 ? eol : _temp.length();
			cookie = _temp.substring(pos1 + "Set-Cookie: ".length() , pos2).trim();
		}
		
		in.close();
		ck.close();
		return cookie;
	}
}
