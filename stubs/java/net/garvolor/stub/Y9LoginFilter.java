package net.garvolor.stub;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.garvolor.y9.Y9Context;
import net.sylaria.common.A_UserProfile;

/**
 * Stand-in for the Y9 platform's sign-in, which cannot be had: under the platform the signed-in
 * person is kept in the session attribute "loginPerson". Here, for a user signed in to this
 * application (session attribute "user_Info"), the person whose loginName is that user's id is
 * looked up in the stand-in organisation service (bean y9OrgService) and put there; it is removed
 * again when the user signs out or is not in the organisation data.
 */
public class Y9LoginFilter implements Filter {

    private static final String FOR_USER = "loginPerson.userId";

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest) req).getSession(false);
        if (session != null) {
            Object user = session.getAttribute("user_Info");
            String userId = user instanceof A_UserProfile ? ((A_UserProfile) user).getUserId() : null;
            if (userId == null) {
                session.removeAttribute("loginPerson");
                session.removeAttribute(FOR_USER);
            } else if (!userId.equals(session.getAttribute(FOR_USER))) {
                Y9OrgService org = (Y9OrgService) Y9Context.getBean("y9OrgService");
                session.setAttribute("loginPerson", org.getPersonByLoginName(userId));
                session.setAttribute(FOR_USER, userId);
            }
        }
        chain.doFilter(req, resp);
    }

    @Override
    public void destroy() {
    }
}
