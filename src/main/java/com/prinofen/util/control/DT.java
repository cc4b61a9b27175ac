package com.prinofen.util.control;

/** The data-type table: the id, name, size in bytes and sign of each type an address takes. */
public class DT {

    public static final short EBOOL = 25, INT = 4, DINT = 5, REAL = 8, STRING = 9;

    private static final short[] IDS = {EBOOL, INT, DINT, REAL, STRING};
    private static final String[] NAMES = {"EBOOL", "INT", "DINT", "REAL", "STRING"};
    // a STRING's size is that of one character; its LENGTH gives the count
    private static final int[] SIZES = {1, 2, 4, 4, 1};
    private static final boolean[] SIGNED = {false, true, true, true, false};

    private static int indexOf(short id) {
        for (int i = 0; i < IDS.length; i++)
            if (IDS[i] == id) return i;
        return -1;
    }

    private static int indexOf(String name) {
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equals(name)) return i;
        return -1;
    }

    /** The name of a type id, null for an unknown id. */
    public static String toName(short id) {
        int i = indexOf(id);
        return i < 0 ? null : NAMES[i];
    }

    /** The id of a type name, 0 for an unknown name. */
    public static short toDT(String name) {
        int i = indexOf(name);
        return i < 0 ? 0 : IDS[i];
    }

    /** The size in bytes of a type id, 0 for an unknown id. */
    public static int getSize(short id) {
        int i = indexOf(id);
        return i < 0 ? 0 : SIZES[i];
    }

    public static boolean isSigned(String name) {
        int i = indexOf(name);
        return i >= 0 && SIGNED[i];
    }
}
