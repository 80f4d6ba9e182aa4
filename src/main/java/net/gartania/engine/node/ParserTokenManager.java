/*
 * Turns template or script text into Token objects one at a time for the parsers. In template mode
 * it alternates between text, which yields TEXT and OUTPUT tokens, and script, which yields
 * operators, literals, keywords and identifiers. It switches modes on the tag delimiters. pos,
 * line and column move together only through advance(), so every token and error message carries
 * the right 1-based position.
 */
package net.gartania.engine.node;

/**
 * <p>
 * 模板语言的词法分析
 * </p>
 * 列表字段脚本整体是脚本；模板文本中只有&lt;% %&gt;之间是脚本，其余为文本（TEXT），
 * &lt;%=名称%&gt;为输出标记（OUTPUT）。到达内容尾部后每次都返回EOF标记。
 */
public class ParserTokenManager implements I_ParserConstant {

	private String content = null;

	private int pos = 0;

	private int line = 1;

	private int column = 1;

	// 是否为模板文本（以文本开始）
	private boolean template = false;

	// 当前是否在脚本内
	private boolean inScript = true;

	// 最近一个<%的位置，用于未结束标记的错误信息
	private int tagLine = 0;

	private int tagColumn = 0;

	/**
	 * 按脚本解析内容
	 */
	public ParserTokenManager(String content) {
		// Script mode starts inside script and never leaves it, so the whole content is tokenized
		// as script.
		this(content, false);
	}

	/**
	 * @param template
	 *            为true时内容为模板文本，脚本只在&lt;% %&gt;之间
	 */
	ParserTokenManager(String content, boolean template) {
		this.content = content;
		this.template = template;
		// Template text starts outside any script.
		this.inScript = !template;
	}

	/**
	 * 取下一个标记符
	 */
	public Token getNextToken() throws Exception {
		while (true) {
			if (!inScript) {
				if (pos >= content.length()) {
					return new Token(EOF, "", line, column);
				}
				// The output tag is checked before the plain script opener because "<%" is a
				// prefix of "<%=". For example, "<%= name %>" yields OUTPUT with the image "name".
				if (content.startsWith("<%=", pos)) {
					int end = content.indexOf("%>", pos + 3);
					if (end == -1) {
						throw new Exception(position(line, column)
								+ "输出标记<%=缺少结束的%>");
					}
					Token t = new Token(OUTPUT, content.substring(pos + 3, end)
							.trim(), line, column);
					// Moves past the closing "%>" so that the next call starts on the following
					// text.
					advance(end + 2 - pos);
					return t;
				}
				if (content.startsWith("<%", pos)) {
					tagLine = line;
					tagColumn = column;
					advance(2);
					inScript = true;
					// Loops back to read the first script token in the same call.
					continue;
				}
				// Text runs up to the next "<%" or to the end. For example, "ab<%x%>" first yields
				// TEXT "ab".
				int end = content.indexOf("<%", pos);
				if (end == -1) {
					end = content.length();
				}
				Token t = new Token(TEXT, content.substring(pos, end), line,
						column);
				advance(end - pos);
				return t;
			}
			// 跳过空白
			while (pos < content.length()
					&& " \t\r\n\f".indexOf(content.charAt(pos)) != -1) {
				advance(1);
			}
			if (pos >= content.length()) {
				// Reaching the end while still inside script in template mode means a tag was
				// never closed, and the error points at where that tag opened.
				if (template) {
					throw new Exception(position(tagLine, tagColumn)
							+ "标记<%缺少结束的%>");
				}
				return new Token(EOF, "", line, column);
			}
			// Checked before operators, since "%" and ">" would otherwise be read as REM and GT.
			if (template && content.startsWith("%>", pos)) {
				advance(2);
				inScript = false;
				continue;
			}
			// A new opener while still in script means the previous tag was not closed.
			if (template && content.startsWith("<%", pos)) {
				throw new Exception(position(tagLine, tagColumn)
						+ "标记<%缺少结束的%>");
			}
			return scriptToken();
		}
	}

