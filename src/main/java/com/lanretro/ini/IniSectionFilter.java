/*
 * accept sees a section with only its name; collect then stores it.
 */
package com.lanretro.ini;

/**
 * Chooses the sections an <code>IniParser</code> keeps.
 */
public interface IniSectionFilter {
    boolean accept(IniSection section);

    void collect(IniSectionList result, IniSection section);
}
