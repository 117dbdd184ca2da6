/* Stand-in for WebSphere's storage service listener (com.ibm.wsspi.storage.StorageServiceListener): told when the
 * storage service becomes available or unavailable. */
package com.ibm.wsspi.storage;

public interface StorageServiceListener {
    void storageServiceAvailabilityUpdate(boolean isAvailable);
}
