package net.zalrovia.eo;

import java.io.Serializable;

/**
 * The right types of a resource together with the right bits an entity holds on it (16777215
 * for all), for the pages that grant resource rights.
 */
public class EntityResourceRight implements Serializable{

    private static final long serialVersionUID = 1L;
    private ResourceRightType[] rightTypes;      //资源的权限类型
    private int rightBit=0;                      //实体拥有的权限位
    public EntityResourceRight(ResourceRightType[] rightTypes,int rightBit){
        this.rightTypes=rightTypes;
        this.rightBit=rightBit;
    }
    public ResourceRightType[] getRightTypes() {
        return rightTypes;
    }
    public int getRightBit() {
        return rightBit;
    }
}
