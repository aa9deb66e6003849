// Stand-in for jspf's net.xeoh.plugins.base.PluginManager: loads the Plugin implementations found
// in the jars of a folder and hands out the one that implements a wanted interface.
package net.xeoh.plugins.base

import java.util.jar.JarFile

class PluginManager {
    private final ClassLoader parent
    private final List<Plugin> plugins = []

    PluginManager(ClassLoader parent) {
        this.parent = parent
    }

    PluginManager addPluginsFrom(URI uri, Object... options) {
        ClassLoader loader = options.find { it instanceof ClassLoader } ?: parent
        File folder = new File(uri)
        File[] jars = folder.isDirectory() ? folder.listFiles({ File f -> f.name.endsWith('.jar') } as FileFilter) : []
        jars.each { File jar ->
            ClassLoader jarLoader = new URLClassLoader([jar.toURI().toURL()] as URL[], loader)
            new JarFile(jar).withCloseable { file ->
                file.entries().findAll { it.name.endsWith('.class') && !it.name.contains('$') }.each { entry ->
                    Class type = jarLoader.loadClass(entry.name[0..-7].replace('/', '.'))
                    if (Plugin.isAssignableFrom(type) && !type.isInterface() && !java.lang.reflect.Modifier.isAbstract(type.modifiers)) {
                        plugins << (Plugin) type.newInstance()
                    }
                }
            }
        }
        this
    }

    public <P extends Plugin> P getPlugin(Class<P> type) {
        (P) plugins.find { type.isInstance(it) }
    }
}
