/*
 * Turns the text of a query-list column expression into a tree of SimpleNode objects that render
 * can later evaluate. parse builds a ParserTokenManager over the trimmed text, records the list
 * and the position of the column being defined, then fills the root block through
 * sequenceStatement. Statements (if/else-if/else, print, assignment) are parsed by recursive
 * descent. Expressions descend through or, and, comparison, additive, multiplicative and factor
 * levels, so lower levels bind tighter. All methods share a one-token lookahead in currentToken,
 * and column references are resolved to list positions at parse time and baked into variable names
 * such as "value:3".
 */
package net.gartania.engine.node;

import java.io.FileReader;
import java.io.StringWriter;

import net.gartania.engine.ListObject;
import net.gartania.engine.node.context.QueryListContext;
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
 * 列表字段表达式解析器
 */
public class ListFieldParser implements I_ParserConstant {
	/**
	 * Created once per instance and filled by parse, so a second parse on the same instance
	 * appends to the same tree; one parser per expression keeps trees separate.
	 */
	private SimpleNode node = new ASTBlock(null,0);//定义标记符树根节点
	/**
	 * One-token lookahead; null means the next token has not been read yet, so getCurrentToken
	 * pulls it from ptm.
	 */
	private Token currentToken = null;//当前token
	private ListObject list = null; //列表对像
	/**
	 * Stays -1 when the id is not found; factor compares resolved indexes against it to choose
	 * "link:" over "field:".
	 */
	private int listIndex = -1;//列表字段顺序索引位置
	/**
	 * Used only to enrich error messages; stays null when the id is not found.
	 */
	private String fieldName = null;//列表字段名
	private ParserTokenManager ptm = null;//标记符管理类
	
	/** 生成语法树
	 */
	public SimpleNode parse(String content,ListObject list,String  listFieldId)throws Exception{
		ptm = new ParserTokenManager(content.trim());
		this.list = list;
		// Must run before sequenceStatement because factor and the error messages read listIndex
		// and fieldName.
		listIndex = findFieldIndex(list,listFieldId);
		sequenceStatement(node);
		return node;
	}
	
	/** 按列表字段ID查字段的索引号
	 * @param list
	 * @param listFieldId
	 */
	private int findFieldIndex(ListObject list,String listFieldId){
		for(int i = 0; i<list.length(); i++){
			// Ids are compared as text, so listFieldId must be the decimal form, e.g. "12" matches
			// an id of 12; the first match wins.
			if (listFieldId.equals(list.get(i).getListFieldId()+"")){
				this.fieldName = list.get(i).getListItemName();
				return i;
			}
		}
		return -1;
	}
	
	/** 检查名称是否存在（包括别名和正常名称），计算解析列表字段
	 */
	private int findFieldIndexByName(String name)throws Exception{
		// Item names are searched first and aliases of entries with field id 0 only if no name
		// matched, so a name matching both resolves to the item name; two matches at the same
		// stage throw because the reference would be ambiguous.
		int x = -1;
		for(int i =0; i<list.length(); i++){
			if (name.equals(list.get(i).getListItemName())){
				if (x != -1) throw new Exception("查询列表["+"ID:"+list.getId()+"]列名[" + list.get(i).getListItemName() + "]存在重复的标题名称，不能引用");
				x = i;
			}
		}
		if (x == -1){
			for(int i =0; i<list.length(); i++){
				if (list.get(i).getField_Id() == 0){//找聚合字段
					if (list.get(i).getFieldAlias().equals(name)){
						if (x != -1) throw new Exception("查询列表["+"ID:"+list.getId()+"]列名[" + list.get(i).getListItemName() + "]存在重复的字段别名，不能引用");
						x = i;
					}
				}
			}
		}
		if (x == -1){
			// The message names the column being defined when listIndex is known, and leaves that
			// part empty otherwise.
			throw new Exception("查询列表["+"ID:"+list.getId()+"]列名[" + ((listIndex >= 0) ? list.get(listIndex).getListItemName() : "") + "]引用的名称[" + name + "]不存在");
		}
		return x;
	}
	
