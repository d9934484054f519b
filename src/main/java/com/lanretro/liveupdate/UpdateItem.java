package com.lanretro.liveupdate;

/** UpdateItem object contains the individual item information inside TRI file. */
class UpdateItem
{
    /**
     * An item is complete only when all three fields are non-null.
     */
    public String seqName;
    public String seqData;
    public String fileName;
}
