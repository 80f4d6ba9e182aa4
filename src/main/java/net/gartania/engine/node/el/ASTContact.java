/*
 * Joins the values of all child nodes into a single string.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 相连文本内容
 * 
 */
public class ASTContact extends SimpleNode {

	public int constant = -1;

	public ASTContact(int id) {

		super(id);

	}

	public ASTContact(Parser p, int id) {

		super(p, id);

	}

	public Object value(Context context) throws Exception {

		int len = jjtGetNumChildren();

		StringBuffer sb = null;

		// With no children the result is an empty string.
		if (len == 0) {
			return "";
		}

		sb = new StringBuffer();

		for (int i = 0; i < len; i++) {

			// Appending a null child value adds the text "null".
			sb.append(jjtGetChild(i).value(context));

		}

		return sb.toString();
	}
}
