package com.lanretro.ini;

import java.util.ArrayList;

/**
 * The sections an <code>IniParser</code> kept, in file order.
 */
public class IniSectionList extends ArrayList<IniSection> {
}
