/*
 * Pairs an activity id with its flow status, so the diagram generator can look up one record per
 * activity and choose a highlight color from the status.
 */
package au.com.cylalio.flow.image

import au.com.cylalio.flow.activiti.FlowStatus

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory

/**
 * This is a class used by the image generator. It keeps an activity id and its status
 */
class ImageActivityStatus {
    
    String activityId
    FlowStatus status
    
    private static Log log =  LogFactory.getLog('au.com.cylalio.flow.image.ImageActivityStatus')
    
    /**
     * Stores both values as given without null checks; the generator reads only status.
     */
    ImageActivityStatus(String theActivityId, FlowStatus theStatus) {
        activityId = theActivityId
        status = theStatus
    }
    
    String toString() {
        return "ActivityId: $activityId in Status: $status"
    }
}
