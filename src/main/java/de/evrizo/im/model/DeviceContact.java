/*
 * Holds one contact read from the device, along with the source it came from and its account name.
 * The five-argument constructor leaves email and starred null, so isStarred can return null and
 * unboxing it then throws. The tag is the only field that can change after construction.
 */
package de.evrizo.im.model;

public class DeviceContact {
    private int id;
    private String name;
    private String phoneNumber;
    private String email;
    /**
     * Boxed so that "not known" (null, from the shorter constructor) stays distinct from false.
     */
    private Boolean starred;
    private DeviceContactSource source;
    private String accountName;
    /**
     * Free-form attachment set through setTag; nothing in this class reads it.
     */
    private Object tag;

    public DeviceContact(int id, String name, String phoneNumber, DeviceContactSource source,
            String accountName) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.source = source;
        this.accountName = accountName;
    }

    public DeviceContact(int id, String name, String phoneNumber, String email, Boolean starred,
            DeviceContactSource source, String accountName) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.starred = starred;
        this.source = source;
        this.accountName = accountName;
    }

    public int getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public String getPhoneNumber() {
        return phoneNumber;
    }
    
    public String getEmail() {
        return email;
    }
    
    public Boolean isStarred() {
        return starred;
    }
    
    public void setTag(Object tag) {
        this.tag = tag;
    }
    
    public DeviceContactSource getSource() {
        return source;
    }
    
    public Object getTag() {
        return tag;
    }

    public String getAccountName() {
        return accountName;
    }
}
