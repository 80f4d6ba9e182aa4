/*
 * Loop node built from four children: an initializer, a condition, a step and a body. It renders
 * the initializer once, then repeats body and step while the condition holds.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

public class Fornext extends SimpleNode {

	public Fornext(int id) {

		super(id);

	}

	public Fornext(Parser p, int id) {

		super(p, id);

	}

	public boolean render(Context context, Object writer, String encoding)
			throws java.lang.Exception {

		// The initializer is rendered, not evaluated, so an assignment node sets the loop variable
		// in the context.
		jjtGetChild(0).render(context, writer, encoding);

		Node exp = jjtGetChild(1);

		Node next = jjtGetChild(2);

		// A null condition loops until the body's render returns false. A false body result ends
		// the loop before the step runs.
		while ((exp == null || exp.evaluate(context))
				&& jjtGetChild(3).render(context, writer, encoding)) {

			if (next != null) {

				next.render(context, writer, encoding);

			}

		}

		return true;

	}

	public static void main(String[] args) throws Exception {
	}
}
