/*
 * Literal node: setContent keeps the raw text and converts it into a typed value by a type code;
 * value returns the converted object, and render writes the raw text.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 固定文本值节点
 * 
 */
public class ASTConstant extends SimpleNode {

	String content = null;

	Object object = null;

	public static final int CONST_TYPE_INT = 1;// Integer

	public static final int CONST_TYPE_STRING = 2;// String

	public static final int CONST_TYPE_FLOAT = 3;// Double

	public static final int CONST_TYPE_BOOLEAN = 9;// Boolean

	public ASTConstant(int id) {

		super(id);

	}

	public ASTConstant(Parser p, int id) {

		super(p, id);

	}

	/**
	 * Conversion uses the JDK parsers, so for example "12" with CONST_TYPE_INT gives Integer 12,
	 * while text that is not a number throws NumberFormatException.
	 */
	public void setContent(String content, int type) {

		this.content = content;

		// Null or empty text skips conversion, so object holds the same null or empty string.
		if (content != null && !content.equals("")) {

			switch (type) {

			case CONST_TYPE_INT://Integer

				object = Integer.valueOf(content);

				break;

			case CONST_TYPE_STRING://String

				object = content;

				break;

			case CONST_TYPE_FLOAT://Double

				object = Double.valueOf(content);

				break;

			case CONST_TYPE_BOOLEAN://Boolean

				object = Boolean.valueOf(content);

				break;

			// Unknown type codes keep the text as a String.
			default:

				object = content;

				break;

			}

		} else {

			object = content;

		}

	}

	/**
	 * Only a Boolean literal can be true; numbers and strings always evaluate false.
	 */
	public boolean evaluate(Context context) throws Exception {


		if (object instanceof Boolean){
			return ((Boolean) object).booleanValue();
		}
		else{
			return false;
		}

	}

	/**
	 * Writes the raw text, not the converted object, and reports true even when the content is
	 * null.
	 */
	public boolean render(Context context, Object writer, String encoding)
			throws java.lang.Exception {

		if (content != null){
			write(writer, content, encoding);
		}

		return true;

	}

	public Object value(Context context) throws Exception {

		return object;

	}
}
