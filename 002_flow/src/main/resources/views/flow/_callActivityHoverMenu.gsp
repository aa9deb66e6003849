<ul class="hoverMenu">
<li><a href="${link(action: 'showForPid', id: subProcessId)}">Open sub-flow ${resourcePath} v${version}</a></li>
<li><a href="${link(action: 'auditHistory', params: [flowInstanceId: subProcessId])}">History</a></li>
</ul>
