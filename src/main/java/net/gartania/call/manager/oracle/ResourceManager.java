/*
 * Builds the Oracle query for a resource and its descendants by hierarchy prefix; Oracle substr
 * treats start position 0 as 1.
 */
package net.gartania.call.manager.oracle;

public class ResourceManager extends net.gartania.call.manager.ResourceManager{
	protected String getListResourceSqsl(int id){
		return "select a.* from ResourceDefine a,ResourceDefine b "+
					 "where b.Id="+id+" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy "+
					 "and length(a.hierarchy) >=length(b.hierarchy)";
	}
}
