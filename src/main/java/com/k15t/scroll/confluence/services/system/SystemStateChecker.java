/*
 * Declares one full system check that reports a bad state by throwing IllegalSystemStateException.
 */
package com.k15t.scroll.confluence.services.system;

public interface SystemStateChecker {

    public void performFullSystemCheck() throws IllegalSystemStateException;
    
}
