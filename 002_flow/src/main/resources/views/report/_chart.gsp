<div class="chart" id="${flowId}">
${render(template: 'table', model: [columns: mainColumns, data: mainData, formatter: formatter])}
${render(template: 'table', model: [columns: columns, data: data, formatter: null])}
</div>