	public Token getToken(int index){
		return null;
	}

	
	/** 解析逻辑格式
	 */
	private SimpleNode expression() throws Exception{
		// Entry point of the expression grammar; OR has the lowest precedence.
		return logicOrExpression();
	}
	
	/** 解析逻辑或格式
	 */
	private SimpleNode logicOrExpression() throws Exception{
		SimpleNode n = logicAndExpression();
		Token t = null;
		// The OR node is only built when an OR follows, and it is n-ary: a || b || c gives one
		// ASTOrNode with three children, not nested binary nodes.
		if (n != null && (t=getCurrentToken()).kind == OR){
			SimpleNode l = new ASTOrNode(OR);
			l.jjtAddChild(n);
			n = l;
			while((t=getCurrentToken()).kind == OR){
				consumeToken(OR);
				n.jjtAddChild(logicAndExpression());
			}
		}
		return n;
	}
	
	/** 解析逻辑与格式
	 */
	private SimpleNode logicAndExpression() throws Exception{
		SimpleNode n = simpleExpression();
		Token t = null;
		// Same flattening for AND; since logicOrExpression calls this, a || b && c becomes Or(a,
		// And(b, c)).
		if (n != null && (t=getCurrentToken()).kind == AND){
			SimpleNode l = new ASTAndNode(AND);
			l.jjtAddChild(n);
			n = l;
			while((t=getCurrentToken()).kind == AND){
				consumeToken(AND);
				n.jjtAddChild(simpleExpression());
			}
		}
		return n;
	}
	
	/** 比较运算解析
	 */
	private SimpleNode simpleExpression() throws Exception{
		SimpleNode n = plus();
		Token t = null;
		boolean isEnd = false;
		// Comparisons are left-associative: each operator wraps the tree built so far as its left
		// child and then requires a right operand, so a < b == c builds EQ(LT(a, b), c). The loop
		// ends at the first non-comparison token, which stays unconsumed for the caller.
		if (n != null){
			while(!isEnd){
				t = getCurrentToken();
				switch(t.kind){
					case LT:
						SimpleNode m0 = new ASTLTNode(LT);
						consumeToken(LT);
						m0.jjtAddChild(n);
						n = m0;
						SimpleNode right0 = plus();
						if (right0 == null){
							throw new Exception("逻辑<运算符缺少右侧的表达式");
						}
						n.jjtAddChild(right0);
						break;
					case LE:
						SimpleNode m1 = new ASTLENode(LE);
						consumeToken(LE);
						m1.jjtAddChild(n);
						n = m1;
						SimpleNode right1 = plus();
						if (right1 == null){
							throw new Exception("逻辑<=运算符缺少右侧的表达式");
						}
						n.jjtAddChild(right1);
						break;
					case GT:
						SimpleNode m2 = new ASTGTNode(GT);
						consumeToken(GT);
						m2.jjtAddChild(n);
						n = m2;
						SimpleNode right2 = plus();
						if (right2 == null){
							throw new Exception("逻辑>运算符缺少右侧的表达式");
						}
						n.jjtAddChild(right2);
						break;
					case GE:
						SimpleNode m3 = new ASTGENode(GE);
						consumeToken(GE);
						m3.jjtAddChild(n);
						n = m3;
						SimpleNode right3 = plus();
						if (right3 == null){
							throw new Exception("逻辑>=运算符缺少右侧的表达式");
						}
						n.jjtAddChild(right3);
						break;
					case EQ:
						SimpleNode m4 = new ASTEQNode(EQ);
						consumeToken(EQ);
						m4.jjtAddChild(n);
						n = m4;
						SimpleNode right4 = plus();
						if (right4 == null){
							throw new Exception("逻辑==运算符缺少右侧的表达式");
						}
						n.jjtAddChild(right4);
						break;
					case NE:
						SimpleNode m5 = new ASTNENode(NE);
						consumeToken(NE);
						m5.jjtAddChild(n);
						n = m5;
						SimpleNode right5 = plus();
						if (right5 == null){
							throw new Exception("逻辑!=运算符缺少右侧的表达式");
						}
						n.jjtAddChild(right5);
						break;
					default:isEnd = true;
				}
			}
		}
		return n;
	}
	
	
	/** 加法解析
	 */
	private SimpleNode plus() throws Exception{
		SimpleNode n = term();
		Token t = null;
		boolean isEnd = false;
		// Left-associative, so a - b + c builds Add(Subtract(a, b), c) and evaluates left to
		// right; a missing right operand throws.
		if (n != null){
			while(!isEnd){
				t = getCurrentToken();
				switch(t.kind){
					case PLUS:
						SimpleNode m = new ASTAddNode(PLUS);
						consumeToken(PLUS);
						m.jjtAddChild(n);
						n = m;
						SimpleNode right0 = term();
						if (right0 == null){
							throw new Exception("加法运算缺少右侧的表达式");
						}
						n.jjtAddChild(right0);
						break;
					case MINUS:
						SimpleNode d = new ASTSubtractNode(MINUS);
						consumeToken(MINUS);
						d.jjtAddChild(n);
						n = d;
						SimpleNode right1 = term();
						if (right1 == null){
							throw new Exception("减法运算缺少右侧的表达式");
						}
						n.jjtAddChild(right1);
						break;
					default:isEnd = true;
				}
			}
		}
		return n;
	}
	
