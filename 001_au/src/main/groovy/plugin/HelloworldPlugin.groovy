/*
 * Defines a plugin interface whose implementations supply a hello-world string through
 * printHelloWorld.
 */
package plugin

import net.xeoh.plugins.base.Plugin

interface HelloworldPlugin extends Plugin{
    String printHelloWorld()
}
