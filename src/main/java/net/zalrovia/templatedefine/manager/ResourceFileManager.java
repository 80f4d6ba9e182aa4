/*
 * Keeps a template's resources in two places: directory trees on disk, flattened into ResourceFile
 * lists, and the built-in include-resource definitions in the IncludeUrlDefine_sys table, reached
 * through the inherited conn. getInstance loads a subclass for the database type by reflection.
 * getDirectory numbers directories from the instance counter dirId, so ids from one instance keep
 * rising across calls. getFiles then lists one directory's files under a parent id taken from that
 * tree. Reserved names are hidden only at the root level.
 */
package net.zalrovia.templatedefine.manager;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import net.zalrovia.templatedefine.eo.ResourceFile;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public class ResourceFileManager extends A_DbManager {
	/**
	 * Last id handed out by getDirectory; -1 means not yet seeded. It is shared by every recursive
	 * call, so each directory in a tree gets a distinct, rising id.
	 */
	private int dirId = -1;

	/**
	 * Directory names hidden directly under the template root; isReserveDir lower-cases its input
	 * before comparing, so entries here must stay lower-case.
	 */
	private static final String[] SYTEM_DIRECTORY = {
		"scss","simg","sinc","assistance","cvs","fckeditor"
	};

	/**
	 * File names that getFiles hides in the root directory, compared ignoring case.
	 */
	private static final String[] SYSTEM_FILE = {
   "blank.htm",
	 "framecontent.htm",
	 "getresult.jsp",
	 "getresultforadd.jsp",
	 "gettemplate.jsp",
	 "message.jsp",
	 "postdata.jsp",
	 "procedure.jsp",
	 "deletelinedata.jsp",
	 "deletebyquery.jsp",
	 "removeuploadfile.jsp",
	 "showbinarycontent.jsp",
	 "showblobfield.jsp",
	 "showfilecontent.jsp",
	 "uploadfile.jsp",
	 "systemquery.jsp",
	 "showpdffile.jsp",
	 "showbinarycontent0.jsp",
   "showbinarycontent0.jsp",
   "publishlist.jsp"
	};
	
	/**
	 * A rootIndex equal to this marks the template root and turns on reserved-name filtering.
	 */
	public static final int ROOT_DIRECTORY_INDEX = 0;

	
	public static ResourceFileManager getInstance() {
		return getInstance(null);
	}
	/**
	 * The class name is built from the package plus the type, e.g. "oracle" gives
	 * net.zalrovia.templatedefine.manager.oracle.ResourceFileManager; null uses DEFAULT_DATABASE.
	 * Any failure is printed and null is returned, so callers must check for null.
	 */
	public static ResourceFileManager getInstance(String db_Type) {
		ResourceFileManager rfm = null;
		String pkName = db_Type;
		try {
			if (pkName == null) {
				pkName = DEFAULT_DATABASE;
			}
			rfm = (ResourceFileManager)Class.forName("net.zalrovia.templatedefine.manager."+pkName+".ResourceFileManager").newInstance();
	  } catch (Exception ex) {
	    ex.printStackTrace();
	  }
		return rfm;
	}
	

  /**
   * 若为保留子目录名，则返回true，否则返回false
   */
	public static boolean isReserveDir(String dirName) {
		for (int i = 0; i < SYTEM_DIRECTORY.length; i++) {
			if (dirName.toLowerCase().equals(SYTEM_DIRECTORY[i])) {
				return true;
			}
		}
		return false;
	}
	
  /**
   * 若为保留文件名，则返回true，否则返回false
   */
	public static boolean isReserveFile(String fileName) {
		for (int i = 0; i < SYSTEM_FILE.length; i++) {
			if (fileName.equalsIgnoreCase(SYSTEM_FILE[i])) {
				return true;
			}
		}
		return false;
	}
	
  /**
	 * 通过体现目录结构的树形表来抽取某模板的目录结构，
	 * 该方法为递归方法
	 * @param aFile 需要被抽取目录结构的路径
	 * @param rootIndex 父目录文件ID，实质上是该父路径在整个目录树形表中的位置，
	 * 用于在树形表管理中记录目录的父子级关系
	 * @return ResourceFile型的对象数组，其中包含了aFile目录下所有的下级目录对象，没有下级目录时为null
	 */
	public ResourceFile[] getDirectory(File aFile, int rootIndex) {
		ArrayList dirList = new ArrayList();
		int currentIndex = 0;
		ResourceFile[] allDirs = null;
		File dir = new File(aFile, "");
		//遍历参数目录
		File[] dirs = dir.listFiles(); //包括目录与文件
		// Seeded only on the first call; every later call, recursive or not, continues from the
		// counter.
		if (dirId == -1)
			dirId = rootIndex;
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i].isDirectory()) {
				if (rootIndex == ROOT_DIRECTORY_INDEX && isReserveDir(dirs[i].getName())) {
					continue;
				}
				ResourceFile rf = new ResourceFile();
				// Pre-increment assigns the id before recursing, so every child gets a higher id
				// than its parent.
				currentIndex = ++dirId; //这也就是该子目录在整个目录树形表中的位置
				rf.setId(currentIndex); //记录该子目录在整个目录树形表中的位置
				rf.setParentId(rootIndex) ; //子目录的父目录位置
				rf.setFile(dirs[i]); //该子目录的File类实例对象
				dirList.add(rf); //参数目录的下级目录
				// Descendants are appended straight after their parent, keeping the list in
				// depth-first order.
				ResourceFile[] tempFiles = getDirectory(dirs[i],
						currentIndex); //递归调用自己，取其下级路径
				if (tempFiles != null) {
					//将下级路径加入到整个目录的树形表中
					for (int j = 0; j < tempFiles.length; j++) {
						dirList.add(tempFiles[j]);
					}
				}
			}
		}
		//将ArrayList dirList对象中的元素转移到ResourceFile型的数组对象allDirs中去
		if (dirList.size() > 0) {
			allDirs = new ResourceFile[dirList.size()];
			allDirs = (ResourceFile[]) dirList.toArray(allDirs);
		}
		return allDirs;
	}

	/**
	 * 通体现目录结构的树形表来抽取制定目录下的所有文件，
	 * 该方法不是递归方法
	 * @param subDir File 从这里开始抽取文件
	 * @param rootIndex int 在目录结构树形表中抽取到的目录位置
	 * @return ResourceFile型的对象数组，其中包含了该目录下的所有文件对象，
	 * 但不包括该目录下的所有子目录对象
	 */
	public ResourceFile[] getFiles(File subDir, int rootIndex) {
		ArrayList dirList = new ArrayList();
		ResourceFile[] allFiles = null;
		File[] dirs = subDir.listFiles();
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i].isFile()) {
				if (rootIndex == ROOT_DIRECTORY_INDEX && isReserveFile(dirs[i].getName())) {
					continue;
				}
				ResourceFile rf = new ResourceFile();
				rf.setId(i);
				rf.setParentId(rootIndex);
				rf.setFile(dirs[i]);
				dirList.add(rf);
			}
		}
		if (dirList.size() > 0) {
			allFiles = new ResourceFile[dirList.size()];
			allFiles = (ResourceFile[]) dirList.toArray(allFiles);
		}
		return allFiles;
	}
	
 /**
  * 删除params路径下面的所有文件，连同该路径本身
  * */
	public void deleteResource(File aFile){
		if(aFile == null) return;
	  if(aFile.isDirectory()){
	    File[] dirs = aFile.listFiles();//文件和文件夹
	    for(int i = 0 ; i < dirs.length ; i++){
	    	if( dirs[i].isFile() ){//文件
	    		dirs[i].delete();
	    	}else if( dirs[i].isDirectory()){//文件夹
	    		deleteResource( dirs[i] );//递归调用自己，取其下级路径
	    	}
	    }
	  }
	  aFile.delete();
	}
 
 /**
  * 重命名文件
  */
	public static void renResource(File oldFile, File newFile){
	  oldFile.renameTo(newFile);
	}
 
 /**
  * 新建文件夹
  */
	public static void addResource(File parent, String child){
	  File newFile = new File(parent, child);
	  if(parent.exists() && parent.isDirectory()){
	    newFile.mkdir();
	  }
	}
  /**
   * 把数据库中所有的系统内嵌怕资源方面的数据取出来
   * 主要是创建表的时候建的一些css和js之类的资源的定义
   */
	public ArrayList getSysResource() throws Exception{
		Statement smt=null;
	  	ResultSet rs=null;
	  	String sql="select distinct(ClassName) as Class from IncludeUrlDefine_sys";
	  	HashMap classMap=new HashMap();
	  	int classId=1;
	  	ArrayList treeList=new ArrayList();
	  	try{
	  		smt=conn.createStatement();
	  		rs=smt.executeQuery(sql);
	  		while(rs.next()){
	  			String className=rs.getString("Class");
	  			if(StringTools.isBlankStr(className)) continue;
	  			treeList.add(new String[]{"c"+classId,"0",className,""});

	  			// Post-increment gives this node the same id as the treeList entry above, then
	  			// advances classId.
	  			String[] temp=new String[]{"c"+classId++,className};
	  			classMap.put(rs.getString("Class"),temp);
	  		}
	  		rs.close();
	  		// The second query runs only when at least one class node exists.
	  		if(classMap.size()>0){
	  			sql="select Inc_Id,UrlName,ClassName,Url from IncludeUrlDefine_sys order by ClassName";
	  			rs=smt.executeQuery(sql);
	  			while(rs.next()){
	  				String  className=rs.getString("ClassName");
	  				String[] temp=(String[])classMap.get(className);
	  				if(temp==null) continue;
	  				treeList.add(new String[]{
	  					rs.getInt("Inc_Id")+"",temp[0],rs.getString("UrlName"),StringTools.ifNull(rs.getString("Url")).replaceAll("\"","")});
	  			}
	  		}
	  	}
	  	catch(Exception ex){
	  		ex.printStackTrace();
	  		treeList=null;
	  	}finally{
	  		ConnectionManager.close(smt);
	  	}
	  	return treeList;
	}
	
	
 /**
  * 把数据库中某个指定的内嵌资源的定义显示在右边的编辑区域里
  */
	public String[] getSysResDetail(String id) throws Exception{
	    PreparedStatement smt=null;
	  	ResultSet rs=null;
	  	String sql="select Inc_Id,UrlName,ClassName,Url from IncludeUrlDefine_sys where Inc_Id=?";
	  	String[] values=null;
	  	try{
	  		smt=conn.prepareStatement(sql);
	  		smt.setString(1,id);
	  		rs=smt.executeQuery();
	  		if(rs.next())
	  			values=new String[]{rs.getInt("Inc_Id")+"",rs.getString("UrlName"),rs.getString("ClassName"),rs.getString("Url")};
	  		rs.close();
	  	}catch(Exception ex){
	  		ex.printStackTrace();
	  		throw ex;
	  	}finally{
	  		ConnectionManager.close(smt);
	  	}
	  	return values;
	}
	
	
 /**
  * 在数据库表中添加一个内嵌资源的定义
  * 不要Inc_Id，因为这是一个字段的最大值加1
  */
	public void addSysResource(String[] values) throws Exception{
	  	PreparedStatement smt=null;
	  	getAddSql();
		int i=0;
	  	try{
	  		smt=conn.prepareStatement(getAddSql());
	  		smt.setString(i+1,StringTools.ifNull(values[i++]));
			smt.setString(i+1,StringTools.ifNull(values[i++]));
			smt.setString(i+1,StringTools.ifNull(values[i++]));
	  		smt.execute();
	  	}catch(Exception ex){
	  		ex.printStackTrace();
		  	throw ex;
		 }finally{
		  	ConnectionManager.close(smt);
		 }
	}
	
 /**
  * 修改数据库表中指定的Id的内分资源的定义
  */
	public void updateSysResource(String id, String[] values) throws Exception{
	    PreparedStatement smt=null;
	   	String sql="update IncludeUrlDefine_sys set UrlName=?,ClassName=?,Url=? where Inc_Id=?";
	   	int i=0;
	   	try{
	   		smt=conn.prepareStatement(sql);
	   		smt.setString(i+1,StringTools.ifNull(values[i++]));
			smt.setString(i+1,StringTools.ifNull(values[i++]));
			smt.setString(i+1,StringTools.ifNull(values[i++]));
			smt.setString(i+1,id);
	   		smt.execute();
	   	}catch(Exception ex){
	   		ex.printStackTrace();
		  	throw ex;
		 }finally{
		  	ConnectionManager.close(smt);
		 } 
	}
	
 /**
  * 删掉数据库表中指定的Id的内分资源的定义
  */
	public void deleteSysResource(String id) throws Exception{
	 	PreparedStatement smt=null;
	   	String sql="delete from IncludeUrlDefine_sys where Inc_Id=?";
	   	int i=1;
	   	try{
	   		smt=conn.prepareStatement(sql);
	   		smt.setString(1,id);
	   		smt.execute();
	   	}catch(Exception ex){
	   		ex.printStackTrace();
		  	throw ex;
		 }finally{
		  	ConnectionManager.close(smt);
		 }
	}
  /**
   * 添加数据时，其Id是数据库中已有数据中Id列最大值+1
   * 需要针对不同的数据库进行指定
   */
	private String getAddSql(){
		String dbType=DEFAULT_DATABASE;
		String sql="insert into IncludeUrlDefine_sys (Inc_Id,UrlName,ClassName,Url) select ifNull(max(Inc_Id),0)+1,?,?,? from IncludeUrlDefine_sys";
		if(dbType.equals("oracle"))
			sql="insert into IncludeUrlDefine_sys (Inc_Id,UrlName,ClassName,Url) select NVL(max(Inc_Id),0)+1,?,?,? from IncludeUrlDefine_sys";
		return sql;
	}
	
  /**
	 * 把数据库中所有的系统内嵌资源方面的数据的不同类型取出来（不重复的）
	 * 主要是创建表的时候建的一些css和js之类的资源的定义
	 */
	 public ArrayList getSysResourceClass() throws Exception{
	  	Statement smt=null;
	  	ResultSet rs=null;
	  	String sql="select distinct(ClassName) as Class from IncludeUrlDefine_sys";
	  	new HashMap();
	  	int classId=1;
	  	ArrayList treeList=new ArrayList();
	  	try{
	  		smt=conn.createStatement();
	  		rs=smt.executeQuery(sql);
	  		while(rs.next()){
	  			String className=rs.getString("Class");
	  			if(StringTools.isBlankStr(className)) continue;
	  			treeList.add(className);
	  		}
	  		rs.close();
	  	} catch(Exception ex){
	  		ex.printStackTrace();
	  		treeList=null;
	  	}finally{
	  		ConnectionManager.close(smt);
	  	}
	  	return treeList;
	  }
}
