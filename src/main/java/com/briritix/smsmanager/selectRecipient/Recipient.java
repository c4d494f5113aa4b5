package com.briritix.smsmanager.selectRecipient;

/**
 * A picked contact: its number and its name.
 */
public class Recipient {
    public String address;
    public String name;

    public Recipient() {
    }

    public Recipient(String address, String name) {
        this.address = address;
        this.name = name;
    }
}
