// Stand-in for the Signal service library's storage-service record id: raw key and record type.
package org.whispersystems.signalservice.api.storage;

/**
 * Because raw is an array in a record, equality compares it by reference. The service library
 * compares the bytes.
 */
public record StorageId(int type, byte[] raw) {
}
