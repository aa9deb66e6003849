<div class="chart"><h2>${binding.variables.name ?: ''}</h2>${render(template: 'table', model: [columns: columns, data: data, formatter: formatter])}</div>
