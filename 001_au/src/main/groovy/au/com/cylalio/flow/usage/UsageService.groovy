/*
 * Builds and stores flow usage reports from Activiti's repository and history services, and turns
 * native SQL queries on Activiti's history tables into ChartData for charts. One stored report
 * period, the row with id 1, drives report generation. generateUsageReport reuses that period or
 * moves it forward, then returns the report that usageFileService has stored for the period, or
 * builds one from per-definition FlowUsage statistics and saves it. generateAndUploadUsageReport
 * then passes the period's archive to uploadService. Each chart method runs its queries through
 * the current Hibernate session, maps each row to a chart row, and returns null when there are no
 * rows.
 */
package au.com.cylalio.flow.usage

import au.com.cylalio.flow.FlowUtil
import au.com.cylalio.flow.TaskDetails
import java.text.SimpleDateFormat
import org.activiti.engine.HistoryService
import org.activiti.engine.RepositoryService
import org.activiti.engine.repository.ProcessDefinition
import org.grails.plugins.google.visualization.data.Cell
import org.hibernate.Query
import org.hibernate.Session

class UsageService {
	/**
	 * The pattern gives a twelve-digit number with minute resolution, so comparing two of these
	 * longs compares their times to the minute.
	 */
	static final String REPORT_PERIOD_PATTERN = "yyyyMMddHHmm"

	/**
	 * Grails runs this service's public methods inside a transaction, so a period saved here
	 * commits together with the work around it.
	 */
	static transactional = true

	HistoryService historyService
	RepositoryService repositoryService
	def usageFileService
	def uploadService
	/**
	 * Supplies the current Hibernate session that the chart methods use for native SQL on the
	 * Activiti tables.
	 */
	def sessionFactory

	/**
	 * Duration of every finished process instance of a flow together with the durations of its activities.
	 */
	static final QUERY_FLOW_INSTANCE_DURATION_DETAIL = "select hpi.ID_ as process_instance_id, " +
			"hpi.DURATION_ as process_instance_duration, " +
			"hai.ACT_ID_ as activity_id, " +
			"hai.ACT_NAME_ as activity_name, " +
			"hai.ACT_TYPE_ as activity_type, " +
			"hai.DURATION_ as activity_duration " +
			"from act_hi_procinst hpi join act_hi_actinst hai on hpi.ID_ = hai.PROC_INST_ID_ " +
			"where hpi.END_TIME_ is not NULL " +
			"and hpi.PROC_DEF_ID_ = :processDefinitionId " +
			"and hai.ACT_TYPE_ in (:activityTypes) " +
			"ORDER by hpi.ID_ * 1 asc"

	/**
	 * A null date gives 0, so a period with no generated time always counts as older than now.
	 */
	private long formattedDate(Date date) {
		long format = 0

		if (date) {
			format = Long.parseLong(new SimpleDateFormat(REPORT_PERIOD_PATTERN).format(date))
		}

		format
	}

	/**
	 * Generate a usage report based on the report period.
	 *
	 * If report for a period already exists, it will be returned and no new report will be generated.
	 * If the current report period already ended, we generate a new one. Note that if usage report is 
	 * generated after current time we will generate a report for the current time and not the report 
	 * profile period time.
	 */
	def generateUsageReport() {
		// If the row with id 1 is missing, a period is created with the initial name; otherwise it
		// is moved forward once its minute has passed.
		UsageReportPeriod reportPeriod = findReportPeriod()
		reportPeriod = reportPeriod ? findCurrentReportPeriod(reportPeriod) : createReportPeriod()
		// Reports are looked up by period, so any further call within the same minute returns the
		// stored report and builds nothing.
		def report = usageFileService.findUsageReport(reportPeriod)
		if (!report) {
			report = createUsageReport(reportPeriod, findAllProcessDefinitions())
			usageFileService.saveUsageReport(reportPeriod, report)
		}
		report
	}

	def generateAndUploadUsageReport() {
		generateUsageReport()
		// Looked up after generation, so the archive belongs to the period that was just brought
		// up to date; if there is no archive, nothing is uploaded and null is returned.
		UsageArchive archive = findCurrentArchive()
		archive ? uploadService.uploadUsageArchive(archive) : null
	}

