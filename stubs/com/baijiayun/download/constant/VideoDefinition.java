// Stand-in for the Baijiayun download SDK (not served): the stand-in copies one definition.
package com.baijiayun.download.constant;

public enum VideoDefinition {
    Standard(0);

    private final int type;

    VideoDefinition(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
