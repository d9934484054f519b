/* Stand-in for the outside engine API (interfaces of the loaded reputation engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.beryllium;

import java.util.List;

/** The FileReputations in the order of the input's FileInfos. */
public interface FileReputationResult {
    List getFileReputations();
}
