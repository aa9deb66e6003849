/*
 * Saves a process model edited in a web editor to the Activiti repository and deploys it.
 * saveModel handles a PUT request: it updates the model's meta info and name, stores the submitted
 * JSON and a PNG made from the submitted SVG, then rewrites the JSON, converts it to BPMN and
 * deploys it. importModel follows the same path for a JSON file on disk, but creates a new model
 * and stores no image. Both pass through updateJson, which first writes a pretty-printed backup
 * through createBackupModel.
 */
package au.com.cylalio.flow.modeler

import groovy.json.JsonBuilder
import groovy.json.JsonSlurper
import org.activiti.bpmn.model.BoundaryEvent
import org.activiti.bpmn.model.BpmnModel
import org.activiti.bpmn.model.ServiceTask
import org.activiti.editor.constants.ModelDataJsonConstants
import org.activiti.editor.language.json.converter.BpmnJsonConverter
import org.activiti.engine.ActivitiException
import org.activiti.engine.ProcessEngines
import org.activiti.engine.RepositoryService
import org.activiti.engine.repository.DeploymentBuilder
import org.activiti.engine.repository.Model
import org.apache.batik.transcoder.TranscoderInput
import org.apache.batik.transcoder.TranscoderOutput
import org.apache.batik.transcoder.image.PNGTranscoder
import org.apache.commons.io.IOUtils
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.ObjectWriter
import org.codehaus.jackson.node.ObjectNode
import org.restlet.data.Form
import org.restlet.data.Status
import org.restlet.resource.Put
import org.restlet.resource.ServerResource
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Implementing ModelDataJsonConstants is what lets MODEL_NAME and MODEL_DESCRIPTION be used
 * without qualification.
 */
public class ModelSaveRestResourceService extends ServerResource implements ModelDataJsonConstants {  

  protected static final Logger LOGGER = LoggerFactory.getLogger(ModelSaveRestResourceService.class)
     
