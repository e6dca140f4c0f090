/*
 * Calls a MotionEvent method by name through reflection and returns its int result, or a default
 * when the method can't be used. The Method found on the first event's class is cached and reused
 * for every later event.
 */
package org.talvavan.www.layerpaint;

import android.view.MotionEvent;

import java.lang.reflect.Method;

public class MotionEventMethod {
    private boolean m_checked;
    private boolean m_disabled;
    private String m_methodName;
    private Class<?>[] m_argTypes;
    private int m_defaultResult;
    private Method m_method;

    public MotionEventMethod(String name, Class<?>[] argTypes, int defaultResult) {
        m_checked = false;
        m_disabled = true;
        m_method = null;

        m_argTypes = argTypes;
        m_methodName = name;
        m_defaultResult = defaultResult;
    }

    public int invoke(MotionEvent event, Object[] args) {
        // On first use, look the method up by reflection and probe it once
        if (!m_checked) {
            m_checked = true;

            Class<?> klass = event.getClass();
            try {
                m_method = klass.getMethod(m_methodName, m_argTypes);

                // The trial result is discarded; if the lookup or this call throws, m_disabled
                // stays true and, because m_checked is already set, every later call returns
                // m_defaultResult.
                m_method.invoke(event, args);
                m_disabled = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int rv;
        if (m_disabled) {
            return m_defaultResult;
        }
        if (m_method == null) {
            return m_defaultResult;
        }
        rv = m_defaultResult;
        try {
            // Any exception here, including a ClassCastException when the result is not an
            // Integer, disables the method for all later calls.
            rv = (Integer) m_method.invoke(event, args);
        } catch (Exception e) {
            e.printStackTrace();
            m_disabled = true;
        }
        return rv;
    }
}
