/*
 * Models an else-if branch of an if node; the if node calls evaluate to test child 0 and, only
 * when that holds, render to output child 1.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * else if分支节点：子节点0为条件，1为语句块
 * 
 */
public class ASTElseIfStatement extends SimpleNode {

	public ASTElseIfStatement(int id) {

		super(id);

	}

	public ASTElseIfStatement(Parser p, int id) {

		super(p, id);

	}

	// 分支条件
	public boolean evaluate(Context context) throws Exception {

		return jjtGetChild(0).evaluate(context);

	}

	// 输出分支语句块
	public boolean render(Context context, Object writer, String encoding)
			throws java.lang.Exception {

		jjtGetChild(1).render(context, writer, encoding);
		// Returns true whatever the block's own render returned.
		return true;

	}
}