	/** 乘法解析
	 */
	private SimpleNode term() throws Exception{
		SimpleNode n = factor();
		Token t = null;
		boolean isEnd = false;
		// Binds tighter than plus, so a + b * c becomes Add(a, Mul(b, c)); a % b / c becomes
		// Div(Mod(a, b), c).
		if (n != null){
			while(!isEnd){
				t = getCurrentToken();
				switch(t.kind){
					case STAR:
						SimpleNode m = new ASTMulNode(STAR);
						consumeToken(STAR);
						m.jjtAddChild(n);
						n = m;
						SimpleNode right0 = factor();
						if (right0 == null){
							throw new Exception("乘法运算缺少右侧的表达式");
						}
						n.jjtAddChild(right0);
						break;
					case SLASH:
						SimpleNode d = new ASTDivNode(SLASH);
						consumeToken(SLASH);
						d.jjtAddChild(n);
						n = d;
						SimpleNode right1 = factor();
						if (right1 == null){
							throw new Exception("除法运算缺少右侧的表达式");
						}
						n.jjtAddChild(right1);
						break;
					case REM:
						SimpleNode mod = new ASTModNode(16);
						consumeToken(REM);
						mod.jjtAddChild(n);
						n = mod;
						SimpleNode right2 = factor();
						if (right2 == null){
							throw new Exception("模除运算缺少右侧的表达式");
						}
						n.jjtAddChild(right2);
						break;
					default:isEnd = true;
				}
			}
		}
		return n;
	}

	/** 查列表字段的顺序索引号
	 * @param fieldAlias
	 */
	private int findListFieldIndex(String fieldAlias) throws Exception{
		// Names without an underscore are looked up as item names or aggregate aliases. With an
		// underscore only the first one becomes a dot, so "t_name" is matched against the alias
		// "t.name" and "a_b_c" against "a.b_c"; the first matching alias wins and duplicates are
		// not checked here.
		if (fieldAlias.indexOf("_") == -1){
			return findFieldIndexByName(fieldAlias);//普通列名
		}else {
			int index = -1;
			String _fieldAlias = fieldAlias.replaceFirst("_",".");
			for(int i=0; i<list.length(); i++){
				if (list.get(i).getFieldAlias().equals(_fieldAlias)){
					index = i;
					break;
				}
			}
			if (index == -1)
			throw new Exception("查询列表["+"ID号："+list.getId()+"]"+((fieldName != null)? "，["+fieldName +"]列的" : "") + fieldAlias+"对应的查询列表字段不存在，如果是删除定义请检查是否定义了链接参数");
			return index;
		}
	}
	
	/** 按标记类型消费名称标记符
	 * @param type
	 */
	private void consume0(int type) throws Exception{
		// Bracketed references may be a bare identifier or a quoted string; any other kind is
		// consumed as STRING_LITERAL and fails with a missing-token error.
		if (type ==  IDENTIFIER){
			consumeToken(IDENTIFIER);
		}else{
			consumeToken(STRING_LITERAL);
		}
	}
	
