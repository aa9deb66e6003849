/*
 * Builds and persists the Flow UI configuration, then turns it into grouped form entries. When the
 * class loads, a static block merges bundled defaults with any existing user file, writes the
 * result back, and builds a plugin manager over a class loader spanning everything under the
 * plugins folder. getFlowConfigurationObjects reads that file against a bundled JSON layout and
 * returns entries per section, filled with current values. The saveConfigToFile overloads write to
 * the same static configFile, which every instance shares.
 */
package au.com.cylalio.flow

import groovy.json.JsonSlurper
import net.xeoh.plugins.base.PluginManager
import net.xeoh.plugins.base.impl.PluginManagerFactory
import plugin.HelloworldPlugin

/**
 * Service for handling all configuration options for the Flow UI
 *
 */
class ConfigurationService {

	def workspaceConfigService

	def reloadConfigService

	def grailsAttributes

	/** The File on the server that contains the config definitions **/
	public static File configFile 

	public static HelloworldPlugin helloPlugin


	public static ClassLoader child


	public static PluginManager pluginManager

	/**
	 * static block to initialise options
	 */
	static {
		// Default configuration variables are kept in defaultConfig.template file
		ConfigObject configs = new ConfigSlurper().parse(ConfigurationService.getClassLoader().getResource("defaultConfig.template").toURI().toURL())

		// FLOW_HOME replaces user.home as the base, and ".flow/config" is appended either way, so
		// FLOW_HOME=/opt/flow gives /opt/flow/.flow/config.
		String home = System.getProperty("FLOW_HOME")
		if(home) {
			println("Found FLOW_HOME system property - setting flow home to $home")
			home = home + "/.flow/config"
		} else {
			home = System.getProperty("user.home")+ "/.flow/config"
		}

		File configFolder = new File(home)
		if(!configFolder.exists()) {
			configFolder.mkdirs()
		}
		// Check if the config file exists in home directory
		configFile = new File(home + "/flowconfig.groovy")
		if(configFile.exists()) {
			// If so, merge default config and current config
			def oldConfigs = new ConfigSlurper().parse(configFile.toURI().toURL())
			// ConfigObject.merge lets the user file's values override defaults for the same keys,
			// while defaults add any keys the file lacks.
			configs = configs.merge(oldConfigs)
		}
		// Write the fresh/merged config to the config file
		configFile.withWriter {
			// The file is rewritten on every class load, so default keys added since the last run
			// become part of it.
			configs.writeTo(it)
		}

		// Collect every file below the plugins folder for the plugin class loader
		List urls = []
		// A relative path, resolved against the process working directory.
		String path = "plugins/"
		File dir = new File(path)

		dir.eachFileRecurse {
			file -> urls.add(file.toURI().toURL())
		}

		// Groovy coerces the list to URL[] on assignment.
		URL[] urlsArray = urls.toArray()
		try
		{
			child = new URLClassLoader(urlsArray,  
			Thread.currentThread().getContextClassLoader())

			// Any failure here is only printed, which can leave child or pluginManager unset.
			pluginManager = PluginManagerFactory.createPluginManager(child)
			URI uri = new File("plugins/jars").toURI()
			pluginManager.addPluginsFrom(uri, child)
		}
		catch(Exception e){
			e.printStackTrace()
		}
	}

	/**
	 * Get the list of FlowConfigurationObject categorised by the name (e.g. Project)
	 * @return A Map of the list of system default configuration values and objects
	 */
	Map<String, List<FlowConfigurationObject>> getFlowConfigurationObjects() {

		Map result = [:]
		ConfigObject configs = new ConfigSlurper().parse(configFile.toURI().toURL())
		Properties props = configs.toProperties()

		JsonSlurper jsonSlurper = new JsonSlurper()

		// Get the json object from defaultConfig.json
		def json = jsonSlurper.parseText(ConfigurationService.getClassLoader().getResourceAsStream("defaultConfig.json").getText())

		// For each section
		json.configurationSections.each { section ->
			List listFlowConfigurationObject = []

			// Iterate through list items
			section.items.each { item ->
				// If the item is not marked to be iterative
				if(item.subId == null) {
					// Create a new FlowConfigurationObject with the property name and description
					FlowConfigurationObject flowConfigurationObject = new FlowConfigurationObject( 
							groupName: section.name
							)
					flowConfigurationObject.id = item.id.toString()
					flowConfigurationObject.shortName = item.shortName.toString()
					flowConfigurationObject.type = item.type.toString()
					flowConfigurationObject.description = item.description.toString()
					flowConfigurationObject.mandatory = item.mandatory
					// toProperties flattens nested sections into dotted keys, so a JSON id must be
					// the full dotted path; an unknown id gives a null value.
					flowConfigurationObject.value = props.get(flowConfigurationObject.id)
					listFlowConfigurationObject.add(flowConfigurationObject)
				} else { // Iterative item
					def itemId = item.subId
					// Get the top level configuration item
					List existingValues = getListObjectFromConfigObject(itemId, configs)
					// Get the iterable subItems
					if(item.subItems != null) {
						item.subItems.eachWithIndex{ properties, i ->
							properties.each { prop ->
								FlowConfigurationObject flowConfigurationObject = new FlowConfigurationObject(groupName: section.name)
								// For subId "a.b", index 1 and prop id "host", the id is
								// "a.b.1.host", and the value comes from
								// existingValues[1]["host"].
								flowConfigurationObject.id = itemId + "." + i + "." + prop.id.toString()
								flowConfigurationObject.shortName = prop.shortName.toString()
								flowConfigurationObject.type = prop.type.toString()
								flowConfigurationObject.description = prop.description.toString()
								flowConfigurationObject.mandatory = prop.mandatory
								flowConfigurationObject.value = existingValues[i][prop.id.toString()].toString()
								listFlowConfigurationObject.add(flowConfigurationObject)
							}
						}
					}
				}
			}
			result.put(section.name, listFlowConfigurationObject)
		}
		return result
	}

	/**
	 * Get the nested object for a dotted key from the ConfigObject
	 */
	def getListObjectFromConfigObject(String key, ConfigObject configs){
		// Only dotted keys are walked: "a.b" yields configs.a.b, while a single-segment key
		// returns null.
		def tokens = key.split("\\.")
		def config = null
		if(tokens.size() <= 1)
			return null

		config = configs
		tokens.each {
			config = config[it]
		}
		return config
	}

	/**
	 * Save configurations into File
	 */
	def saveConfigToFile(ConfigObject configs) {
		// Replaces the whole file with the given object, without merging or reloading.
		configFile.withWriter {
			configs.writeTo(it)
		}	
	}

	/**
	 * Merge the given properties into the config file and reload the configuration
	 */
	def saveConfigToFile(Properties props) {
		// Parsing Properties splits dotted keys into nested ConfigObject sections.
		ConfigObject configs = new ConfigSlurper().parse(props)
		ConfigObject oldConfigs = new ConfigSlurper().parse(configFile.toURI().toURL())
		// Incoming values override those in the file, and keys absent from props keep their stored
		// values.
		configs = oldConfigs.merge(configs)
		configFile.withWriter {
			configs.writeTo(it)
		}
		// Reload runs only after the file is written, so it reads the new values.
		reloadConfigService.reloadNow()
	}

}
