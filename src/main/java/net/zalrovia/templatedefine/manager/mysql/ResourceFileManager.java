package net.zalrovia.templatedefine.manager.mysql;

/**
 * MySQL的资源文件管理类。基类的SQL（ifNull(max(Inc_Id),0)+1）已适用于MySQL，
 * 这里只提供按数据库类型加载的实现类。
 */
public class ResourceFileManager extends net.zalrovia.templatedefine.manager.ResourceFileManager {
}
