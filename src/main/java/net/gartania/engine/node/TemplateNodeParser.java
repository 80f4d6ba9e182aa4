/*
 * Parses template text into a syntax tree whose root is a block, pulling tokens lazily from a
 * template-mode tokenizer through a small lookahead list. Recursive-descent methods build nodes
 * from the lowest precedence to the highest: or, and, comparison, additive, multiplicative, then
 * factor. Each method reads ahead with getToken and takes tokens with consume. Blocks stop at "}"
 * so that a closing brace belongs to the enclosing if branch. parse resets the tokenizer and the
 * list, so one instance can be reused for several templates in turn.
 */
package net.gartania.engine.node;

import java.util.ArrayList;

import net.gartania.engine.node.el.ASTAddNode;
import net.gartania.engine.node.el.ASTAndNode;
import net.gartania.engine.node.el.ASTAssignment;
import net.gartania.engine.node.el.ASTBlock;
import net.gartania.engine.node.el.ASTConstant;
import net.gartania.engine.node.el.ASTContact;
import net.gartania.engine.node.el.ASTDivNode;
import net.gartania.engine.node.el.ASTEQNode;
import net.gartania.engine.node.el.ASTElseIfStatement;
import net.gartania.engine.node.el.ASTElseStatement;
import net.gartania.engine.node.el.ASTGENode;
import net.gartania.engine.node.el.ASTGTNode;
import net.gartania.engine.node.el.ASTIfStatement;
import net.gartania.engine.node.el.ASTLENode;
import net.gartania.engine.node.el.ASTLTNode;
import net.gartania.engine.node.el.ASTMethod;
import net.gartania.engine.node.el.ASTModNode;
import net.gartania.engine.node.el.ASTMulNode;
import net.gartania.engine.node.el.ASTNENode;
import net.gartania.engine.node.el.ASTNotNode;
import net.gartania.engine.node.el.ASTOrNode;
import net.gartania.engine.node.el.ASTOutPut;
import net.gartania.engine.node.el.ASTSubtractNode;
import net.gartania.engine.node.el.ASTVariable;
import net.gartania.engine.node.el.SimpleNode;

/**
 * <p>
 * 编译后模板的解析器
 * </p>
 * 模板为HTML文本，其中&lt;%=名称%&gt;输出上下文中的值，&lt;% %&gt;中为脚本语句：
 * if/else if/else（语句块的{ }可以跨越多个标记，中间的文本和输出属于该语句块）、
 * print(...)、赋值 x = 表达式、方法调用 a.m(...)。单独的名称（如未定义字段的&lt;%F_x%&gt;）不输出内容。
 * 表达式与列表字段脚本相同，但!只作用于其后的一个因子。
 */
public class TemplateNodeParser extends Parser {

	/**
	 * Replaced by each parse call and read only through getToken.
	 */
	private ParserTokenManager ptm = null;

	// 0为最近消费的标记符，其后为预读的标记符
	private ArrayList tokens = new ArrayList();

	public TemplateNodeParser() {
	}

	/**
	 * 生成语法树，语法错误时抛出异常
	 */
	public SimpleNode parse(String content) throws Exception {
		ptm = new ParserTokenManager(content, true);
		tokens.clear();
		// A placeholder fills slot 0, so that index 1 is always the next unconsumed token.
		tokens.add(null);
		SimpleNode root = new ASTBlock(this, 0);
		elements(root);
		// Top-level elements stop at a "}" too, so a stray closing brace is reported here as an
		// extra token.
		Token t = getToken(1);
		if (t.kind != EOF) {
			throw error(t, "多余的标记符 " + tokenImage[t.kind]);
		}
		return root;
	}

	/**
	 * 取标记符：0为最近消费的标记符，1为下一个标记符，依此类推
	 */
	public Token getToken(int index) throws Exception {
		// Tokens are fetched only as far as the requested lookahead, so the tokenizer never runs
		// ahead of the parser's need.
		while (tokens.size() <= index) {
			tokens.add(ptm.getNextToken());
		}
		return (Token) tokens.get(index);
	}

	/**
	 * 下一个标记符为kind时消费并返回它，否则抛出异常
	 */
	private Token consume(int kind) throws Exception {
		Token t = getToken(1);
		if (t.kind != kind) {
			throw error(t, "缺少标记符 " + tokenImage[kind]);
		}
		// Dropping the old slot 0 shifts the consumed token into slot 0 and the next one into slot
		// 1.
		tokens.remove(0);
		return t;
	}

	private Exception error(Token t, String message) {
		return new Exception(ParserTokenManager.position(t.beginLine,
				t.beginColumn)
				+ message);
	}