	/** 基本解析
	 */
	private SimpleNode factor() throws Exception{
		Token t = getCurrentToken();
		SimpleNode n = null;
		switch(t.kind){
			case NOT:
				consumeToken(NOT);
				n = new ASTNotNode(NOT);
				// NOT takes a whole expression, not just the next factor, so !a && b parses as
				// Not(And(a, b)).
				n.jjtAddChild(expression());
			break;
			case STRING_LITERAL:
				n = new ASTConstant(STRING_LITERAL);
				((ASTConstant)n).setContent(t.image,ASTConstant.CONST_TYPE_STRING);
				consumeToken(STRING_LITERAL);
			break;
			case INTEGER_LITERAL:
				n = new ASTConstant(INTEGER_LITERAL);
				((ASTConstant)n).setContent(t.image,ASTConstant.CONST_TYPE_INT);
				consumeToken(INTEGER_LITERAL);
			break;
			case FLOATING_POINT_LITERAL:
				n = new ASTConstant(FLOATING_POINT_LITERAL);
				((ASTConstant)n).setContent(t.image,ASTConstant.CONST_TYPE_FLOAT);
				consumeToken(FLOATING_POINT_LITERAL);
			break;
			case LPAREN:
				consumeToken(LPAREN);
				// Parentheses restart at the lowest precedence, so (a + b) * c builds Mul(Add(a,
				// b), c).
				n  = expression();
				consumeToken(RPAREN);
			break;
			case IDENTIFIER:
				n = new ASTVariable(IDENTIFIER);
				// The keywords value, tvalue, field, code, url, cname, opsn, opsc and user are
				// recognised by identifier text and take a bracketed argument; any other
				// identifier becomes a plain variable.
				if (t.image.equals("value")){
					consumeToken(IDENTIFIER);
					consumeToken(LBRACKET);
					t = getCurrentToken();
					// The reference is resolved while still in the lookahead and only then
					// consumed: value[price] with "price" at position 2 becomes "value:2".
					int index = findListFieldIndex(t.image);
					((ASTVariable)n).setVariableName("value:"+index);
					consume0(t.kind);
					consumeToken(RBRACKET);
				}else if (t.image.equals("tvalue")){
					consumeToken(IDENTIFIER);
					consumeToken(LBRACKET);
					t = getCurrentToken();
					int index = findListFieldIndex(t.image);
					((ASTVariable)n).setVariableName("tvalue:"+index);
					consume0(t.kind);
					consumeToken(RBRACKET);
				}else if (t.image.equals("field")){
					consumeToken(IDENTIFIER);
					consumeToken(LBRACKET);
					t = getCurrentToken();
					int index = findListFieldIndex(t.image);
					// A reference to the column being defined is tagged "link:", e.g. with
					// listIndex 4, field[x] resolving to 4 yields "link:4" while one resolving to
					// 1 yields "field:1".
					if (index == this.listIndex)
						((ASTVariable)n).setVariableName("link:"+index);
					else
						((ASTVariable)n).setVariableName("field:"+index);
					consume0(t.kind);
					consumeToken(RBRACKET);
				}else if (t.image.equals("code")){
					consumeToken(IDENTIFIER);
					consumeToken(LBRACKET);
					t = getCurrentToken();
					int index = findListFieldIndex(t.image);
					((ASTVariable)n).setVariableName("code:"+index);
					consume0(t.kind);
					consumeToken(RBRACKET);
				}else if (t.image.equals("url")){
					consumeToken(IDENTIFIER);
					consumeToken(LBRACKET);
					t = getCurrentToken();
					int index = findListFieldIndex(t.image);
					((ASTVariable)n).setVariableName("url:"+index);
					consume0(t.kind);
					consumeToken(RBRACKET);
				}else if (t.image.equals("cname")){
					consumeToken(IDENTIFIER);
					consumeToken(LBRACKET);
					t = getCurrentToken();
					consume0(t.kind);
					consumeToken(DOT);
					Token t0 = getCurrentToken();
					consume0(t0.kind);
					consumeToken(SLASH);
					Token t1 = getCurrentToken();
					consume0(t1.kind);
					
					// The argument is read as three pieces around a dot and a slash, as in
					// a.ddd/xxx_yyy, and rebuilt as text.
					String exp = t.image + "." + t0.image + "/" + t1.image;
					int pos1 = exp.indexOf("/");
					if (pos1 == -1)
						throw new Exception("数据字典表达式格式错误："+exp+"，正确格式：a.ddd/xxx_yyy" );
					// Only the part after the slash is resolved as a column, so a.ddd/xxx_yyy
					// becomes "cname:a.ddd/" plus the index of the alias xxx.yyy.
					int index = findListFieldIndex(exp.substring(pos1 + 1));
					((ASTVariable)n).setVariableName("cname:"+t.image + "." + t0.image + "/" + index);
					consumeToken(RBRACKET);
				}else if (t.image.equals("opsn") || t.image.equals("opsc")){
					// Keeps the keyword so both forms share one branch and the name is prefixed
					// with opsn or opsc.
					String c = t.image;
					consumeToken(IDENTIFIER);
					consumeToken(LBRACKET);
					t = getCurrentToken();
					consume0(t.kind);
					consumeToken(DOT);
					Token t0 = getCurrentToken();
					consume0(t0.kind);
					consumeToken(SLASH);
					Token t1 = getCurrentToken();
					consume0(t1.kind);
					
					String exp = t.image + "." + t0.image + "/" + t1.image;
					int pos1 = exp.indexOf("/");
					if (pos1 == -1)
						throw new Exception("数据字典表达式格式错误："+exp+"，正确格式：a.ddd/xxx_yyy" );
					int index = findListFieldIndex(exp.substring(pos1 + 1));
					((ASTVariable)n).setVariableName(c+":"+t.image + "." + t0.image + "/" + index);
					consumeToken(RBRACKET);
				}else if (t.image.equals("user")){
					consumeToken(IDENTIFIER);
					consumeToken(LBRACKET);
					t = getCurrentToken();
					((ASTVariable)n).setVariableName("user:"+t.image);
					consumeToken(IDENTIFIER);
					consumeToken(RBRACKET);
				}else{
					((ASTVariable)n).setVariableName(t.image);
					consumeToken(IDENTIFIER);
					Token t1 =getCurrentToken();
					// A following dot turns the plain variable into the target of a method call.
					if(t1.kind == DOT){//后跟方法调用
						n = method(n);
					}
				}
			break;
		
			default:
				// Any other token is rejected; kinds of zero or less are reported as end of input.
				if (t.kind > 0) throw new Exception("错误的元素 "+tokenImage[t.kind]);
				else if(t.kind <= 0) throw new Exception("已经到文件尾且缺少匹配的内容");
				else break;
		}
		return n;
	}
	
	
	/** 解析#方法调用
	 */
	private SimpleNode method(SimpleNode n)throws Exception{
		ASTMethod method = new ASTMethod(0);
		// The first child is the target; the arguments follow in source order.
		method.jjtAddChild(n);
		consumeToken(DOT);//去掉#
		Token t0 = getCurrentToken();
		if (t0.kind == IDENTIFIER)
			method.setMethodName(t0.image);
		consumeToken(IDENTIFIER);
		consumeToken(LPAREN);
		Token t = null;
		// Arguments are parsed with factor, not expression, so an argument such as a + b needs
		// parentheses; commas between arguments are optional and the loop stops at the first
		// RPAREN.
		while((t=getCurrentToken()) != null){
			if (t.kind == RPAREN) break;
			SimpleNode n1 = factor();
			method.jjtAddChild(n1);
			Token t1 =getCurrentToken();
			if(t1.kind ==COMMA) consumeToken(COMMA);
		}
		consumeToken(RPAREN);
		return method;
	}
	
