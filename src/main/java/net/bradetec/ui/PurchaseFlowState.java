/*
 * Enumerates the named states a purchase flow can be in.
 */
package net.bradetec.ui;

enum PurchaseFlowState {
	FLOW_NOT_STARTED,
	CONNECT_TO_GOOGLEPLAY,
	FETCH_ID_LIST_FROM_SERVER,
	FETCH_DETAIL_FROM_GOOGLEPLAY,
	LAUNCH_PURCHASE_TO_GOOGLEPLAY,
	VERIFY_PAYLOAD_FROM_GOOGLEPLAY,
	VERIFY_RESULT_FROM_SERVER;
}
