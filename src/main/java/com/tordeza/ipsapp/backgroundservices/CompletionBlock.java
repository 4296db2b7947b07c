package com.tordeza.ipsapp.backgroundservices;

/**
 * Told once whether BLEService.connectDevice connected and discovered the services; e holds the
 * cause when it did not.
 */
public interface CompletionBlock {
    void Completion(boolean status, Exception e);
}
