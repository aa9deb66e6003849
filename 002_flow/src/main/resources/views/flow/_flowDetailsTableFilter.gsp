<table>
<tr><th>Instance</th><th>Started</th><th>Ended</th><th>Status</th><th></th></tr>
<% flow.flowInstances.each { instance -> def ids = [flowInstanceId: instance.id, version: flow.version, resourcePath: flow.resourcePath] %>
<tr><td><a href="${link(action: 'showForPid', id: instance.id)}">${instance.id}</a></td><td>${instance.startDate ?: ''}</td><td>${instance.endDate ?: ''}</td><td>${instance.status}</td>
<td><a href="${link(action: 'updateFlowInstanceImage', id: instance.id, params: [version: flow.version, resourcePath: flow.resourcePath])}">image</a>
<a href="${link(action: 'auditHistory', params: ids)}">history</a>
<a href="${link(action: 'suspend', params: ids)}">signal</a>
<a href="${link(action: 'reactivate', params: ids)}">reactivate</a>
<a href="${link(action: 'retry', params: ids)}">retry</a>
<a href="${link(action: 'deleteFlowInstance', params: ids)}">delete</a></td></tr>
<% } %>
</table>
<% if (flowPage) { (0..<((flowPage.count + flowPage.pageSize - 1).intdiv(flowPage.pageSize ?: 1))).each { page -> %>
<a href="${link(action: 'showTablePagination', params: [version: flow.version, resourcePath: flow.resourcePath, offset: page * flowPage.pageSize, max: flowPage.pageSize])}">${page + 1}</a>
<% } } %>
