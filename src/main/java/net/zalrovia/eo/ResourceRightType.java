/*
 * Describes one named right a resource offers, tied to the resource by resourceId and systemMark,
 * ordered by sequenceId and carrying the bit rightBit that stands for it. It is a serializable
 * bean of defaults and field-by-field accessors, and no method here combines or checks the values.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * One row of ResRightTypeDefine: a right of a resource and its bit.
 */
public class ResourceRightType implements Serializable{

    private static final long serialVersionUID = 1L;
    private int resourceId=0;     //资源ID
    private String systemMark=""; //系统标识
    private int sequenceId=0;     //序号
    private String rightName="";  //权限名称
    /**
     * Stored as given with no check on its value, and 0 until set, the same as a row whose bit was
     * never filled.
     */
    private int rightBit=0;       //权限位
    private int creatMethod=0;    //创建方式
    private int rightClass=0;     //权限类别
    public ResourceRightType() {
    }
    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }
    public int getResourceId() {
        return resourceId;
    }
    public void setSystemMark(String systemMark) {
        this.systemMark = systemMark;
    }
    public String getSystemMark() {
        return systemMark;
    }
    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }
    public int getSequenceId() {
        return sequenceId;
    }
    public void setRightName(String rightName) {
        this.rightName = rightName;
    }
    public String getRightName() {
        return rightName;
    }
    public void setRightBit(int rightBit) {
        this.rightBit = rightBit;
    }
    public int getRightBit() {
        return rightBit;
    }
    public void setCreatMethod(int creatMethod) {
        this.creatMethod = creatMethod;
    }
    public void setRightClass(int rightClass) {
        this.rightClass = rightClass;
    }
    public int getRightClass() {
        return rightClass;
    }
}
