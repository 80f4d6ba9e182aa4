package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * if条件语句节点
 * 
 */
public class ASTIfStatement extends SimpleNode {

	public ASTIfStatement(int id) {

		super(id);

	}

	public ASTIfStatement(Parser p, int id) {

		super(p, id);

	}

	/**
	 * Children: 0 the condition, 1 its block, then any else-if branches and at most one else.
	 * Only the first branch whose condition holds is rendered.
	 */
	public boolean render(Context context, Object writer, String encoding)
			throws java.lang.Exception {

		if (jjtGetChild(0).evaluate(context)) {
			jjtGetChild(1).render(context, writer, encoding);
			return true;
		}
		for (int i = 2; i < jjtGetNumChildren(); i++) {
			Node branch = jjtGetChild(i);
			if (branch instanceof ASTElseStatement || branch.evaluate(context)) {
				branch.render(context, writer, encoding);
				break;
			}
		}
		return true;

	}
}
