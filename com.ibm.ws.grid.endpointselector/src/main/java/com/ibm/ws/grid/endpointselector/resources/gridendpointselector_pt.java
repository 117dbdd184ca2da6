/*
 * Supplies a fixed table of text keyed by string, which Java's ResourceBundle lookup serves when a
 * bundle with this base name is requested for the "pt" locale suffix. The entries cover display
 * labels for job operands, rule-validation error texts, and the status, warning and error messages
 * logged around job dispatch and endpoint selection. Callers fetch a text by key, and those with
 * numbered brace placeholders are completed with arguments at the point of use.
 */
package com.ibm.ws.grid.endpointselector.resources;

import java.util.ListResourceBundle;

/**
 * ListResourceBundle builds its key-to-value map from getContents the first time a key is looked
 * up. Each row must be a two-element pair of a String key and a non-null value, or building the
 * map fails. If a key is repeated, the later row replaces the earlier one.
 */
public class gridendpointselector_pt extends ListResourceBundle {

	@Override
	public Object[][] getContents() {
		// Hands back the same static array on every call. The superclass copies the pairs into its
		// own map when it first loads them, so lookups after that do not read this array again.
		return resources;
	}
	/**
	 * Column 0 is the lookup key and column 1 the text; the keys are mixed in style, some dotted,
	 * some message-number-like and some symbolic names. Texts with brace placeholders take
	 * positional arguments. For example, formatting the GEPS0455E text with
	 * java.text.MessageFormat and the arguments "J1" and "timeout" gives "CWLRS0455E: Job J1 could
	 * not be dispatched due to a database exception: timeout." None of the texts contains an
	 * apostrophe, so MessageFormat's quote handling leaves the wording unchanged. The escaped
	 * double quotes in the apptype and platform rows are part of the text shown to the user.
	 */
	private static final Object[][] resources = {
			{"job.operand.jobclass", "Job Class"},
			{"job.operand.apptype", "Application Type"},
			{"job.operand.jobname", "Job Name"},
			{"job.operand.submitterid", "Submitter ID"},
			{"job.operand.submittergroup", "Submitter Group"},
			{"job.operand.appname", "Application Name"},
			{"job.operand.platform", "Platform"},
			
			{"rule.validator.invalid.like", "CWLRS0601E:\tThe % character can only be used with the LIKE operator."},
			{"rule.validator.blank.operand", "CWLRS0602E: The operand can not be blank."},
			{"rule.validator.invalid.appType", "CWLRS0603E: The value of apptype operand must be either \"j2ee\" or \"GridUtility\"."},
			{"rule.validator.invalid.platform", "CWLRS0604E: The value of platform operand must be \"zOS\", \"distributed\" or \"mixed\"."},

			{"GEPS0400I", "CWLRS0400I: The WebSphere Business Grid Endpoint Selector has initialized successfully"},
			{"GEPS0401I", "CWLRS0401I: The WebSphere Business Grid Endpoint Selector was not initialized because Extended Deployment is not enabled"},
			{"GEPS0402I", "CWLRS0402I: The WebSphere Business Grid Endpoint Selector has started successfully"},
			{"GEPS0420I", "CWLRS0420I: The WebSphere Business Grid Endpoint Selector is stopping dynamic cluster {1} in node group {2} on node {3}"},
			{"GEPS0421I", "CWLRS0421I: The WebSphere Business Grid Endpoint Selector is starting dynamic cluster {1} in node group {2} on node {3}"},
			{"GEPS0450E","CWLRS0450E: Unable to load service policy"},
			{"GEPS0451E","CWLRS0451E: Error creating Business Grid GridSchedulerStatsMgr object"},
			{"GEPS0452E","CWLRS0452E: Error initializing Business Grid Endpoint Selector"},
			{"GEPS0453I", "CWLRS0493I: Job {0} cannot be dispatched at this time as its job class {1} is running with full capacity."},
            {"GEPS0454W", "CWLRS0494I: Job {0} is being canceled as it has been running longer than {1} seconds."},
            {"GEPS0455E", "CWLRS0455E: Job {0} could not be dispatched due to a database exception: {1}."},
            {"GEPS0490I","CWLRS0490I: registered for async pmi stats path: {0}"},
            {"GEPS_Task_StopDC", "CWLRS0491I: Dynamic Cluster Member {0} needs to be stopped." },
            {"GEPS_Task_StartDC", "CWLRS0492I: Dynamic Cluster Member {0} needs to be started." },
			{"MAX_CONCURRENT_DISPATCHERS_PROPERTY", "CWLRS6005I: Compute Grid maximum number of job dispatchers threads is set to {0}."},
			{"GAP_COMPONENT_STARTED", "CWLRS6000I: GAP (Grid Application Placement) Component has initialized successfully on process {0}."},
			{"JOB_CLASS_INFO", "CWLRS6006I: Job class {0}, Importance {1}, Service Class {2}, Service Goal Type {3}, Application Type {4}, Submitter {5}."},
			{"JOB_SERVICE_INFO", "CWLRS6007I: Job Arrival Time {0}, Goal Max Completion Time {1}, Goal Max Queue Time {2}, Breach Time {3}."},
			{"USE_APC_PROPERTY", "CWLRS6004I: APC Endpoint Selection is set to {0}."},	
			{"GAP_MEDIATOR_FOUND", "CWLRS6003I: GAP Mediator is running on node {0} server process {1}."},
			{"GAP_AGENT_STARTUP_FAILED", "CWLRS6002I: GAP Agent failed during startup process."},
			{"GAP_AGENT_STARTED", "CWLRS6001I: GAP (Grid Application Placement) Agent has initialized successfully."},
			{"PERMITTED_NODES", "CWLRS6021I: List of eligible endpoints to execute the job: {0}."},
			{"APC_WILL_SELECT_ENDPOINT", "CWLRS6008I: APC (Application Placement Controller) will select an endpoint to execute this job." },
			{"USER_CHOOSEN_NOT_APC", "CWLRS6009I: APC is active but user has chosen not to use it. GAP will make the endpoint selection."},
			{"CLUSTER_TYPE_NOT_SUPPORT_BY_APC", "CWLRS6010I: Unclustered servers are not supported by APC. GAP will make the endpoint selection."},
			{"APC_NOT_ACTIVE", "CWLRS6011I: APC is not active. GAP will make the endpoint selection."},
			{"APC_CALLED_DISPATCH_JOB", "CWLRS6012I: APC has selected endpoint {0} to execute the job."},
			{"GAP_DISPATCHING_JOB_TO_ENDPOINT", "CWLRS6013I: GAP is dispatching job {0}. Job queue time {1} seconds."},
			{"BLOCKED_BY_APPLICATION_NOT_STARTED", "CWLRS6014I: Job cannot be dispatched at this moment. Job application is not started. Job is waiting for the application to be started."},
			{"BLOCKED_BY_PORT_NOT_ACTIVE", "CWLRS6015I: Job cannot be dispatched at this moment. HTTP ports are not active. Job is waiting for the HTTP ports to become active."},
			{"BLOCKED_BY_ENDPOINT_NOT_AVAILABLE", "CWLRS6016I: Job cannot be dispatched at this moment. Make sure the endpoint is active and the job application is started and the HTTP ports are active. Job is waiting for an active endpoint."},
			{"BLOCKED_BY_GEE_NOT_STARTED", "CWLRS6017I: Job cannot be dispatched at this moment. GEE application is not started. Job is waiting for GEE application to be started."},
			{"BLOCKED_BY_GEE_NOT_INSTALLED", "CWLRS6018I: Job cannot be dispatched at this moment. GEE application is not installed."},
			{"REMOVE_JOB", "CWLRS6019I: Job has been removed from GAP queue."},
			{"COMPLETE_JOB", "CWLRS6020I: GAP has been notified that the job has completed."},
			{"INVALID_GOAL_TYPE", "CWLRS6022I: Goal type {0} is not supported. Job will be assigned to Completion Time goal type." },
			{"BLOCKED_BY_NO_JOBCLASS_CAPACITY","CWLRS6023I: Job {0} cannot be dispatched at this time as its job class {1} is running with full capacity."}
			
	};
}