	/**
	 * Mutates and saves the given period when the current minute stamp is greater than its
	 * generated stamp, setting generated to now and the name to the stamp as a string; otherwise
	 * returns it unchanged.
	 */
	UsageReportPeriod findCurrentReportPeriod(UsageReportPeriod usageReportPeriod) {
		long now = formattedDate(new Date())
		long reportTime = formattedDate(usageReportPeriod.generated)

		UsageReportPeriod period = usageReportPeriod

		if (now>reportTime) {
			usageReportPeriod.generated = new Date()
			usageReportPeriod.name = "" + now
			period = updateReportPeriod(usageReportPeriod)
		}

		period
	}

	/**
	 * Only reads: the period is not moved forward, and null is returned when there is no period or
	 * no stored report.
	 */
	def findCurrentUsageReport() {
		UsageReportPeriod reportPeriod = findReportPeriod()
		def report = null
		if (reportPeriod) {
			report = usageFileService.findUsageReport(reportPeriod)
		}
		report
	}

	UsageArchive findCurrentArchive() {
		UsageReportPeriod period = findReportPeriod()
		UsageArchive archive = null

		if (period) {
			archive = usageFileService.findUsageArchiveByPeriod(period)
		}
		archive
	}

	/**
	 * The query has no latest-version filter, so each deployed version of a definition is listed
	 * and reported on separately.
	 */
	List<ProcessDefinition> findAllProcessDefinitions() {
		repositoryService.createProcessDefinitionQuery().list()
	}

	/**
	 * from and to are both set to the build time, and there is one FlowUsage per definition, in
	 * list order.
	 */
	UsageReport createUsageReport(UsageReportPeriod reportPeriod, List<ProcessDefinition> definitions) {
		List usages = new ArrayList()
		definitions.each {usages.add(flowUsage(it))}
		UsageReport report = new UsageReport()
		report.from = new Date()
		report.to = new Date()
		report.location = ''
		report.totalDefinitions = definitions.size()
		report.usedInPeriod = usages

		report
	}


	/**
	 * Takes every historic instance of the definition, finished or not. An instance with no
	 * duration counts as 0, which can pull the minimum to 0 and lower the average. Example:
	 * durations 3000, 1000 and 5000 give minimum 1000, maximum 5000 and average 3000.
	 */
	private def flowUsage(ProcessDefinition definition) {
		Date end = new Date()
		Date start = new Date()
		FlowUsage usage = new FlowUsage()
		usage.id =definition.id
		usage.name =FlowUtil.getBpmnResourceShortName(definition.getResourceName())
		List instances = historyService.createHistoricProcessInstanceQuery()
				.processDefinitionId(definition.id).list()
		int totalExecuted = instances.size()

		// With no instances, the min, max and average fields keep their FlowUsage defaults and
		// only executed is set, to 0.
		if(totalExecuted > 0) {
			Long totalAllDurations = 0
			Long minDuration = -1
			Long maxDuration = 0
			instances.each {
				long duration = it.durationInMillis ?: 0
				totalAllDurations+= duration
				// The value -1 marks "no minimum yet", so the first duration always replaces it.
				minDuration =  minDuration > duration || minDuration == -1 ? duration : minDuration
				maxDuration = maxDuration < duration ? duration : maxDuration
			}

			usage.maxDuration =maxDuration
			usage.minDuration =minDuration
			// In Groovy, / on whole numbers yields a decimal, so 7000 over 3 gives a fractional
			// quotient, not 2333.
			usage.averageDuration =(totalAllDurations/totalExecuted)
		}

		usage.executed =totalExecuted

		usage
	}

	/**
	 * Find the ten slowest steps inside a flow by their average completed duration in seconds.
	 * Note: This method currently only looks at 4 types of activities: CallActivity, ServiceTask, UserTask, ScriptTask
	 * and only at activity instances that have a duration.
	 *
	 * @param flowId the process definition id of the flow
	 * @return chart data with the step and its average duration, or null if nothing was found
	 */
	static final QUERY_TOP_TEN_SLOWEST_STEP_OF_FLOW = "select ACT_ID_, act_hi_actinst.ACT_NAME_ ,avg(act_hi_actinst.DURATION_)/1000 as average " +
			"from act_hi_actinst " +
			"where act_hi_actinst.ACT_TYPE_ in (:activityTypes) " +
			"and act_hi_actinst.DURATION_ is not null " +
			"and act_hi_actinst.PROC_DEF_ID_ = :processDefinitionId "+
			"group by ACT_ID_, ACT_NAME_ " +
			"ORDER BY average desc"

