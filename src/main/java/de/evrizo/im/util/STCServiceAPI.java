package de.evrizo.im.util;

import de.evrizo.stc.OperatorService;

/**
 * The operator's subscriber service: the subscriber number of this connection and its status.
 */
public class STCServiceAPI {

	/** The only status code that lets the subscriber in. */
	public static final int STATUS_ACTIVE = 0;

	/** @return the subscriber number, "0" when the operator does not know it */
	public static String getMSISDN() {
		return OperatorService.lookupMsisdn();
	}

	/** @return the status code as decimal text */
	public static String checkStatus(String msisdn) {
		return OperatorService.subscriberStatus(msisdn);
	}

	public static boolean isCodeError(int code) {
		return code != STATUS_ACTIVE;
	}
}
