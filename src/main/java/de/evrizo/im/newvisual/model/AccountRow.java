/*
 * Row model for an account list. Its identity is key, tr + "-" + login, which equals and hashCode
 * both use. compareTo orders rows by text. AccountRowComparator chains SortParameter criteria in
 * priority order. The no-arg constructor makes a SYSTEM row with empty key and disabled true; the
 * other constructors make ACCOUNT rows.
 */
package de.evrizo.im.newvisual.model;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

public class AccountRow implements Comparable<AccountRow>
{
	/**
	 * ACCOUNT is 0 and SYSTEM is 1, so ACCOUNT_TYPE's subtraction puts account rows before system
	 * rows.
	 */
	private static final int SYSTEM = 1;
	private static final int ACCOUNT = 0;

	private boolean autoConnectFlag;

	private String text = "";
	private String login = "";
	private String key = "";

	private char tr;
	private int statusIcon;
	private int state;
	private boolean disabled = true;
	private int type = SYSTEM;

	public AccountRow()
	{

	}

	public AccountRow(String text, String login, char tr, int state, boolean disable, int statusIcon)
	{
		this.text = text;
		this.login = login;
		this.tr = tr;
		this.statusIcon = statusIcon;
		// The key is built once here; setLogin and setTr leave it unchanged, so setKey keeps it in
		// step.
		this.key = createKey(tr, login);
		setState(state);
		this.disabled = disable;
		type = ACCOUNT;
	}

	/**
	 * Enabled ACCOUNT row with empty text, state 0 and status icon 0.
	 */
	public AccountRow(String login, char tr)
	{
		this("", login, tr, 0, false, 0);
	}

	/**
	 * Example: tr 'J' and login "user1" give "J-user1".
	 */
	public static String createKey(final char tr, final String login)
	{
		return tr + "-" + login;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin(String login)
	{
		this.login = login;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public char getTr()
	{
		return tr;
	}

	public void setTr(char tr)
	{
		this.tr = tr;
	}

	public int getStatusIcon()
	{
		return statusIcon;
	}

	public void setStatusIcon(int icon)
	{
		this.statusIcon = icon;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public int getState()
	{
		return state;
	}

	public boolean isDisable()
	{
		return disabled;
	}

	public void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	@Override
	public int hashCode()
	{
		return key.hashCode() * 31;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;

		if (obj instanceof AccountRow)
		{
			return getKey().equals(((AccountRow)obj).getKey());
		}
		else
		{
			// Anything that is not an AccountRow is cast to String, so a row equals its own key
			// string, and other types throw ClassCastException.
			return getKey().equals((String)obj);
		}
	}

	@Override
	public int compareTo(AccountRow accountRow)
	{
		return getText().compareTo(accountRow.getText());
	}

	/**
	 * Earlier parameters take priority, and later ones only break ties.
	 */
	public static Comparator<AccountRow> getComparator(SortParameter... parameters)
	{
		return new AccountRowComparator(parameters);
	}

	/**
	 * Returns default comparator that sort objects by type, status and text fields.
	 * @return comparator
	 */
	public static Comparator<? super AccountRow> getComparator()
	{
		return getComparator(SortParameter.ACCOUNT_TYPE, SortParameter.STATUS_ASCENDING, SortParameter.NAME_ASCENDING);
	}

	/**
	 * Comparator for comparing objects by given parameters if needed, parameters should be sorted by priority from
	 * higher to lower.
	 */
	private static class AccountRowComparator implements Comparator<AccountRow>
	{
		private SortParameter[] parameters;
		/**
		 * Scratch values for the status cases, kept on the instance between calls.
		 */
		int st1, st2;

		private AccountRowComparator(SortParameter... parameters)
		{
			this.parameters = parameters;
		}

		@Override
		public int compare(AccountRow object1, AccountRow object2)
		{
			int result = 0;
			// If either row is null, the comparison returns 0.
			if (object1 != null && object2 != null)
			{
				for (SortParameter parameter : parameters)
				{
					switch (parameter)
					{
						case ACCOUNT_TYPE:
						{
							result = object1.getType() - object2.getType();
							break;
						}
						case STATUS_ASCENDING:
						{
							st1 = object1.isDisable() ? 1 : 0;
							st2 = object2.isDisable() ? 1 : 0;

							result = st1 - st2;
							break;
						}
						case STATUS_DESCENDING:
						{
							st1 = object1.isDisable() ? 1 : 0;
							st2 = object2.isDisable() ? 1 : 0;

							result = st2 - st1;
							break;
						}
						case NAME_ASCENDING:
						{
							result = getTextSafe(object1).compareTo(getTextSafe(object2));
							break;
						}
						case NAME_DESCENDING:
						{
							result = getTextSafe(object2).compareTo(getTextSafe(object1));
							break;
						}
					}
					// The first nonzero criterion decides. Example: with the default comparator,
					// for two ACCOUNT rows where only the first is disabled, type gives 0 and
					// status gives 1 - 0 = 1, so the disabled row sorts later.
					if (result != 0)
					{
						return result;
					}
				}
			}
			return result;
		}

		private String getTextSafe(AccountRow object)
		{
			// Null or empty text compares as "", and other text is lowercased, so names sort
			// without regard to case.
			return (StringUtils.isEmpty(object.getText())) ? "" : object.getText().toLowerCase();
		}
	}

	public static enum SortParameter
	{
		ACCOUNT_TYPE, // sorts account rows first and system rows after
		STATUS_ASCENDING, // sort object by disabled field (disabled objects go to the end of the list)
		STATUS_DESCENDING, // sort object by disabled field (disabled objects go to the beginning of the list)
		NAME_ASCENDING, // sort object by its text
		NAME_DESCENDING // sort object by its text, reversed
	}

	public void setAutoconnect(boolean autoConnect)
	{
		this.autoConnectFlag = autoConnect;

	}

	public boolean isAutoconnect()
	{
		return autoConnectFlag;
	}

	public int getType()
	{
		return type;
	}
}
