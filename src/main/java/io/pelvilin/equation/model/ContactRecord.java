/*
 * Holds a shared contact card as its given name, family name and phone numbers.
 */
package io.pelvilin.equation.model;

import java.util.List;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * A shared contact card.
 */
public record ContactRecord(String givenName, String familyName, List<String> numbers) {

    /**
     * Copies both names and maps each phone to its value, in order; toList gives an unmodifiable
     * list.
     */
    public static ContactRecord create(SignalServiceProtos.DataMessage.Contact contact) {
        return new ContactRecord(contact.getName().getGivenName(), contact.getName().getFamilyName(),
                contact.getNumberList().stream().map(SignalServiceProtos.DataMessage.Contact.Phone::getValue).toList());
    }
}
