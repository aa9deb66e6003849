// Stand-in for jspf's net.xeoh.plugins.base.impl.PluginManagerFactory: creates a PluginManager
// over the given class loader.
package net.xeoh.plugins.base.impl

import net.xeoh.plugins.base.PluginManager

class PluginManagerFactory {
    static PluginManager createPluginManager(ClassLoader loader) {
        new PluginManager(loader)
    }
}
