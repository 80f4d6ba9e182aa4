/*
 * Contract for template tree nodes: parent and child links, and three ways to use a node: as a
 * boolean test, as a value, or as output to a writer.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.context.Context;

/**
 * 
 * 节点接口定义
 * 
 */
public interface Node {

	// 设置父节点
	public void jjtSetParent(Node n);

	// 获取父节点
	public Node jjtGetParent();

	// 添加子节点
	public void jjtAddChild(Node n, int i);

	// 获取子节点
	public Node jjtGetChild(int i);

	// 获取该节点子节点个数
	public int jjtGetNumChildren();

	// 获取该节点类型
	public int getType();

	// 初始化
	public Object init(Context context, Object data) throws java.lang.Exception;

	/**
	 * Boolean form used by AND, OR and loop conditions.
	 */
	public boolean evaluate(Context context) throws java.lang.Exception;

	/**
	 * Computed object used by arithmetic, concatenation and method-call nodes.
	 */
	public Object value(Context context) throws java.lang.Exception;

	/**
	 * Writes output. The boolean result is what Fornext checks to decide whether to keep looping.
	 */
	public boolean render(Context context, Object writer, String encoding)
			throws java.lang.Exception;
	
	public Object execute(Object data, Context context) throws java.lang.Exception;

	/**
	 * Marks the node as invalid; isInvalid reports that flag.
	 */
	public void setInvalid();

	public boolean isInvalid();

}
