/*
 * Parses HTML text with character-level state machines instead of building a DOM. getElementByTag
 * collects elements by tag name, getTableHtmlNode builds a tree of table, tr, td and th elements,
 * getHtmlNotIncludeContent strips everything but table tags and delimiter markers, and
 * parseElement returns one element found through getElementByTag. getElementByTag and
 * getTableHtmlNode skip CR/LF and text between double quotes, so a '>' inside a quoted value does
 * not end a tag. Results are Node objects holding offsets into the source, the opening tag text
 * and the inner HTML. Attributes are parsed lazily from the opening tag, and outer HTML is rebuilt
 * from the node tree and cached.
 */
package net.sylaria.util;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.regex.Pattern;

import net.sylaria.common.I_HtmlNode;

public class SimpleHtmlParser {
	/**
	 * Used for both tag and attribute names: a letter or underscore, then letters, digits,
	 * underscores or dots, so names with '-' and markup such as "<!--" are rejected.
	 */
	private static final String TAG_NAME_PATTERN="[A-Za-z_][A-Za-z0-9_\\.]*";
	/**
	 * The index of a name here is its node type in getTableHtmlNode: 0 table, 1 tr, 2 td, 3 th.
	 */
	private static final String[] TABLE_ELEMENT_TAGS={"TABLE","TR","TD","TH"};
	
