// Stand-in for jspf's net.xeoh.plugins.base.Plugin (jspf is not served): the marker every plug-in
// interface extends.
package net.xeoh.plugins.base

interface Plugin {
}
