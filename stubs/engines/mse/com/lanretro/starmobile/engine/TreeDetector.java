/*
 * Stand-in for the outside Mobile Security Engine (see MobileSecurityEngineEntryPoint): the MUD
 * detector. After the sequence, mudtreedata.bin holds a decision tree in preorder, one node a line:
 * "split <parameter key> <threshold>" followed by the subtree for values below the threshold and
 * the one for the others, or "leaf <score>". A missing parameter counts as 0.
 */
package com.lanretro.starmobile.engine;

import com.lanretro.starmobile.mud.MudDetector;
import com.lanretro.starmobile.mud.MudException;
import com.lanretro.starmobile.mud.MudParameter;

import java.io.File;
import java.io.IOException;

final class TreeDetector implements MudDetector {
    static final String TREE = "mudtreedata.bin";

    private File storage;
    private EngineData tree;

    @Override
    public int detect(MudParameter parameter) {
        return tree == null ? 0 : score(parameter, new int[1]);
    }

    /** Scores the subtree at position[0] and moves position[0] past it. */
    private int score(MudParameter parameter, int[] position) {
        String[] node = tree.lines.get(position[0]++).split("\\s+");
        if ("leaf".equals(node[0])) {
            return Integer.parseInt(node[1]);
        }
        Object value = parameter.get(Integer.parseInt(node[1]));
        boolean below = (value instanceof Number ? ((Number) value).doubleValue() : 0) < Double.parseDouble(node[2]);
        int belowScore = score(parameter, position);
        int otherScore = score(parameter, position);
        return below ? belowScore : otherScore;
    }

    @Override
    public Object getProperty(int id) {
        return id == 1 ? EngineData.packages(tree) : null;
    }

    /** Uses the tree kept in storage; without one detect scores 0 until an update brings one. */
    @Override
    public void initialize(File storageDirectory) throws MudException {
        storage = storageDirectory;
        try {
            tree = EngineData.stored(storage, TREE);
        } catch (IOException e) {
            throw new MudException("Unreadable tree data", e, 102);
        }
    }

    @Override
    public void onLiveUpdate(LiveUpdatePackage pkg, File contents) throws MudException {
        if (!new File(contents, TREE).isFile()) {
            throw new MudException("No " + TREE + " in " + contents, 103);
        }
        try {
            tree = EngineData.keep(contents, storage, TREE, pkg.getProduct());
        } catch (IOException e) {
            throw new MudException("Cannot keep tree data", e, 102);
        }
    }
}
