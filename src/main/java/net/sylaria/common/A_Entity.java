package net.sylaria.common;

/**
 * <p>实体基类：为实体具备权限要素提供实现基础</p>
 */
public abstract class A_Entity {
    /**
     * 缓存权限值
     */
    protected long permission = 0;
    /**
     * 得到指定entity的使用权利
     * @param resourceId 资源标识
     * @param systemMark 系统标识
     * @return 权限值
     */
    public long getUsagePermission(int resourceId, String systemMark) {
        // Relies on getPermission in a subclass writing this.permission. The default leaves it
        // unchanged, so the result stays 0 or the last cached value.
        getPermission(resourceId,systemMark,this);
        return permission;
    }
    /**
     * 得到指定resourceId,systemMark下entity的权限，缺省实现为空
     * @param resourceId 资源标识
     * @param systemMark 系统标识
     * @param entity 实体对象
     */
    protected void getPermission(int resourceId, String systemMark, A_Entity entity) {
    }
}
