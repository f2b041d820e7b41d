package com.tencent.tcic;

/**
 * A width (tcic0000O000000o) and height (tcic000O00000Oo) in pixels.
 */
public class tcic000O000OOo {
    public int tcic0000O000000o;
    public int tcic000O00000Oo;

    public tcic000O000OOo() {
    }

    public tcic000O000OOo(int width, int height) {
        tcic0000O000000o = width;
        tcic000O00000Oo = height;
    }

    @Override
    public String toString() {
        return tcic0000O000000o + "x" + tcic000O00000Oo;
    }
}