	/**
	 * 解析元素序列，到}或文件尾为止
	 */
	private void elements(SimpleNode parent) throws Exception {
		int kind;
		// Leaves a "}" unconsumed so that block() can match it.
		while ((kind = getToken(1).kind) != EOF && kind != RBRACE) {
			parent.jjtAddChild(element());
		}
	}

	/**
	 * 文本、输出或语句
	 */
	private SimpleNode element() throws Exception {
		Token t = getToken(1);
		switch (t.kind) {
		case TEXT:
			ASTConstant text = new ASTConstant(this, TEXT);
			text.setContent(t.image, ASTConstant.CONST_TYPE_STRING);
			consume(TEXT);
			return text;
		case OUTPUT:
			ASTOutPut out = new ASTOutPut(this, OUTPUT);
			out.setVariableName(t.image);
			consume(OUTPUT);
			return out;
		case IF:
			return ifStatement();
		case PRINT:
			return printStatement();
		case IDENTIFIER:
			// A second token of lookahead tells "x = 1" apart from a bare name or a method call.
			if (getToken(2).kind == ASSIGN) {
				ASTAssignment n = new ASTAssignment(this, ASSIGN);
				n.setVariableName(t.image);
				consume(IDENTIFIER);
				consume(ASSIGN);
				n.jjtAddChild(expression());
				return n;
			}
			// A bare name or a call; as the class comment says, a bare name outputs nothing.
			return variable();
		default:
			throw error(t, "错误的语法 " + tokenImage[t.kind]);
		}
	}

	/**
	 * if (...) {...} else if (...) {...} else {...}
	 */
	private SimpleNode ifStatement() throws Exception {
		SimpleNode n = new ASTIfStatement(this, IF);
		consume(IF);
		condition(n);
		n.jjtAddChild(block());
		// The if node's children are its condition, its block, then each else-if node and finally
		// any else node.
		while (getToken(1).kind == ELSEIF) {
			SimpleNode e = new ASTElseIfStatement(this, ELSEIF);
			consume(ELSEIF);
			condition(e);
			e.jjtAddChild(block());
			n.jjtAddChild(e);
		}
		if (getToken(1).kind == ELSE) {
			SimpleNode e = new ASTElseStatement(this, ELSE);
			consume(ELSE);
			e.jjtAddChild(block());
			n.jjtAddChild(e);
		}
		return n;
	}

	private void condition(SimpleNode n) throws Exception {
		consume(LPAREN);
		n.jjtAddChild(expression());
		consume(RPAREN);
	}

	/**
	 * Since text and output tokens can sit between "{" and "}", a block may span several tags.
	 */
	private SimpleNode block() throws Exception {
		SimpleNode b = new ASTBlock(this, LBRACE);
		consume(LBRACE);
		elements(b);
		consume(RBRACE);
		return b;
	}

	/**
	 * print(a + "b" + ...)：各项按文本连接输出
	 */
	private SimpleNode printStatement() throws Exception {
		ASTOutPut out = new ASTOutPut(this, PRINT);
		consume(PRINT);
		consume(LPAREN);
		if (getToken(1).kind == RPAREN) {
			throw error(getToken(1), "print括弧内打印内容不能为空");
		}
		// Items are single factors joined only by "+". print(a + "x") builds a concat node with
		// two children, a lone item is not wrapped, and print(1*2) fails when ")" is expected at
		// "*".
		SimpleNode item = factor();
		if (getToken(1).kind == PLUS) {
			ASTContact s = new ASTContact(this, PRINT);
			s.jjtAddChild(item);
			while (getToken(1).kind == PLUS) {
				consume(PLUS);
				s.jjtAddChild(factor());
			}
			item = s;
		}
		out.jjtAddChild(item);
		consume(RPAREN);
		return out;
	}

	/**
	 * 名称（a.b为上下文中的名称“a.b”）或方法调用a.m(...)
	 */
	private SimpleNode variable() throws Exception {
		ASTVariable v = new ASTVariable(this, IDENTIFIER);
		String name = consume(IDENTIFIER).image;
		SimpleNode n = v;
		// Plain dotted names join into one name until a call appears. "a.b.c" is the variable
		// "a.b.c", "a.b.m(1)" calls m on "a.b", and "a.m().n" is rejected.
		while (getToken(1).kind == DOT) {
			consume(DOT);
			Token m = consume(IDENTIFIER);
			if (getToken(1).kind == LPAREN) {
				n = method(n, m.image);
			} else if (n == v) {
				name = name + "." + m.image;
			} else {
				throw error(m, "缺少标记符 " + tokenImage[LPAREN]);
			}
		}
		// The name is set after the loop, so a variable used as a call target still gets its full
		// dotted prefix.
		v.setVariableName(name);
		return n;
	}

