<% if (environmentPropertyInstance.hasErrors()) { %><ul class="errors"><% environmentPropertyInstance.errors.allErrors.each { error -> %><li>${message(error: error)}</li><% } %></ul><% } %>
<label>Environment <input name="environment" value="${environmentPropertyInstance.environment ?: ''}"/></label><br/>
<label>Property <input name="property" value="${environmentPropertyInstance.property ?: ''}"/></label><br/>
<label>Value <input name="value" value="${environmentPropertyInstance.value ?: ''}"/></label><br/>
