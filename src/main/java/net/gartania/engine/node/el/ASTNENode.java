/*
 * Inequality node; both children are read with value, and the boolean result is also given boxed
 * from value.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 不等于比较节点
 * 
 */
public class ASTNENode extends SimpleNode {

	public ASTNENode(int id) {

		super(id);

	}

	public ASTNENode(Parser p, int id) {

		super(p, id);

	}

	public Object value(Context context) throws Exception {

		return new Boolean(evaluate(context));

	}

	/**
	 * The negation of ==.
	 */
	public boolean evaluate(Context context) throws Exception {

		Object left = jjtGetChild(0).value(context);
		Object right = jjtGetChild(1).value(context);
		// Two nulls count as equal, so null != null is false, while one null side makes it true;
		// compareValue would have given null here.
		if (left == null || right == null) {
			return left != right;
		}
		// For two non-null sides, numbers compare by value, so 1 and 1.0 are equal; other values
		// compare by their text.
		return compareValue(left, right).intValue() != 0;
	}
}
