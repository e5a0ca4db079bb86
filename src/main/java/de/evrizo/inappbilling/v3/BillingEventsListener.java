package de.evrizo.inappbilling.v3;

/*
  Contains methods which should be called on Purchase completion,
  item verification and failure of purchase.
*/
public class BillingEventsListener {
	
	public void itemWasVerified(Purchase item) {
		
	}

	public void itemWasPurchased(Purchase anItem) {
		
	}
	
	public void itemVerificationWasFailed(Purchase item) {
		
	}
}
