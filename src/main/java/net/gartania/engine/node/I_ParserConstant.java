/*
 * Fixes the token kind numbers that the tokenizer produces and the parsers test, shared by
 * implementing this interface. tokenImage is indexed by kind, so that tokenImage[kind] gives the
 * text used in error messages; a new kind needs an entry at the same index.
 */
package net.gartania.engine.node;

/**
 * <p>
 * 模板语言的标记类型常量
 * </p>
 * 类型号是固定的，6、7、8为空白，10、11为脚本标记的开始和结束，
 * 它们不会作为标记返回。
 */
public interface I_ParserConstant {

	/**
	 * The tokenizer returns this kind again on every call once the content is used up.
	 */
	int EOF = 0;

	int LBRACKET = 1;

	int RBRACKET = 2;

	int COMMA = 3;

	int LPAREN = 4;

	int RPAREN = 5;

	int STRING_LITERAL = 9;

	/**
	 * One token for a whole output tag, whose image is the trimmed name between the tag's
	 * delimiters.
	 */
	int OUTPUT = 12;

	int PLUS = 13;

	int MINUS = 14;

	int STAR = 15;

	int SLASH = 16;

	int REM = 17;

	int AND = 18;

	int OR = 19;

	int LT = 20;

	int LE = 21;

	int GT = 22;

	int GE = 23;

	int EQ = 24;

	int NE = 25;

	int NOT = 26;

	int ASSIGN = 27;

	int IF = 28;

	int ELSEIF = 29;

	int ELSE = 30;

	int TRUE = 31;

	int FALSE = 32;

	int PRINT = 33;

	int IDENTIFIER = 34;

	int DOT = 35;

	int LBRACE = 36;

	int RBRACE = 37;

	int TEXT = 38;

	int INTEGER_LITERAL = 39;

	int FLOATING_POINT_LITERAL = 40;

	// 按类型号排列的标记描述，用于错误信息
	String[] tokenImage = { "<EOF>", "\"[\"", "\"]\"", "\",\"", "\"(\"",
			"\")\"", "\" \"", "\"\\t\"", "<换行>", "<字符串>", "\"<%\"",
			"\"%>\"", "<%=输出%>", "\"+\"", "\"-\"", "\"*\"", "\"/\"",
			"\"%\"", "\"&&\"", "\"||\"", "\"<\"", "\"<=\"", "\">\"",
			"\">=\"", "\"==\"", "\"!=\"", "\"!\"", "\"=\"", "\"if\"",
			"\"else if\"", "\"else\"", "\"true\"", "\"false\"", "\"print\"",
			"<标识符>", "\".\"", "\"{\"", "\"}\"", "<文本>", "<整数>", "<小数>" };
}
