/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.support.model;

import org.teleal.cling.model.action.ActionArgumentValue;

import java.util.Map;

/**
 * The outputs of GetTransportInfo.
 */
public class TransportInfo {

    private TransportState currentTransportState = TransportState.NO_MEDIA_PRESENT;
    private TransportStatus currentTransportStatus = TransportStatus.OK;
    private String currentSpeed = "1";

    public TransportInfo() {
    }

    public TransportInfo(Map<String, ? extends ActionArgumentValue> args) {
        this(TransportState.valueOrCustomOf(String.valueOf(args.get("CurrentTransportState").getValue())),
                TransportStatus.valueOrCustomOf(String.valueOf(args.get("CurrentTransportStatus").getValue())),
                String.valueOf(args.get("CurrentSpeed").getValue()));
    }

    public TransportInfo(TransportState currentTransportState) {
        this.currentTransportState = currentTransportState;
    }

    public TransportInfo(TransportState currentTransportState, String currentSpeed) {
        this.currentTransportState = currentTransportState;
        this.currentSpeed = currentSpeed;
    }

    public TransportInfo(TransportState currentTransportState, TransportStatus currentTransportStatus,
                         String currentSpeed) {
        this.currentTransportState = currentTransportState;
        this.currentTransportStatus = currentTransportStatus;
        this.currentSpeed = currentSpeed;
    }

    public TransportState getCurrentTransportState() {
        return currentTransportState;
    }

    public TransportStatus getCurrentTransportStatus() {
        return currentTransportStatus;
    }

    public String getCurrentSpeed() {
        return currentSpeed;
    }

    @Override
    public String toString() {
        return "(TransportInfo) " + currentTransportState + " " + currentTransportStatus + " " + currentSpeed;
    }
}
