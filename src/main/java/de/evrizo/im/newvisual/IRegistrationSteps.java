/*
 * Callbacks with no arguments or results that an implementer provides to switch between
 * registration screens.
 */
package de.evrizo.im.newvisual;

public interface IRegistrationSteps {
	public void goToValidationScreen();
	public void goToPassCodeScreen();
	public void goToKeyCreationScreen();
	public void goToLifeTimeScreen();	
	public void goToUserInfoScreen();	
	public void goToConfirmationScreen();
	public void goToEndScreen();
	public void goToContactSyncScreen();
	public void goToEditPhoneScreen();
	
}
