package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One row of SysItemDefine: a function of the console and its admin-right bit.
 */
public class SystemFunction implements Serializable{

    private static final long serialVersionUID = 1L;
    private String name="";        //功能名称
    private int resId=0;           //资源ID
    private int bitValue=0;        //权限位
    private int type=0;            //类型
    private String icon1="";       //图标1
    private String icon2="";       //图标2
    private String description=""; //描述
    public SystemFunction(String name,int resId,int bitValue,int type,String icon1,String icon2,String description){
        this.name=name;
        this.resId=resId;
        this.bitValue=bitValue;
        this.type=type;
        this.icon1=icon1;
        this.icon2=icon2;
        this.description=description;
    }
    public int getBitValue() {
        return bitValue;
    }
}
