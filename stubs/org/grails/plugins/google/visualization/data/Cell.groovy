// Stand-in for the Google Visualization Grails plug-in's data.Cell: a chart cell with a value and
// the label shown for it.
package org.grails.plugins.google.visualization.data

class Cell {
    Object value
    String label

    String toString() { "{v: ${value instanceof Number ? value : "'" + value + "'"}, f: '${label}'}" }
}
