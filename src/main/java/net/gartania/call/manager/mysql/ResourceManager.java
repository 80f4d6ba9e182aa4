/*
 * Builds the MySQL query returning the resource with the given id plus every row whose hierarchy
 * value starts with that resource's hierarchy.
 */
package net.gartania.call.manager.mysql;

public class ResourceManager extends net.gartania.call.manager.ResourceManager{
	protected String getListResourceSqsl(int id){
		return "select a.* from ResourceDefine a,ResourceDefine b "+
					 "where b.Id="+id+" and left(a.hierarchy,length(b.hierarchy))=b.hierarchy "+
					 "and length(a.hierarchy) >=length(b.hierarchy)";
	}
}
