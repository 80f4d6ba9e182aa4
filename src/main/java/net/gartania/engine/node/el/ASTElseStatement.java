/*
 * Models an else branch with no condition; its single block child is output through the render
 * inherited from SimpleNode.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;

/**
 * 
 * else分支节点：子节点0为语句块
 * 
 */
public class ASTElseStatement extends SimpleNode {

	public ASTElseStatement(int id) {

		super(id);

	}

	public ASTElseStatement(Parser p, int id) {

		super(p, id);

	}
}
