/*
 * One token from the tokenizer: its kind number, its image text and the 1-based line and column
 * where it began.
 */
package net.gartania.engine.node;

/**
 * <p>
 * 模板语言的标记符
 * </p>
 * 由ParserTokenManager产生，kind为I_ParserConstant中定义的标记类型。
 */
public class Token {

	// 标记类型
	public int kind;

	// 标记内容（字符串常量不含引号，输出标记为去掉<%=和%>后的名称）
	public String image;

	// 标记开始的行和列，从1开始
	public int beginLine;

	public int beginColumn;

	public Token(int kind, String image, int beginLine, int beginColumn) {
		this.kind = kind;
		this.image = image;
		this.beginLine = beginLine;
		this.beginColumn = beginColumn;
	}

	/**
	 * Returns the image alone, without the kind or position.
	 */
	public String toString() {
		return image;
	}
}
