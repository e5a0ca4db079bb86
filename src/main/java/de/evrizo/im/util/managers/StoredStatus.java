/*
 * Holds a saved status entry made of a status byte, its text, an id that is -1 until one is given,
 * and a selection flag.
 */
package de.evrizo.im.util.managers;

public class StoredStatus {
	private byte status = -1;
	private long id = -1;
	private String text = null;
	
	private boolean isSelected = false;
	
	public StoredStatus(long id, byte status, String text){
		this.id = id;
		this.status = status;
		this.text = text;
	}
	
	public StoredStatus(byte status, String text){
		this(-1, status, text);
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public long getId() {
		return id;
	}
	
	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public boolean getIsSelected() {
		return isSelected;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof StoredStatus)) return false;
		StoredStatus ss = (StoredStatus) o;
		// Equality compares only the text, null-safe, and the status byte; id and selection are
		// ignored, so one status saved twice under different ids counts as equal.
		if((ss.getText() == null ? getText() == null : ss.getText().equals(getText())) && ss.getStatus() == getStatus()) return true;
		return false;
	}
	

}
