package net.gartania.engine.node;

/**
 * <p>
 * 模板语言解析器的父类
 * </p>
 * 语法树节点的构造函数以解析器为参数；ItemUnitParser和TemplateNodeParser继承此类。
 */
public abstract class Parser implements I_ParserConstant {

	public Parser() {
	}

	/**
	 * 取标记符：0为最近消费的标记符，1为下一个标记符，依此类推
	 */
	public abstract Token getToken(int index) throws Exception;
}
