package de.evrizo.im.model;

/** One smiley or rage face: its drawable, its name and the text code it stands for. */
public class SmileyItem {

	private final int resid;
	private final String name;
	private final String value;

	public SmileyItem(int resid, String name, String value) {
		this.resid = resid;
		this.name = name;
		this.value = value;
	}

	public int getResid() {
		return resid;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
