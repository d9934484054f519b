/*
 * Converts stapler file infos and requests into their beryllium counterparts and converts
 * beryllium reputation responses back into stapler reputations. Values are copied key by key
 * between the generic get and set accessors. Each conversion builds its objects through the given
 * BerylliumFactory or through the stapler reputation decoder.
 */
package com.lanretro.starmobile.stapler.util;

import com.lanretro.starmobile.beryllium.BerylliumFactory;
import com.lanretro.starmobile.beryllium.FileInfo;
import com.lanretro.starmobile.beryllium.FileReputationInput;
import com.lanretro.starmobile.stapler.FileReputation;
import com.lanretro.starmobile.stapler.StaplerException;
import com.lanretro.starmobile.stapler.core.FileReputationImpl;
import com.lanretro.starmobile.stapler.core.FileInfoImpl;

import java.util.ArrayList;
import java.util.List;

public final class ReputationConverter {

    /**
     * Maps 1 to 4 and 2 to 5, and every other value, for example 0 or 3, to 6.
     */
    public static int mapStatus(int advisoryStatus) {
        switch (advisoryStatus) {
            case 1:
                return 4;
            case 2:
                return 5;
            default:
                return 6;
        }
    }

    public static FileInfo toBerylliumFileInfo(com.lanretro.starmobile.stapler.FileInfo fileInfo,
            BerylliumFactory factory) {
        FileInfo berylliumFileInfo = factory.createFileInfo();
        berylliumFileInfo.set(1, fileInfo.get(1));
        berylliumFileInfo.set(2, fileInfo.get(2));
        berylliumFileInfo.set(3, fileInfo.get(3));
        berylliumFileInfo.set(4, fileInfo.get(4));
        berylliumFileInfo.set(5, fileInfo.get(5));
        // The stapler-side file id is stored under key 6. fromBerylliumReputation reads key 6 of a
        // response and carries it into key 5 of the result.
        berylliumFileInfo.set(6, ((FileInfoImpl) fileInfo).getId());

        return berylliumFileInfo;
    }

    public static FileReputationInput toBerylliumInput(com.lanretro.starmobile.stapler.FileReputationInput input,
            BerylliumFactory factory) {
        FileReputationInput berylliumInput = factory.createFileReputationInput();
        List<FileInfo> fileInfos = new ArrayList<FileInfo>();

        // The input's order is kept, and an input with no file infos yields an empty list.
        for (com.lanretro.starmobile.stapler.FileInfo fileInfo : input.getFileInfos()) {
            fileInfos.add(toBerylliumFileInfo(fileInfo, factory));
        }

        berylliumInput.setFileInfos(fileInfos);
        berylliumInput.setTimeout(input.getTimeout());

        return berylliumInput;
    }

    /**
     * Only a response with status 1 has its bytes decoded. If decoding fails, the status becomes 4
     * and the code falls through to the bare result. Any other status, for example 2, gives a bare
     * reputation that holds only that status and the cookie.
     */
    public static FileReputation fromBerylliumReputation(com.lanretro.starmobile.beryllium.FileReputation response) {
        FileReputation reputation = null;
        int status = (int) response.get(1);
        Object cookie = response.get(6);

        if (status == 1) {
            // decode the reputation bytes, falling back to status 4 on failure
            int beryliumStatus = (int) response.get(4);
            byte[] stapType = (byte[]) response.get(5);
            try {
                reputation = com.lanretro.starmobile.stapler.reputation.ReputationConverter.convert(beryliumStatus, stapType);
                reputation.set(1, status);
                reputation.set(5, cookie);
                return reputation;
            } catch (StaplerException e) {
                StaplerLogger.getInstance().error("Exception on decode reputation bytes");
                status = 4;
            }

        }

        reputation = new FileReputationImpl();
        reputation.set(1, status);
        reputation.set(5, cookie);

        return reputation;
    }

}
