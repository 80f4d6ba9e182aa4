package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 大于等于比较节点
 * 
 */
public class ASTGENode extends SimpleNode {

	public ASTGENode(int id) {

		super(id);

	}

	public ASTGENode(Parser p, int id) {

		super(p, id);

	}

	public Object value(Context context) throws Exception {

		return new Boolean(evaluate(context));

	}

	/**
	 * Numbers compare by value whatever their types (Long against Integer); other values compare
	 * as text. A null side gives false.
	 */
	public boolean evaluate(Context context) throws Exception {

		Integer result = compareValue(jjtGetChild(0).value(context),
				jjtGetChild(1).value(context));
		// 任一侧为空时不成立
		return result != null && result.intValue() >= 0;
	}
}
