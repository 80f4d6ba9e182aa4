/*
 * Permission hook whose role check goes to Role4EformService, fetched from the Spring context
 * because this singleton is built outside Spring.
 */
package net.garvolor.service;

import javax.servlet.http.HttpServletRequest;

import net.sylaria.common.I_PermissionAccess;
import net.sylaria.common.PermissionContext;

public class EformPermission implements I_PermissionAccess {

    private static EformPermission access = new EformPermission();

    public static EformPermission getInstance() {
        return access;
    }

    private EformPermission() {

    }

    /**
     * Description: 判断用户是否拥有该权限
     *
     * @param context   权限上下文
     * @param argType   参数类型
     * @param roleList  角色列表
     * @return boolean是否拥有权限
     */
    @Override
    public boolean isBelongToObjects(PermissionContext context, char argType, String roleList) {
        HttpServletRequest request = context.getServletRequest();
        Boolean result = false;
        // A null or empty role list gives false without any remote lookup.
        if (roleList != null && !roleList.isEmpty()) {
            Role4EformService service = (Role4EformService) net.garvolor.y9.Y9Context.getBean("role4EformService");
            result = service.JudgeAuthority(request, roleList);
        }
        System.out.println("-----------------" + result);
        return result;
    }

    /**
     * 判断用户上下文是否在调用值之内.
     *
     * @param arguments
     * - (String[]):参数值数组.
     * @param context
     * - (PermissionContext):用户上下文.
     * @return 用户上下文是否在调用植之内
     */
    @Override
    public boolean isUserInPermission(String[] arguments, PermissionContext context) {
        // User-in-permission checks always answer false here.
        return false;
    }

    /**
     * 判断是否允许帐号自动匹配
     */
    @Override
    public boolean isEnableItemRightBind() {
        return false;
    }

    /**
     * 转换，将系统编码转为调用值，如转换用户编码为用户ID
     *
     * @param source
     * - (String):原值.
     * @return (Object):
     */
    @Override
    public Object parseSystemCode(String source) {
        return null;
    }


    /**
     * Builds a double-quoted text fragment rather than a plain URL. With context path "/app",
     * method 1 gives "/app/authority/roleshow?method=1" in quotes, method 0 or less gives the bare
     * path in quotes, and any other positive method gives a quoted "...?method=" followed by +
     * type.
     */
    public static String getPermitUrl(HttpServletRequest request, int method) {
        String para = null;
        if (method > 0) {
            if (method == 1)
                para = "?method=1\"";
            else
                para = "?method=\" + type";
        } else {
            para = "\"";
        }
        return "\"" + request.getContextPath() + "/authority/roleshow" + para;
    }
}