	/**
	 * setMaxResults keeps the first ten rows of the descending average, which are the ten slowest
	 * steps. Each Cell keeps the activity id as its value and the name as its label.
	 */
	def findTopTenSlowestStepForFlowId(String flowId){
		def columns = [['string', 'Step'],['number', 'Avg Duration']]

		// The string forms of these TaskDetails values are bound to the :activityTypes list that
		// filters ACT_TYPE_.
		def activityTypes = [TaskDetails.callActivity.toString(),
							TaskDetails.serviceTask.toString(),
							TaskDetails.userTask.toString(),
							TaskDetails.scriptTask.toString()]

		Session hSession = sessionFactory.currentSession
		Query query = hSession.createSQLQuery(QUERY_TOP_TEN_SLOWEST_STEP_OF_FLOW)
				.setParameter("processDefinitionId", flowId)
				.setParameterList("activityTypes", activityTypes)
				.setMaxResults(10)

		def results = query.list()

		if(results){
			ChartData chartData = new ChartData(columns: columns, group: "Act Type", data: [])
			results.each {
				// Parsing the string form accepts whatever numeric type the driver returns for the
				// average.
				chartData.data.add([new Cell(value : it[0].toString(), label: it[1].toString()), Double.valueOf(it[2].toString())])
			}
			return chartData
		}
		return null
	}

	/**
	 * Find all activity instances of a given activity.
	 *
	 * @param actId
	 * @param processDefinitionId
	 * @return chart data with the process instance id and the duration in seconds of each activity instance, or null
	 */
	static final QUERY_ALL_ACTIVITY_INSTANCE_FOR_ID =  "select PROC_INST_ID_, DURATION_/1000 " +
			"from act_hi_actinst " +
			"where act_hi_actinst.ACT_ID_ = :actId " +
			"and act_hi_actinst.PROC_DEF_ID_ = :processDefinitionId " +
			"and DURATION_ is not null"

	/**
	 * Returns one row per completed activity instance with no limit, keyed by process instance id,
	 * with the duration in whole or fractional seconds as the database divides.
	 */
	def generateChartDataAllActivityInstanceForActivtyId(String actId, String processDefinitionId){
		def columns = [['string', 'Instance ID'],['number', 'Duration']]

		Session hSession = sessionFactory.currentSession
		Query query = hSession.createSQLQuery(QUERY_ALL_ACTIVITY_INSTANCE_FOR_ID)
				.setParameter("actId", actId)
				.setParameter("processDefinitionId", processDefinitionId)

		def results = query.list()

		if(results){
			ChartData chartData = new ChartData(columns: columns, data: [])
			results.each {
				chartData.data.add([it[0].toString(), Double.valueOf(it[1].toString())])
			}
			return chartData
		}
		return null
	}

	/**
	 * Find the number of instances where the task has failed, and the number of instances where it has not.
	 *
	 * @param processDefinitionId
	 * @return chart data with the task name, the fail count and the success count, or null
	 */
	static final QUERY_COUNT_FAIL_JENKIN_TASKS_FOR_PROCESS_DEF_ID = " select  act_hi_actinst.ACT_NAME_ as rname, count(act_hi_actinst.CALL_PROC_INST_ID_) as count_fail " +
			"from act_hi_varinst join act_hi_actinst on act_hi_varinst.PROC_INST_ID_ = act_hi_actinst.CALL_PROC_INST_ID_ " +
			"where act_hi_varinst.NAME_ = 'FlowActivityStatus' and act_hi_varinst.TEXT_ = 'FAILURE' " +
			"and act_hi_actinst.PROC_INST_ID_ in (:processInstIds) " +
			"group by act_hi_actinst.ACT_ID_, act_hi_actinst.ACT_NAME_ "

	static final QUERY_ALL_INSTANCE_ID_FOR_PROCESS_ID = "select act_hi_procinst.ID_ " +
			"from act_hi_procinst " +
			"where act_hi_procinst.PROC_DEF_ID_ = :processDefinitionId"

