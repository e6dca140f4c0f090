/*
 * Keeps one StopWatch per key in m_watches and creates each one on first use. It reports totals in
 * PERF_KEYS order, so results line up with the title row, whose extra leading "name" column holds
 * the row label.
 */
package org.talvavan.www.layerpaint;

import java.util.ArrayList;
import java.util.HashMap;

class PerformanceCounter {
	static public final String[] PERF_KEYS = {
		 "draw",
		 "m down",
		 "m move",
		 "m up",
		 "inval",
		 "total",
		 "CMangaBrush::Update",
		 "CMangaLayer::OnUpdateBrush",
		 "CMangaView::UpdateView Partial",
		 "CMangaView::UpdateView",
		 "CMangaLayer::OnUpdate",
		 "CMangaUndo::PushUndoRect",
		 "FillCircleAA8",
		 "BltStr"};
	
	HashMap<String,StopWatch> m_watches = new HashMap<String,StopWatch>();

	public PerformanceCounter() {}

	public static ArrayList<String> getTitles() {
		ArrayList<String> ret = new ArrayList<String>();
		ret.add("name");
		for (String s : PERF_KEYS)
			ret.add(s);
		return ret;
	}
	
	/**
	 * Creates the watch on first use, so start, stop and add on a key never seen before still find
	 * a watch.
	 */
	public StopWatch getStopWatch(String key) {
		if (!m_watches.containsKey(key))
			m_watches.put(key, new StopWatch());
		return m_watches.get(key);
	}
	
	public void start(String key) {
		getStopWatch(key).start();
	}
	
	public void stop(String key) {
		getStopWatch(key).stop();
	}
	
	public void add(String key, long msec) {
		getStopWatch(key).add(msec);
	}

	/**
	 * Resets the existing watches but keeps them in the map.
	 */
	public void reset() {
		for (StopWatch watch : m_watches.values()) {
			watch.reset();
		}
	}
	
	/**
	 * Unlike getStopWatch, this creates no watch; a key that was never used reads as 0.
	 */
	public long getTime(String key) {
		if (!m_watches.containsKey(key))
			return 0;
		return m_watches.get(key).getTotalTime();
	}

	public ArrayList<Long> getResult() {
		ArrayList<Long> ret = new ArrayList<Long>();

		for (String key : PERF_KEYS)
			ret.add(getTime(key));
		return ret;
	}
}
