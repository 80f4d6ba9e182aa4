/*
 * Spring MVC controller under /authority that serves the role page and passes role-tree and
 * permission requests to Role4EformService.
 */
package net.garvolor.controller;

import javax.servlet.http.HttpServletRequest;

import net.garvolor.service.Role4EformService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/authority")
public class AuthorityController {

    @Autowired
    private Role4EformService roleService;

    /**
     * Returns only a view name, so the role/index template is rendered.
     */
    @RequestMapping("/roleshow")
    public String todoShow(){
        return "role/index";
    }

    @RequestMapping(value = "/rolelist")
    @ResponseBody
    public String rolelist(){
        return roleService.rolelist();
    }

    @RequestMapping(value = "/roleTree")
    @ResponseBody
    public String roleTree(String roleNodeID,Model model){
        return roleService.roleTree(roleNodeID,model);
    }

    /**
     * Returns whether the logged-in user holds any role in the comma-separated rolelist parameter.
     */
    @RequestMapping(value = "/judgeAuthority")
    @ResponseBody
    public boolean judgeAuthority(HttpServletRequest request,String rolelist){
        return roleService.JudgeAuthority(request,rolelist);
    }
}
