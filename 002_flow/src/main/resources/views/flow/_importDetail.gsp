<div class="importDetail">
<% if (message) { %><p class="message">${g.message(code: 'import.' + message)}</p><% } %>
<% if (errorMessage) { %><p class="errors">${g.message(code: 'import.' + errorMessage)}</p><% } %>
<% if (binding.variables.plugins) { %><ul>${plugins.join('')}</ul><% } %>
<% if (configs) { %>
<form method="post" action="${link(action: 'importPackage')}">
<input type="hidden" name="path" value="${path}"/>
<% configs.eachWithIndex { config, i -> %>
<fieldset><legend>${config.displayFileName}</legend>
<input type="hidden" name="configs[${i}].fileName" value="${config.fileName}"/><input type="hidden" name="configs[${i}].type" value="${config.type}"/><input type="hidden" name="configs[${i}].path" value="${config.path}"/>
<% config.props.eachWithIndex { token, j -> %>
<input type="hidden" name="configs[${i}].props[${j}].name" value="${token.name}"/>
<label>${token.displayname} <input name="configs[${i}].props[${j}].value" value="${token.value ?: ''}"/></label><br/>
<% } %></fieldset>
<% } %>
<input type="submit" value="Import"/>
</form>
<% } %>
<p><a href="${link(action: 'list')}">Flows</a></p>
</div>
