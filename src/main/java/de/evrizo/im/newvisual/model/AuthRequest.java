/*
 * Holds a contact id, login and transport char, plus the key ContactListElement.getCLEKey derives
 * from them. isAllowAndAndShow combines the transport's group count, the id prefix and the
 * transport char into one yes/no answer.
 */
package de.evrizo.im.newvisual.model;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportDescriptor;

public class AuthRequest
{
	private char tr;

	private String lgn;

	private String id;

	private String key;

	public AuthRequest(String id, String lgn, char tr)
	{
		this.id = id;
		this.lgn = lgn;
		this.tr = tr;
		this.key = ContactListElement.getCLEKey(tr, id, lgn);
	}

	public String getId()
	{
		return id;
	}

	public String getLgn()
	{
		return lgn;
	}

	public String getKey()
	{
		return key;
	}

	public char getTr()
	{
		return tr;
	}

	public Boolean isAllowAndAndShow()
	{
		Boolean hasGroup = false;

		TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(tr, lgn);

		if (trDesc != null)
		{
			hasGroup = trDesc.getGroupsCount() > 0;
		}

		// Only transport 'K' needs groups in its descriptor; for 'K' with no descriptor or zero
		// groups the result is false.
		hasGroup = hasGroup || tr != 'K';

		// Ids beginning with "myspace:" always give false.
		Boolean notMyspaceTransport = !id.startsWith("myspace:");

		// 'G' and 'H' transports never allow it
		return (hasGroup && notMyspaceTransport && tr != 'G' && tr != 'H');
	}
}
