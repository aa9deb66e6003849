/*
 * Captures an Activiti activity for cross validation: its id, its name, whether its type property
 * is serviceTask, and its position and size. These are kept in a Coordinate together with the
 * caller's top-left offsets, while jobDetails is left for callers to fill.
 */
package au.com.cylalio.flow

import au.com.cylalio.flow.jenkins.Job

import org.activiti.engine.impl.pvm.process.ActivityImpl
import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * Job class for cross validation.
 */

public class ValidationJob {

	private static Log log = LogFactory.getLog('au.com.cylalio.flow.ValidationJob')

	String activityId
	String name

	/**
	 * Whether the task is a 'serviceTask'.
	 */
	boolean isServiceTask


	//-- coordinates --//
	/**
	 * The coordinate of the activity.
	 * 
	 */
	Coordinate coordinate

	/**
	 * The job details.
	 */
	Job jobDetails

	//-- constructor --//
	/**
	 * Constructor.
	 * 
	 * @param activity The activity
	 * @param minX <b>x-dimension</b> offset of the top left border
	 * @param minY <b>y-dimension</b> offset of the top left border
	 */
	public ValidationJob(ActivityImpl activity, int minX, int minY) {
		activityId = activity.id
		name = activity.properties['name']
		// Calling equals on the literal avoids a null dereference when the activity has no type
		// property, giving false.
		isServiceTask = "serviceTask".equals(activity.properties['type'])

		coordinate = new Coordinate (
				x: activity.getX(),
				y: activity.getY(),
				width: activity.getWidth(),
				height: activity.getHeight(),
				minX : minX,
				minY : minY
				)
	}
}