  /**
   * The modelId and editorType values come from request attributes, and the other values come from
   * form fields named name, description, json_xml and svg_xml.
   */
  @Put
  public void saveModel(Form modelForm) {
    ObjectMapper objectMapper = new ObjectMapper()
    String modelId = getRequest().getAttributes().get("modelId")
	String editorType = getRequest().getAttributes().get("editorType")
	// Each catch block appends its reason and ends it with @##, so the status text carries the
	// reason between the ##@ and @## markers.
	String errorMessage="##@"
    try {


        RepositoryService repositoryService = ProcessEngines.getDefaultProcessEngine().getRepositoryService()
        Model model = repositoryService.getModel(modelId)

        // The stored meta info must parse as a JSON object; name and description are overwritten
        // in it and editorType is added.
        ObjectNode modelJson = (ObjectNode) objectMapper.readTree(model.getMetaInfo())

        modelJson.put(MODEL_NAME, modelForm.getFirstValue("name"))
        modelJson.put(MODEL_DESCRIPTION, modelForm.getFirstValue("description"))
		modelJson.put("editorType", editorType)
        model.setMetaInfo(modelJson.toString())
        model.setName(modelForm.getFirstValue("name"))

        repositoryService.saveModel(model)

        repositoryService.addModelEditorSource(model.getId(), modelForm.getFirstValue("json_xml").getBytes("utf-8"))

         // Batik renders the submitted SVG to PNG bytes, which are kept as the model's extra
         // editor source.
         InputStream svgStream = new ByteArrayInputStream(modelForm.getFirstValue("svg_xml").getBytes("utf-8"))
         TranscoderInput input = new TranscoderInput(svgStream)

            PNGTranscoder transcoder = new PNGTranscoder()
            // Setup output
            ByteArrayOutputStream outStream = new ByteArrayOutputStream()
            TranscoderOutput output = new TranscoderOutput(outStream)

            // Do the transformation
            transcoder.transcode(input, output)
            final byte[] result = outStream.toByteArray()
            repositoryService.addModelEditorSourceExtra(model.getId(), result)
            outStream.close()

    // recreate new model
    final byte[] modelSource = repositoryService.getModelEditorSource(model.getId())
    // The source is read back from the repository, so updateJson works on the bytes that were just
    // stored.
    final byte[] updatedJson = updateJson(modelSource,model,modelForm)

        ObjectNode modelNode = (ObjectNode) new ObjectMapper().readTree(updatedJson)
        BpmnModel bpmnModel = new BpmnJsonConverter().convertToBpmnModel(modelNode)
      
	  // Only the first process of the converted model is adjusted.
	  bpmnModel.getProcesses().get(0).getFlowElements().each{ entry ->
		  	if(entry instanceof ServiceTask && entry.getType().equals("mail")){
			//deleting any field extension that has neither a string value nor an expression
				if(!entry.getFieldExtensions().isEmpty()){			
					List removeList= new ArrayList()
					for(int i=0; i< entry.getFieldExtensions().size();i++){
						if(entry.getFieldExtensions().get(i).getStringValue()==null && entry.getFieldExtensions().get(i).getExpression()==null){							
							removeList.add(i)
							
						}
					}
					if(!removeList.isEmpty()){
						// Indices are removed from highest to lowest so that a removal does not
						// shift positions still waiting: with indices 1 and 3, index 3 goes first
						// and index 1 still points at the right element.
						removeList=removeList.sort().reverse()
						removeList.each{
							entry.getFieldExtensions().remove(it)
						}
					}
				}
			
		  	}else if(entry instanceof BoundaryEvent){
					// Every boundary event is made to cancel the activity it is attached to.
					entry.cancelActivity = true		
			}
		  
	  }
      
	  DeploymentBuilder builder = repositoryService.createDeployment()
      // The resource name is the model name plus .bpmn20.xml, and the deployment is named after
      // the model.
      builder.addBpmnModel(model.getName() + ".bpmn20.xml", bpmnModel)  
      builder.name(model.getName())
      builder.deploy()
	  
	 
    }catch(NullPointerException npe ){		
		// The method name of the top stack frame decides the message: a null pointer raised in
		// filterAllEdges is reported as unconnected lines, and any other as an unknown error.
		if(npe.properties.get('stackTrace').first().methodName.equals("filterAllEdges")){			
			errorMessage += "Make sure all your lines have been connected@##"
			print(errorMessage)
		}else{
			errorMessage += "Unknown error@##"
			print(errorMessage)
		}
		setStatus(Status.SERVER_ERROR_INTERNAL, errorMessage)		
	}
	catch(ActivitiException ae ){
		// Each non-empty line of the engine message that contains "|" adds its text before the
		// first "|" plus ";", so "Missing name | id=3" adds "Missing name;".
		String[] errorArray = ae.message.trim().split("\n")
		println(errorArray.size())
		errorArray.each{
			if(it){
				if(it.indexOf("|") >- 1){
					errorMessage += it.substring(0, it.indexOf("|")).trim() +";"
				}
			}
		}
		errorMessage = errorMessage.replaceAll("'", "#")
		// Apostrophes have become # by this point; the last character, normally the trailing ";",
		// is dropped and the closing marker is added.
		errorMessage = errorMessage.trim().substring(0,errorMessage.length()-1) +"@##"
		setStatus(Status.SERVER_ERROR_INTERNAL, errorMessage)
	}
  }
  
  
  
  
  /**
   * The source is parsed and pretty-printed so that the backup is readable, then re-parsed into
   * maps for editing; the result is encoded with the platform default charset.
   */
  public byte[] updateJson(final byte[] modelSource,final org.activiti.engine.repository.Model model,final Form modelForm) {
	  
	ObjectMapper mapper = new ObjectMapper() 
	ObjectNode modelNode = (ObjectNode) new ObjectMapper().readTree(modelSource)
	ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter()
	String modelString = writer.writeValueAsString(modelNode)
	createBackupModel(model,modelString)
	
	
	def slurper = new JsonSlurper()
	def result = slurper.parseText(modelString)

  // Spaces in the name become underscores, so "Build App" gives the process id Build_App.
  result.properties.process_id =  modelForm.getFirstValue("name").replaceAll(" ","_")
	
	// childShapes.stencil collects each shape's stencil map; any entry whose value contains
	// FlowProcess_ is renamed CallActivity.
	result.childShapes.stencil.each{
		it.each{
			if(it.value.contains("FlowProcess_")){			
					it.value = "CallActivity"			
			}			
		}
	}
	
	result.childShapes.each{
		// For shapes with call-activity input parameters, an item that targets jobName and whose
		// source contains TEMPLATE is given the shape's displaynameonly value.
		if(it.properties.callactivityinparameters){
			it.properties.callactivityinparameters.items.each{ item ->
				if(isJenkinsTemplate(item.ioparameter_sourceexpression) && item.ioparameter_target.equals("jobName")){
					item.ioparameter_sourceexpression = it.properties.displaynameonly
				}
			}
		}
	}
	
	final byte[] updatedJson = new JsonBuilder(result).toString().getBytes()
	
	return updatedJson
  }
  
