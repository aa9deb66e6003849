/*
 * Kind of a deployed flow: a top-level FLOW, a SUB_FLOW deployed under subprocess/, or ANY when
 * listing both.
 */
package au.com.cylalio.flow

enum FlowType {
	FLOW, SUB_FLOW, ANY
}
