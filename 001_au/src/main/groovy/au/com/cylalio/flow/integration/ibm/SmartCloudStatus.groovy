/*
 * Classifies the numeric instance status the SmartCloud REST API reports: 0 new, 1 provisioning,
 * 2 failed, 4 rejected, 5 active, 8 restarting, 9 starting.
 */
package au.com.cylalio.flow.integration.ibm

class SmartCloudStatus {

	static boolean isFailed(int status) { status in [2, 4] }

	static boolean isRunning(int status) { status == 5 }

	static boolean isProvisioning(int status) { status in [0, 1] }

	static boolean isStartingUp(int status) { status in [8, 9] }
}
