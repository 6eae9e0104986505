package com.example.mymod.kingarmor.legion;

import java.util.Locale;

/** The legions a king's guard can belong to, by the id kept in the "LegionType" tag. */
public enum LegionType {
    JINJUN,
    YUESHEN,
    HUGUAN;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Unknown or null ids fall back to JINJUN. */
    public static LegionType fromId(String id) {
        for (LegionType type : values()) {
            if (type.id().equals(id)) return type;
        }
        return JINJUN;
    }
}
