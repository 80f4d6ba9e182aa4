/*
 * Computes a logical OR across all children, stopping at the first child that evaluates true.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 布尔值或运算节点
 * 
 */
public class ASTOrNode extends SimpleNode {

	public ASTOrNode(int id) {

		super(id);

	}

	public ASTOrNode(Parser p, int id) {

		super(p, id);

	}

	public Object value(Context context) throws Exception {

		return new Boolean(evaluate(context));

	}

	public boolean evaluate(Context context) throws Exception {

		// 任何一个是真则为真
		for (int i = 0; i < jjtGetNumChildren(); i++) {

			Node node = jjtGetChild(i);

			// Null children are skipped rather than treated as false.
			if (node != null && node.evaluate(context)) {

				return true;

			}

		}

		// Also the result when there are no children.
		return false;

	}
}
