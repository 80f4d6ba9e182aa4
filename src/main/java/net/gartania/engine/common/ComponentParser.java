/*
 * Turns a page's stored component block into a list of attribute maps. The text is split on blank
 * CRLF lines, and each block is read line by line as type name in braces, id, HTML element,
 * attribute string and extra tag data. Only blocks whose id is found in the ObjectCache are kept.
 * Each kept attribute string goes through parseAttribute, the same four-state scan BaseComponent
 * uses, and any tag data is added under "tagdata". Exceptions are printed, and the list built so
 * far is returned.
 */
package net.gartania.engine.common;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gartania.engine.ComponentData;
import net.gartania.engine.cache.ObjectCache;
import net.sylaria.util.StringTools;

/**
 * <p>用于静态网页中组件标记的语法解析。</p>
 * 功能说明：   组件定义之间以空行分隔，每个组件定义按行依次为：
 *              {组件类型名称}
 *              组件ID
 *              组件HTML 定义
 *              组件属性数据
 *              扩展数据
 * 
 *              ComponentParser 分析这些组件定义，并将每个组件的属性解析为属性表返回。
 */
public class ComponentParser
{
    /**
     * When true, a block with no HTML element gets a generated name instead of being dropped.
     */
    private boolean isIncUnbindComp = false;
    /**
     * @param isIncUnbindComp 是否包含未绑定HTML元素的组件
     */
    public ComponentParser(boolean isIncUnbindComp) {
                 this.isIncUnbindComp = isIncUnbindComp;
    }
    
    public ComponentParser(){        
    }
    
    /**
     * <p>解析网页静态文本中的组件定义部分。 </p> 
     * @param componentDefine
     * @return 组件属性表的集合，定义为空时返回NULL
     */
    public ArrayList parseDefinition(String componentDefine){
    	ObjectCache cache = ObjectCache.getInstance();
        BufferedReader br = null;
        String[] arrComponent = null;
        ComponentData cd_Temp = null;
        ArrayList comps = new ArrayList();
        // Null or blank input returns null, not an empty list.
        if(componentDefine == null || componentDefine.trim().equals("")) return null;
        // Only CRLF blank lines separate blocks; text with LF-only line breaks stays one block.
        arrComponent = componentDefine.split("\r\n\r\n");
        try {
            for(int i =0; i < arrComponent.length; i++){
                String name = null;
                String id = null;
                String htmlElement = null;
                String attr = null;
                String tagData = null;
                
                // Trimming keeps leading blank lines from shifting which line is the name, id and
                // so on.
                br = new BufferedReader(new StringReader(arrComponent[i].trim()));
                name = br.readLine();
                //去掉首尾的 {}
                if(name !=null && name.length() >2) {
                    // Strips the first and last characters, so {Text} becomes Text; names of two
                    // characters or fewer are kept as read.
                    name = name.substring(1,name. length()-1);
                }
                
                id = br.readLine();
                if(id == null){
                    // A missing id becomes empty, so the block is dropped by the check below.
                    id = "";
                }
                htmlElement =br.readLine();
                attr = br.readLine();                
                tagData = br.readLine();
                
                if(attr !=null){
                    // Tag data gets the same newline decoding.
                    attr = attr.replaceAll("--n--e--w--l--i--n--e--","\r\n"); //保存时换行符被编码成"--n--e--w--l--i--n--e--"，解析时替换回来
                }                
                if(tagData !=null){
                	tagData = tagData.replaceAll("--n--e--w--l--i--n--e--","\r\n");
                }
                br.close();                
                
                if(this.isIncUnbindComp && (htmlElement ==null || htmlElement.trim().equals(""))){
                    // Produces a name such as C_1234_5678 from two random numbers below 10000.
                    htmlElement ="C_" + ((int)(Math.random()*10000))
                    + "_" + ((int)(Math.random()*10000));
                }
                if(htmlElement !=null && id !=null 
                        && !htmlElement.trim().equals("") && !id.trim().equals("")){
                	// Blocks whose id is not in the cache, or whose cached entry has a null id,
                	// are skipped without error.
                	cd_Temp = cache.getComponentData(id);
                	//如果没有组件定义，则抛弃
                	if(cd_Temp !=null && cd_Temp.getId() !=null){
                		ComponentData cd = new ComponentData(name,id,htmlElement,attr);                      
                        //从缓存中获取类的定义名称
                        cd.setClassName(cd_Temp.getClassName());
                        cd.setType(cd_Temp.getType());
                        
                        //属性的分析
                        LinkedHashMap vComponent = parseAttribute(attr); 
                        // A block with no attribute string gives a null map, so its tag data is
                        // not added and the block is not added either.
                        if(tagData !=null && vComponent !=null){
                        	vComponent.put("tagdata",tagData);
                        }
                        if(vComponent !=null){                          
                            comps.add(vComponent);
                        }                           
                	}
                }                
            }
        }
        catch (Exception ex) {
            // After a failure no more blocks are read, and comps keeps the blocks already handled.
            ex.printStackTrace();
        }
        
        return comps;
    }
    
