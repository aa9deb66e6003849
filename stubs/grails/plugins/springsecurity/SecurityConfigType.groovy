// Stand-in for the Spring Security Grails plug-in's SecurityConfigType: how the URL rules are given.
package grails.plugins.springsecurity

enum SecurityConfigType {
    Annotation, Requestmap, InterceptUrlMap
}
