<div class="chart">${render(template: 'table', model: [columns: columns, data: data, formatter: null])}</div>