    /**
     * <p>对组件属性进行分析。</p> 
     * @param attrs String 属性表示符串
     * @return 属性表，属性串为空时返回NULL
     */
    public LinkedHashMap parseAttribute(String attrs)
    {
    	// LinkedHashMap keeps the attributes in the order they were written.
    	LinkedHashMap attrMap = null;
    	//模板属性的分析：
        Pattern p1 = Pattern.compile("[\\{|\\,]\"$"); //对象起始 
        Pattern p2 = Pattern.compile(".*\":$"); //对属性的匹配,通过属性和值的分隔符对属性名称分离。
        Pattern p3 = Pattern.compile(".*:\"$");
        Pattern p4 = Pattern.compile(".*\"[\\,|\\}]$"); //对一个属性的值进行匹配
        
        int state = 0; //字符串执行当前DFA(确定性有穷自动机)的状态,分区0，1，2，3，0:对应对象的起始
                       //1:属性名称起始，2:属性名称结束，3：属性值起始
        int pointer = 0; //对字符串的分析游标，保存的是表示当前分析串的起始点。
        String attrName = null;
        String value = null;
        // Null or empty input gives null; text that contains no pairs gives an empty map.
        if(attrs !=null && !attrs.equals("")){
        	attrMap = new LinkedHashMap();
        	for(int i= 0; i < attrs.length(); i ++){
                switch(state){
                    case 0:
                        Matcher mc1 = p1.matcher(attrs.substring(pointer,i+1));                    
                        if(mc1.matches()){
                            state = 1;
                            pointer = i +1;
                        }
                        break;                    
                    case 1 : //一个属性名称的开始
                        Matcher mc2 = p2.matcher(attrs.substring(pointer,i+1));
                        if(mc2.matches())
                        {
                            state = 2;
                            // Ending at i - 1 drops the closing quote and colon, as in
                            // BaseComponent.
                            attrName = attrs.substring(pointer,i - 1).toLowerCase(); //到达属性的结束
                            pointer = i; 
                        }
                        break;         
                    case 2 : //一个属性值的开始
                        Matcher mc3 = p3.matcher(attrs.substring(pointer,i +1));
                        if(mc3.matches()){
                            state = 3;
                            pointer = i + 1;
                        }
                        break;                    
                    case 3 : //一个属性值的结束
                        Matcher mc4 = p4.matcher(attrs.substring(pointer,i +1));
                        if(mc4.matches()){
                            state = 0;
                            value = fileterString(attrs.substring(pointer,i-1));
                            // Unlike BaseComponent, a blank value is dropped here as well as a
                            // blank name.
                            if(!StringTools.isBlankStr(attrName) && !StringTools.isBlankStr(value)){
                                attrMap.put(attrName, value);
                            }
                            pointer = i ;
                        }
                        break;
                	}
            	}
        	return attrMap;
        }
        return null;                
    }
    
    /**
     * Returns the value unchanged, so quote markers stay encoded; parseDefinition has already
     * decoded the newline markers.
     */
    private String fileterString(String str){       
        return str;
    }
}
