package io.melbetro.social.usercard.model;

/**
 * The profile properties that the users' cards display: three fields, and the properties of the phone and of the
 * e-mail, null when the card displays none.
 */
public record UserCardSettings(String firstField,
                               String secondField,
                               String thirdField,
                               String phoneProperty,
                               String emailProperty) {
}
