/*
 * Turns a text template into a syntax tree: plain text becomes string constant nodes, and each <%
 * ... %> tag becomes a loop, a counter step or an output node. parse buffers the whole reader into
 * oriContent, then statement pulls tags one at a time from findToken, which also adds the text
 * before each tag to the block being built. Each DO WHILE tag opens a Fornext node whose body
 * comes from a recursive statement call that ends at the matching LOOP, and unFixedLoop counts
 * loops still open. The scan position and the line and column counters are fields shared by these
 * calls, so tokens are drawn strictly in order.
 */
package net.gartania.engine.control.unit;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Pattern;

import net.gartania.engine.common.ItemNode;
import net.gartania.engine.external.ResourceFactory;
import net.gartania.engine.node.Parser;
import net.gartania.engine.node.Token;
import net.gartania.engine.node.context.ItemContext;
import net.gartania.engine.node.el.ASTAddNode;
import net.gartania.engine.node.el.ASTAssignment;
import net.gartania.engine.node.el.ASTBlock;
import net.gartania.engine.node.el.ASTConstant;
import net.gartania.engine.node.el.ASTLTNode;
import net.gartania.engine.node.el.ASTOutPut;
import net.gartania.engine.node.el.ASTVariable;
import net.gartania.engine.node.el.Fornext;
import net.gartania.engine.node.el.Node;
import net.gartania.engine.node.el.SimpleNode;
import net.sylaria.util.StringTools;

/**
 * 负责动态栏目集合单元的解析
 *
 */
public class ItemUnitParser extends Parser
{
	/**
	 * 循环的开始标记
	 */
	private static final String strLoopStart = "DO WHILE";
	/**
	 * 循环的结构标记
	 */
	private static final String strLoopEnd = "LOOP";
	/**
	 * 循环的递增标记
	 */
	private static final String strNext = "NEXT";

	/**
	 * 待解析的原始文档
	 */
	private String oriContent = null;
	/**
	 * 循环的变量前缀
	 */
	private String varaibleName = "_item_";

	/**
	 * 语法树的根节点
	 */
	private SimpleNode node = new ASTBlock(null, 0);

	/**
	 * 没有终结的循环的标记计数
	 */
	private int unFixedLoop = 0;

	/**
	 * 开始进行解析
	 */
	public SimpleNode parse(Reader reader) throws Exception
	{
		// The whole input is buffered first because the scanner looks back over spans of it with
		// substring.
		StringBuffer sb = new StringBuffer();
		char[] temp = new char[300];
		int len = -1;
		while( (len = reader.read(temp)) != -1)
		{
			sb.append(temp, 0, len);
		}
		oriContent = sb.toString();
		return getSimpleNode();
	}

	/**
	 * 开始进行词法分析
	 */
	private SimpleNode getSimpleNode() throws Exception
	{
		node = statement(0);
		// A non-zero count means DO WHILE and LOOP tags do not pair up, so the partial tree is
		// discarded.
		if(unFixedLoop != 0)
		{
			node = null;
			throw new Exception("循环的标记个数不批配，请检查设置");
		}
		// Text after the last closing %> is never added by findToken, so it is appended to the
		// root here.
		if(prePointer < oriContent.length())
		{
			node.jjtAddChild(getHtmlTextNode(prePointer, oriContent.length()));
		}
		return node;
	}

	/**
	 * Always returns null; tokens come from findToken instead.
	 */
	public Token getToken(int index) { return null; }

	/**
	 * Scan state kept across findToken calls: index is the next character to read, prePointer the
	 * start of text not yet turned into a node, and the line and column numbers feed the error
	 * messages.
	 */
	private int index = 0;
	private int prePointer = 0; //前一次移动的指针的位置
	private int lineNumber = 1;
	private int columnNumber = 1;

	/**
	 * 取得一个语法符号
	 */
	private SimpleToken findToken(SimpleNode parentNode) throws Exception
	{
		// pointer marks where the delimiter search starts; it is reset after each line break, so
		// the regular expressions, whose dot does not match line terminators, only test text on
		// the current line.
		int pointer = index;
		SimpleToken token = null;
		char temp = '\0';

		boolean isFindToken = false;

		while(index < oriContent.length())
		{
			temp = oriContent.charAt(index);
			if(temp == '\r')
			{
				lineNumber ++; columnNumber = 1;
				pointer = index + 1;
			}
			else if(temp == '\n')
			{
				pointer = index + 1;
				// A \n right after \r is the second half of a CRLF pair that was already counted,
				// so the line count moves only once.
				if(index == 0 || oriContent.charAt(index - 1) != '\r')
				{
					lineNumber ++; columnNumber = 1;
				}
			}
			else
			{
				columnNumber ++;
				//当定位到一个标记时间
				if(Pattern.matches(".*<\\%", oriContent.substring(pointer, index + 1)))
				{
					if(isFindToken)
					{
						throw new Exception("第" + lineNumber + "行，第" + columnNumber + "字符: 定义标记<%包含错误");
					}
					else
					{
						isFindToken = true;
						pointer = index;
						// Text from prePointer up to the < is added only when non-empty; the end
						// index is exclusive, so the < itself is left out.
						if(index - 1 - prePointer > 0)
						{
							parentNode.jjtAddChild(getHtmlTextNode(prePointer, index - 1));
						}
					}
				}
				else if(Pattern.matches(".*\\%>", oriContent.substring(pointer, index + 1)))
				{
					if(isFindToken)
					{
						// pointer sits on the % of <% and index on the > of %>, so this takes
						// exactly the text between the delimiters, untrimmed; <%NEXT%> yields
						// NEXT.
						token = getToken0(oriContent.substring(pointer + 1, index - 1));
						pointer = index;
						// prePointer moves past the closing tag, and the break leaves index on the
						// > so the next call starts there.
						prePointer = index + 1;
						isFindToken = false;
						columnNumber --; // the '>' is counted again when the next call rescans it
						break;
					}
					else
					{
						throw new Exception("第" + lineNumber + "行，第" + columnNumber + "字符: 定义标记%>没有匹配的<%标记");
					}
				}
			}
			index ++;
		}
		// An empty token has type -1, which statement treats as the end of input.
		if(token != null) return token;
		else return new SimpleToken();
	}

