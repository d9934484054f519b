/* Stand-in for the outside engine API (interfaces of the loaded reputation engine): members as the proxies and stapler call them. */
package com.lanretro.starmobile.beryllium;

import java.util.List;

public interface FileReputationInput {
    List getFileInfos();
    void setFileInfos(List fileInfos);
    void setTimeout(long timeout);
}