	/** 解析$if条件语法
	 */
	private SimpleNode ifStatement() throws Exception {
		Token t = null;
		// Children are the condition, the then-block, then any else-if nodes and at most one else
		// node, in source order.
		SimpleNode n = new ASTIfStatement(IF);
		consumeToken(IF);
		consumeToken(LPAREN);
		n.jjtAddChild(expression());
		consumeToken(RPAREN);
		consumeToken(LBRACE);
		SimpleNode bk1 = new ASTBlock(null, 0);
		n.jjtAddChild(bk1);
		sequenceStatement(bk1);
		consumeToken(RBRACE);
		// The loop stops right after an else, so an else-if written after it is left for the
		// enclosing statement list.
		for (t = getCurrentToken(); ((t.kind == ELSE) || (t.kind == ELSEIF)); t=getCurrentToken()){
			if (t.kind == ELSE){
				n.jjtAddChild(elseStatement());
				break;
			}else if (t.kind == ELSEIF){
				n.jjtAddChild(elseIfStatement());
			}else break;
		}//end for
		return n;
	}
	
	/** 解析 $else if
	 */
	private SimpleNode elseIfStatement() throws Exception{
		SimpleNode n = new ASTElseIfStatement(ELSEIF);
		consumeToken(ELSEIF);
		consumeToken(LPAREN);
		// Children are the condition and then the block, the same layout as the if node.
		n.jjtAddChild(expression());
		consumeToken(RPAREN);
		consumeToken(LBRACE);
		SimpleNode bk1 = new ASTBlock(null, 0);
		n.jjtAddChild(bk1);
		sequenceStatement(bk1);
		consumeToken(RBRACE);
		return n;
	}
	
