/*
 * Serves a usage report: show lists the flows with an "All" entry in front, and the render actions
 * return chart templates filled from the usage service. Each render action builds a number
 * formatter with a " sec" suffix. Where the service returns no chart, the action passes empty
 * column and data lists so the template still gets its keys. The flow id picked on the page
 * chooses between charts for one flow and a single chart across all flows.
 */
package au.com.cylalio.flow

import au.com.cylalio.flow.usage.ChartData
import org.grails.plugins.google.visualization.formatter.NumberFormatter

class ReportController {
	
	static defaultAction = "show"
	def usageService
	def flowModelPopulationService	
		
	def show() { 				
		List flows = flowModelPopulationService.findFlows()
		// pseudo flow that stands for every flow
		def flow = new Flow(resourceName: "All", id: "All")
		// Inserting at index 0 puts the "All" entry first in the list the view receives.
		flows.add(0,flow)
		return [flows: flows] 
	}
	
	def renderChart() {		
		NumberFormatter formatter = new NumberFormatter(1)
		formatter.suffix = " sec"
		
		// "All" is the id given to the pseudo flow in show, so choosing that entry selects the
		// chart across all flows.
		if(params.flowId != "All") {
			ChartData mainChart = usageService.findTopTenSlowestStepForFlowId(params.flowId)
			ChartData failTaskChart = usageService.generateChartDataOfFailTasks(params.flowId)
		
			// The four branches cover which of the two charts came back, and any missing one
			// becomes empty lists.
			if(mainChart && failTaskChart) {					
				render (template: "chart", model: [mainColumns:mainChart.columns, mainData:mainChart.data, columns:failTaskChart.columns, data:failTaskChart.data, flowId:params.flowId, formatter:formatter])
			}
			else if (mainChart) {
				render (template: "chart", model: [mainColumns:mainChart.columns, mainData:mainChart.data, columns:[], data:[], flowId:params.flowId, formatter:formatter])
			}
			else if(failTaskChart) {
				render (template: "chart", model: [mainColumns:[], mainData:[], columns:failTaskChart.columns, data:failTaskChart.data, flowId:params.flowId, formatter:formatter])
			}
			else {
				render (template: "chart", model: [mainColumns:[], mainData:[], columns:[], data:[], flowId:params.flowId, formatter:formatter])
			}
		}
		else {
			List flows = flowModelPopulationService.findFlows()
			def flowIds = []
			// Collects the id of every flow so the service can find the slowest task for each.
			flows.each {
				flowIds.add(it.getId())
			}			
			ChartData mainChart = usageService.findSlowestTaskForEachFlow(flowIds)			 
			render (template: "chart", model: [mainColumns:mainChart.columns, mainData:mainChart.data, columns:[], data:[], flowId:params.flowId, formatter:formatter])
		}
	}
	
	def renderChartForFailTasks() {
		ChartData chart = usageService.generateChartDataOfFailTasks(params.flowId)
		NumberFormatter formatter = new NumberFormatter(1)
		formatter.suffix = " sec"
		
		if(chart) {					
			render (template: "failTaskChart", model: [columns:chart.columns, data:chart.data, formatter:formatter])
		}
		else {
			render (template: "failTaskChart", model: [columns:[], data:[]])
		}
	}
	
	def renderSubchartDuration() {
		ChartData chart = usageService.generateChartDataAllActivityInstanceForActivtyId(params.actId, params.flowId)
		NumberFormatter formatter = new NumberFormatter(1)
		formatter.suffix = " sec"
		if(chart) {					
			// The activity name from the request labels the chart only when data was found.
			render (template: "subChartDuration", model: [columns:chart.columns, data:chart.data, name:params.actName, formatter:formatter])
		}
		else {
			render (template: "subChartDuration", model: [columns:[], data:[], formatter:formatter])
		}
	}
	
	
}
