/*
 * Compiles a rendered HTML template into template bytes. The constructor renders the parser's
 * HTML, normalizes a few tags and the charset, and encodes the result. getContent then scans those
 * bytes for script delimiters, BUTTON/SELECT pairs, MINDEX attributes and fixed single marks, and
 * links them into one chain of Mark nodes ordered by position. It walks that chain, copying the
 * bytes between marks and rewriting each mark on the way. Scripts that name a known field or
 * component become output expressions, a BUTTON that wraps such a script is replaced by the
 * expression, MINDEX attributes are dropped, and single marks are lowercased. The output is a
 * header (a version line plus the names of replaced buttons) followed by the body, and the
 * scanning state lives in fields that getContent never resets.
 */
package net.zalrovia.templatedefine.compile;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Stack;

import net.gartania.engine.node.TemplateNodeParser;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.ComplieComponent;
import net.zalrovia.templatedefine.eo.I_TemplateScanner;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class ViewScanner implements I_TemplateScanner 
{
	private boolean isDynamicEncoding=Configuration.getInstance().isDynamicEncoding();
	/**
	 * Both encodings are read once, when the class loads, and are shared by every instance.
	 */
	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();
	private static String contentEncoding = Configuration.getInstance().getContentEncoding();
	private Mark currentMark = null;
	private Mark  startMark=null;
	private A_TemplateParser theParser = null;
	private byte[] originalStream = null;
	private int pointer = 0; 
	/**
	 * Cached byte lengths of each symbolData entry, filled in by the constructor; compareByte and
	 * getMark index it with the same index as symbolData.
	 */
	private int[] eachArrLen = new int[symbolData.length];
	private int totalLength = 0;
	/**
	 * Holds opening marks until getMark meets their closing token; if anything is left over,
	 * doWithLinkTable rejects the template.
	 */
	private Stack markStack = new Stack();
	private static final int COMMON_INDEX = 7;  // 通用型标记在每部分定义中的下标
	private static final byte BLANK = 0x20; // 分隔符
	private static final byte DOUBLE_QUOTE = 0x22;
	private static final byte LG_MARK = 0x3E;// 大于符号>
	private static final byte[] BT_NAME = "NAME=".getBytes();
	private static final String VERSION_MARK = "CM3.0\r\n"; // 版本标记
	private static final int POSITION_BEFORE = 1;
	private static final int POSITION_END = 2;
	private static final byte CHAR_UNDERLINE = 0x5F;  // 下划线 _
	private static final byte CUSTOM_FIELD = 0x46;    // 自定义标记 定义字段   
	private static final byte CUSTOM_VARIABLE = 0x56; // 自定义标记 定义变量	
	private static final byte CUSTOM_COMPONENT = 0x43;// 自定义标记 引用组件
	private static final byte CUSTOM_CHANGE = 0x56;
	private byte[][] singleMark = {"<BODY".getBytes(),"</BODY>".getBytes(),"</HTML>".getBytes(),"----REPLACE_CONTEXT_PAHT----".getBytes(), "----REPLACE_ITEM_QUERYSTRING----".getBytes(),"----ADDITION_FORM_ELEMENT----".getBytes()};
	private String[] strSingleMartk = {"^B","$B","$H","S_"}; 
	/**
	 * Each pair is a group digit and a role digit. The group digit links an opener to its closer:
	 * 1 is the script pair, 2 is BUTTON, 3 is SELECT and 4 is MINDEX. The role digit is '0' for an
	 * opener, '1' for a closer, '2' for an attribute and '3' for a single mark. Entries 0 to 6
	 * line up with symbolData, and entry 7 is COMMON_INDEX.
	 */
	private char[][] eachType = { {0x31, 0x30},{0x31, 0x31},{0x32, 0x30},{0x32, 0x31},{0x33, 0x30},{0x33, 0x31},{0x34, 0x32},{0x39, 0x33} };
	private static byte[][] symbolData = { "<%".getBytes(), "%>".getBytes(), "<BUTTON".getBytes(),
														"</BUTTON>".getBytes(),
														"<SELECT".getBytes(), "</SELECT>".getBytes(),
														"MINDEX=".getBytes() };
	/**
	 * With a null parser the constructor stops early, so originalStream stays null and totalLength
	 * stays 0.
	 */
	public ViewScanner(A_TemplateParser parser) throws Exception 
	{
		theParser = parser;
		for(int i=0;i<eachArrLen.length;i++)
		{
			eachArrLen[i] = symbolData[i].length;
		}
		try
		{
			if(parser==null){return;}
			String _content = parser.generateHTML("----REPLACE_CONTEXT_PAHT----");
		    if(parser.isMobileTemplate()){
				// For mobile templates, everything before the first "<head" (matched
				// case-insensitively) is replaced by a fixed doctype and html prefix. The offset
				// pos+5 skips the five characters of "<head".
				int pos = _content.toLowerCase().indexOf("<head");
				if(pos!=-1){
				   _content = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head"
				   +_content.substring(pos+5);
				}
				_content = _content.trim();
			}else{
				_content = _content.replaceFirst("<HEAD>", "<head>");//&HEAD&Body&html仅对pc端有效
			}
			_content = _content.replaceFirst("<HTML", "<html");
			_content = _content.replaceFirst("</HEAD>", "</head>");	
			// Only the first "gb2312" is replaced. It becomes a script expression when the
			// encoding is dynamic, or the configured content encoding when that is neither gbk nor
			// gb2312.
			if(isDynamicEncoding){
				_content =_content.replaceFirst("gb2312","<%=_contentEncoding_%>");
			}else{
				if(!contentEncoding.equalsIgnoreCase("gbk")&&!contentEncoding.equalsIgnoreCase("gb2312"))
					_content =_content.replaceFirst("gb2312",contentEncoding);
			}
			originalStream = _content.getBytes(saveEncoding); 
		}catch(Exception ex)
		{ 
			throw ex;
		}finally
		{
			// Runs even when rendering throws, so totalLength always matches originalStream when
			// that array exists.
			if( originalStream != null){
				totalLength = originalStream.length;	
			}
		}
	}
	
	private void testSave(byte[] bytes)throws Exception
	{
		FileOutputStream fos = new FileOutputStream("d:\\tt.txt");
		fos.write(bytes);
		fos.close();		
	}

	// 判断是否是通用型标记的单标记
	private String getCommonMark(byte[] marks) 
	{
		int index = -1;
		int i = 0;	
		for(i=0;i<singleMark.length;++i)
		{
			if( compareTwoBytes(marks,singleMark[i]) )
			{
				index = i;
				break;
			}	
		} 
		return index == -1 ? null : strSingleMartk[ index >= strSingleMartk.length ? (strSingleMartk.length-1):index];
	}	
	
	@Override
	public byte[] getContent() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
		ByteArrayOutputStream headIndexInfo = new ByteArrayOutputStream();
		Mark temp = null; 
		Mark previous = null;
		Mark next = null;
		// The order matters here: createMarkLinkTable builds the chain of script, BUTTON, SELECT
		// and MINDEX marks, and only then does doWithLinkTable prune that chain and merge in the
		// single marks.
		createMarkLinkTable();
		doWithLinkTable();
		int wStartPos = 0,wEndPos = 0 ;
		temp = startMark;
		ComplieComponent cct = theParser.getComplieComponent();
		headIndexInfo.write(VERSION_MARK.getBytes());
		try
		{ 
			while(temp != null)
			{	
				// Single marks always have names taken from singleMark, so strMark is found for
				// them. Their text is replaced by its lowercase form, for example "<BODY" becomes
				// "<body". When the parser has components, an injected "<%=code%>" script goes in
				// front of it, preceded by the component top or tail HTML for "^B" or "$B".
				if(temp.type[0] == eachType[COMMON_INDEX][0] && temp.type[1] == eachType[COMMON_INDEX][1]) // 通用型标记
				{						
					String strMark = getCommonMark(temp.name);
					if(strMark != null )
					{
						wEndPos = temp.startPos; 
						if(wEndPos - wStartPos > 0){
							bos.write( originalStream , wStartPos , wEndPos - wStartPos);
						}
						if(cct != null && theParser.getComponentSize()>0){ 
							String _temp = null; 
							if(strMark.equals("^B")){
								_temp = cct.getCompileTopHtml();
								if(_temp!=null&&!_temp.equals("")&&!_temp.endsWith("\r\n")) _temp +="\r\n";
							}else if(strMark.equals("$B")){
								_temp =  cct.getCompileTailHtml();
								if(_temp!=null&&!_temp.equals("")&&!_temp.startsWith("\r\n")) _temp = "\r\n"+_temp;
							}							
							if(_temp!=null) bos.write(_temp.getBytes(saveEncoding));	
							bos.write(("<%="+strMark+"%>").getBytes(saveEncoding));
						} 
						bos.write(temp.lname);								
					}
					// Single-mark endPos is exclusive, so copying resumes right after the mark
					// text.
					wStartPos = temp.endPos;
					temp = temp.nextMark;
					continue;
				}			
				if(temp.index == 0) // 向<%=name%>转换
				{
					previous = temp.previousMark;
					// A script is left as copied text when the preceding BUTTON mark and the
					// script's name both start with a byte that has every bit of CUSTOM_COMPONENT
					// set.
					if(previous != null && previous.index == 2 && ((previous.name[0]&CUSTOM_COMPONENT)==CUSTOM_COMPONENT)&&((temp.name[0]&CUSTOM_COMPONENT)==CUSTOM_COMPONENT)) 
					{	
						temp = temp.nextMark;							
						continue;
					}
					wEndPos = temp.startPos; 
					if(wEndPos - wStartPos > 0)
					{
					  bos.write( originalStream , wStartPos , wEndPos - wStartPos);		
	  				}		  		  					 			 					  						
					// The name is the raw text between the delimiters. Its first byte selects the
					// lookup, and the lookup name starts at offset 2. For example, "<%F_amount%>"
					// looks up field "amount" and becomes "<%=F_amount%>" if that field exists;
					// otherwise it is rewritten as it was. A 'V' prefix always falls through to
					// the else branch.
					if(temp.name.length>=2&&isExistElement(
						new String(temp.name,2,temp.name.length-2,saveEncoding),temp.name[0]))
					{  
						bos.write(symbolData[0]);
						bos.write('=');  							
						bos.write(temp.name);							
						bos.write(symbolData[1]);  						
					}
					else
 					{ 
						bos.write(symbolData[0]); 					
						bos.write(temp.name);						
						bos.write(symbolData[1]);
					}
					// Never moves back, e.g. onto a script inside an element already written.
					wStartPos = Math.max(wStartPos, temp.endPos+1); 
				}
				if(temp.index == 2)
				{
					next = temp.nextMark;
					if(next != null && next.index == 0 && next.name != null)
					{
						// When a BUTTON strictly contains a known script, the whole button, up to
						// the last byte of "</BUTTON>", is replaced by "<%=name%>". Deleting next
						// from the chain makes temp.nextMark skip it, and the name is recorded in
						// the header as one CRLF-terminated line.
						if(temp.startPos < next.startPos && temp.endPos > next.endPos && next.name.length>=2 && isExistElement( new String(next.name,2,next.name.length-2,saveEncoding),next.name[0]))
						{
							wEndPos = temp.startPos; 
							bos.write( originalStream , wStartPos , wEndPos - wStartPos);
							wStartPos = temp.endPos+1; 
							bos.write(symbolData[0]);
							bos.write('=');  							
							bos.write(next.name);							
							bos.write(symbolData[1]); 
							next.delete();								
							headIndexInfo.write(next.name);	
							headIndexInfo.write('\r');
							headIndexInfo.write('\n');									 			 						  						  	
						} 	
					}
				}else if(temp.index == 6)  
				{	wEndPos = temp.startPos;
					// The MINDEX attribute is dropped together with one preceding space. For
					// example, `<input MINDEX="3" x>` becomes `<input x>`, because endPos lies
					// just past the closing quote.
					if( originalStream[wEndPos-1] == BLANK)
					{
						wEndPos--;
					}
					
					bos.write( originalStream , wStartPos , wEndPos - wStartPos);
					wStartPos = temp.endPos;	
				}
				temp = temp.nextMark;					 		
			} 
			if( wStartPos < 0 )
			{
				throw new Exception("模板格式错误，模板内容可能被强制修改");	
			}						
			bos.write( originalStream , wStartPos , originalStream.length - wStartPos );  
			
			bos.close();  
		}catch(Exception ex){ex.printStackTrace();throw ex;};
		headIndexInfo.write('\r');
		headIndexInfo.write('\n');
		// The content is the header bytes followed by the body bytes. Only the body is passed to
		// the syntax check below, which can throw before anything is returned.
		byte[] content = new byte[headIndexInfo.size()+bos.size()];
		int tempLength = headIndexInfo.size(); 
		System.arraycopy(headIndexInfo.toByteArray(), 0, content, 0, tempLength);
		int tempLength1 = bos.size();
		System.arraycopy(bos.toByteArray(), 0, content, tempLength, tempLength1);
		//以下代码检查生成的标签语法是否正确
		new TemplateNodeParser().parse(new String(bos.toByteArray(),saveEncoding));
		
		return content;
	} 
			
	/**
	 * A field name exists if it is a defined template field or the form-control name of a file
	 * field; otherwise a warning is printed, unless the name contains '='. A component name exists
	 * if the parser returns a component for it. Every other type byte yields false.
	 */
	private boolean isExistElement(String name,byte type)
	{
		if(type == CUSTOM_FIELD)
		{
			boolean isExist= theParser.getFieldByName(name)==null?false:true;
			if(!isExist){
			  for(int x=0;x<theParser.fileLength();x++){
			    if(theParser.getFileField(x).getFormCtrlName().equals(name)){
			       isExist = true;
			       break;
			    }
			  }
			}
			if(!isExist && name.indexOf("=")==-1){
				System.out.println("编译警告: 字段["+name+"]在模板上有绑定标记，但没有定义模板字段");
			}
			return isExist; 
		}else if(type == CUSTOM_COMPONENT)
		{ 
			return theParser.getComponent(name)==null?false:true;	
		}else
		{
			return false;
		}
	} 
		
	private void doWithLinkTable() throws Exception
	{
		Mark temp = null;
		Mark previous = null;
		temp = startMark;	
		Mark[] commonMarks = getCommonMark(); 
		if(temp ==null)
		{
			startMark = createLinkTable1(commonMarks);	
			 return;
		}
		while(temp != null)
		{
			// 标记的结束位置必须大于起始位置
			if(temp.endPos<=temp.startPos){throw new Exception("模板格式错误，请核对");}
			// An attribute mark that lies strictly inside the preceding mark is unlinked. Since
			// delete leaves temp's own links in place, the loop still advances through
			// temp.nextMark.
			if(temp.type[1] == '2'&&(previous = temp.previousMark)!=null)  // 去掉包含在前一个标记内的标记
			{
				if(temp.startPos > previous.startPos && temp.endPos < previous.endPos) 
				{
					temp.delete(); 
				}			
			} 
			// Paired marks without a name are removed. That covers a BUTTON or SELECT with no NAME
			// attribute, or a script with no text between its delimiters. startMark moves forward
			// if the head node is the one removed.
			if(temp.name == null&&temp.index != 6) //只是数据形式
			{
				if(temp == startMark) startMark = temp.nextMark;
				temp.delete();   
			} 
			temp = temp.nextMark;
		}
		if(startMark != null)
		{
			insertMark(commonMarks,startMark); 
		}else
		{
			startMark = createLinkTable1(commonMarks);
		}
		// Openers that never met their closer remain on the stack, and their presence rejects the
		// template.
		if(! markStack.isEmpty()){
			throw new Exception("模板中内容标记不匹配，请核对");
		}	
	}
	// 将通用标记和先前的标记合并在一个链里.
	private void insertMark(Mark[] commonMarks , Mark startMark)
	{
		Mark temp = null;
		Mark tailMark = null;
		int x = 0;
		boolean isCanInsert = false;
		if(commonMarks != null)
		{
			for(x = 0;x<commonMarks.length;x++)
			{
				if(x == 0)
				{
					temp = startMark;
				}else
				{
					if(isCanInsert)
					    temp = commonMarks[x-1].nextMark;
				}
				isCanInsert = false;
				while(temp != null)
				{
					if(commonMarks[x].startPos < temp.startPos)
					{
						// Inserting in front of the head makes the single mark the new head of the
						// instance's chain. The parameter startMark shadows the field, hence
						// this.startMark.
						if(temp == this.startMark){
							this.startMark = commonMarks[x];
						}
						Mark tempPre = temp.previousMark; 
						commonMarks[x].nextMark = temp; 
						if(tempPre != null) tempPre.nextMark = commonMarks[x];
						temp.previousMark = commonMarks[x]; 
						isCanInsert = true;
						break;
					}else
					{					
						tailMark = temp;
						temp = temp.nextMark;
					}
				} 
				if(!isCanInsert){
					break;
				}
			} 
			//末尾连接
			for(int y = x;y<commonMarks.length;y++)
			{
				commonMarks[y].previousMark = tailMark;
				tailMark.nextMark = commonMarks[y];
				tailMark =commonMarks[y];
			}	
		}
	}
	
	private Mark createLinkTable1(Mark[] commonMarks)
	{
		Mark sMark = null;
		int x = 0;
		Mark previousMark =null;
		// Chains only when there are at least three single marks; otherwise the result is null.
		if(commonMarks != null&&commonMarks.length>=3)
		{	
			for(x = 0;x<commonMarks.length;x++)
			{
				if(x == 0)
				{
					sMark = commonMarks[x];	
				}
				commonMarks[x].previousMark = previousMark;
				if(previousMark != null){previousMark.nextMark = commonMarks[x];};				
				previousMark = commonMarks[x];	
			}	
		} 
		return sMark;
	}
	
	/**
	 * Every byte offset is tested against singleMark, case-insensitively. Each hit becomes a Mark
	 * of type COMMON_INDEX with index -1 and an exclusive endPos, so the marks come out in
	 * position order; with no hits the method returns null.
	 */
	private Mark[] getCommonMark() throws Exception//获取通用型标记
	{
		ArrayList list = new ArrayList();
		int tempPoint = 0;
		int index = -1;
		Mark[] commonMarks = null;
		try
		{
			for(tempPoint = 0;tempPoint<originalStream.length;tempPoint++)
			{
				index = compareMark(tempPoint, singleMark);
				if(index != -1)
				{
					// 生成通用标记 
					Mark tempMark = new Mark(eachType[COMMON_INDEX], singleMark[index], tempPoint,
							tempPoint + singleMark[index].length);					 
					list.add(tempMark);
				}
			}
		}catch(Exception ex)
		{
			throw ex;
		}
		if(list.size()>0)
		{	 
			commonMarks = new Mark[list.size()];
			commonMarks = (Mark[])list.toArray(commonMarks);	
		}
		return commonMarks;
	}
	/**
	 * Only openers and attribute marks join the chain, in the order their start offsets are found.
	 * Closers just complete their opener through getMark. The pointer field is shared with
	 * getMark, which reads it as the current offset.
	 */
	private void createMarkLinkTable() throws Exception
	{	 
		int index = -1;
		Mark tempMark = null;		
		try
		{
			for(pointer = 0;pointer<originalStream.length;pointer++)
			{
				index = compareByte(pointer);			
				if(index != -1)
				{
					tempMark = getMark(index);
					if(tempMark != null && tempMark.type[1] != '1')
					{		
						if(startMark == null)
						{
							startMark = tempMark;
							currentMark = tempMark;
						}else
						{
							currentMark.nextMark = tempMark;
							tempMark.previousMark = currentMark;
							currentMark = tempMark;
						}
					}
				}
			}
		}catch(Exception ex)
		{
			startMark = null;
			throw ex;
		}	
	} 	 
	
	private Mark getMark(int index) throws Exception
	{			
			Mark aMark = null;
			Mark tempMark = null;	
			byte[] name = null;
			// The new mark starts at the current scan position; its end is set later or below,
			// depending on its role.
			aMark = new Mark(eachType[index],null,pointer,-1);	
			// 判断标记的方向
			aMark.index = index;
			if(aMark.type[1] == '0')
			{
				aMark.position = POSITION_BEFORE;
				markStack.push(aMark); 
			}else if(aMark.type[1] == '1')
			{
				aMark.position = POSITION_END;
				// 栈为空时直接报告多出的结束标记
				if(markStack.size() <= 0)
					throw new Exception("模板匹配错误， 多出的"+StringTools.toHtmlString(new String(
					symbolData[(aMark.type[0]-'0') * 2 - 1])));
				tempMark = (Mark)markStack.pop();
				if(tempMark == null || tempMark.position != POSITION_BEFORE)
				{
					 throw new Exception("模板匹配错误， 多出的"+StringTools.toHtmlString(new String(
					symbolData[(aMark.type[0]-'0') * 2 - 1])));
				}	
				 
				// A closer must match the group of the most recently opened mark. The opener's
				// endPos becomes the last byte of the closer, for example the '>' of "</BUTTON>",
				// which is why users of endPos add 1. The opener's name is read from the bytes
				// between the two tokens.
				if(tempMark.type[0] == aMark.type[0])
					tempMark.endPos = aMark.startPos + eachArrLen[index] - 1;
				else 
					throw new Exception("模板匹配错误!");
				name = geAttrValue(tempMark.index,tempMark.startPos+eachArrLen[tempMark.index],aMark.startPos,BT_NAME,originalStream); 
				tempMark.name = name;
			}else if(aMark.type[1] == '2')
			{
				int y = aMark.startPos + eachArrLen[index];
				int tempEndPos = 0;
				// A quoted attribute value ends at the next quote, and group 4 also moves past
				// that quote. An unquoted value ends at a space or '>'. If no terminator is found,
				// endPos becomes the stream length.
				if(originalStream[y] == DOUBLE_QUOTE )
				{
					y=y+1;
					for(tempEndPos = y;tempEndPos<originalStream.length;tempEndPos++)
					{
						if( originalStream[tempEndPos] == DOUBLE_QUOTE)
						{
							if(aMark.type[0] == '4')
							{
								tempEndPos++;
							}
							break;
						}
					}
				}else
				{
					for(tempEndPos = y;tempEndPos<originalStream.length;tempEndPos++)
					{
						if( originalStream[tempEndPos] == BLANK||originalStream[tempEndPos] == LG_MARK )
						{		
								break;	
						}
					}	 
				}
				aMark.endPos = tempEndPos;
			}
			return aMark;		
	} 
	// 取标记内指定属性的值；index为0时返回整个区间的内容
	private byte[] geAttrValue(int index ,int intStartPos , int intEndPos ,byte[] desc , byte[] target)
	{
		byte[] btName = null;
		boolean isMatch = false;
		int i = 0;
		int j = 0;
		int tempLength = desc.length;
		int intEndValuePos = 0;
		if(intEndPos<=intStartPos) return null;
		if(index != 0)
		{
			//找到属性的起始位置 
			for(i = intStartPos;i<intEndPos - tempLength - 1 ;i++,j++)
			{
				// The match tests bits rather than equality, so a lowercase letter still matches
				// its uppercase form, because it only adds bit 0x20. Any byte whose bits include
				// the pattern byte also matches. If no match is found, the method returns null.
				if(( target[i] & desc[0]) == desc[0] )
				{
					isMatch = true;	
					for(int x =1;x<desc.length;x++)
					{
						if(( target[i + x] & desc[x]) != desc[x])
						{
							isMatch = false;
							break;	
						} 
					} 
					if(isMatch)
					{
						break;
					}			
				} 
			} 
			if(isMatch)
			{ 
				// 获取参数的值
				i = i + desc.length;
				// The value is read the same way as in getMark: up to the closing quote, or up to
				// a space or '>', but it may run past intEndPos.
				if( target[i] == DOUBLE_QUOTE )
				{
					i=i+1;
					for(intEndValuePos = i;intEndValuePos<target.length;intEndValuePos++)
					{
						if( target[intEndValuePos] == DOUBLE_QUOTE)
						{										
								break;
						}
					}
				}else
				{
					for(intEndValuePos = i;intEndValuePos<target.length;intEndValuePos++)
					{
						if( target[intEndValuePos] == BLANK||target[intEndValuePos] == LG_MARK)
						{										
								break;
						}
					} 
				}
				btName = new byte[intEndValuePos - i];
				System.arraycopy(target , i , btName , 0 , intEndValuePos - i);
			} 
		}else
		{ 
			btName = new byte[intEndPos -intStartPos];
			System.arraycopy(target , intStartPos , btName , 0 , intEndPos - intStartPos);  
		} 
		return btName;
	}

	// 返回在指定位置匹配到的标记下标（忽略大小写），没有匹配返回-1
	private int compareByte(int startPos)
	{
		int index = -1;
		boolean isMatch = false;
		int j = 0;
		int tempByte = -1;
		for(int i = 0;i<symbolData.length;i++)
		{
			isMatch = true;
			for(j = 0;j<eachArrLen[i];j++)
			{
				if( startPos + j >= totalLength )
				{
					isMatch = false;
					break;
				}
				tempByte = originalStream[startPos + j ];
				// Only ASCII lowercase letters are folded to uppercase, so the uppercase
				// symbolData patterns match in either case. A token that would run past
				// totalLength never matches.
				if(tempByte>='a' && tempByte<='z')
				{
					tempByte = tempByte - 0x20;
				}
				if(tempByte != symbolData[i][j] )
				{
					isMatch = false;
					break;
				}
			} 
			if(isMatch)
			{
				index = i;
				break;	
			}
		}
		return index;
	}
	
	/**
	 * Returns true only for two non-null arrays of equal length with identical bytes; no case
	 * folding is done.
	 */
	private boolean compareTwoBytes(byte[] desc , byte[] target)
	{
		boolean isMatch = true;
		if( desc != null && target != null && desc.length == target.length)
		{
			for(int i = 0;i<desc.length;i++)
			{
				if( desc[i] != target[i] )
				{
					isMatch = false;
					break;
				}
			}
		}else
		{
			isMatch = false;
		}
		return isMatch;
	}
	/**
	 * Works like compareByte, but against a given table of patterns, and returns the first index
	 * that matches.
	 */
	private int compareMark(int startPos , byte[][] marks)	
	{
		int index = -1;
		boolean isMatch = false;
		int j = 0;
		int tempByte = -1;
		for(int i = 0;i<marks.length;i++)
		{ 
			isMatch = true;
			for(j = 0;j<marks[i].length;j++)
			{
				if( startPos + j >= totalLength )
				{
					isMatch = false;
					break;
				}
				tempByte = originalStream[startPos + j];
				if(tempByte>='a' && tempByte<='z')
				{
					tempByte = tempByte - 0x20;
				}
				if( tempByte != marks[i][j] )
				{
					isMatch = false;
					break;
				}
			} 
			if(isMatch)
			{
				index = i;
				break;	
			}
		}
		return index;
	}	

	/**
	 * A node in the doubly linked chain of marks. endPos is inclusive for paired openers and
	 * exclusive for single marks and attribute marks.
	 */
	class Mark 
	{  	
		Mark(char[] type , byte[] name ,int startPos , int endPos)
		{
			this.type = type;
			this.name = name;
			this.startPos = startPos;
			this.endPos = endPos;
			if(name != null)
			{
				lname = new byte[name.length];
				for(int i = 0;i<name.length;i++)
				{
					if(name[i] >= 'A' && name[i] <= 'Z')
					{
						lname[i] = (byte)(name[i]+0x20);	
					}else
					{
						lname[i] = name[i];
					} 
				}	
			}
		} 
		
		/**
		 * Only the neighbours are relinked. This node keeps its own previousMark and nextMark, so
		 * a walk can still continue from it after it is removed.
		 */
		void delete()
		{
			Mark previous = previousMark;
			Mark next = nextMark;
			if(previous != null )
			{
				previous.nextMark = next;
			}
			if(next != null )
			{
				next.previousMark = previous;
			}
		}		
		/**
		 * The symbolData index, or -1 for single marks.
		 */
		int index = -1;
		char[] type = null;
		int position = 0;
		byte[] name = null;
		/**
		 * An ASCII-lowercased copy of name, used as the replacement text for single marks.
		 */
		byte[] lname = null;
		int startPos = 0;
		int endPos = 0;
		Mark previousMark = null;
		Mark nextMark = null;	
	}	
	public static void main(String[] args) throws Exception
	{	
		Mark temp = null;
		int i = 0;
		byte[] name = null;
		ViewScanner sp = new ViewScanner(null);
		System.out.println( new String(sp.getContent()) );		
	} 
}