	/** 解析 $else 语法
	 */
	private SimpleNode elseStatement() throws Exception{
		SimpleNode n = new ASTElseStatement(ELSE);
		consumeToken(ELSE);
		consumeToken(LBRACE);
		SimpleNode bk1 = new ASTBlock(null, 0);
		// The only child is the block; there is no condition.
		n.jjtAddChild(bk1);
		sequenceStatement(bk1);
		consumeToken(RBRACE);
		return n;
	}
	


	/** 解析$A = 2变量
	 */
	private SimpleNode assignStatement() throws Exception{
		ASTAssignment n = new ASTAssignment(ASSIGN);
		// Names starting with L_ refer to columns by name: L_Total with "Total" at position 1
		// becomes "L_1"; other names are kept as written.
		if (currentToken.image.startsWith("L_")){
			int x = findFieldIndexByName(currentToken.image.substring(2));
			n.setVariableName("L_"+x);
		}else{
			n.setVariableName(currentToken.image);
		}
		// statement sends every identifier here, so a statement beginning with an identifier must
		// be an assignment.
		consumeToken(IDENTIFIER);
		consumeToken(ASSIGN);
		n.jjtAddChild(expression());
		return n;
	}
	
	/** 解析print语法
	 */
	private SimpleNode printStatement() throws Exception{
		Token t = null;
		ASTOutPut out = new ASTOutPut(PRINT);
		ASTContact s = new ASTContact(PRINT);
		boolean isEnd = false;
		// The concatenation node is out's first child, and each parsed piece is also added to out
		// directly after it.
		out.jjtAddChild(s);
		consumeToken(PRINT);
		consumeToken(LPAREN);
		while(!isEnd){
			SimpleNode n = null;
			t = getCurrentToken();
			switch(t.kind){
				case IDENTIFIER:
					// Identifiers go through factor so keyword forms such as value[...] and method
					// calls work inside print.
					n = factor();s.jjtAddChild(n);
				break;
				case STRING_LITERAL:
					n = new ASTConstant(STRING_LITERAL);
					((ASTConstant)n).setContent(t.image,ASTConstant.CONST_TYPE_STRING);
					consumeToken(STRING_LITERAL);
					s.jjtAddChild(n);
				break;
				case INTEGER_LITERAL:
					n = new ASTConstant(INTEGER_LITERAL);
					((ASTConstant)n).setContent(t.image,ASTConstant.CONST_TYPE_INT);
					consumeToken(INTEGER_LITERAL);
					s.jjtAddChild(n);
				break;
				case FLOATING_POINT_LITERAL:
					n = new ASTConstant(FLOATING_POINT_LITERAL);
					((ASTConstant)n).setContent(t.image,ASTConstant.CONST_TYPE_FLOAT);
					consumeToken(FLOATING_POINT_LITERAL);
					s.jjtAddChild(n);
				break;
				default:
					if (t.kind > 0){
						if (t.kind== RPAREN)
							throw new Exception("print括弧内打印内容不能为空");
						else
							throw new Exception("错误的打印元素 "+tokenImage[t.kind]);
					}
					else if(t.kind <= 0) throw new Exception("已经到文件尾且缺少匹配的内容");
					else break;
			}//switch
			// Pieces are joined only by +, so print("a" + value[x]) yields two pieces; any other
			// token ends the list and must be the closing parenthesis.
			if ((t = getCurrentToken()).kind != PLUS) isEnd = true;
			else consumeToken(PLUS);
			if (n != null) out.jjtAddChild(n);
		}
		consumeToken(RPAREN);

		return out;
	}
	
