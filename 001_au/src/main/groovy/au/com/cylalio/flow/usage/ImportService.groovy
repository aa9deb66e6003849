/*
 * Imports an unpacked bundle into Jenkins and the modeler. It extracts an archive into an unused
 * folder, collects the files under its jenkins subfolder, and scans files for ##token##
 * placeholders; the stores built by getConfigurationTokens are later given values and written back
 * by replaceTokensWithValues. It also compares the plugins listed in the bundle with those the
 * remote Jenkins reports, reads process files from process_list.txt while keeping only paths
 * inside the import folder, and creates Jenkins jobs from XML files. The two CLI service fields
 * are not created here, so they must be assigned before the methods that call them.
 */
package au.com.cylalio.flow.usage

import au.com.cylalio.flow.ConfigurationStore
import au.com.cylalio.flow.ImportConfiguration
import au.com.cylalio.flow.jenkins.commands.CliResult
import au.com.cylalio.flow.jenkins.commands.QueryExistingPlugginCommand
import au.com.cylalio.flow.jenkins.commands.QueryExistingPlugginResult
import au.com.cylalio.flow.modeler.ModelSaveRestResourceService

import groovy.io.FileType

import java.util.regex.Matcher

class ImportService {

    static final String TOKEN_BORDER = '##'

    static final int TOKEN_LENGTH = 2
    def jenkinsRemoteCliService
    def jenkinsCliService

    /**
     * Returns null when the file holds no token; otherwise each match becomes one item, named with
     * the whole token including both borders, and duplicates are kept. Example:
     * "url=##HOST##:##PORT##" gives items ##HOST## and ##PORT##.
     */
    ConfigurationStore getConfigurationTokens(File file, String type) {
        ConfigurationStore configList = new ConfigurationStore()
        String fileContents = file.getText('UTF-8')
        // The pattern needs at least one character after the opening border and is greedy over
        // non-whitespace, so tokens written back to back, as in ##A####B##, match as one token.
        Matcher tokens = fileContents =~ '##.\\S*##'
        if (tokens) {
            configList.setFileName(file.getName())
            configList.setType(type)
            configList.setPath(file.getAbsolutePath())
            tokens.each {
                ImportConfiguration item = new ImportConfiguration()
                item.setName(it)
                configList.props.add(item)
            }
            return configList
        } else {
            return null
        }
    }

    /**
     * Drops the last four characters of the archive name, so bundle.zip extracts to bundle, or to
     * bundle_0, bundle_1 and so on if that folder exists. The archive is deleted and the folder
     * returned even when extraction fails.
     */
    File unZipFile(File file, String desPath) {
        String name = file.getName().substring(0, file.getName().length() - 4)
        def folder = new File(desPath + '/' + name)
        def ant = new AntBuilder()
        String folderName = folder.getName()
        String firstName = folder.getName()
        // pick a numbered folder name that is not taken yet
        for (int i = 0; folder.isDirectory(); i++) {
            folderName = firstName + '_' + i
            folder = new File(desPath + '/' + folderName)
        }
        try {
            ant.unzip(src: file, dest: folder, overwrite: 'false')
        } catch (Exception e) {
            // an archive that cannot be unzipped is ignored
        } finally {
            log.debug(file.delete())
        }
        return folder
    }

    /**
     * Returns null unless desPath is an existing directory with a jenkins subfolder; otherwise it
     * lists every regular file at any depth under that subfolder.
     */
    List<File> getJenkinJobConfigFiles(String desPath) {
        File folder = new File(desPath)
        if (folder.exists()) {
            if (folder.isDirectory()) {
                List fileList = new ArrayList()
                File jenkinDir = new File(folder.getAbsolutePath() + '/'+ 'jenkins')
                if (jenkinDir.exists()){
                    jenkinDir.eachFileRecurse (FileType.FILES) { file ->
                        fileList << file
                    }
                    return fileList
                }else{
                    return null
                }
            } else {
                return null
            }
        } else {
            return null
        }
    }

    /**
     * Returns null if the CLI query fails and an empty list for a blank plugin file. Names are
     * comma separated and are trimmed only for the comparison.
     */
    List<String> getMissingPluggin(File masterFolder) {
        List plugginNames = new ArrayList()
        QueryExistingPlugginCommand command = new QueryExistingPlugginCommand()
        CliResult result = jenkinsRemoteCliService.invokeCliCommand(command)
        if (!result.success) {
            return null
        }
        QueryExistingPlugginResult queryResult = command.parseResult(result)
        List existingPluggins = queryResult.getNames()
        File plugginFile = new File(masterFolder.getAbsolutePath() + '/' + 'jenkins_required_plugins.txt')
        String content = plugginFile.getText('UTF-8')
        if (content.trim() == ''){
            return plugginNames
        }
        String[] plugins = content.split(',')
        plugins.each {
            if (!existingPluggins.contains(it.trim())) {
                plugginNames << it
            }
        }
        return plugginNames
    }

    List<File> getImportingProcesses(String desPath) {
        List processFiles = new ArrayList()
        File configFile = new File(desPath + '/process_list.txt')
        File baseDir = new File(desPath)
        configFile.eachLine {
            // The line is appended to desPath with no separator, so an entry must begin with one,
            // for example /p/a.json.
            File processJsonFile = new File(desPath + it)
            if (isInsideFolder(baseDir, processJsonFile)) {
                processFiles << processJsonFile
            } else {
                log.warn("Ignoring process entry outside of import folder - ${it}")
            }
        }
        return processFiles
    }

    private static boolean isInsideFolder(File baseDir, File file) {
        String basePath = baseDir.getCanonicalPath()
        // Adding the separator stops a sibling such as /import-old from passing as inside /import.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator
        return file.getCanonicalPath().startsWith(prefix)
    }

    /**
     * Rewrites each file in place, replacing every occurrence of each token with its value in the
     * order the props are stored.
     */
    void replaceTokensWithValues(List<ConfigurationStore> configs) {
        configs.each {config ->
            File file = new File(config.getPath())
            String content = file.getText('UTF-8')
            config.getProps().each {
                content = content.replace(it.getName(), it.getValue())
            }
            file.write(content)
        }
    }

    /**
     * An exception from any job ends the loop; jobs created before it remain, and false is
     * returned.
     */
    boolean importJenkinJobs(List<File> xmlFiles) {
        try {
            xmlFiles.each {
                String name = it.getName().substring(0, it.getName().length() - 4)
                // Removes eleven characters, so build-config.xml becomes the job name build.
                String jobName = it.getName().substring(0, it.getName().length() - 11)
                jenkinsCliService.createJobFromXmlFile(jobName, it.getAbsolutePath())
                log.info("Created Jenkins job from template -  ${jobName}")
            }
            return true
        } catch (Exception e) {
            log.error("Failed to import Jenkins job from ${xmlFiles.toListString()}")
            return false
        }
    }

    boolean importModel(List<File> modelList) {
        ModelSaveRestResourceService modelSaveRestResourceService = new ModelSaveRestResourceService()
        return modelList.each { modelJon ->
            if (modelSaveRestResourceService.importModel(modelJon)) {
                return false
            }
        }
    }

    boolean deleteUnzipFolder(String path) {
        File directory = new File(path)
        // Deletes the folder recursively and returns false if any part could not be removed.
        return directory.deleteDir()
    }

}
