/*
 * Answers a GET with JSON shaped {"rows": [...]}, where each row is a value/displayValue pair for
 * a combobox. The "type" request attribute chooses the rows: user names for candidateUsers or
 * assignee, role authorities for candidateGroups.
 */
package au.com.cylalio.flow.modeler

import au.com.cylalio.security.UserPrincipal
import au.com.cylalio.security.UserRole
import groovy.json.JsonBuilder
import org.restlet.resource.Get
import org.restlet.resource.ServerResource

/**
 * Supplies combobox entries of user names or role names, chosen by the "type" request attribute.
 */
class ModelDataRestResource extends ServerResource {


	@Get
	String getAllUserNameAndGroupName() {

		List listComboboxJsonData = new ArrayList()
		String type = getRequest().getAttributes().get("type")

		JsonBuilder builder = new JsonBuilder()
		def json = ""
		// A missing or empty type returns an empty string, not JSON.
		if(!type) return json

		// Blank first row; an unrecognised type returns only this row.
		listComboboxJsonData.add(new ComboboxJsonData(value: "", displayValue: ""))

		if (type == "candidateUsers" || type == "assignee")
		{
			// 1 and 0 are matched against enabled and accountLocked, in that order.
			List users = UserPrincipal.findAllByEnabledAndAccountLocked(1, 0)

			users.each{user->

				if(user.username != 'flowadmin')
				{
					String userNames = user.username
					listComboboxJsonData.add(new ComboboxJsonData(value: userNames, displayValue: userNames))
				}
			}
		}
		else if (type == "candidateGroups")
		{
			List allRoles = UserRole.findAll()

			allRoles.each{role->
				String roleName = role.authority
				listComboboxJsonData.add(new ComboboxJsonData(value: roleName, displayValue: roleName))
			}
		}

		if(!listComboboxJsonData.isEmpty())
		{
			json = builder.call(
					rows: listComboboxJsonData
					)
		}



		// The text comes from the content the builder stored through call, not from the json
		// variable.
		return builder.toString()
	}
}
