package com.calnovia.auth.util;

import java.util.Date;
import java.util.HashMap;

/**
 * Cache for validation results of certificates, so that we won't perform
 * CRL/OCSP checks more than once for the same certificate pair in a given
 * period. The implementation is based on a Singleton design.
 */
public class CertValidationResultCache {
	
	/**
	 * Holds one cache per id. Entries are never removed, so the map grows with each distinct id.
	 */
	private static HashMap<String, CertValidationResultCache> caches = new HashMap<String, CertValidationResultCache>();

	private Date passedTime = null;
	
	/*
	 * The time a cache is valid, counted from the last successful validation
	 * Note that the cache only supports caching successful validations and not failures  
	 */
	private int expiryTimeSec = 12*60*60;


	/** 
    * @return the expiryTimeSec
    */
   public synchronized int getExpiryTimeSec() {
   	return expiryTimeSec;
   }

	/** 
	 * @param expiryTimeSec the time in seconds a cache is considered to be valid from its creation time 
	 */
	public synchronized void setExpiryTimeSec(int expiryTimeSec) {
   	this.expiryTimeSec = expiryTimeSec;
   }

	protected CertValidationResultCache() {
	}

	/**
	 * Returns a singleton instance of the validation cache
	 * 
	 * @return A singleton instance of the validation cache
	 */
	public static CertValidationResultCache getInstance(String id) {
		
		// Creates the entry on the first request for an id; later calls return that same instance.
		synchronized (CertValidationResultCache.class) {
			if (!caches.containsKey(id)) {
					caches.put(id, new CertValidationResultCache());
			}
			return caches.get(id);
		}
		
	}

	/**
	 * Defines the time of a successful pair validation
	 * 
	 * We're only interested in the most recent validation time
	 */
	public synchronized void markPassedValidation() {
		// Only the latest pass is kept, and each call restarts the expiry window.
		passedTime = new Date();
	}

	/**
	 * Reset the validation time for the given pair
	 */
	public synchronized void resetCache() {
		
		passedTime = null;
		
	}

	/**
	 * Checks whether the given pair is cached
	 * 
	 * @return true if the given pair is cached
	 */
	public synchronized boolean isCached() {

		// Nothing has passed yet, or the cache was reset.
		if (passedTime == null) {
			return false;
		}
		Date now = new Date();

		// With the default of 43200 s the limit is 43,200,000 ms, so a pass 12 hours or more old
		// has expired. The product is int arithmetic and holds only up to 2,147,483 s.
		if ((now.getTime() - passedTime.getTime()) < (expiryTimeSec*1000)) {
			return true;
		} else {
			// The cache is no longer valid, so remove the pair from the cache
			passedTime = null;
			return false;
		}

	}

}
