/*
 * Lets a super-admin browse and change the files and directories under the web-root folder named
 * by Configuration.getAppUrl(). perform picks a handler from the action name. Each handler except
 * listResFileMain appends the "selectedDir" or "subDir" parameter to the configured root, maps it
 * through ServletContext.getRealPath, and passes the resulting File to isInResourceRoot before
 * reading or writing the disk. Names at the root level are also checked against the reserved lists
 * in ResourceFileManager through isDenyAccess. Results go back as request attributes such as
 * "message", "files", "fileTree" and "subDir", together with the returned view name.
 */
package net.zalrovia.templatedefine.action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.templatedefine.eo.ResourceFile;
import net.zalrovia.templatedefine.manager.ResourceFileManager;
import net.sylaria.common.Operator;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFiles;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class ResFileMannageAction extends Action {
    private static final String rootClassName    = "目录列表"; 
    /**
     * The first character must be an ASCII letter, digit, underscore or CJK ideograph in
     * U+4E00–U+9FA5, and later characters may also be dots or whitespace. Pattern.matches needs
     * the whole string to match, so slashes and backslashes are refused and so is a leading dot.
     * For example, "a.txt" passes, while ".htaccess" and "../x" fail.
     */
    private static final String REGEX_FILENAME="[A-Za-z0-9_\u4e00-\u9fa5][A-Za-z0-9.\\s_\u4e00-\u9fa5]*$";	
	
	/* (non-Javadoc)
     * @see net.sylaria.core.Action#perform(javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public String perform(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Stays null when no action name below matches, so perform then returns null.
        String next=null;

    	String actionName=this.getName();
    	HttpSession session = request.getSession();
        Operator opt = (Operator)session.getAttribute("user_Info");
        
        // An operator in the session who lacks super-admin rights is sent to Message.view before
        // any handler runs.
        if(opt!=null&&!(opt.isSuperAdminUser())){
    		next="Message.view";
    		request.setAttribute("message", "当前用户没有操作权限");
    		return next;
    	}
    	
    	// Names are compared case-insensitively. ListResourceFile.pfm and RefreshFileList.pfm both
    	// go to listResFiles.
    	if(actionName.equalsIgnoreCase("ListResFileMain.pfm")){
    		return listResFileMain(application,request);
    	}	
    	else if(actionName.equalsIgnoreCase("ListResourceFile.pfm")){
    		return listResFiles(application,request);
    	}
    	else if(actionName.equalsIgnoreCase("AddResourceFile.pfm")){
    		return uploadFile(application,request);
    	}
    	else if(actionName.equalsIgnoreCase("RefreshFileList.pfm")){
    		return listResFiles(application,request);
    	}
    	else if (actionName.equalsIgnoreCase("RenameResFile.pfm")) {// 如果是重命名资源
            return renameFile(application, request);
        } 
    	else if (actionName.equalsIgnoreCase("DeleteResourceFile.pfm")) {// 如果是删除资源
            return deleteFile(application, request);
        } 
        else if(actionName.equalsIgnoreCase("CreateDirectory.pfm")){
    		return createDir(application, request);
    	}
    	else if(actionName.equalsIgnoreCase("RenameDirectory.pfm")){
    		return renameDir(application, request);
    	}
    	else if(actionName.equalsIgnoreCase("DeleteDirectory.pfm")){
    		return deleteDir(application, request);
    	}
    	
        return next;
    }
    
    //仅在根目录下判断文件名或目录名是否为保留字
    private boolean isDenyAccess(String name,String subDirectory,int type){
    	boolean flag=false;
    	int rootIndex=1;
    	// Any non-blank subdirectory returns false, so reserved names only count at the root. A
    	// null subdirectory is treated as the root.
    	if(subDirectory!=null&&!subDirectory.trim().equals("")){
    		return flag;
    	}
    	rootIndex=0;
    	// A type of 0 checks the reserved directory list. Any other value checks the reserved file
    	// list.
    	if(type==0)
          flag=ResourceFileManager.isReserveDir(name);
        else
        	flag=ResourceFileManager.isReserveFile(name);
    	
    	return flag;  	
    }
    
    //判断文件或目录是否位于资源根目录之内
    private boolean isInResourceRoot(ServletContext application,File target,boolean allowRoot) throws IOException{
    	// Derives the root the same way the handlers do: a blank appUrl becomes "/" and a leading
    	// slash is added.
    	String rootPath=(Configuration.getInstance()).getAppUrl();
    	if(rootPath==null||rootPath.trim().equals("")){
    		rootPath="/";
    	}
    	rootPath=rootPath.trim();
    	if(!rootPath.startsWith("/")){
    		rootPath="/"+rootPath;
    	}
    	String basePath=application.getRealPath(rootPath);
    	// getRealPath can return null when the context cannot map the path to disk, and then
    	// nothing counts as inside.
    	if(basePath==null||target==null){
    		return false;
    	}
    	// Canonical paths resolve ".." segments and links, so a name like "img/../../x" is
    	// compared by where it really lands.
    	String base=new File(basePath).getCanonicalPath();
    	String path=target.getCanonicalPath();
    	// The root itself is accepted only when the caller allows it. Listing and uploading allow
    	// it; renaming and deleting do not.
    	if(path.equals(base)){
    		return allowRoot;
    	}
    	// Adding the separator stops a sibling from matching by prefix. For example, with a base
    	// of /web/res, /web/res2/a is rejected and /web/res/a is accepted.
    	return path.startsWith(base.endsWith(File.separator)?base:base+File.separator);
    }
    
    //将相对路径转换为绝对路径
    private String getRealPath(ServletContext application,String strDir){
    	String strRealPath="";
    	String strdirName=null;
    	
    	if(strDir==null){
    		return strRealPath;
    	}
    	else{
    		strdirName=strDir.trim();
    	}
    	
    	if(!strdirName.startsWith("/")){
    		strdirName="/"+strdirName;
    	}
		
    	strRealPath=application.getRealPath(strdirName);
    	
    	return strRealPath;
    }
    
	//获取文件目录列表 
    private StringBuffer getDirListJs(ServletContext application,HttpServletRequest request) {
        // Builds a JavaScript array literal describing the directory tree. The view reads it from
        // the "fileTree" attribute.
        StringBuffer bufQlcJsTree = new StringBuffer();
        String rootPath=(Configuration.getInstance()).getAppUrl();
        File selectRoot;
        ResourceFileManager rfm=null;
        ResourceFile[] arrFiles=null;
		
        if(rootPath==null||rootPath.trim().equals("")){
    		rootPath="/";
    	}
    	rootPath=rootPath.trim();
    	if(!rootPath.startsWith("/")){
    		rootPath="/"+rootPath;
    	}
    	
    	try{
    		selectRoot=new File(application.getRealPath(rootPath));
			
    		if(selectRoot==null||!selectRoot.exists()){
    			throw new Exception("当前目录不存在");
    		}
    		
    		rfm=new ResourceFileManager();
    		// The second argument 0 is passed to ResourceFileManager, which returns the whole
    		// directory tree as ResourceFile entries.
    		arrFiles=rfm.getDirectory(selectRoot,0);	//获取完整的目录结构树
    		
    		// The synthetic root node gets id 0, parent -1 and the label 目录列表. Tree entries refer
    		// to it through their parent id.
    		bufQlcJsTree.append("[");
    		bufQlcJsTree.append("0,");
    		bufQlcJsTree.append("-1,");
    		bufQlcJsTree.append("\"目录列表\"");
    		bufQlcJsTree.append("]");
    		
    		if(arrFiles!=null&&arrFiles.length>0){
    			for(int i=0;i<arrFiles.length;i++){
    				// The buffer already holds the root node, so this test is always true and a
    				// comma goes before every entry.
    				if (bufQlcJsTree.length() > 0) {
    					bufQlcJsTree.append(",");
    				}
    				 
    				bufQlcJsTree.append("[");
    				bufQlcJsTree.append(arrFiles[i].getId() + ",");
    				// The parent id is written quoted, but the id itself is written bare.
    				bufQlcJsTree.append("\""+arrFiles[i].getParentId()+"\",");
    				bufQlcJsTree.append("\""+arrFiles[i].getName()+"\"");
    				bufQlcJsTree.append("]");
    			}
    		}
           
    		if (bufQlcJsTree.length() > 0) {
    			// Wraps all nodes in an outer array, giving [[0,-1,"目录列表"],[id,"pid","name"],...].
    			bufQlcJsTree.insert(0, "[").append("]");
    		}    		
    	}
    	catch(Exception ex){
    		// On failure the method returns null with the message set, so callers store a null
    		// "fileTree".
    		request.setAttribute("message", ex.getMessage());
    		bufQlcJsTree = null;
    	}
    	
        return bufQlcJsTree;
    }

    //显示目录主框架
    private String listResFileMain(ServletContext application,HttpServletRequest request){
    	String next="ListResFileMain.view";
    	
    	request.setAttribute("fileTree", getDirListJs(application,request));
    	return next;
    }

    //显示指定目录下的文件列表
    private String listResFiles(ServletContext application,HttpServletRequest request){
    	String next="ListResourceFile.view";
    	String rootPath=(Configuration.getInstance()).getAppUrl();
    	String subDir=request.getParameter("selectedDir");
    	request.getParameter("orderField");
    	File selectRoot;
    	ResourceFileManager rfm=null;
    	ResourceFile[] arrFiles=null;

    	if(subDir==null){
    		subDir="";
    	}
    	
    	if(rootPath==null||rootPath.trim().equals("")){
    		rootPath="/";
    	}
    	rootPath=rootPath.trim();
    	if(!rootPath.startsWith("/")){
    		rootPath="/"+rootPath;
    	}
    	// Without the trailing slash, the subdirectory would be glued onto the root name. With
    	// appUrl "res" and selectedDir "img", the path is "/res/img".
    	if(!rootPath.endsWith("/")){
    		rootPath=rootPath+"/";
    	}
    	rootPath=rootPath+subDir;
    	
    	try{
    		selectRoot=new File(application.getRealPath(rootPath));
			
    		// The containment check runs before the existence check. The root itself is allowed
    		// here so that it can be listed.
    		if(selectRoot==null||!isInResourceRoot(application,selectRoot,true)||!selectRoot.exists()){
    			next="Message.view";
    			request.setAttribute("message", "当前目录["+subDir+"]不存在");
    			return next;
    		}
    		
    		rfm=new ResourceFileManager();
    		// The root is listed with mode 0 and any subdirectory with mode 1. How the two modes
    		// differ is decided by ResourceFileManager.getFiles.
    		if(subDir.equals("")){
    			arrFiles=rfm.getFiles(selectRoot,0);
    		}
    		else{
    			arrFiles=rfm.getFiles(selectRoot,1);
    		}
    		request.setAttribute("files", arrFiles);
    		request.setAttribute("subDir", subDir);
    	}
    	catch(Exception ex){
    		request.setAttribute("message", "读取文件目录不成功");
    		next="Message.view";
    		ex.printStackTrace();
    	}
    	
        return next;
    }
    
    //修改资源文件名
    private String renameFile(ServletContext application,HttpServletRequest request) throws Exception{
    	String rootPath=(Configuration.getInstance()).getAppUrl();
    	String dirPath=null;
    	String subDir=request.getParameter("selectedDir");
    	String fileName=request.getParameter("selectedFile");
    	String newFileName=request.getParameter("newFileName");
    	String msg=null;
    	
    	// Checks run in a fixed order: blank, then pattern, then reserved name. Only the first
    	// failure is reported.
    	if(StringTools.isBlankStr(newFileName)){
    		msg="未输入新文件名";
    	}
    	else if(!Pattern.matches(REGEX_FILENAME,newFileName)){
    		msg="非法的文件名";
    	}
    	else if(isDenyAccess(newFileName.replaceAll("[.\\s]+$",""),subDir,1)){
    		msg="不能命名为系统程序文件";
    	}
    	if(msg!=null){
    		request.setAttribute("message", msg);
    		return "Message.view";
    	}
    	// Strips trailing dots and then trailing whitespace, so "notes.." is saved as "notes".
    	newFileName=(newFileName.replaceAll("\\.+$","")).replaceAll("\\s+$","");

    	if(subDir==null){
    		subDir="";
    	}
    	
    	if(rootPath==null||rootPath.trim().equals("")){
    		rootPath="/";
    	}
    	rootPath=rootPath.trim();
    	if(!rootPath.startsWith("/")){
    		rootPath="/"+rootPath;
    	}
    	if(!rootPath.endsWith("/")){
    		rootPath=rootPath+"/";
    	}
    	rootPath=rootPath+subDir;
    	
    	dirPath=application.getRealPath(rootPath);
    	// Ensures a separator lies between the directory and the file name when they are
    	// concatenated below.
    	if(!dirPath.endsWith(File.separator)){
    		dirPath=dirPath+File.separator;
    	}
		
    	File oldFile=new File(dirPath+fileName);
    	File newFile=new File(dirPath+newFileName);
    	// Both the old and the new path must resolve strictly inside the root. This catches a
    	// selectedFile or newFileName that climbs out through "..".
    	if(!isInResourceRoot(application,oldFile,false)||!isInResourceRoot(application,newFile,false)){
    		request.setAttribute("message", "非法的文件名");
    		return "Message.view";
    	}
    	if(!oldFile.exists()){
    		request.setAttribute("message", "文件["+fileName+"]不存在");
    		return "Message.view";
    	}
		// Only the old file's existence is checked above. Whether an existing target is replaced
		// is left to renResource.
		ResourceFileManager.renResource(oldFile,newFile);//修改资源名称
		// The request still carries selectedDir, so the same directory is listed again after the
		// rename.
		return listResFiles(application,request);
    	
    }

    //修改目录名
    private String renameDir(ServletContext application,HttpServletRequest request) throws Exception{
    	String next="RefreshResMain.view";
    	String rootPath=(Configuration.getInstance()).getAppUrl();
    	String dirPath=null;
    	String newDirPath=null;
    	String oldSubDir=request.getParameter("selectedDir");
    	String newSubDir=request.getParameter("newSubDir");
    	request.getParameter("selectId");
    	String msg=null;
    	int index=0;
    	
    	// back_url tells the refresh view which page to return to.
    	request.setAttribute("back_url", "ListResFileMain.pfm");
    	
    	// A blank selectedDir means the root, which cannot be renamed.
    	if(StringTools.isBlankStr(oldSubDir)){
    		msg="不能对根目录进行修改";
    	}
    	if(msg==null){
    		if(StringTools.isBlankStr(newSubDir)){
    			msg="未输入新目录名";
    		}
    	}
    	if(msg==null){
    	    if(!Pattern.matches(REGEX_FILENAME,newSubDir)){
    			msg="非法的目录名";
    		}
    	}
    	if(msg==null){
    		// Removes the last path segment and the slashes around it. "a/b/" gives "a" and "top"
    		// gives "". The reserved check below therefore applies only to top-level directories.
    		String parentDir=oldSubDir.replaceAll("/*[^/]*/*$","");
    		if(isDenyAccess(oldSubDir,parentDir,0)){
    			msg="不能修改系统目录["+oldSubDir+"]";
    		}
    		else if(isDenyAccess(newSubDir.replaceAll("[.\\s]+$",""),parentDir,0)){
    			msg="["+newSubDir+"]为系统目录";
    		}
    	}
    	if(msg!=null){
    		request.setAttribute("message", msg);
    		return next;
    	}
    	// Applies the same trailing-dot and trailing-whitespace trimming as renameFile, after
    	// validation has passed.
    	newSubDir=(newSubDir.replaceAll("\\.+$","")).replaceAll("\\s+$","");	
    	if(rootPath==null||rootPath.trim().equals("")){
    		rootPath="/";
    	}
    	rootPath=rootPath.trim();
    	if(!rootPath.startsWith("/")){
    		rootPath="/"+rootPath;
    	}
    	if(!rootPath.endsWith("/")){
    		rootPath=rootPath+"/";
    	}
    	rootPath=rootPath+oldSubDir;
    	
    	dirPath=application.getRealPath(rootPath);	//相对路径转换为物理路径
    	
    	// Starts the search before any trailing separator so that lastIndexOf finds the separator
    	// before the last segment. For "/srv/res/img/", the search starts at the 'g' and finds the
    	// '/' before "img".
    	if(dirPath.endsWith(File.separator)){
    		index=dirPath.length()-2;
    	}
    	else{
    		index=dirPath.length()-1;
    	}
    	index=dirPath.lastIndexOf(File.separator,index);	//取得路径中的最后一个分隔符
    	
    	// Keeps everything up to and including that separator and appends the new name. This makes
    	// the renamed directory a sibling, for example "/srv/res/" + "pics".
    	newDirPath=dirPath.substring(0,index+1)+newSubDir;
		
    	if(!dirPath.endsWith(File.separator)){
    		dirPath=dirPath+File.separator;
    	}
		
    	File oldFile=new File(dirPath);
    	File newFile=new File(newDirPath);
    	// Neither the old nor the new directory may be the root or lie outside it.
    	if(!isInResourceRoot(application,oldFile,false)||!isInResourceRoot(application,newFile,false)){
    		request.setAttribute("message", "非法的目录名");
    		return next;
    	}
    	if(!oldFile.exists()){
    		request.setAttribute("message", "目录["+oldSubDir+"]不存在");
    		return next;
    	}
		ResourceFileManager.renResource(oldFile,newFile);	//重命名目录
		// Tells the refresh view that a rename took place.
		request.setAttribute("isRename", new Boolean(true));
    	
    	return next;
    }

    //新建目录
    private String createDir(ServletContext application,HttpServletRequest request) throws Exception{
    	String next="RefreshResMain.view";
    	String rootPath=(Configuration.getInstance()).getAppUrl();
    	String dirPath=null;
    	String oldSubDir=request.getParameter("selectedDir");
    	String subDir=request.getParameter("subDir");
    	request.getParameter("selectId");
    	String msg=null;
    	
    	request.setAttribute("back_url", "ListResFileMain.pfm");
    	
    	// A missing selectedDir means the new directory is created directly under the root.
    	if(oldSubDir==null){
    		oldSubDir="";
    	}
    	if(subDir==null||!Pattern.matches(REGEX_FILENAME,subDir)){
			msg="非法的目录名";
		}
    	// The reserved check runs even after a pattern failure, and its message replaces the
    	// pattern message when both apply.
    	if(isDenyAccess(subDir,oldSubDir,0)){
    		msg="["+subDir+"]为系统目录";
    	}
    	if(msg!=null){
    		request.setAttribute("message", msg);
    		return next;
    	}
    	
    	if(rootPath==null||rootPath.trim().equals("")){
    		rootPath="/";
    	}
    	rootPath=rootPath.trim();
    	if(!rootPath.startsWith("/")){
    		rootPath="/"+rootPath;
    	}
    	if(!rootPath.endsWith("/")){
    		rootPath=rootPath+"/";
    	}
    	rootPath=rootPath+oldSubDir;
    	
    	dirPath=application.getRealPath(rootPath);
		
    	if(!dirPath.endsWith(File.separator)){
    		dirPath=dirPath+File.separator;
    	}
		
    	File oldFile=new File(dirPath);
    	// The parent may be the root itself, but the new child, resolved against it, must lie
    	// strictly inside.
    	if(!isInResourceRoot(application,oldFile,true)||!isInResourceRoot(application,new File(oldFile,subDir),false)){
    		request.setAttribute("message", "非法的目录名");
    		return next;
    	}
    	if(!oldFile.exists()){
    		request.setAttribute("message", "目录["+oldSubDir+"]不存在");
    		return next;
    	}
    	ResourceFileManager rfm=new ResourceFileManager();
    	rfm.addResource(oldFile,subDir);
    	
    	// Rebuilds the tree so that the refreshed view shows the new directory.
    	request.setAttribute("fileTree", getDirListJs(application,request));
    	return next;
    }

    //删除目录
    private String deleteDir(ServletContext application,HttpServletRequest request) throws Exception{
    	String next="RefreshResMain.view";
    	String rootPath=(Configuration.getInstance()).getAppUrl();
    	String dirPath=null;
    	String oldSubDir=request.getParameter("selectedDir");
    	request.getParameter("selectId");
    	String msg=null;
    	
    	request.setAttribute("back_url", "ListResFileMain.pfm");
    	
    	if(StringTools.isBlankStr(oldSubDir)){
    		msg="不能对根目录进行删除";
    	}
    	// An empty parent is passed, so the whole selectedDir string is checked against the
    	// reserved directory names at any depth.
    	if(isDenyAccess(oldSubDir,"",0)){
    		msg="不能删除系统目录["+oldSubDir+"]";
    	}
    	
    	if(msg!=null){
    		request.setAttribute("message", msg);
    		return next;
    	}
    	
    	if(rootPath==null||rootPath.trim().equals("")){
    		rootPath="/";
    	}
    	rootPath=rootPath.trim();
    	if(!rootPath.startsWith("/")){
    		rootPath="/"+rootPath;
    	}
    	if(!rootPath.endsWith("/")){
    		rootPath=rootPath+"/";
    	}
    	rootPath=rootPath+oldSubDir;
    	
    	dirPath=application.getRealPath(rootPath);
		
    	if(!dirPath.endsWith(File.separator)){
    		dirPath=dirPath+File.separator;
    	}
		
    	File oldFile=new File(dirPath);
    	// allowRoot is false, so a selectedDir that resolves back to the root, such as ".", is
    	// refused here.
    	if(!isInResourceRoot(application,oldFile,false)){
    		request.setAttribute("message", "非法的目录名");
    		return next;
    	}
    	if(!oldFile.exists()){
    		request.setAttribute("message", "目录["+oldSubDir+"]不存在");
    		return next;
    	}
    	ResourceFileManager rfm=new ResourceFileManager();
    	rfm.deleteResource(oldFile);
    	// Rebuilds the tree after the removal for the refresh view.
    	request.setAttribute("fileTree", getDirListJs(application,request));
    	
    	return next;
    }

    //删除文件
    private String deleteFile(ServletContext application,HttpServletRequest request) throws Exception{
    	String rootPath=(Configuration.getInstance()).getAppUrl();
    	String dirPath=null;
    	String subDir=request.getParameter("selectedDir");
    	String fileName=request.getParameter("selectedFile");
    	
    	// The reserved check runs before subDir is defaulted, so a null selectedDir is treated as
    	// the root.
    	if(isDenyAccess(fileName,subDir,1)){
    		request.setAttribute("message", "不能删除系统保留文件");
    		return "Message.view";
    	}

    	if(subDir==null){
    		subDir="";
    	}
    	
    	if(rootPath==null||rootPath.trim().equals("")){
    		rootPath="/";
    	}
    	rootPath=rootPath.trim();
    	if(!rootPath.startsWith("/")){
    		rootPath="/"+rootPath;
    	}
    	if(!rootPath.endsWith("/")){
    		rootPath=rootPath+"/";
    	}
    	rootPath=rootPath+subDir;
    	
    	dirPath=application.getRealPath(rootPath);
    	
    	if(!dirPath.endsWith(File.separator)){
    		dirPath=dirPath+File.separator;
    	}
		
    	File fileDelete=new File(dirPath+fileName);
    	// Refuses a selectedFile that resolves to the root or outside it, for example one
    	// containing "../".
    	if(!isInResourceRoot(application,fileDelete,false)){
    		request.setAttribute("message", "非法的文件名");
    		return "Message.view";
    	}
    	if(!fileDelete.exists()){
    		request.setAttribute("message", "文件["+fileName+"]不存在");
    		return "Message.view";
    	}
		fileDelete.delete();
		// After the deletion, the same directory is listed again from the request's selectedDir.
		return listResFiles(application,request);
    }

    //上传文件
    private String uploadFile(ServletContext application,HttpServletRequest request) throws Exception{
    	String next="RefreshUpLoad.view";
    	String rootPath=(Configuration.getInstance()).getAppUrl();
    	// The body is multipart, so the plain request's parameters are not used. The subdirectory
    	// is read from the parsed request that FileUpLoad exposes.
    	FileUpLoad fUp=new FileUpLoad(request);
    	String subDir=fUp.getRequest().getParameter("subDir");
    	UpFiles files=fUp.getFiles();
    	
    	if(subDir==null){
    		subDir="";
    	}
    	
    	if(rootPath==null||rootPath.trim().equals("")){
    		rootPath="/";
    	}
    	rootPath=rootPath.trim();
    	if(!rootPath.startsWith("/")){
    		rootPath="/"+rootPath;
    	}
    	if(!rootPath.endsWith("/")){
    		rootPath=rootPath+"/";
    	}
    	rootPath=rootPath+subDir;

    	try{
    		String dirPath=application.getRealPath(rootPath);
    		File selectRoot=new File(dirPath);
    		// Uploads may go into the root itself, but the target must exist and lie inside the
    		// root.
    		if(selectRoot==null||!isInResourceRoot(application,selectRoot,true)||!selectRoot.exists()){
    			request.setAttribute("message", "当前目录["+subDir+"]不存在");
    			return next;
    		}
    		if(!dirPath.endsWith(File.separator)){
        		dirPath=dirPath+File.separator;
        	}
    		//跳过保留文件和空文件
    		for(int i=0;i<fUp.fileCount();i++){
    			if(!isDenyAccess(files.getUpFile(i).getFileName(),subDir,1)){
    				File outFile=new File(dirPath+files.getUpFile(i).getFileName());
    				if(!(files.getUpFile(i).getBytes().length==0)&&isInResourceRoot(application,outFile,false)){
    					FileOutputStream _file=new FileOutputStream(outFile);
    					try{
        		    		_file.write(files.getUpFile(i).getBytes());
    					}finally{
        		    		_file.close();
    					}
    				}
    			}
    		}
    		request.setAttribute("subDir", subDir);
    	}catch(Exception ex){
    		// Any exception stops the loop, so parts after the failing one are not written.
    		request.setAttribute("message", "文件上载失败");
    		ex.printStackTrace();
    		return next;
    	}
    	finally{
    		// Runs on every exit, including the early return for a missing directory, so upload
    		// resources are always closed.
    		fUp.close();
    	}
    	
    	return next;
    }
    
}