	/**
	 * 将根据字符串的内容创建出Token
	 */
	private SimpleToken getToken0(String type)
	{
		SimpleToken token = new SimpleToken();
		// Only the start is compared for DO WHILE so that arguments such as (1,5) may follow; LOOP
		// and NEXT must match whole, ignoring case and surrounding spaces.
		if(type.trim().toUpperCase().startsWith(strLoopStart))
		{
			token.type = 2;
		}
		else if(type.trim().equalsIgnoreCase(strLoopEnd))
		{
			token.type = 3;
		}
		else if(type.trim().equalsIgnoreCase(strNext))
		{
			token.type = 4;
		}
		else if(Pattern.matches("[a-zA-Z][a-zA-Z0-9_]*.?\\.?([a-zA-Z][a-zA-Z0-9_]*)*", type.trim())
			|| Pattern.matches("(c|C)_.+", type.trim()))
		{
			token.type = 10;
		}
		token.image = type;
		return token;
	}
	/**
	 * Supplies the second constructor argument of each block built by statement, counting up from
	 * 100.
	 */
	int x = 100;
	/**
	 * 取得节点上的初始化的值
	 */
	private static int[] getInitValues(String image)
	{
		// Reads the two integers in the first (a,b) of the image: DO WHILE(2,5) gives {2,5}. A
		// missing or out-of-order bracket or comma, or a part that is not an integer, leaves that
		// value 0.
		int[] iv = new int[2];
		int pos0 = image.indexOf("(");
		int pos1 = image.indexOf(",");
		int pos2 = image.indexOf(")");

		if(pos0 != -1 && pos2 > pos1 && pos1 > pos0)
		{
			if(StringTools.isInteger(image.substring(pos0 + 1, pos1).trim()))
			{
				iv[0] = Integer.parseInt(image.substring(pos0 + 1, pos1).trim());
			}
			if(StringTools.isInteger(image.substring(pos1 + 1, pos2).trim()))
			{
				iv[1] = Integer.parseInt(image.substring(pos1 + 1, pos2).trim());
			}
		}
		return iv;
	}
	/**
	 * 封装成ASTBlock
	 */
	private SimpleNode statement(int index) throws Exception
	{
		SimpleToken token = null;
		SimpleNode currentNode = new ASTBlock(null, x ++);
		boolean isEnd = false;
		// Reads tags until a LOOP closes this block or no token is found; the parameter index
		// shadows the scan field and is the number used in loop variable names.
		while(!isEnd && (token = findToken(currentNode)).type != -1)
		{
			switch (token.type)
			{
			case 2:
			{
				// Each DO WHILE raises index by one, so the first loop in the top block uses
				// _item_1 and a loop nested in it uses _item_2.
				index ++;
				int[] iv = getInitValues(token.image);
				unFixedLoop ++;
				//设置循环节点
				Fornext loop = new Fornext(null, 11);
				//设置初始化的表达式
				ASTAssignment assi = new ASTAssignment(null, 10);
				assi.setVariableName(varaibleName + index); assi.addConstant(new Integer(iv[0]));
				loop.jjtAddChild(assi);
				//设置循环条件
				ASTLTNode lt = new ASTLTNode(null, 20);
				ASTVariable left = new ASTVariable(null, 21); 	left.setVariableName(varaibleName + index);
				lt.jjtAddChild(left);
				ASTVariable right = new ASTVariable(null, 21); //设置右边的取值范围对应的列
				// A positive upper bound is attached to a variable named after the loop, such as
				// _item_1_0 with value 3 for DO WHILE(0,3); otherwise the loop variable is
				// compared with length.
				if(iv[1] > 0) {right.setVariableName(varaibleName + index + "_0", new Integer(iv[1]));}
				else {right.setVariableName("length");}
				lt.jjtAddChild(right);
				loop.jjtAddChild(lt);
				//设置增量表达式
				ASTVariable left0 = new ASTVariable(null, 21); 	left0.setVariableName(varaibleName + index);
				ASTAddNode add = new ASTAddNode(null, 22);
				add.addConstant(1);
				add.jjtAddChild(left0);
				ASTAssignment assi0 = new ASTAssignment(null, 10);
				assi0.setVariableName(varaibleName + index); assi0.jjtAddChild(add);
				loop.jjtAddChild(assi0);
				currentNode.jjtAddChild(loop);
				// The body is built recursively and ends at the matching LOOP, which also lowers
				// unFixedLoop.
				SimpleNode node0 = statement(index);
				loop.jjtAddChild(node0);
				//为此内部的父级添加父级的游标
				ASTOutPut p = new ASTOutPut(null, 33);
				p.setVariableName("#index:" + varaibleName + index);
				// The body starts with an #index output for this loop's variable and ends with a
				// #parent: output.
				node0.insert(p, 0);
				ASTOutPut p1 = new ASTOutPut(null, 55);
				p1.setVariableName("#parent:");
				node0.jjtAddChild(p1);
				break;
			}
			case 3:
				// A LOOP with no open DO WHILE drives the count negative and ends the top block
				// early, which getSimpleNode then rejects.
				unFixedLoop --;
				isEnd = true;
				break;
			case 4:
			{
				// NEXT steps the variable named by the current index, which inside a loop body is
				// the enclosing loop's unless a DO WHILE came earlier in the same block, then
				// emits #parent: and #index outputs in that order.
				ASTVariable incLeft0 = new ASTVariable(null, 21); 	incLeft0.setVariableName(varaibleName + index);
				ASTAddNode inc = new ASTAddNode(null, 22);
				inc.addConstant(1); inc.jjtAddChild(incLeft0);
				ASTAssignment incAssi0 = new ASTAssignment(null, 10);
				incAssi0.setVariableName(varaibleName + index);
				incAssi0.jjtAddChild(inc);
				currentNode.jjtAddChild(incAssi0);
				ASTOutPut p1 = new ASTOutPut(null, 66);
				p1.setVariableName("#parent:");
				currentNode.jjtAddChild(p1);
				ASTOutPut p = new ASTOutPut(null, 77);
				p.setVariableName("#index:" + varaibleName + index);
				currentNode.jjtAddChild(p);
				break;
			}
			case 10:
				// The trimmed tag text is the name the output node is given.
				ASTOutPut vs = new ASTOutPut(null, 1300); vs.setVariableName(token.image.trim());
				currentNode.jjtAddChild(vs);
				break;
			default:
				break;
			}
		}
		return currentNode;
	}

