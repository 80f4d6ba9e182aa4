package net.gartania.engine.common;

import java.sql.Connection;

import net.sylaria.common.I_ValuesObject;

/**
 * Builds and looks up ItemNode trees; connection, access right and filters are given through the
 * setters.
 */
public interface I_ItemNodeFactory {

	/**
	 * Values for the methodType argument of getTopNode.
	 */
	public final static int DYNAMIC_METHOD = 0;
	
	public final static int STATIC__METHOD = 1;
	
	/**
	 * Interface fields are implicitly public static final, like the two above.
	 */
	String SERVICE_ITEMS = "SERVICE_ITEMS";
	/**
	 * getTopNode
	 * @param accessName
	 * @param vo
	 * @param methodType
	 * @param formId
	 * @return
	 * @throws Exception 
	 */
	public ItemNode getTopNode(final String accessName,I_ValuesObject vo, int methodType, int formId) throws Exception;


	/**
	 * setAccessRight
	 * @param accessRight
	 */
	public void setAccessRight(int accessRight);


	/**
	 * addFilter
	 * @param code
	 */
	public void addFilter(String code);


	/**
	 * getPathNode
	 * @param path
	 * @param buffType
	 * @param buffValue
	 * @return
	 * @throws Exception 
	 */
	public ItemNode getPathNode(String path, int buffType, int buffValue) throws Exception;


	/**
	 * setConnection
	 * @param conn
	 */
	public void setConnection(Connection conn);

	/**
	 * getNodeById
	 * @param code
	 * @return
	 */
	public ItemNode getNodeById(String code);


	/**
	 * getNodeByTag
	 * @param object
	 * @return
	 */
	public ItemNode getNodeByTag(Object object);
	
}
