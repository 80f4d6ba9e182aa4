/*
 * Computes a logical AND over any number of child nodes, returning false as soon as one child is
 * null or evaluates false.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 布尔值与计算节点
 * 
 */
public class ASTAndNode extends SimpleNode {

	public ASTAndNode(int id) {

		super(id);

	}

	public ASTAndNode(Parser p, int id) {

		super(p, id);

	}

	public Object value(Context context) throws Exception {

		return new Boolean(evaluate(context));

	}

	public boolean evaluate(Context context) throws Exception {

		int count = jjtGetNumChildren();
		// 一个是假,则结果为假
		for (int i = 0; i < count; i++) {

			Node node = jjtGetChild(i);
			// Later children are never evaluated once a false one is found.
			if (node == null || !node.evaluate(context)) {
				return false;

			}
		}
		// 所有都是真才为真
		return (count > 0) ? true : false;
	}
}
