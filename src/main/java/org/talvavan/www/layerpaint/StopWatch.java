/*
 * Sums elapsed wall-clock milliseconds over start/stop pairs plus any times passed to add; a start
 * value of 0 means stopped, so stop without start adds nothing.
 */
package org.talvavan.www.layerpaint;

class StopWatch {
    long m_start;
    long m_accm;

    public StopWatch() {
	m_start = 0;
	m_accm = 0;
    }
    public void start() {
	m_start = System.currentTimeMillis();
    }
    public void stop() {
	if (m_start == 0) {
	    return;
	}
	m_accm += (System.currentTimeMillis() - m_start);
	m_start = 0;
    }
    public void add(long time) {
	m_accm += time;
    }
    public void reset() {
	m_start = 0;
	m_accm = 0;
    }
    public long getTotalTime() { return m_accm; }
}