	/**
	 * 取得html文本内容信息
	 */
	private Node getHtmlTextNode(int start, int end)
	{
		// end is exclusive; the slice becomes a string constant node.
		ASTConstant html = new ASTConstant(null, 44);
		html.setContent(oriContent.substring(start, end), ASTConstant.CONST_TYPE_STRING);
		return html;
	}

	/**
	 * Tag text between the delimiters and its kind: 2 DO WHILE, 3 LOOP, 4 NEXT, 10 output name, -1
	 * none found.
	 */
	class SimpleToken
	{
		String image;
		int type = -1;
	}

	private static ItemNode getItemNode()
	{
		// Builds a fixed two-level tree, a root with two children that each hold one child, used
		// as test data by main.
		ItemNode node = new ItemNode();

		ItemNode node1 = new ItemNode();
		node1.setName("测试1");
		ItemNode node2 = new ItemNode();
		node2.setName("政府工作");
		ItemNode node21 = new ItemNode();
		node21.setName("子目录");
		node2.add(node21);
		node.add(node1);
		node.add(node2);
		ItemNode node11 = new ItemNode();
		node11.setName("子目录0");
		node1.add(node11);
		node.setName("根节点");
		return node;
	}

	private static ItemNode getItemNode0(String id) throws Exception
	{
		Connection conn = null;
		try
		{
			// Loads the MySQL driver, opens a connection to a local test database and asks
			// ResourceFactory for a node by id; the connection is closed in finally, and errors
			// from closing are ignored.
			Class.forName("org.gjt.mm.mysql.Driver");
			conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/test?useUnicode=true&characterEncoding=GBK",
			"root", "PASSWORD");
			new ItemNode();
			ResourceFactory rf = new ResourceFactory(); rf.setConnection(conn);
			return rf.getTopNode(id, null, 0, 2);
		}
		catch(Exception ex) { throw ex; }
		finally {if(conn != null) try{conn.close();}catch(Exception e){}}
	}

	/**
	 * for test
	 */
	public static void main(String[] args) throws Exception
	{
		// Parses a local file, renders the tree against the fixed test tree in GBK and prints the
		// result.
		FileReader file = new FileReader("d:\\test.txt");
		SimpleNode node = new ItemUnitParser().parse(file);

		ItemContext context = new ItemContext(getItemNode(), null);

		StringWriter writer = new StringWriter();
		node.render(context, writer, "GBK");
		System.out.println(writer.toString());
	}
}