	/**
	 * 取脚本中的一个标记符
	 */
	private Token scriptToken() throws Exception {
		// The start position is saved before any advance, so the token reports where it began.
		int l = line, c = column;
		char ch = content.charAt(pos);
		if (ch == '"') {
			return stringLiteral();
		}
		// A leading dot counts as a number only when a digit follows, so ".5" is a number but a
		// lone "." is DOT.
		if (isDigit(pos) || (ch == '.' && isDigit(pos + 1))) {
			return number();
		}
		if (Character.isLetter(ch) || ch == '_') {
			int end = wordEnd(pos);
			String word = content.substring(pos, end);
			int kind = IDENTIFIER;
			if (word.equals("if")) {
				kind = IF;
			} else if (word.equals("else")) {
				kind = ELSE;
				// else后跟if为一个else if标记
				int p = end;
				while (p < content.length()
						&& " \t\r\n".indexOf(content.charAt(p)) != -1) {
					p++;
				}
				// "else", optional whitespace and a whole-word "if" become one ELSEIF token with
				// the image "else if". "else iffy" stays ELSE, because wordEnd does not stop two
				// characters after p.
				if (content.startsWith("if", p) && wordEnd(p) == p + 2) {
					kind = ELSEIF;
					word = "else if";
					end = p + 2;
				}
			} else if (word.equals("true")) {
				kind = TRUE;
			} else if (word.equals("false")) {
				kind = FALSE;
			} else if (word.equals("print")) {
				kind = PRINT;
			}
			advance(end - pos);
			return new Token(kind, word, l, c);
		}
		// Two-character operators are tried first, so "<=" is not split into LT and ASSIGN.
		String[] two = { "&&", "||", "<=", ">=", "==", "!=" };
		int[] twoKinds = { AND, OR, LE, GE, EQ, NE };
		for (int i = 0; i < two.length; i++) {
			if (content.startsWith(two[i], pos)) {
				advance(2);
				return new Token(twoKinds[i], two[i], l, c);
			}
		}
		// The character's index in this string selects the kind at the same index of oneKinds. For
		// example, '+' is at index 5, which gives PLUS.
		int kind = "[],()+-*/%<>!=.{}".indexOf(ch);
		if (kind == -1) {
			throw new Exception(position(l, c) + "错误的字符 '" + ch + "'");
		}
		int[] oneKinds = { LBRACKET, RBRACKET, COMMA, LPAREN, RPAREN, PLUS,
				MINUS, STAR, SLASH, REM, LT, GT, NOT, ASSIGN, DOT, LBRACE,
				RBRACE };
		advance(1);
		return new Token(oneKinds[kind], String.valueOf(ch), l, c);
	}

	/**
	 * 字符串常量，标记内容为去掉引号并转换转义符后的文本
	 */
	private Token stringLiteral() throws Exception {
		int l = line, c = column;
		StringBuffer sb = new StringBuffer();
		advance(1);
		while (pos < content.length()) {
			char ch = content.charAt(pos);
			if (ch == '"') {
				advance(1);
				return new Token(STRING_LITERAL, sb.toString(), l, c);
			}
			// A known escape letter maps to its control character; any other escaped character,
			// such as a quote or a backslash, is kept as itself.
			if (ch == '\\' && pos + 1 < content.length()) {
				char e = content.charAt(pos + 1);
				int i = "ntrbf".indexOf(e);
				sb.append(i == -1 ? e : "\n\t\r\b\f".charAt(i));
				advance(2);
			} else {
				sb.append(ch);
				advance(1);
			}
		}
		// Reached when the content ends before a closing quote, including after a trailing
		// backslash.
		throw new Exception(position(l, c) + "字符串缺少结束的引号");
	}

	/**
	 * 整数或小数常量
	 */
	private Token number() {
		int l = line, c = column;
		int p = pos;
		int kind = INTEGER_LITERAL;
		while (isDigit(p)) {
			p++;
		}
		// A dot joins the number only when a digit follows it, so "1.x" yields INTEGER_LITERAL "1"
		// and then DOT.
		if (p < content.length() && content.charAt(p) == '.' && isDigit(p + 1)) {
			kind = FLOATING_POINT_LITERAL;
			p++;
			while (isDigit(p)) {
				p++;
			}
		}
		// An exponent is taken only when digits follow it. For example, "1.5E-3" and "2e5" are
		// floating-point literals, while in "2e" only "2" is read.
		if (p < content.length() && "eE".indexOf(content.charAt(p)) != -1) {
			int q = p + 1;
			if (q < content.length() && "+-".indexOf(content.charAt(q)) != -1) {
				q++;
			}
			if (isDigit(q)) {
				kind = FLOATING_POINT_LITERAL;
				p = q;
				while (isDigit(p)) {
					p++;
				}
			}
		}
		String image = content.substring(pos, p);
		advance(p - pos);
		return new Token(kind, image, l, c);
	}

	private boolean isDigit(int p) {
		return p < content.length() && content.charAt(p) >= '0'
				&& content.charAt(p) <= '9';
	}

	// 标识符（字母、汉字、数字、下划线）结束的位置
	private int wordEnd(int p) {
		while (p < content.length()
				&& (Character.isLetterOrDigit(content.charAt(p)) || content
						.charAt(p) == '_')) {
			p++;
		}
		return p;
	}

	/**
	 * Only '\n' starts a new line, so a '\r' counts as one column.
	 */
	private void advance(int n) {
		for (int i = 0; i < n; i++, pos++) {
			if (content.charAt(pos) == '\n') {
				line++;
				column = 1;
			} else {
				column++;
			}
		}
	}

	/**
	 * Formats the 1-based line and column that prefix every error message.
	 */
	static String position(int line, int column) {
		return "第" + line + "行，第" + column + "字符: ";
	}
}
