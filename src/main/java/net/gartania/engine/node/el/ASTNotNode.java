/*
 * Logical not; it negates the operand's evaluate and gives the same result boxed from value.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 逻辑非节点
 * 
 */
public class ASTNotNode extends SimpleNode {

	public ASTNotNode(int id) {

		super(id);

	}

	public ASTNotNode(Parser p, int id) {

		super(p, id);

	}

	public Object value(Context context) throws Exception {

		return new Boolean(evaluate(context));

	}

	/**
	 * True when the operand does not evaluate to true.
	 */
	public boolean evaluate(Context context) throws Exception {

		// For a child that keeps SimpleNode's evaluate, any value other than Boolean.TRUE, null
		// included, makes this true.
		return !jjtGetChild(0).evaluate(context);
	}
}
