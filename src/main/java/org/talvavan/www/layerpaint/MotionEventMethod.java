package org.talvavan.www.layerpaint;

import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * Invokes a MotionEvent method by name through reflection and returns a fixed default whenever it
 * is unavailable.
 */
public class MotionEventMethod {
    private boolean m_checkMultiTouch;
    private boolean m_multiTouchDisable;
    private String m_methodName;
    private Class<?>[] m_argTypes;
    private int m_defaultResult;
    private Method m_getPointerCount;

    public MotionEventMethod(String name, Class<?>[] argTypes, int defaultResult) {
        m_checkMultiTouch = false;
        m_multiTouchDisable = true;
        m_getPointerCount = null;

        m_argTypes = argTypes;
        m_methodName = name;
        m_defaultResult = defaultResult;
    }

    public int invoke(MotionEvent event, Object[] args) {
        // On first use, look the method up by reflection and probe it once
        if (!m_checkMultiTouch) {
            m_checkMultiTouch = true;

            Class<?> klass = event.getClass();
            try {
                m_getPointerCount = klass.getMethod(m_methodName, m_argTypes);

                // The probe result is discarded; it only checks that the call does not throw with
                // these args.
                m_getPointerCount.invoke(event, args);
                m_multiTouchDisable = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int rv;
        if (m_multiTouchDisable) {
            return m_defaultResult;
        }
        if (m_getPointerCount == null) {
            return m_defaultResult;
        }
        rv = m_defaultResult;
        try {
            // The result must unbox as an Integer; any exception returns the default and disables
            // all later calls.
            rv = (Integer) m_getPointerCount.invoke(event, args);
        } catch (Exception e) {
            e.printStackTrace();
            m_multiTouchDisable = true;
        }
        return rv;
    }
}