	/**
	 * 方法调用：子节点0为调用对象，其后为参数
	 */
	private SimpleNode method(SimpleNode target, String name) throws Exception {
		// Child 0 is the target and the remaining children are the arguments in order; an empty
		// list leaves only the target.
		ASTMethod m = new ASTMethod(this, DOT);
		m.setMethodName(name);
		m.jjtAddChild(target);
		consume(LPAREN);
		if (getToken(1).kind != RPAREN) {
			m.jjtAddChild(expression());
			while (getToken(1).kind == COMMA) {
				consume(COMMA);
				m.jjtAddChild(expression());
			}
		}
		consume(RPAREN);
		return m;
	}

	private SimpleNode expression() throws Exception {
		SimpleNode n = andExpression();
		// Several "||" operands share one flat node, so "a||b||c" gives one OR node with three
		// children, while a single operand is returned unwrapped.
		if (getToken(1).kind == OR) {
			SimpleNode or = new ASTOrNode(this, OR);
			or.jjtAddChild(n);
			while (getToken(1).kind == OR) {
				consume(OR);
				or.jjtAddChild(andExpression());
			}
			n = or;
		}
		return n;
	}

	private SimpleNode andExpression() throws Exception {
		SimpleNode n = compareExpression();
		if (getToken(1).kind == AND) {
			SimpleNode and = new ASTAndNode(this, AND);
			and.jjtAddChild(n);
			while (getToken(1).kind == AND) {
				consume(AND);
				and.jjtAddChild(compareExpression());
			}
			n = and;
		}
		return n;
	}

	/**
	 * 比较运算，左结合
	 */
	private SimpleNode compareExpression() throws Exception {
		// Comparisons chain to the left, so "a < b == c" becomes EQ(LT(a, b), c).
		SimpleNode n = additive();
		while (true) {
			int kind = getToken(1).kind;
			SimpleNode c;
			switch (kind) {
			case LT:
				c = new ASTLTNode(this, kind);
				break;
			case LE:
				c = new ASTLENode(this, kind);
				break;
			case GT:
				c = new ASTGTNode(this, kind);
				break;
			case GE:
				c = new ASTGENode(this, kind);
				break;
			case EQ:
				c = new ASTEQNode(this, kind);
				break;
			case NE:
				c = new ASTNENode(this, kind);
				break;
			default:
				return n;
			}
			consume(kind);
			c.jjtAddChild(n);
			c.jjtAddChild(additive());
			n = c;
		}
	}

	private SimpleNode additive() throws Exception {
		SimpleNode n = term();
		int kind;
		// Left-associative, so "a - b - c" becomes Sub(Sub(a, b), c).
		while ((kind = getToken(1).kind) == PLUS || kind == MINUS) {
			SimpleNode c = (kind == PLUS) ? (SimpleNode) new ASTAddNode(this,
					kind) : new ASTSubtractNode(this, kind);
			consume(kind);
			c.jjtAddChild(n);
			c.jjtAddChild(term());
			n = c;
		}
		return n;
	}

	private SimpleNode term() throws Exception {
		SimpleNode n = factor();
		int kind;
		while ((kind = getToken(1).kind) == STAR || kind == SLASH
				|| kind == REM) {
			SimpleNode c = (kind == STAR) ? (SimpleNode) new ASTMulNode(this,
					kind) : (kind == SLASH) ? (SimpleNode) new ASTDivNode(this,
					kind) : new ASTModNode(this, kind);
			consume(kind);
			c.jjtAddChild(n);
			c.jjtAddChild(factor());
			n = c;
		}
		return n;
	}

	private SimpleNode factor() throws Exception {
		Token t = getToken(1);
		SimpleNode n = null;
		switch (t.kind) {
		case NOT:
			// NOT binds to one factor, so "!a == b" becomes EQ(NOT(a), b).
			consume(NOT);
			n = new ASTNotNode(this, NOT);
			n.jjtAddChild(factor());
			return n;
		case LPAREN:
			consume(LPAREN);
			// Parentheses add no node of their own and return the inner expression.
			n = expression();
			consume(RPAREN);
			return n;
		case IDENTIFIER:
			return variable();
		case STRING_LITERAL:
			return constant(t, ASTConstant.CONST_TYPE_STRING);
		case INTEGER_LITERAL:
			return constant(t, ASTConstant.CONST_TYPE_INT);
		case FLOATING_POINT_LITERAL:
			return constant(t, ASTConstant.CONST_TYPE_FLOAT);
		case TRUE:
		case FALSE:
			return constant(t, ASTConstant.CONST_TYPE_BOOLEAN);
		case EOF:
			throw error(t, "已经到文件尾且缺少匹配的内容");
		default:
			throw error(t, "错误的元素 " + tokenImage[t.kind]);
		}
	}

	private SimpleNode constant(Token t, int type) throws Exception {
		ASTConstant c = new ASTConstant(this, t.kind);
		c.setContent(t.image, type);
		consume(t.kind);
		return c;
	}
}
