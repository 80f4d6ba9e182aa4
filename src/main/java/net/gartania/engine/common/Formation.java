package net.gartania.engine.common;

import java.sql.Date;
import java.sql.Timestamp;

import net.sylaria.util.StringTools;

/**
 * <p>该类提供输出格式化工具等相关功能封装。</p> 
 */
public class Formation
{
    private String dataFormat = null;
    
    private double rate = 0;
    
    private int limit = 0;
    
    private int precision = -1;
    
    public Formation()
    {
    }
    
    /**
     * <p>获取设置的时间格式属性. </p> 
     * @return
     */
    public String getDateFormat(){
        return this.dataFormat;
    }
    
    /**
     * <p>设置字符串的最大输出个数值</p> 
     * @param limit
     */
    public void setLimitCount(int limit)
    {
        this.limit = limit;
    }
    
    /**
     * <p>设置字符串截取时，英文串或数字串与中文字符串之间的比</p>
     * 
     * @param rate double 截取时使用的字符比例
     */
    public void setRate(double rate)
    {
        this.rate = rate;
    }
    
    /**
     * <p>输出字符串处理：按设置的截取限制和比例对其进行截取。 </p> 
     * @param value
     * @param dot 当value被截取时附加的输出。
     * @return 截取后的字符串
     */
    public String getString(String value,String dot)
    {
        // Blank input gives "" and dot is not added.
        if(StringTools.isBlankStr(value)) return "";
        String _value = StringTools.splitString(value,this.limit,this.rate);
        // dot is appended only when splitString changed the value.
        return  _value + ((_value.equals(value))? "" :dot); 
    }
    
    /**
     * <p>设置显示浮点数的精度。</p> 
     * @param precision
     */
    public void setPrecision(int precision){
        this.precision = precision;
    }
    
    /**
     * <p>获取一个浮点数显示的精度结果，目前总是返回NULL</p> 
     * @param value
     * @return
     */
    public String getPrecision(double value)
    {
       return null;
    }
    
    /**
     * <p>获取格式化的时间字符串</p>  
     * @param time
     * @return
     * @throws Exception
     */
    public String getDate(Timestamp time) throws Exception{        
        // A null time gives "" instead of reaching the formatter.
        if(time == null) return "";
        return StringTools.getDateByFormat(time,this.dataFormat);
    }
    
    /**
     * <p>获取格式化的时间字符串</p> 
     * @param time
     * @return
     * @throws Exception
     */
    public String getDate(Date time) throws Exception{
        // Same rule as the Timestamp overload, using the same format.
        if(time == null) return "";
         return StringTools.getDateByFormat(time,this.dataFormat);
    }
    
    /**
     * <p>设置时间数据格式化时的格式</p> 
     * @param dataFormat
     */
    public void setDateFormat(String dataFormat)
    {
        // Stored as given; both getDate overloads pass it straight to StringTools.getDateByFormat.
        this.dataFormat = dataFormat;
    }
}