	/** 获取缓冲区token
	 */
	private Token getCurrentToken() throws Exception {
		// Repeated calls return the same token until consumeToken clears it, which is what lets
		// every method peek without consuming.
		if (currentToken == null) currentToken = ptm.getNextToken();
		return currentToken;
	}
	
	/** 语句块解折
	 */
	public SimpleNode statement() throws Exception {
		Token t = getCurrentToken();
		SimpleNode n = null;
		// Returns null at a closing brace or end of input so sequenceStatement knows the list is
		// over; the brace stays unconsumed for the enclosing if, else-if or else to consume.
		switch(t.kind){
			case IF :
				n = ifStatement();
			break;
			case PRINT :
				n = printStatement();
			break;
			case IDENTIFIER :
				n = assignStatement();
			break;
			case RBRACE:break;
			default :
				// Unlisted tokens of positive kind are errors; kinds of zero or less fall through
				// and return null as end of input.
				if (t.kind > 0) throw new Exception("错误的语法 " + tokenImage[t.kind]);
				
		}//end switch statement
		return n;
	}//END   public SimpleNode statement() throws Exception
	
	
	/** 语句列表顺序解析
	 * @param currentNode
	 */
	private void sequenceStatement(SimpleNode currentNode) throws Exception {
		SimpleNode node0 = statement();
		boolean isEnd = false;
		if (currentNode != null)
			currentNode.jjtAddChild(node0);
			// Keeps adding statements to currentNode in order until statement returns null.
			while (!isEnd) {
				SimpleNode tempNode = statement();
				if (tempNode != null)
					currentNode.jjtAddChild(tempNode);
				else
					isEnd = true;
			}
	}//END private void sequenceStatement(SimpleNode currentNode) throws Exception {
	
	/** 当前Token类型与tokenType一致时消费该Token，否则抛出异常
	 */
	private void consumeToken(int tokenType) throws Exception {
		Token t = getCurrentToken();
		// On a mismatch the token stays in the lookahead and the message names the expected token.
		if (t.kind != tokenType)
			throw new Exception("缺少标记符 " + tokenImage[tokenType] + " ");
		// Clearing the lookahead is what advances; the next getCurrentToken reads the following
		// token.
		currentToken = null;
	}//END   private void consumeToken(int tokenType) throws Exception {
	
	
	/**
	 * Reads a whole text file in 300-char chunks, parses it, renders the tree into a StringWriter
	 * with a fresh context and prints the result.
	 */
	private static void test()throws Exception{
		FileReader reader = new FileReader("d:\\test.txt");
		char[] buf = new char[300];
		int len=-1;
		StringBuffer temp = new StringBuffer();
		while((len=reader.read(buf))!=-1){
			temp.append(buf, 0, len);
		}
		StringWriter r = new StringWriter();
		QueryListContext q = new QueryListContext(null,null,null);
		SimpleNode n = new ListFieldParser().parse(temp.toString(),null,"");
		n.render(q, r, "GBK");
		System.out.println(r.toString());
	}
	public static void main(String[] args)throws Exception{
		// Runs test so the parser can be exercised from the command line.
		test();
	}

}
