package net.gartania.engine.control;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.Pagination;
import net.gartania.engine.SimpleListField;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_ItemNodeFactory;
import net.gartania.engine.common.ItemNode;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class SimpleDataList extends BaseComponent {
	private static final int DEFAULT_LINES=8;
	private static final int DEFAULT_CHAR_SIZE=30;
	private static final int MULTI_AREA_WIDTH=95;
	private int SHOW_NOT_SETTING=0;
	private int SHOW_FROM_PAGE=1;
	private int SHOW_FROM_FIELD=2;	
	private Pagination pagination=null;
	private String tableName;
	private String fieldList;
	private String filter;
	private String sortField;
	private String showPage;
	private String parameter;
	private String listParam;
	private String listIcon;
	private String title;
	private String scrollParam;
	private String more;
	private int morePos=0;
	private String cssStyle;
	private String mainStyle;
	private String dataListStyle;
	private String dataTdList;
	private String moreText="更多...";
	private String moreTarget="";
	private String paramField=null;
	private int eachColumnNumber = 1;
	private int lineNumber=DEFAULT_LINES;
	private String [] listStyle =null;
	private String [] fields=null;
	private String [] callParamFromField=null;
	private String showPageField=null;
	private int showContnetMethod=SHOW_NOT_SETTING;
	private boolean isMultiList=false;
	private ResultSetMetaData rsd=null;
	private int intLimitLineChars=DEFAULT_CHAR_SIZE;
	private String showTarget="";
	private String queryField=null;
	private String pagePara=null;
	private ItemNode topNode=null;
	private String factoryClass=null;
	private String nodId=null;
	private String areaField=null;
	private String rows=null;
	private String columns=null;
	private int area_Rows=1;
	private int area_Columns=1;
	private boolean isMultiArea=false;
	private Object currentValue=null;
	private String itemMarkId=null;
	private int showChildData=0;
	private String dbType=A_DbManager.DEFAULT_DATABASE;
	public SimpleDataList(){}
	protected void doInitAttribute(String attrs) throws Exception {
		tableName=this.getAttribute("tableName");
		fieldList=this.getAttribute("fieldList");
		filter=this.getAttribute("filter");
		sortField=this.getAttribute("sortField");
		showPage=this.getAttribute("showPage");
		parameter=this.getAttribute("parameter");
		listParam=this.getAttribute("ListParam");
		listIcon=this.getAttribute("listIcon");
		title=this.getAttribute("title");
		scrollParam=this.getAttribute("scrollParam");
		more=this.getAttribute("more");
		setListIcon();
		if (!StringTools.isBlankStr(more)){
			String [] tempMore=more.split(";");
			more=tempMore[0];
			
			if (tempMore.length > 3 && !StringTools.isBlankStr(tempMore[3])){
				if (!tempMore[3].equals("#"))
					moreText=tempMore[3];
				else
					moreText="";
			}	
			if (tempMore.length > 5 && !StringTools.isBlankStr(tempMore[5])&& StringTools.isInteger(tempMore[5])){
				morePos =  Integer.parseInt(tempMore[5],10);			 
			}
			if (tempMore.length > 1 && !StringTools.isBlankStr(tempMore[1])){
				if (moreText.equals(""))
					moreText="<img src=\""+tempMore[1]+"\" border=\"0\">";
				else{
					boolean isIconLeft=true;
					if (tempMore.length > 2 && tempMore[2].equals("1"))
						isIconLeft=false;
					if (isIconLeft)
						moreText="<img src=\""+tempMore[1]+"\" border=\"0\">&nbsp;"+moreText;
					else	
						moreText=moreText+"<img src=\""+tempMore[1]+"\" border=\"0\">";
				}
					
			}
			if (tempMore.length > 4 && !StringTools.isBlankStr(tempMore[4]))
				moreTarget=" target=\""+tempMore[4]+"\"";
		}
		cssStyle=this.getAttribute("cssStyle");
		mainStyle=getAttribute("mainStyle");		
		dataListStyle=getAttribute("listStyle");
		queryField=getAttribute("queryField");
		pagePara=getAttribute("pagePara");
		if (!StringTools.isBlankStr(dataListStyle)){
			int _pos=dataListStyle.indexOf(",");
			if (_pos!=-1){
				dataTdList=dataListStyle.substring(_pos+1);
				dataListStyle=dataListStyle.substring(0,_pos);
			}
		}
		dataListStyle=getCommomCssStyle(dataListStyle);
		dataTdList=getCommomCssStyle(dataTdList);
		
		if (!StringTools.isBlankStr(listParam)){
			listStyle =listParam.split(",");
		}
		fields=fieldList.split(",");
		if (fields.length >1)
			isMultiList=true;
		
		if (!StringTools.isBlankStr(showPage)){
			int temp_int1=-1;
			int temp_int2=-1;
			temp_int1=showPage.indexOf("<$");
			temp_int2=showPage.indexOf("$>");
			if (temp_int1 !=-1 && temp_int2 !=-1 && temp_int2>temp_int1){
				showPageField=showPage.substring(temp_int1+2,temp_int2);
				showContnetMethod=SHOW_FROM_FIELD;
			}else 
				showContnetMethod=SHOW_FROM_PAGE;
					
			if (showContnetMethod==SHOW_FROM_PAGE)
				callParamFromField=getParamField();
			
		}
		
		
		if (listStyle !=null){
			if (listStyle.length >= 3 && this.isInteger(listStyle[2],-1)){
				try{
					intLimitLineChars=Integer.parseInt(listStyle[2],10);
				}catch(Exception e){					
				}
				
			}
			if (listStyle.length >=6 && !StringTools.isBlankStr(listStyle[5])){
				showTarget=" target=\""+listStyle[5]+"\"";
			}
			
		}
		this.factoryClass=getAttribute("factoryClass");
		this.nodId=getAttribute("nodId");
		this.areaField=getAttribute("areaField");
		this.rows=getAttribute("rows");
		this.columns=getAttribute("columns");
		this.itemMarkId=getAttribute("itemMarkId");
		
		if (!StringTools.isBlankStr(rows) && this.isInteger(rows) ){
			area_Rows=Integer.parseInt(rows,10)+1;
			if (area_Rows >=9)
				area_Rows=100;
		}
		if (!StringTools.isBlankStr(columns) && this.isInteger(columns) ){
			area_Columns=Integer.parseInt(columns,10)+1;
		}			

	}
	private void initMultiAreaPara(I_ValuesObject request,ServletContext application,int method)throws Exception{
		I_ItemNodeFactory i_fNode=null;
		ServletContext _application=null;
		if (application ==null)
			_application=((MapObject)request).getServletContext();	
		else	
			_application=application;				
		if (area_Rows ==1 && area_Columns==1 )
			return;
		if (StringTools.isBlankStr(areaField) )
			throw new Exception("分区标记字段未设置");
		if (StringTools.isBlankStr(factoryClass) )
			throw new Exception("没有设置节点工厂类");
		factoryClass=factoryClass.trim();
		if (! Pattern.matches("[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*",factoryClass))
			throw new Exception("节点工厂类["+factoryClass +"]格式非法");
		if (!StringTools.isBlankStr(itemMarkId) && !StringTools.isBlankStr(request.getParameter(itemMarkId)) )
			nodId=request.getParameter(itemMarkId);
		try{
			i_fNode=(I_ItemNodeFactory)Class.forName(factoryClass).newInstance();
		}catch(Exception ex){
			ex.printStackTrace();
			throw new Exception("节点工厂类["+factoryClass+"]初始化失败");
		}
		
		if (nodId !=null && request.getAttribute("save_item_node_"+nodId) !=null){
			topNode=(ItemNode)request.getAttribute("save_item_node_"+nodId);
			return;
		}
		I_ItemNodeFactory ifc=null;
		if ((ifc=(I_ItemNodeFactory)_application.getAttribute("SERVICE_ITEMS")) != null){
			ItemNode _temp=ifc.getNodeById(nodId);
			if (_temp ==null)
				_temp=ifc.getNodeByTag(nodId);
			if (_temp !=null){
				topNode=_temp;
				return;
			}
			
		}
		try{
			i_fNode.setConnection(conn);
			topNode=i_fNode.getTopNode(nodId,request,method,2);
			request.setAttribute("save_item_node_"+nodId,topNode);
		}catch(Exception ex){
			ex.printStackTrace();
			throw new Exception("调用节点工厂类["+factoryClass+"]getTopNode()方法失败");
		}
				
	}
		
	private String [] getParamField(){
		int t1,t2=0;
		StringBuffer fields=new StringBuffer();
		if (StringTools.isBlankStr(parameter))
			return null;
	
		for (t1=parameter.indexOf("<$");t1>=0;t1=parameter.indexOf("<$",t2)){
			t2=parameter.indexOf("$>",t1);
			if(t2!=-1){

				if (fields.length()>0)
					fields.append("\r\n");
				fields.append(parameter.substring(t1+2,t2));
			}
			else
				break;
		}
		paramField=fields.toString().replaceAll("\r\n",",");			
		return fields.length()>0? fields.toString().split("\r\n"):null;
	}
	
	public void doPost(ServletContext application,HttpServletRequest request,HttpServletResponse response)throws Exception{
		
 	}
	public String doView(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception{

		StringBuffer content = null;
		ResultSet rsList = null;
		int method=0  ;	
		I_ValuesObject _request=null;
		if (request !=null)
			_request=new RequestObject(request);	
		else{
			  _request=new MapObject(parameterValues);
			  method=1;
		}
		if (_request.getType()==I_ValuesObject.TYPE_REQUEST && !StringTools.isBlankStr(showPage) && showPage.startsWith("$"))
			showPage=request.getContextPath()+showPage.substring(1);
		if (StringTools.isBlankStr(tableName))
			throw new Exception("没有设置数据库表");
		if (StringTools.isBlankStr(fieldList))
			throw new Exception("没有设置数据列表字段");
	 	content = new StringBuffer();
		pagination=Pagination.getInstance(_request);	
		this.setPagination(_request,pagination);
		if (area_Columns>1 || area_Rows >1){
			initMultiAreaPara(_request,application,method);
		}
		if (area_Columns==1 && area_Rows==1){
			rsList = pagination.getResultSet(conn);
			rsd = rsList.getMetaData();
			if (rsList.next()){
				if (lineNumber <= 1 && lineNumber !=-1)
					content.append(showSingleLine(rsList));
				else
					content.append(showMultiLine(_request,rsList));
			}else{
			    if (!StringTools.isBlankStr(queryField)){
				    if (!StringTools.isBlankStr(pagePara)){
					    content.append("<div class=\"noRecord\">没有符合条件的记录");
				     	content.append(pagination.getPageListHtml(_request,null)+"</div>"); 
				    }
			    }else
				    for (int y=0;y < lineNumber;y++)
					    content.append("<tr><td"+dataTdList+">&nbsp;</td></tr>\r\n");
			}
			closeResultSet(rsList);
			if (!StringTools.isBlankStr(scrollParam))
				content.insert(0,getMarquee()).append("</Marquee>");
			
		}else{
			boolean isAreaEnd=false;
			this.isMultiArea=true;
			int y=0;
			int width=100/area_Columns;
			int j=0;
			String prefixTitle=getTitleHtml();
			pagination=Pagination.getInstance(_request);	
			this.setPagination(_request,pagination);
			if (!StringTools.isBlankStr(prefixTitle))
				prefixTitle +="&nbsp;";
			for (int x=0;x < area_Rows && !isAreaEnd;x++){
				content.append("<tr>");
				for (y=0;y<area_Columns;y++){
					if (j>=topNode.length())
						isAreaEnd=true;
					if (isAreaEnd)
						break;
					if (topNode.get(j).length()>0 && showChildData ==0 ){
						y--;
						j++; 
						continue;
					}
					content.append("<td valign=\"top\" width=\""+width+"%\" style=\"padding-bottom:12px\">");
					int cellStart=content.length();
					title=prefixTitle+topNode.get(j).getName();
					currentValue=topNode.get(j);
					pagination.setBaseSql(getSelectSql(getFieldSqlValue(topNode.get(j++))));
					rsList = pagination.getResultSet(conn);
					rsd = rsList.getMetaData();
					if (rsList.next()){
						if (lineNumber <= 1 && lineNumber !=-1)
							content.append(showSingleLine(rsList));
						else
							content.append(showMultiLine(null,rsList,MULTI_AREA_WIDTH));
					}else{
							content.append(showSingleLine(null));
    					}	
		  			closeResultSet(rsList);
		  			if (!StringTools.isBlankStr(scrollParam))
						content.insert(cellStart,getMarquee()).append("</Marquee>");
		   			content.append("</td>");
		   		}
		   		if (x>0 && y<area_Columns){
					for (;y<area_Columns;y++)
						content.append("<td>&nbsp;</td>");
				}				
				content.append("</tr>\r\n");
			}
			content.insert(0,"<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">\r\n").append("\r\n</table>");
		}	
		return content.toString();	
	}
	private void setPagination(I_ValuesObject request,Pagination pagination){
		String [] arrTemp=null;
		String [] fieldAttr=null;
		SimpleListField[] fields =null;
		int pageSize=1;
		int intCurrentPage=1;
		String currentPage =request.getParameter("currentPage");
		if (StringTools.isInteger(currentPage))
			intCurrentPage=Integer.parseInt(currentPage,10);
		if (this.listStyle !=null && !StringTools.isBlankStr(listStyle[0]) && this.isInteger(listStyle[0],-1))
			this.lineNumber =Integer.parseInt(listStyle[0],10);
		if (this.listStyle !=null && listStyle.length>1 && !StringTools.isBlankStr(listStyle[1]) && this.isInteger(listStyle[1]))
			this.eachColumnNumber =Integer.parseInt(listStyle[1],10);
		pageSize=this.lineNumber *eachColumnNumber;
		pagination.setComponentName(name);
		pagination.setPageListPara(pagePara);
		if (!StringTools.isBlankStr(queryField)){
			arrTemp=queryField.split(";");
			fields =new SimpleListField[arrTemp.length -1];
			for (int j=1;j< arrTemp.length;j++){
				fieldAttr =arrTemp[j].split(",",5);
				fields[j-1]=SimpleListField.getInstance();
				fields[j-1].setFieldCnName(fieldAttr[0]);
				fields[j-1].setFieldName(fieldAttr[1]);
				if (StringTools.isInteger(fieldAttr[2]))
					fields[j-1].setFieldType(Integer.parseInt(fieldAttr[2],10));
				fields[j-1].setOperator(fieldAttr[3]);
				if (!StringTools.isBlankStr(fieldAttr[4]))
					fields[j-1].setDefaultValue(fieldAttr[4]);
				if (!StringTools.isBlankStr(fieldAttr[1]))
					fields[j-1].setFieldValue(request.getParameter(fieldAttr[1]));
			}
			pagination.setQueryField(fields);
		
		}
		pagination.setPageParameter(1,intCurrentPage,pageSize);	
		pagination.setBaseSql(getSelectSql(null));
		if (!StringTools.isBlankStr(this.sortField))
			pagination.setOrderFields(sortField);
	}
	
	private String getFieldSqlValue(ItemNode _node){
		if (_node.getNodeIdDataType()==java.sql.Types.CHAR || _node.getNodeIdDataType()==java.sql.Types.VARCHAR ){
			return "'"+_node.getNodeId()+"'";
		}
		else
			return _node.getNodeId();
	}
	private String getMoreString(){
		if (StringTools.isBlankStr(more))
			return "";		
		else if (!this.isMultiArea )
			return more !=null?more:"";
		else{
			ItemNode tempNode =(ItemNode)this.currentValue;
		   	if (more.lastIndexOf("?") !=-1)
		   		return more+"&id="+tempNode.getNodeId();
		   	else
		   		return more+"?id="+tempNode.getNodeId();	   	
		}	   				
	}
	private String getCssStyle(){
		if (StringTools.isBlankStr(cssStyle))
			return "";		
		else if (Pattern.matches("^.*style.*=.+$",cssStyle.toLowerCase()))
			return " " +cssStyle;
		else 
			return " class=\""+cssStyle+"\"";
		
	}
	private String getMainCssStyle(){
		if (StringTools.isBlankStr(mainStyle))
			return "";
		else if (Pattern.matches("^.*style.*=.+$",mainStyle.toLowerCase()))
			return " " +mainStyle;
		else 
			return " class=\""+mainStyle+"\"";
	}
	private StringBuffer showSingleLine(ResultSet rs) throws Exception{
		StringBuffer content=new StringBuffer();
		int columns=0;
		String temp=null;
		while (rs !=null && columns < eachColumnNumber ){
			if (content.length()>0)
				content.append("&nbsp;&nbsp;&nbsp;");
			content.append(getListIcon() +getListTitleHtml(rs));
			if (isMultiList && !StringTools.isBlankStr(temp=getValue(2,rs)))
				content.append("&nbsp;(<font color=#999999>"+temp+"</font>)");
			columns++;
			if (!rs.next()){
				break;
			}	
		
		}
		if (content.length()>0){
			content.insert(0,"<span"+getCssStyle() +getListAreaHtml(0,0)+">");
			content.append("</span>");
			if (!StringTools.isBlankStr(title)){
				content.insert(0,"<table cellpadding=\"0\" cellspacing=\"0\"><tr><td"+getMainCssStyle()+"><table width=\"100%\" height=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tr><td noWrap width=\"60%\" class=\"title\">"+getTitleHtml()+"</td>"+(!StringTools.isBlankStr(more)?"<td noWrap align=\"right\"><a href=\""+getMoreString()+"\""+moreTarget+" class=\"more\">"+moreText+"</a></td>":"")+"</tr></table></td></tr>\n<tr><td>");
			}else
				if (!StringTools.isBlankStr(more) && StringTools.isBlankStr(title))
			 		content.append("&nbsp;&nbsp;&nbsp;&nbsp;<a href=\""+getMoreString()+"\""+moreTarget+" class=\"more\">"+moreText+"</a>");
			
			if (!StringTools.isBlankStr(title))
				content.append("</td></tr></table>");
				
		}else{
				if (!StringTools.isBlankStr(title))
					content.insert(0,"<table width=\"95%\"><tr><td"+getMainCssStyle()+">"+getTitleHtml());
				   if (!StringTools.isBlankStr(title))
					content.append("</td></tr>\r\n<tr><td>"+getEmptyAreaHtml()+"</td></tr></table>");
		}
		return content;
	}
	private String getEmptyAreaHtml(){
		StringBuffer content=new StringBuffer();
		for (int x=0;x<lineNumber;x++)
			content.append("<tr><td"+dataTdList+">&nbsp;</td></tr>\n");
		content.insert(0,"<table"+getListAreaHtml(1,0)+getCssStyle()+">\n").append("</table>");
		return content.toString();					
	}
	private String getValue(int index,ResultSet rs) throws Exception{
	
		int type=rsd.getColumnType(index);
		switch(type){
			case java.sql.Types.CHAR:	
			case java.sql.Types.VARCHAR:
				return rs.getString(index);
			case java.sql.Types.NUMERIC:
				java.math.BigDecimal num=rs.getBigDecimal(index);
				return num !=null?num.toPlainString():null;
			case java.sql.Types.INTEGER:
				return ""+rs.getLong(index);
			case java.sql.Types.DOUBLE:
				return ""+rs.getDouble(index);
			case java.sql.Types.DATE:
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
				return StringTools.dateToString(rs.getDate(index),false);	
			case java.sql.Types.CLOB:
				Clob clob=rs.getClob(index);
				if (clob !=null)
					return Tools.readFromClob(clob);	
				return null;
			default:
				throw new Exception("定义的列表字段在限制范围之外");
			}
	}
	private StringBuffer showMultiLine(I_ValuesObject request,ResultSet rs) throws Exception{
		return showMultiLine(request,rs,0);
	}
	private void setContent(StringBuffer content,ResultSet rs) throws Exception{
		String temp=null;
		content.append("<td"+dataTdList+">");
		if (!StringTools.isBlankStr(getListIcon()))
			content.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tr><td width=\"15\" class=\"listIcon\">"+getListIcon()+"</td><td>");
		content.append(getListTitleHtml(rs));
		if (isMultiList && !StringTools.isBlankStr(temp=getValue(2,rs)))
			content.append("&nbsp;<font class=\"dateCss\">"+temp+"</font>");
		if (!StringTools.isBlankStr(getListIcon()))
			content.append("</td></tr></table>");
		content.append("</td>");
		
	}
	private StringBuffer showMultiLine(I_ValuesObject request,ResultSet rs,int width1) throws Exception{
		
		StringBuffer content=new StringBuffer();
		int columns=0;
		String temp=null;
		int x=0;
		int y=0;
		boolean isEnd=false;
		int _width=100;
		if (!StringTools.isBlankStr(listIcon))
			listIcon=listIcon.replaceAll("&nbsp;","");
		if (width1 !=0)
			_width=width1;


		while (!isEnd){
			for (x=0;(lineNumber ==-1 || x < lineNumber) && !isEnd ;x++ ){
				content.append("<tr>");
				for (y=0;y < this.eachColumnNumber ;y++ ){
					setContent(content,rs);
					if (!rs.next()){
						isEnd=true;
						break;
					}	
				}
				if (isEnd && y < this.eachColumnNumber-1)
					for (;y < this.eachColumnNumber-1;y++)
						content.append("<td>&nbsp;</td>");
				
				content.append("</tr>\n");
			}
		}
		for (;x < lineNumber;x++){
			content.append("<tr>");
			for (y=0;y < this.eachColumnNumber ;y++ )
				content.append("<td"+dataTdList+">&nbsp;</td>");
			content.append("</tr>\n");
		}
		if (content.length()>0 && !StringTools.isBlankStr(more)){
			if (!StringTools.isBlankStr(title)){
				content.insert(0,"<tr><td"+getMainCssStyle()+(this.eachColumnNumber >1?" colspan=\""+this.eachColumnNumber +"\"":"")+"><table width=\"100%\" height=\"100%\" cellpadding=\"0\" cellspacing=\"0\"><tr><td noWrap width=\"60%\" class=\"title\">"+getTitleHtml()+"</td><td noWrap align=\"right\">"+(morePos==1?"<a href=\""+getMoreString()+"\""+moreTarget+" class=\"more\">"+moreText+"</a>":"&nbsp;")+"</td></tr></table></td></tr>\n");
			}
			if (morePos==0)
				content.append("<tr><td align=\"right\""+(this.eachColumnNumber >1?" colspan=\""+this.eachColumnNumber +"\"":"")+"><a href=\""+getMoreString()+"\""+moreTarget+" class=\"more\">"+moreText+"</a>&nbsp</td></tr>\n");
			
		}else
			if (content.length()>0 && ! StringTools.isBlankStr(title))
		 		content.insert(0,"<tr><td"+getMainCssStyle()+(this.eachColumnNumber >1?" colspan=\""+this.eachColumnNumber +"\"":"")+">"+getTitleHtml()+"</td></tr>\n");
		if(request !=null && content.length()>0 && !StringTools.isBlankStr(queryField)){
			content.append("<tr><td"+(this.eachColumnNumber >1?" colspan=\""+this.eachColumnNumber +"\"":"")+">"+pagination.getPageListHtml(request,null)+"</td></tr>\n");
		}
		
		content.insert(0,"<table"+getListAreaHtml(1,_width)+getCssStyle()+ ">\n").append("</table>");
		return content;
	}
	private String limitCharsNumber(String chars){
		int count=0;
		int m=0;
		int len=0;
		String content=null;
	
		if (chars ==null)
			return null;
		
		if (intLimitLineChars==-1 || chars.length()*2<intLimitLineChars)		
			return StringTools.toHtmlString(chars);	
		len=chars.length();
		for (m=0;m < len;m++){
			count+=isChinese(chars.substring(m,m+1))?2:1;	
			if (count < intLimitLineChars)
				continue;
			else if (count > intLimitLineChars)
				count--;
				break;	
					
		}
		if (m==len-1)
			m++;
		content=m<len?chars.substring(0,m+1)+"...":chars; 	
		return StringTools.toHtmlString(content);
	}
	private String getListAreaHtml(int listMethod,int _width){
		String width=null;
		String height=null;
		if (listStyle !=null && listStyle.length >= 4 && this.isInteger(listStyle[3],0)){
			if (listMethod ==0)
				width="width:"+listStyle[3]+"px;";
			else if (listMethod ==1)
				width=" width=\""+listStyle[3]+"\"";
		}else if (listMethod ==1){
			if (	_width==0)
				width=" width=\"100%\"";
			else
				width=" width=\""+_width +"%\"";
		}	
		if ( listStyle !=null && listStyle.length>=5 && this.isInteger(listStyle[4],0)){
			if (listMethod ==0)
				height="height:"+listStyle[4]+"px;";
			else if (listMethod ==1)
				height=" height=\""+listStyle[4]+"\"";	
		}	
		if (width==null)
			width="";
		if (height==null)
			height="";	
		if (listMethod==0){		
			if (!StringTools.isBlankStr((width+height)))
				return " style=\""+width+height +"\"";
		}else if (listMethod==1){
			if (!StringTools.isBlankStr((width+height)))
				return width+height;
		}	
		return "";
	}
	private String getTitleHtml(){
		if (!StringTools.isBlankStr(title))
			if (Pattern.matches(".+\\.((gif)|(jpg)|(png)|(bmp))",title.toLowerCase()) && !Pattern.matches(".*<img.*",title.toLowerCase()) )
				return "<img src=\""+title+"\" border=\"0\">";
			else 	
				return title;	
		return "";
	}
	private String getListTitleHtml(ResultSet rs) throws Exception{
		 String url=null;
		 String tempTitle=getValue(1,rs);
		 if (showContnetMethod >SHOW_NOT_SETTING){
			if (showContnetMethod==SHOW_FROM_FIELD){ 		
				int index= rs.findColumn(showPageField);
				url=getValue(index,rs);
 		
				return "<a href=\""+toAttributeValue(StringTools.ifNull(url))+"\""+showTarget+dataListStyle+" title=\""+toAttributeValue(StringTools.ifNull(tempTitle))+"\">"+limitCharsNumber(StringTools.ifNull(tempTitle))+"</a>";
			}else{
				url=StringTools.ifNull(parameter);
				if (callParamFromField !=null){
					for (int j=0;j< callParamFromField.length;j++){
						int index= rs.findColumn(callParamFromField[j]);
						url= url.replaceFirst("<\\$"+callParamFromField[j]+"\\$>",java.util.regex.Matcher.quoteReplacement(toAttributeValue(StringTools.ifNull(getValue(index ,rs)))));
					}
				}
				
				url="<a href=\""+showPage+(url.length()>0?(showPage.indexOf("?") !=-1?"&":"?")+url:"")+"\""+showTarget+dataListStyle+" title=\""+toAttributeValue(StringTools.ifNull(tempTitle))+"\">"+limitCharsNumber(StringTools.ifNull(tempTitle))+"</a>";
				return url;
			}
		}else
			return "<span title=\""+toAttributeValue(StringTools.ifNull(tempTitle))+"\""+dataListStyle+">"+limitCharsNumber(StringTools.ifNull(tempTitle))+"</span>";
	}
	private void closeResultSet(ResultSet rs) throws Exception{
		if (rs ==null)
			return;
		Statement st=rs.getStatement();
		rs.close();
		if (st !=null)
			st.close();
	}
	private String toAttributeValue(String value){
		if (value ==null)
			return "";
		return value.replace("&","&amp;").replace("\"","&quot;").replace("'","&#39;").replace("<","&lt;").replace(">","&gt;");
	}
	private String getListIcon(){
		return this.listIcon;
	}
	private void setListIcon(){
		if (!StringTools.isBlankStr(listIcon) && !Pattern.matches(".*<img.*",listIcon.toLowerCase()))
			listIcon="<img src=\""+listIcon +"\" border =\"0\">&nbsp;";
		else if (listIcon ==null)
			listIcon="";	
	}
	private String getSelectSql(String id){
		StringBuffer sqlBuf= new StringBuffer();
		sqlBuf.append("select "+fieldList+(StringTools.isBlankStr(paramField)?"":","+paramField)+(StringTools.isBlankStr(showPageField)?"":","+showPageField )+" from "+tableName+" a");
		if (!StringTools.isBlankStr(filter))
			sqlBuf.append(" where "+filter);
		if (id !=null){
			if (sqlBuf.indexOf(" where ") !=-1)
				sqlBuf.append(" and "+areaField+"="+id);
			else
				sqlBuf.append(" where "+areaField+"="+id);	
				
		}
			
		return sqlBuf.toString();	
	}	
	private String getSelectSql1(String id){
		StringBuffer sqlBuf= new StringBuffer();
		sqlBuf.append("select "+fieldList+(StringTools.isBlankStr(paramField)?"":","+paramField)+(StringTools.isBlankStr(showPageField)?"":","+showPageField )+" from "+tableName+" a");
		if (!StringTools.isBlankStr(filter))
			sqlBuf.append(" where "+filter);
		if (id !=null){
			if (sqlBuf.indexOf(" where ") !=-1)
				sqlBuf.append(" and "+areaField+"="+id);
			else
				sqlBuf.append(" where "+areaField+"="+id);	
				
		}
		if (!StringTools.isBlankStr(this.sortField)){
			sqlBuf.append(" order by "+sortField);
		}
		if (this.listStyle !=null && !StringTools.isBlankStr(listStyle[0]) && this.isInteger(listStyle[0]))
			this.lineNumber =Integer.parseInt(listStyle[0],10);
		if (this.listStyle !=null && listStyle.length>1 && !StringTools.isBlankStr(listStyle[1]) && this.isInteger(listStyle[1]))
			this.eachColumnNumber =Integer.parseInt(listStyle[1],10);
		if (dbType.equals("oracle")){
			int index=sqlBuf.indexOf(" from ");
			if (StringTools.isBlankStr(sortField)){
				sqlBuf.insert(index,",rowNum as num");
				sqlBuf.insert(0,"select b.* from (").append(") b where b.num<="+this.lineNumber*eachColumnNumber);
			}else{
				sqlBuf.insert(0,"select x.*,rowNum as num from (").append(") x");
				sqlBuf.insert(0,"select b.* from (").append(") b where b.num<="+this.lineNumber*eachColumnNumber);
			}
		}else
			sqlBuf.append(" limit 0,"+lineNumber*eachColumnNumber);
		return sqlBuf.toString();	
	}
	private String getMarquee(){
		
		String [] scroll=null;
		StringBuffer marQuee=new StringBuffer("<Marquee onmouseover=\"this.stop()\" onmouseout=\"this.start()\"");
		StringBuffer style=new StringBuffer();
		if (!StringTools.isBlankStr(scrollParam)){
			scroll=scrollParam.split(",");
			for (int m=0;m<scroll.length ;m++ ){
				switch(m){
					case 0:
						if (!StringTools.isBlankStr(scroll[m]))
							marQuee.append(" direction=\""+scroll[m]+"\"");				
						break;
					case 1:
						if (!StringTools.isBlankStr(scroll[m]))
							marQuee.append(" scrollDelay=\""+scroll[m]+"\"");
						break;
					case 2:
						if (!StringTools.isBlankStr(scroll[m]) && this.isInteger(scroll[m],0))
							marQuee.append(" width=\""+scroll[m]+"\"");
						break;
					case 3:
						if (!StringTools.isBlankStr(scroll[m]) && this.isInteger(scroll[m],0))
							marQuee.append(" height=\""+scroll[m]+"\"");	
						break;
					case 4:
						if (!StringTools.isBlankStr(scroll[m]) && this.isInteger(scroll[m]))
							style.append("border-width:"+scroll[m]+"px;border-style:solid;");
						break;
					case 5:
						if (!StringTools.isBlankStr(scroll[m]))
							style.append("border-color:"+scroll[m]+";");
						break;
					case 6:
						if (!StringTools.isBlankStr(scroll[m]))
							style.append("color:"+scroll[m]+";");
						break;
					case 7:
						if (!StringTools.isBlankStr(scroll[m]))
							style.append(" background-color:"+scroll[m]+";");
						break;					
				}
							
			}
			if (style.length()>0)
				style.insert(0," style=\"").append("\"");	
		} 	
		return marQuee.append(style).append(">").toString();
	}
	public String getOtherScriptCode(){
		if (!StringTools.isBlankStr(pagePara))
			return pagination.getScript();
		else
			return "";
	}

	private boolean isChinese(String str){
		return Pattern.matches("[^\u0000-\u00ff]",str);
	}
	private boolean isInteger(String strNumber){
		return Pattern.matches("^\\d+$",strNumber);
	}
	private boolean isInteger(String strNumber,int method){
		return method==-1? Pattern.matches("^-?\\d+\\%*$",strNumber):Pattern.matches("^\\d+\\%*$",strNumber);
	}

}
