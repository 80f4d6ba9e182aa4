package net.gartania.engine.node.el;

import java.math.BigDecimal;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 
 * 模除（取余）节点
 * 
 */
public class ASTModNode extends SimpleNode {

	public ASTModNode(int id) {

		super(id);

	}

	public ASTModNode(Parser p, int id) {

		super(p, id);

	}

	/**
	 * Same type rules as division: Double first, then BigDecimal, else Long (7 % 3 gives 1L).
	 * A zero integer divisor throws ArithmeticException; non-numbers give null.
	 */
	public Object value(Context context) throws Exception {

		Object left = jjtGetChild(0).value(context);
		Object right = jjtGetChild(1).value(context);

		if (left instanceof Number && right instanceof Number) {
			if (left instanceof Double || right instanceof Double
					|| left instanceof Float || right instanceof Float) {
				return new Double(getDoubleValue(left) % getDoubleValue(right));
			} else if (left instanceof BigDecimal
					|| right instanceof BigDecimal) {
				return getBigDecimalValue(left).remainder(
						getBigDecimalValue(right));
			} else {
				return new Long(((Number) left).longValue()
						% ((Number) right).longValue());
			}
		}

		return null;
	}
}
