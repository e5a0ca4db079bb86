package de.evrizo.stc;

/**
 * STAND-IN for the mobile operator's subscriber service that STCServiceAPI asks (it can only be
 * reached from the operator's network). It answers as the service does for a subscriber it does
 * not know: no number ("0"), and for any number the status code of an unknown subscriber.
 */
public class OperatorService {

	public static final String NO_MSISDN = "0";
	public static final String STATUS_UNKNOWN_SUBSCRIBER = "1";

	/** @return the subscriber number of the connection asking, "0" when unknown */
	public static String lookupMsisdn() {
		return NO_MSISDN;
	}

	/** @return the subscriber's status code as decimal text */
	public static String subscriberStatus(String msisdn) {
		return STATUS_UNKNOWN_SUBSCRIBER;
	}
}
