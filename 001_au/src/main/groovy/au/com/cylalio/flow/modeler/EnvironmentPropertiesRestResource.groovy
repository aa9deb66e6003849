/*
 * Answers a GET request with JSON rows listing each distinct environment name found on stored
 * environment properties, skipping any named in the comma-separated "list" request attribute; a
 * blank row always comes first.
 */
package au.com.cylalio.flow.modeler

import au.com.cylalio.flow.environment.EnvironmentProperty
import groovy.json.JsonBuilder
import org.activiti.engine.IdentityService
import org.restlet.resource.Get
import org.restlet.resource.ServerResource

class EnvironmentPropertiesRestResource extends ServerResource {
	
		def springSecurityService
		IdentityService identityService
		
		@Get
		String getEnvironments(){
			List envProp=[]
			List listComboboxJsonData = []
			String strList = getRequest().getAttributes().get("list")
			List existedProplist=[]
			JsonBuilder builder = new JsonBuilder()
			def json=""
			// "none" means no environments are excluded
			if(strList!="none"){
				existedProplist = Arrays.asList(strList.split(","))
			}
			
			// The empty pair always leads the rows, so callers get a blank choice even when no
			// environments match.
			listComboboxJsonData.add(new ComboboxJsonData(value: "",displayValue:""))
			
			// An empty exclusion list runs the unfiltered query; for "a,b" the query drops
			// environments a and b through the envList parameter.
			if(!existedProplist){
				EnvironmentProperty.createCriteria()
				envProp= EnvironmentProperty.executeQuery("select distinct ep.environment from EnvironmentProperty ep")
			}else{
				EnvironmentProperty.createCriteria()
				envProp= EnvironmentProperty.executeQuery("select distinct ep.environment from EnvironmentProperty ep where ep.environment not in (:envList)",[envList:existedProplist])
			}
			
			envProp.each {
				listComboboxJsonData.add(new ComboboxJsonData(value: it,displayValue:it))
			}
			
			// The list always holds at least the blank row, so the JSON is built under a "rows"
			// key and returned as text.
			if(!listComboboxJsonData.isEmpty()){
				json= builder(rows: listComboboxJsonData)
			}
			
			return  builder.toString()
		}
	
	}
