package com.calvodex.ads.fw.anomalydetection.ml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Assigns each distinct string a sequential integer id and allows looking the
 * string up again by that id.
 */

public class StringPool
{
	
	private final Map<String, Integer> map = new ConcurrentHashMap<>();
	private  Map<Integer, String>reverseMap = new ConcurrentHashMap<Integer, String>();

	public static void sync() {
	}

	/**
	 * IDs run 0, 1, 2… in first-seen order. The lock makes size-then-put atomic, so two new
	 * strings never share an ID. A null string throws, because ConcurrentHashMap rejects null
	 * keys.
	 */
	public Integer get(final String str) {
		Integer val;
		synchronized (this.map) {
			if ((val = this.map.get(str)) == null) {
				val = this.map.size();
				this.map.put(str, val);
				this.reverseMap.put(val, str);
			}
		}
		return val;
	}
	
	/**
	 * Returns null for an ID that was never assigned.
	 */
	public String  get (final Integer val)
	{
		return this.reverseMap.get(val);
	}
}
