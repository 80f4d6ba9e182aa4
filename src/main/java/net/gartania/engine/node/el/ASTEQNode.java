/*
 * An equality node that compares the values of its first two children. It reports the result as a
 * boolean, or wrapped as a Boolean by value().
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 等于比较节点
 * 
 */
public class ASTEQNode extends SimpleNode {

	public ASTEQNode(int id) {

		super(id);

	}

	public ASTEQNode(Parser p, int id) {

		super(p, id);

	}

	public Object value(Context context) throws Exception {

		return new Boolean(evaluate(context));

	}

	/**
	 * Numbers compare by value (3 == "3" is true); other values compare as text.
	 */
	public boolean evaluate(Context context) throws Exception {

		Object left = jjtGetChild(0).value(context);
		Object right = jjtGetChild(1).value(context);
		// 都为空时相等
		if (left == null || right == null) {
			// Two null values are equal, while a single null makes the result false.
			return left == right;
		}
		// Values are equal when compareValue returns zero.
		return compareValue(left, right).intValue() == 0;
	}
}
