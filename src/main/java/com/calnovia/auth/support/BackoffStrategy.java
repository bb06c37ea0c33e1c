package com.calnovia.auth.support;

/**
 * Defines a retry-policy that calculates how much time to wait between retries
 * 
 * 
 */
public interface BackoffStrategy {

	/** 
	 * Calculate the time to wait between retries
	 * 
	 * @param retryCount How many time have current been retried
	 * 
	 * @return The time to wait, in milliseconds
	 */
	long getDelayMillis(int retryCount);
}
