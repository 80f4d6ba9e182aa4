/*
 * Node for a directive in the template; rendering hands control to the attached Directive object.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;
import net.gartania.engine.node.directive.Directive;

/**
 * 
 * 指令节点
 * 
 */
public class ASTDirective extends SimpleNode {

	private String directiveName = "";

	private Directive directive;

	public ASTDirective(int id) {

		super(id);

	}

	public ASTDirective(Parser p, int id) {

		super(p, id);

	}

	// 初始化指令
	public Object init(Context context, Object data) throws Exception {

		super.init(context, data);

		return data;

	}

	// 处理指令节点
	public boolean render(Context context, Object writer, String encoding)
			throws java.lang.Exception {
		// This node is passed as the third argument so the directive can reach its children; the
		// encoding argument is not passed on.
		directive.render(context, writer, this);
		// The directive's own boolean result is ignored, and this always returns true.
		return true;
	}

	public void setDirectiveName(String name) {

		this.directiveName = name;

	}

	public String getDirectiveName() {

		return directiveName;

	}
}
