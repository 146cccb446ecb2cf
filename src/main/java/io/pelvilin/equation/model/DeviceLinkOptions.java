package io.pelvilin.equation.model;

/**
 * Options of a linked device.
 */
public record DeviceLinkOptions() {
}
