/*
 * Holds one contact list entry's display data (nick, psm, group, status, transport icon, invite
 * and favorite flags) under a key that alone defines equality and hashing. A derived extKey, the
 * lowercase group plus nick, is rebuilt whenever nick or group changes. The natural order uses the
 * raw nick, while getComparator builds a chained comparator from SortParameter values, checked in
 * the order given. The blocked sort options read live state from the application contact list by
 * key instead of from the row.
 */
package de.evrizo.im.newvisual.model;

import de.evrizo.im.base.IMplusApp;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ContactRow implements Comparable<ContactRow>
{
	private String nick;

	private int status;

	private String psm;

	private String group;

	private String key;

	private String extKey;

	private int transportIcon;

	/**
	 * Not set by the constructor, so it stays false until setInvite is called.
	 */
	private boolean isInvite;

	private boolean isFavorite;

	// this is a row for a contact list

	public ContactRow(String nick, String psm, String group, String key, int status, int transportIcon, boolean isFavorite)
	{
		this.nick = nick;
		this.psm = psm;
		this.group = group;
		this.key = key;
		this.status = status;
		this.transportIcon = transportIcon;
		this.isFavorite = isFavorite;
		updateExtKey();
	}

	private void updateExtKey()
	{
		// Example: group "Friends" and nick "Ann" give "friendsann".
		extKey = (group + nick).toLowerCase();
	}

	@Override
	public String toString()
	{
		return "[key = " + key + "\n group = " + group + "\n nick = " + nick + "\n]";
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getNick()
	{
		return nick;
	}

	public void setNick(String nick)
	{
		this.nick = nick;
		// Without this call the extKey would still hold the old nick; setGroup does the same for
		// the group.
		updateExtKey();
	}

	public String getPsm()
	{
		return psm;
	}

	public void setPsm(String psm)
	{
		this.psm = psm;
	}

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
		updateExtKey();
	}

	public int getTransportIcon()
	{
		return transportIcon;
	}

	public void setTransportIcon(int transportIcon)
	{
		this.transportIcon = transportIcon;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setInvite(boolean isInvite)
	{
		this.isInvite = isInvite;
	}

	public boolean isInvite()
	{
		return isInvite;
	}

	@Override
	public int hashCode()
	{
		// Only the key is hashed, which matches equals, so rows with the same key but different
		// nick or status hash alike.
		return new HashCodeBuilder(29, 43).append(key).toHashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		boolean result = true;
		if (this == other)
			return result;
		// An exact class match is needed, so an instance of a subclass never equals a ContactRow.
		if (other == null || other.getClass() != this.getClass())
		{
			result = false;
		}
		else
		{
			final ContactRow item = (ContactRow)other;
			if (!this.getKey().equals(item.getKey()))
			{
				result = false;
			}
		}
		return result;
	}

	@Override
	public int compareTo(ContactRow another)
	{
		// This is case-sensitive, unlike the NAME comparator options. Two rows with the same nick
		// compare as 0 even when their keys differ and equals is false.
		return this.getNick().compareTo(another.getNick());
	}

	public static Comparator<? super ContactRow> getComparator()
	{
		// By default rows with status 6 go last, and the rest are ordered by lowercase nick.
		return getComparator(SortParameter.STATUS_ASCENDING, SortParameter.NAME_ASCENDING);
	}

	public static Comparator<ContactRow> getComparator(SortParameter... parameters)
	{
		return new ContactRowComparator(parameters);
	}

	private static class ContactRowComparator implements Comparator<ContactRow>
	{
		private SortParameter[] parameters;

		/**
		 * These are scratch values kept on the comparator and reused by every compare call.
		 */
		int st1;
		int st2;

		private ContactRowComparator(SortParameter[] parameters)
		{
			this.parameters = parameters;
		}

		@Override
		public int compare(ContactRow o1, ContactRow o2)
		{
			int result;
			// The parameters are tried in order, and the first one that does not tie decides the
			// result.
			for (SortParameter parameter : parameters)
			{
				switch (parameter)
				{
					case STATUS_ASCENDING:
					{
						// Only status 6 maps to 1. Example: o1 status 6 and o2 status 2 give 1 - 0
						// = 1, so o1 sorts after o2.
						st1 = (o1.getStatus() == 6) ? 1 : 0;
						st2 = (o2.getStatus() == 6) ? 1 : 0;

						result = st1 - st2;
						if (result != 0)
						{
							return result;
						}
						break;
					}
					case STATUS_DESCENDING:
					{
						st1 = (o1.getStatus() == 6) ? 1 : 0;
						st2 = (o2.getStatus() == 6) ? 1 : 0;

						result = st2 - st1;
						if (result != 0)
						{
							return result;
						}
						break;
					}
					case GROUP_ASCENDING:
					{
						// The group comparison is case-sensitive.
						result = o1.getGroup().compareTo(o2.getGroup());
						if (result != 0)
						{
							return result;
						}
						break;
					}
					case GROUP_DESCENDING:
					{
						result = o2.getGroup().compareTo(o1.getGroup());
						if (result != 0)
						{
							return result;
						}
						break;
					}
					case NAME_ASCENDING:
					{
						// A null or empty nick counts as "", so it sorts first here. Lowercasing
						// puts "alice" before "Bob".
						String nick1 = (StringUtils.isEmpty(o1.getNick())) ? "" : o1.getNick().toLowerCase();
						String nick2 = (StringUtils.isEmpty(o2.getNick())) ? "" : o2.getNick().toLowerCase();
						result = nick1.compareTo(nick2);
						if (result != 0)
						{
							return result;
						}
						break;
					}
					case NAME_DESCENDING:
					{
						String nick1 = (StringUtils.isEmpty(o1.getNick())) ? "" : o1.getNick().toLowerCase();
						String nick2 = (StringUtils.isEmpty(o2.getNick())) ? "" : o2.getNick().toLowerCase();

						result = nick2.compareTo(nick1);
						if (result != 0)
						{
							return result;
						}
						break;
					}
					case BLOCKED_ASCENDING:
					{
						// The blocked flag is fetched from the application contact list by the
						// row's key, and only a value of 1 counts as blocked.
						st1 = (IMplusApp.getContactList().get(o1.getKey()).getIsBlocked() == 1) ? 1 : 0;
						st2 = (IMplusApp.getContactList().get(o2.getKey()).getIsBlocked() == 1) ? 1 : 0;

						result = st1 - st2;
						if (result != 0)
						{
							return result;
						}
						break;
					}
					case BLOCKED_DESCENDING:
					{
						st1 = (IMplusApp.getContactList().get(o1.getKey()).getIsBlocked() == 1) ? 1 : 0;
						st2 = (IMplusApp.getContactList().get(o2.getKey()).getIsBlocked() == 1) ? 1 : 0;

						result = st2 - st1;
						if (result != 0)
						{
							return result;
						}
						break;
					}
				}
			}
			// This is reached when every parameter ties, or when none were given.
			return 0;
		}
	}

	public static enum SortParameter
	{
		STATUS_ASCENDING, STATUS_DESCENDING, NAME_ASCENDING, NAME_DESCENDING, GROUP_ASCENDING, GROUP_DESCENDING, BLOCKED_ASCENDING, BLOCKED_DESCENDING
	}

	public String getExtKey()
	{
		return extKey;
	}

	/**
	 * The value is fixed by the constructor because there is no setter.
	 */
	public boolean getIsfavorite()
	{
		return isFavorite;
	}
}
