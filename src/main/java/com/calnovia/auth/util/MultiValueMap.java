/*
 * Map from each key to a list of values, adding single-value get, add, set and conversion
 * operations.
 */
package com.calnovia.auth.util;

import java.util.List;
import java.util.Map;

public interface MultiValueMap<K, V> extends Map<K, List<V>> {
	V getFirst(K key);
	void add(K key, V value);
	void set(K key, V value);
	void setAll(Map<K, V> values);
	Map<K, V> toSingleValueMap();
}
