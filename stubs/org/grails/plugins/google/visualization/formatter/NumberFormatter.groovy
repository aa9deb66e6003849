// Stand-in for the Google Visualization Grails plug-in's NumberFormatter: formats chart numbers with
// a fixed count of fraction digits and a suffix.
package org.grails.plugins.google.visualization.formatter

class NumberFormatter {
    int fractionDigits
    String suffix = ''

    NumberFormatter(int fractionDigits) { this.fractionDigits = fractionDigits }

    String format(Number value) { String.format("%.${fractionDigits}f", value) + suffix }
}
