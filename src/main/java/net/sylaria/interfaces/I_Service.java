package net.sylaria.interfaces;

/**
 * <p>Description: 外部资源（服务）节点，由外部资源读取类通过反射返回，用于构建资源树
 * （net.gartania.engine.external.ResourceFactory2）</p>
 */
public interface I_Service
{
	/** 节点ID */
	public int getId();

	/** 节点名称 */
	public String getName();

	/** 节点链接，以'/'开头时前面加上contextPath */
	public String getUrl();

	/** 节点的第二个链接 */
	public String getUrl1();

	/** 链接的目标窗口 */
	public String getTarget();

	/** 层次编码，每级5位 */
	public String getHierarchy();
}