	/**
	 * Works in two steps: it collects every instance id of the definition, then counts per step
	 * the called subprocesses whose FlowActivityStatus variable is FAILURE. Steps with no failures
	 * produce no row.
	 */
	def generateChartDataOfFailTasks(String processDefinitionId){

		def columns = [['string', 'Step'],['number', 'fail'], ['number', 'success']]

		Session hSession = sessionFactory.currentSession
		Query query1 = hSession.createSQLQuery(QUERY_ALL_INSTANCE_ID_FOR_PROCESS_ID)
				.setParameter("processDefinitionId",processDefinitionId)

		def instanceIds = query1.list()

		// With no instances, the failure query is not run and null is returned.
		if(instanceIds){
			Query query2 = hSession.createSQLQuery(QUERY_COUNT_FAIL_JENKIN_TASKS_FOR_PROCESS_DEF_ID)
					.setParameterList("processInstIds",instanceIds)
			def results = query2.list()
			if(results){
				ChartData chartData = new ChartData(columns: columns, data: [])
				results.each {
					Integer countFail = Integer.valueOf(it[1].toString())
					// Success is the total instance count minus the failures, so 10 instances with
					// 3 failures give the row [step, 3, 7].
					Integer countSuccess = instanceIds.size()-countFail
					chartData.data.add([it[0].toString(), Integer.valueOf(it[1].toString()), countSuccess])
				}
				return chartData
			}
		}
		return null
	}

	/**
	 * Find the slowest tasks across the given flows.
	 *
	 * @param flowIds the flows with given id
	 * @return chart data with the flow and task and its average duration, or null
	 */

	static final QUERY_SLOWEST_TASK_ACROSS_FLOW = "select act_hi_actinst.PROC_DEF_ID_, act_re_procdef.RESOURCE_NAME_ ,ACT_NAME_, AVG(DURATION_)/1000 as average, act_hi_actinst.ACT_ID_ " +
			"from act_hi_actinst join act_re_procdef on act_re_procdef.ID_ = act_hi_actinst.PROC_DEF_ID_ " +
			"where act_hi_actinst.PROC_DEF_ID_ in (:processDefinitionIds) " +
			"and DURATION_ is not null "+
			"and ACT_NAME_ is not null "+
			"group by act_hi_actinst.ACT_ID_ " +
			"order by average desc "

	/**
	 * Returns at most ten activities ranked by average seconds across all the given flows
	 * together, grouped by activity id, not one per flow.
	 */
	def findSlowestTaskForEachFlow(List flowIds){
		def columns = [['string', 'flowName'], ['number', 'Agv Duration']]
		String procDefId = ""
		def slowestDuration = 0
		def actName = ""
		def actId = ""
		def procDef = ""
		def formattedValue = ""

		Session hSession = sessionFactory.currentSession
		Query query = hSession.createSQLQuery(QUERY_SLOWEST_TASK_ACROSS_FLOW)
				.setParameterList("processDefinitionIds", flowIds)
				.setMaxResults(10)
		def results = query.list()

		// Built before the row check, but returned only when there are rows; otherwise the result
		// is null.
		ChartData chartData = new ChartData(columns: columns, data: [])
		if(results){
			results.each {
				procDefId = it[0].toString()
				procDef = it[1].toString()
				actName = it[2].toString()
				slowestDuration = Double.valueOf(it[3].toString())
				actId =  it[4].toString()
				// The joined value carries both the definition id and the activity id, which the
				// per-activity chart method takes as arguments.
				formattedValue = procDefId + "##" + actId

				chartData.data.add([new Cell(value: formattedValue, label: actName), slowestDuration])
			}
			return chartData
		}
		return null
	}


		
	/**
	 * The period is a single fixed row with id 1; the dynamic finder returns null when it does not
	 * exist.
	 */
	UsageReportPeriod findReportPeriod() {
		UsageReportPeriod.findById(1)
	}

	UsageReportPeriod createReportPeriod() {
		// failOnError makes a failed validation throw rather than return null, and
		// lastProcessInstance starts at 0.
		new UsageReportPeriod(name: UsageReportPeriod.INITIAL_REPORT_NAME, lastProcessInstance: 0, generated: new Date()).save(failOnError:true)
	}

	/**
	 * Returns the saved instance, which findCurrentReportPeriod passes back as the current period.
	 */
	UsageReportPeriod updateReportPeriod(UsageReportPeriod period) {
		period.save(failOnError:true)
	}
}
