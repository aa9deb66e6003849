<html>
<head><title>Environment properties</title></head>
<body>
<p><a href="${link(controller: 'flow', action: 'list')}">Flows</a> | <a href="${link(action: 'create')}">New property</a></p>
<h1>Environment properties</h1>
<% if (flash.message) { %><p class="message">${flash.message}</p><% } %>
<form method="get" action="${link(action: 'list')}">
<input name="environment" value="${searchKey.environment ?: ''}"/> <input name="property" value="${searchKey.property ?: ''}"/> <input name="value" value="${searchKey.value ?: ''}"/>
<input type="submit" value="Search"/>
</form>
<table>
<tr><th>Environment</th><th>Property</th><th>Value</th></tr>
<% environmentPropertyInstanceList.each { p -> %>
<tr><td><a href="${link(action: 'edit', id: p.id)}">${p.environment}</a></td><td>${p.property}</td><td>${p.value}</td></tr>
<% } %>
</table>
<% (0..<((environmentPropertyInstanceTotal + params.max - 1).intdiv(params.max))).each { page -> %>
<a href="${link(action: 'list', params: [max: params.max, offset: page * params.max])}">${page + 1}</a>
<% } %>
</body>
</html>
