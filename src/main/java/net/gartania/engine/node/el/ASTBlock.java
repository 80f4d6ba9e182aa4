/*
 * The parser uses this node for the whole tree's root, with id 0, and for each braced block, with
 * id LBRACE.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;

/**
 * 
 * 语句块节点：按顺序输出其中的语句，是每棵语法树的根节点
 * 
 */
public class ASTBlock extends SimpleNode {

	public ASTBlock(Parser p, int id) {

		super(p, id);

	}
}
