// Stand-in for the Spring Security Grails plug-in (sign-in is a host service): a /login form
// posting to /j_spring_security_check that signs in an enabled, unlocked UserPrincipal whose
// password matches, /logout, Spring Security's SecurityContextHolder set from the HTTP session for
// each request, and every request checked against interceptUrlMap (first matching pattern wins).
package grails.plugins.springsecurity

import au.com.cylalio.security.UserPrincipal
import grails.orm.Gorm
import groovy.text.SimpleTemplateEngine
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.util.AntPathMatcher

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class SignInFilter implements Filter {
    static final String SESSION_KEY = 'SPRING_SECURITY_CONTEXT'
    static final String FAILED = 'Sorry, we were not able to find a user with that username and password.'
    final Map<String, List<String>> rules
    final AntPathMatcher matcher = new AntPathMatcher()

    SignInFilter(Map<String, List<String>> rules) { this.rules = rules }

    void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
        HttpServletRequest req = (HttpServletRequest) request
        HttpServletResponse resp = (HttpServletResponse) response
        String path = req.requestURI.substring(req.contextPath.length())
        Authentication auth = (Authentication) req.getSession(false)?.getAttribute(SESSION_KEY)
        if (path == '/j_spring_security_check') {
            UserPrincipal user = Gorm.withTransaction { UserPrincipal.findByUsername(req.getParameter('j_username')) }
            if (user?.enabled && !user.accountLocked && user.password == req.getParameter('j_password')) {
                List authorities = Gorm.withTransaction { user.authorities.collect { new SimpleGrantedAuthority(it.authority) } }
                String target = req.session.getAttribute('signIn.target') ?: req.contextPath + '/'
                req.changeSessionId()
                req.session.setAttribute(SESSION_KEY, new UsernamePasswordAuthenticationToken(user.username, null, authorities))
                req.session.removeAttribute('signIn.target')
                resp.sendRedirect(target)
            } else {
                resp.sendRedirect(req.contextPath + '/login?login_error=1')
            }
        } else if (path == '/login' || path.startsWith('/login/')) {
            resp.contentType = 'text/html;charset=UTF-8'
            resp.writer.write(new SimpleTemplateEngine().createTemplate(getClass().classLoader.getResource('views/login/auth.gsp'))
                    .make([action: req.contextPath + '/j_spring_security_check', error: req.getParameter('login_error') ? FAILED : '']).toString())
        } else if (path == '/logout' || path.startsWith('/logout/')) {
            req.getSession(false)?.invalidate()
            resp.sendRedirect(req.contextPath + '/login')
        } else {
            String pattern = rules.keySet().find { matcher.match(it, path) }
            if (!pattern || allows(rules[pattern], auth)) {
                SecurityContextHolder.context.authentication = auth
                try {
                    chain.doFilter(request, response)
                } finally {
                    SecurityContextHolder.clearContext()
                }
            } else if (!auth) {
                req.session.setAttribute('signIn.target', req.requestURI + (req.queryString ? '?' + req.queryString : ''))
                resp.sendRedirect(req.contextPath + '/login')
            } else {
                resp.status = 403
                SecurityContextHolder.context.authentication = auth
                try {
                    req.getRequestDispatcher('/access/accessDenied').forward(request, response)
                } finally {
                    SecurityContextHolder.clearContext()
                }
            }
        }
    }

    /** Each rule is permitAll, or hasRole/hasAnyRole/isFullyAuthenticated() joined by "and". */
    static boolean allows(List<String> expressions, Authentication auth) {
        Set<String> roles = auth ? auth.authorities*.authority as Set : [] as Set
        expressions.any { String expression ->
            expression.split(/\s+and\s+/).every { String term ->
                if (term == 'permitAll') {
                    return true
                }
                if (term == 'isFullyAuthenticated()') {
                    return auth != null
                }
                def m = term =~ /^hasA?n?y?Role\((.*)\)$/
                m.matches() && (m[0][1] =~ /'([^']*)'/).collect { it[1] }.any { it in roles }
            }
        }
    }

    void init(FilterConfig filterConfig) {}

    void destroy() {}
}