	/**
	 * A parsed element whose offsets refer to the sources string it came from; children are only
	 * filled by getTableHtmlNode.
	 */
	class Node implements I_HtmlNode{
		/**
		 * Index just after the '>' of the opening tag, where the inner HTML starts.
		 */
		int startPos;
		/**
		 * Index of the '>' ending the element: the closing tag's when tags are paired, otherwise
		 * the opening tag's own.
		 */
		int endPos;
		String tagName;
		HashMap attrs;	//属性清单
		ArrayList children;	//子级元素列表
		Node parentNode=null;
		String tagHtml;	//开始标签自身的html片段
		String innerHtml;
		int nodeTypeValue=-1;	//节点类型:0是table节点,1是tr节点,2是td节点，3是th节点,-1为input/img元素,-2为其他元素
		/**
		 * Cleared by add, so only parentless nodes are listed as roots.
		 */
		boolean isTopNode=true;
		StringBuffer outerHtml=null;
		@Override
		public String getTagName() {
			return tagName;
		}
		@Override
		public String getOuterHTML(final int method) {
			if(outerHtml==null){
				outerHtml=new StringBuffer();
				outerHtml.append(tagHtml);
				// input and img have no closing tag, so the opening tag alone is the result.
				if(nodeTypeValue==-1){
					return tagHtml;
				}
				// Type -2 elements come from getElementByTag; found without pairing they have no
				// inner HTML, giving e.g. "<div id="x"></div>".
				if(((nodeTypeValue==2 || nodeTypeValue==3) && method==1 ) || nodeTypeValue==-2){
					outerHtml.append(innerHtml==null?"":innerHtml).append("</").append(tagName).append(">");
					return outerHtml.toString();
				}
				// Children are only set by getTableHtmlNode, so this recurses through rows, cells
				// and nested tables.
				if(children!=null){
					for(int i=0;i<children.size();i++){
						I_HtmlNode node=(I_HtmlNode)children.get(i);
						outerHtml.append(node.getOuterHTML(method));
					}
				}
				else if((nodeTypeValue==2 || nodeTypeValue==3) && innerHtml!=null && innerHtml.length()>0){
					// A td/th without children loses its text: non-blank content becomes "&nbsp;",
					// and whitespace-only content becomes empty.
					outerHtml.append((innerHtml.trim().equals(""))?"":"&nbsp;");
				}
				outerHtml.append("</").append(tagName).append(">");
			}
			return outerHtml.toString();
		}
		@Override
		public String getInnerHTML() {
			return innerHtml;
		}
		@Override
		public Iterator getAttributeNames() {
			try{
				// Parsed again even after getAttribute, which keeps the attributes read before a
				// failure, so the failure is not hidden here.
				initAttributes();
			}
			catch(Exception ex){
				ex.printStackTrace();
				// Cleared so a later getAttribute parses again instead of using the partial map.
				attrs=null;
				throw new RuntimeException(ex);
			}
			// Names come in tag order, since attrs is a LinkedHashMap.
			return attrs.keySet().iterator();
		}
		@Override
		public String getAttribute(final String name){
			String value=null;
			try{
				if(attrs==null){
					initAttributes();
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			if(attrs!=null && name!=null){
				value=(String)attrs.get(name);
			}
			return value;
		}
		/**
		 * 初始化元素包含的属性
		 * @throws Exception
		 */
		void initAttributes()throws Exception{
			final int READY=0;	//准备状态
			final int BEFORE=1;	//属性名前面
			final int IN_NAME=2;	//属性名里面
			final int AFTER_NAME=3;	//属性名后
			final int BEFORE_VALUE=4;	//属性值前
			final int IN_VALUE=5;	//属性值里面
			int state=READY;
			char ch=0;
			if(tagHtml==null){
				return;
			}
			int pointer=0;
			String name=null;
			String value=null;
			boolean isIncQuote=false;
			int quoteEnd=-1;
			attrs=new LinkedHashMap();
			// Example: for <input id="a"> the space at 6 starts the name at 7, "id=" matches at 9,
			// and IN_VALUE reads "a" from 11 up to the quote at 12.
			for(int i=0;i<tagHtml.length();i++){
				ch=tagHtml.charAt(i);
				if(ch=='\r' || ch=='\n'){
					continue;
				}
				switch(state){
				case READY:
					if(ch==' ' || ch=='\t'){
						state=BEFORE;
						pointer=i+1;
					}
					break;
				case BEFORE:	//属性名前
					if(ch==' '){
						pointer=i+1;
					}
					else{
						state=IN_NAME;
						pointer=i;
					}
					break;
				case IN_NAME:
					// Matches only once the name is followed by '=', '>' or whitespace and another
					// character; i-- makes AFTER_NAME read that same character. A name with a
					// character outside the pattern, such as a hyphen, never matches, so scanning
					// stays here and no later attribute is recorded.
					if(Pattern.matches("\\s*[A-Za-z_][A-Za-z0-9_\\.]*((\\s+\\S)|(\\s*=)|(\\s*>))",tagHtml.substring(pointer,i+1))){
						i--;
						state=AFTER_NAME;
					}
					break;
				case AFTER_NAME:	//属性名后面
					// Trim removes whitespace between the name and its terminator, as in "readonly
					// " before a next word.
					name=tagHtml.substring(pointer,i).trim();
					if(!Pattern.matches(TAG_NAME_PATTERN,name)){
						throw new Exception("非法的属性名["+name+"]");
					}
					if(ch=='='){
						pointer=i+1;
						state=BEFORE_VALUE;
					}
					else{
						state=READY;
						// A name without '=' gets "$" plus its name as value.
						attrs.put(name,"$"+name);
						name=null;
						// Steps back so READY re-reads the whitespace before the next word; in
						// <input readonly id="a"> the scan stops on 'i' at 16 and resumes at the
						// space at 15.
						if(i>2){
							i=i-2;
						}
					}
					break;
				case BEFORE_VALUE:		//属性值前
					// Spaces after '=' are skipped; an opening double quote is left out of the
					// value, any other first character is kept.
					if(ch!=' '){
						isIncQuote=(ch=='"');
						pointer=i+1;
						if(!isIncQuote){
							pointer--;
						}
						state=IN_VALUE;
					}
					break;
				case IN_VALUE:
					if(isIncQuote){
						quoteEnd=tagHtml.indexOf("\"",i);
						// A missing closing quote aborts the parse, leaving the attributes already
						// read in attrs.
						if(quoteEnd==-1){
							throw new Exception("双引号个数不匹配]");
						}
						value=tagHtml.substring(pointer,quoteEnd);
						//值中<%与%>不成对时,继续查找下一个双引号
						boolean noOpenTag=(value.indexOf("<%")==-1);
						boolean noCloseTag=(value.indexOf("%>")==-1);
						// Stored only when the text holds both "<%" and "%>" or neither; otherwise
						// the next pass extends the value to the following quote. Example: for
						// v="<%=f("k")%>" the cuts at the quotes around k are unbalanced, and the
						// value becomes <%=f("k")%>.
						if(noOpenTag==noCloseTag){
							pointer=i;
							isIncQuote=false;
							attrs.put(name,value);
							name=null;
							state=READY;
						}
						i=quoteEnd;
					}
					else{
						// Stepping back on a space lets READY see it and start the next name.
						if(ch==' ' || ch=='>'){
							value=tagHtml.substring(pointer,i).trim();
							if(ch==' '){
								i--;
							}
							attrs.put(name,value);
							name=null;
							state=READY;
							pointer=i+1;
						}
					}
					break;
				}
			}
			if(isIncQuote){
				new Exception("双引号个数不匹配]");
			}
		}
		
		@Override
		public int length(){
			return (children==null)?0:children.size();
		}
		/**
		 * 加入子级节点
		 * @param node
		 */
		void add(final Node node){
			if(children==null){
				children=new ArrayList();
			}
			node.isTopNode=false;
			node.parentNode=this;
			children.add(node);
		}
		@Override
		public int getStartPos() {
			// For <td> at 0, startPos is 4 and the text length 4, giving the '<' at 0.
			return startPos-tagHtml.length();
		}
		@Override
		public int getEndPos() {
			// Exclusive end, one past the final '>'; for <td>ab</td> at 0 it is 11.
			return endPos+1;
		}
		/**
		 * @return Returns the children.
		 */
		@Override
		public ArrayList getChildren() {
			return children;
		}
	}
	
	/**
	 * 返回sources中第一个可解析的元素
	 * @param sources
	 * @return
	 */
	public I_HtmlNode parseElement(final String sources){
		char ch=0;
		Node found=null;
		int tagStart=-1;
		try{
			for(int i=0;i<sources.length();i++){
				ch=sources.charAt(i);
				// Quotes are only skipped, not tracked, so a '<' inside a quoted value still
				// counts.
				if(ch=='"'){
					continue;
				}
				if(ch=='<'){
					tagStart=i;
					continue;
				}
				if(tagStart>=0 && ch==' ' && i>tagStart){
					String tagName=sources.substring(tagStart+1,i);
					if(Pattern.matches(TAG_NAME_PATTERN,tagName)){
						ArrayList list=getElementByTag(sources,tagName,false);
						if(list!=null && list.size()>0){
							found=(Node)list.get(0);
							break;
						}
					}
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return found;
		
	}
	
	/**
	 * 返回sources中所有标签名为tagName的元素节点
	 * isFixed为true时按开始标签和结束标签配对,节点的innerHtml为两者之间的html字符
	 * 
	 * @param sources 源字符串
	 * @param tagName 元素名
	 * @param isFixed 是否是明显对应的标签(<TD></TD>)
	 * @return
	 * @throws Exception
	 */
	public ArrayList getElementByTag(final String sources,final String tagName,final boolean isFixed) throws Exception{
		//状态常量,0表示准备状态,1表示读取标签名
		//2表示等待开始标签的>,3表示读取</开头的结束标签名
		final int READY=0,TAG=1,TAG_END=2,CLOSE_END=3;	
		int state=READY;		//初始化为准备状态
		char ch=0;	//ch为当前获得的字符
		int wordStart=0;		//元素起始
		String word=null;		//元素词汇
		Node node,elNode=null;
		Stack<Node> stack=new Stack();
		ArrayList nodes=new ArrayList();
		boolean isFindQuote=false;
		int length=sources.length();
		for(int i=0;i<length;i++){
			ch=sources.charAt(i);
			if(ch=='\r' || ch=='\n'){
				continue;
			}
			// Each double quote toggles skipping; with an odd count everything after the last one
			// is ignored.
			if(ch=='"'){
				if(isFindQuote){
					isFindQuote=false;
				}
				else{
					isFindQuote=true;
				}
				continue;
			}
			if(isFindQuote){
				continue;
			}
			switch(state){
			case READY:
				if(ch=='<'){
					state=TAG;
					wordStart=i+1;
				}
				break;
			case TAG:
				if(ch=='<'){
					wordStart=i+1;
				}
				else if(ch==' '|| ch=='>'){
					word=sources.substring(wordStart,i);
				    if(!Pattern.matches(TAG_NAME_PATTERN,word)){
				    	throw new Exception("非法的标签名["+word+"]");
				    }
					state=TAG_END;
					if(ch=='>'){
						// Steps back so TAG_END sees this '>'.
						i--;
					}
				}
				else if(ch=='/'){
					state=CLOSE_END;
					wordStart=i+1;
				}
				break;
			case TAG_END:
				if(ch=='>'){
					state=READY;
					if(word.equalsIgnoreCase(tagName)){
						node=new Node();
						node.startPos=i+1;
						node.tagName=word;
						node.nodeTypeValue=getCommonType(word);
						// wordStart-1 is the '<', so tagHtml is the whole opening tag.
						node.tagHtml=sources.substring(wordStart-1,i+1);
						wordStart=i+1;
						if(isFixed){	//固定的元素只增加到堆栈中,待找到结束标签后再处理
							stack.push(node);
						}
						else{
							// Unpaired, the element ends at its own '>' and innerHtml stays null.
							node.endPos=i;
						}
						nodes.add(node);
					}
				}
				break;
			case CLOSE_END:
				if(ch=='>'){
					state=READY;
					word=sources.substring(wordStart,i);
					// The name is everything between '/' and '>', so "</td >" does not match.
					if(word.equalsIgnoreCase(tagName)){
						if(isFixed){	//只有配对的标签才处理
							if(stack.isEmpty()){
								throw new Exception("["+tagName+"]匹配错误");
							}
							// For <td>ab</td> at 0 the '>' is at 10 and len 2, so 10-2-2=6 is the
							// '<' of </td> and innerHtml is "ab"; an empty element keeps innerHtml
							// null.
							int len=word.length();
							elNode=stack.pop();
							if(elNode!=null){	//找到元素对的起始和结束点的位置
								elNode.endPos=i-len-2;	//<及结束标签名前的/
								if(elNode.endPos>elNode.startPos){
									elNode.innerHtml=sources.substring(elNode.startPos,elNode.endPos);
								}
								elNode.endPos=i;	//结束标签的>位置
							}
						}
					}
					wordStart=i+1;
				}
				break;
			}
		}
		// Only reachable when pairing, since nothing is pushed otherwise.
		if(!stack.isEmpty()){
			throw new Exception("["+tagName+"]匹配错误");
		}
		return nodes;
	}
	
	/**
	 * 返回sources中只保留table tr td th标签及分隔符后,按delemiter分割的字符串数组
	 * @param sources
	 * @param delemiter
	 * @return
	 * @throws Exception
	 */
	public String[] getHtmlNotIncludeContent(final String sources, final String delemiter) throws Exception{
		

		final int READY=0,TAG=1;
		int state=READY;
		char ch=0;
		int pointer=0;
		boolean isFindQuote=false;
		StringBuffer buf=new StringBuffer();
		for(int i=0;i<sources.length();i++){
			ch=sources.charAt(i);
			if(ch=='\r' || ch=='\n'){
				continue;
			}
			if(ch=='"'){
				if(isFindQuote){
					isFindQuote=false;
				}
				continue;
			}
			if(isFindQuote){
				continue;
			}
			switch(state){
			case READY:
				if(ch=='<'){
					state=TAG;
					// Several delimiters in one text run give a single split point; text after the
					// last '<' is never checked.
					if(sources.substring(pointer,i).indexOf(delemiter)!=-1){
						buf.append(delemiter);
					}
					pointer=i;
				}
				else if(ch=='>'){
					String s=sources.substring(pointer,i+1).toLowerCase();
					if(s.charAt(0)=='/'){
						if(s.startsWith("</td") || s.startsWith("</th") || s.startsWith("</tr") || s.startsWith("</table")){
							if(s.startsWith("</td>") || s.startsWith("</th>")){
								buf.append(" ");
							}
							buf.append(sources.substring(pointer,i+1));
						}
					}
					else if(s.startsWith("<td")||s.startsWith("<th")||s.startsWith("<tr") || s.startsWith("<table")){
						buf.append(sources.substring(pointer,i+1));
					}
					pointer=i+1;
				}
				break;
			case TAG:
				if(ch=='>'){
					String s=sources.substring(pointer,i+1).toLowerCase();
					// Index 1 tells closing tags from opening ones; the original-case text is what
					// gets copied.
					if(s.charAt(1)=='/'){
						if(s.startsWith("</td") || s.startsWith("</th") || s.startsWith("</tr") || s.startsWith("</table")){
							buf.append(sources.substring(pointer,i+1));
						}
					}
					else if(s.startsWith("<td")||s.startsWith("<th")||s.startsWith("<tr") || s.startsWith("<table")){
						buf.append(sources.substring(pointer,i+1));
					}
					pointer=i+1;
					state=READY;
				}
				break;
			}
		}
		// String.split treats delemiter as a regular expression, so it is quoted to be matched
		// literally.
		return buf.toString().split(Pattern.quote(delemiter));
		
	}
	/**
	 * input和img返回-1,其他元素返回-2
	 * @param tagName
	 * @return
	 */
	private int getCommonType(final String tagName){
		if(tagName.equalsIgnoreCase("input") || tagName.equalsIgnoreCase("img")){
			return -1;
		}
		return -2;
	}

	/**
	 * 解析sources中的table tr td th元素,返回顶层节点列表
	 * @param sources
	 * @param objMsg 异常信息中使用的对象说明
	 * @return
	 * @throws Exception
	 */
	public ArrayList getTableHtmlNode(final String sources,final String objMsg) throws Exception{
		//状态常量,0表示准备状态,1表示读取标签名
		//2表示等待开始标签的>,3表示读取</开头的结束标签名
		final int READY=0,TAG=1,TAG_END=2,CLOSE_END=3;	
		ArrayList nodes=new ArrayList();
		int state=READY;		//初始化为准备状态
		char ch=0;	//ch为当前获得的字符
		int wordStart=0;		//元素起始
		String word=null;		//元素词汇
		
		Node node,pNode=null,elNode,preNode=null;
		Stack<Node> stack=new Stack();
		boolean isFindQuote=false;
		int type=-1;
		
		for(int i=0;i<sources.length();i++){
			ch=sources.charAt(i);
			if(ch=='\r' || ch=='\n'){
				continue;
			}
			if(ch=='"'){
				if(isFindQuote){
					isFindQuote=false;
				}
				else{
					isFindQuote=true;
				}
				continue;
			}
			if(isFindQuote){
				continue;
			}
			switch(state){
			case READY:
				if(ch=='<'){
					state=TAG;
					wordStart=i+1;
				}
				break;
			case TAG:
				if(ch=='<'){
					wordStart=i+1;
				}
				else if(ch==' '|| ch=='>'){
					word=sources.substring(wordStart,i);
				    if(!Pattern.matches(TAG_NAME_PATTERN,word)){
				    	throw new Exception("非法的标签名["+word+"]");
				    }
					state=TAG_END;
					if(ch=='>'){
						i--;
					}
				}
				else if(ch=='/'){
					state=CLOSE_END;
					wordStart=i+1;
				}
				break;
			case TAG_END:
				if(ch=='>'){
					state=READY;
					type=getTableElementType(word);
					if(type>=0){
						node=new Node();
						node.startPos=i+1;
						node.tagName=word;
						node.nodeTypeValue=type;
						node.tagHtml=sources.substring(wordStart-1,i+1);
						wordStart=i+1;
						stack.push(node);
						//前一个开始标签类型不同时,它成为当前节点的父级
						if(preNode!=null && preNode.nodeTypeValue!=type){
							pNode=preNode;
						}
						if(pNode!=null){
							pNode.add(node);
						}
						if(node.isTopNode){
							nodes.add(node);
						}
						preNode=node;
					}
				}
				break;
			case CLOSE_END:
				if(ch=='>'){
					state=READY;
					word=sources.substring(wordStart,i);
					type=getTableElementType(word);
					if(type>=0){
						preNode=null;
						if(stack.isEmpty()){
							throw new Exception(objMsg+"表格元素的个数匹配错误");
						}
						int len=word.length();
						// Popped without comparing names, so only counts must agree; a </tr> pops
						// an unclosed td on top.
						elNode=stack.pop();
						pNode=elNode.parentNode;	//当前父级元素
						if(elNode!=null){	//找到元素对的起始和结束点的位置
							// endPos is first set to the '<' of the closing tag to cut innerHtml,
							// then moved on to the '>', as in getElementByTag.
							elNode.endPos=i-len-2;	//<及结束标签名前的/
							if(elNode.endPos>elNode.startPos){
								elNode.innerHtml=sources.substring(elNode.startPos,elNode.endPos);
							}
							elNode.endPos=i;	//结束标签的>位置
						}
					}
					wordStart=i+1;
				}
				break;
			}
		}
		if(state!=READY){
			throw new Exception(objMsg+"没有闭合的>符号");
		}
		if(!stack.isEmpty()){
			// Reports the innermost element left open.
			String name1=stack.pop().getTagName();
			throw new Exception(objMsg+"的"+name1+"元素的个数匹配错误");
		}
		return nodes;
	}
	
	/**
	 * 返回0表示table,1表示tr,2表示td,3表示th,其他=-1
	 * @param tagName
	 * @return
	 */
	private int getTableElementType(final String tagName){
		int index=-1;
		String upperTagName=tagName.toUpperCase();
		for(int i=0;i<TABLE_ELEMENT_TAGS.length;i++){
			if(upperTagName.equals(TABLE_ELEMENT_TAGS[i])){
				index=i;
				break;
			}
		}
		return index;
	}
	/**
	 * Prints the id, name and readonly attributes of the first input element in a text file; a
	 * bare readonly prints "$readonly", an absent attribute null.
	 */
	public static void main(final String[] args)throws Exception{
		StringBuffer buf=new StringBuffer();
		int len=0;
		char[] chunk=new char[8196];
		SimpleHtmlParser parser=new SimpleHtmlParser();
		FileReader reader=new FileReader("d:\\1.txt");
		String sources=null;
		I_HtmlNode node=null;
		// Appends only the len characters each read returns, until -1.
		while((len=reader.read(chunk))!=-1){
			buf.append(chunk,0,len);
		}
		reader.close();
		sources=buf.toString();
		ArrayList list=parser.getElementByTag(sources,"INPUT",false);
		for(int i=0;i<1;i++){
			node=(I_HtmlNode)list.get(i);
			System.out.println("id:"+node.getAttribute("id"));
			System.out.println("name:"+node.getAttribute("name"));
			System.out.println("readonly:"+node.getAttribute("readonly"));
		}
	}
}
