package io.pelvilin.equation.model;

/**
 * The outcome of a registration step. verificationCode is the code the server's verification
 * service sent, where it hands it back.
 */
public record RegistrationResponse(boolean success, String message, String verificationCode) {
}
