/* Stand-in for WebSphere's storage service factory (com.ibm.wsspi.storage.StorageServiceFactory): the process's one
 * StorageService. */
package com.ibm.wsspi.storage;

public class StorageServiceFactory {
    private static final StorageService storageService = new StorageService();

    public static StorageService getStorageService() {
        return storageService;
    }
}