  public boolean isJenkinsTemplate(String name){
	// Any string equal to TEMPLATE also contains it, so the result is true exactly when the name
	// contains TEMPLATE.
	return (name.equals("TEMPLATE") || name.contains("TEMPLATE"))
	  
  }
  
  private void createBackupModel(org.activiti.engine.repository.Model model, String modelString ){
	 //create json Path	
	 String location = System.getProperty("FLOW_HOME")
	 // If the FLOW_HOME system property is unset or empty, the user's home directory is used.
	 if(!location){
		 location = System.getProperty("user.home")
	 }
	 location +="/.flow/.modelBackup/"
	 File backupDir = new File(location)
	 backupDir.mkdirs()
	
	//file save
	 String fileName = new Date().format( 'yyyyMMdd-hh.mm.ss' )+"_"+model.getName()+".json"
	 fileName = fileName.replaceAll(" ","_")
	 String fileLocation = location + fileName
	 
	 print("BACKUP FILE CREATED " + fileLocation)
	 
	 File backup = new File(fileLocation)
	 // Comparing canonical paths rejects model names, such as ones containing "../", that would
	 // place the file outside the backup directory.
	 if(!backup.getCanonicalPath().startsWith(backupDir.getCanonicalPath() + File.separator)){
		 throw new IllegalArgumentException("Invalid model name for backup: " + model.getName())
	 }
	 backup.write(modelString)
  } 
  
  /**
   * Returns true after a successful deploy and false if any exception occurs.
   */
  public boolean importModel(final File file){
  ObjectMapper objectMapper = new ObjectMapper()
  Form modelForm = new Form()
  InputStream input=null
	  try{
		  
		  RepositoryService repositoryService = ProcessEngines.getDefaultProcessEngine().getRepositoryService()
		  org.activiti.engine.repository.Model model = repositoryService.newModel()
		 
		  // The last five characters are taken off as the extension, so Deploy.json gives the
		  // model name Deploy.
		  String fileName = file.getName().substring(0,file.getName().length()-5)
		  
		  ObjectNode modelJson = objectMapper.createObjectNode()
		  
		  modelJson.put(MODEL_NAME, fileName)
		  modelJson.put(MODEL_DESCRIPTION, fileName)
		  model.setMetaInfo(modelJson.toString())
		  model.setName(fileName)
		  
		  repositoryService.saveModel(model)
		  
		  // The form carries only the name, which updateJson uses to build the process id.
		  modelForm.set("name",fileName)
		  
		  //open file
		  input = new FileInputStream(file)
		  final byte[] modelSource = IOUtils.toByteArray(input)
		  
		  
		  
		  //save as editor source
		  repositoryService.addModelEditorSource(model.getId(),modelSource)
		  
		  final byte[] updatedJson = updateJson(modelSource,model,modelForm)
		  
		  ObjectNode modelNode = (ObjectNode) new ObjectMapper().readTree(updatedJson)
		  BpmnModel bpmnModel = new BpmnJsonConverter().convertToBpmnModel(modelNode)
		  
		  // This applies the same mail-task and boundary-event adjustments as saveModel.
		  bpmnModel.getProcesses().get(0).getFlowElements().each{ entry ->
			  if(entry instanceof ServiceTask && entry.getType().equals("mail")){
				  //deleting any field extension that has neither a string value nor an expression
				  if(!entry.getFieldExtensions().isEmpty()){
					  List removeList= new ArrayList()
					  for(int i=0; i< entry.getFieldExtensions().size();i++){
						  if(entry.getFieldExtensions().get(i).getStringValue()==null && entry.getFieldExtensions().get(i).getExpression()==null){
							  removeList.add(i)
						  }
					  }
					  if(!removeList.isEmpty()){
						  removeList=removeList.sort().reverse()
						  removeList.each{
							  entry.getFieldExtensions().remove(it)
						  }
					  }
				  }
			  }else if(entry instanceof BoundaryEvent){
				  entry.cancelActivity = true
			  }
	  
		  }
		  
		  DeploymentBuilder builder = repositoryService.createDeployment()
		  builder.addBpmnModel(model.getName() + ".bpmn20.xml", bpmnModel)
		  builder.name(model.getName())
		  builder.deploy()
		  
	  }catch(Exception e){
		  log.error("Error saving model - "+ e.getMessage())
		  return false
	  }finally{
		  // The stream is closed here whether the import succeeds or fails, and only if it was
		  // opened.
		  if(input){
			  input.close()
		  }		  
	  }
	  return true
  }
}
