/*
 * Carries only the sender's number, fixed at construction; it is Serializable with a fixed
 * serialVersionUID so it can travel as an intent extra and be read back.
 */
package org.lorrerel.android.saymytexts;

import java.io.Serializable;

/** A received SMS, passed from one step of the conversation to the next in the "sms" extra. */
public class SMS implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String senderNumber;

    public SMS(String senderNumber) {
        this.senderNumber = senderNumber;
    }

    public String getSenderNumber() {
        return senderNumber;
    }

}
