/*
 * The kinds of JSqlParser join the builder shows. getByJoin reads a Join's flags and setJoinType
 * writes them, so the two round-trip. Types that take no ON condition are not offered for a join.
 */
package com.renritor.ee.vqb.ui.model;

import net.sf.jsqlparser.statement.select.Join;

import org.jkiss.dbeaver.model.DBIcon;

public enum VQBJoinType {
    /**
     * The boolean marks the kinds that take an ON condition. The name is the SQL keyword text, and
     * getByName matches it exactly and case-sensitively, so FULL_OUTER is found by "FULL OUTER"
     * with a space and not by its constant name.
     */
    SIMPLE("SIMPLE", false, new DBIcon("vqb/join_simple.png")),
    CROSS("CROSS", false, new DBIcon("vqb/join_cross.png")),
    NATURAL("NATURAL", false, new DBIcon("vqb/join_natural.png")),
    INNER("INNER", true, new DBIcon("vqb/join_inner.png")),
    LEFT("LEFT", true, new DBIcon("vqb/join_left.png")),
    RIGHT("RIGHT", true, new DBIcon("vqb/join_right.png")),
    FULL_OUTER("FULL OUTER", true, new DBIcon("vqb/join_full.png"));

    private final String name;
    private final boolean supported;
    private final DBIcon icon;

    VQBJoinType(String name, boolean supported, DBIcon icon) {
        this.name = name;
        this.supported = supported;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public boolean isSupported() {
        return supported;
    }

    public DBIcon getIcon() {
        return icon;
    }

    /**
     * A JOIN without a kind keyword counts as INNER.
     */
    public static VQBJoinType getByJoin(Join join) {
        // The first set flag wins, in this order. setJoinType sets exactly one of these flags, so
        // the round trip holds. The outer flag is never read, so a parsed LEFT OUTER JOIN maps to
        // LEFT.
        if (join.isSimple()) {
            return SIMPLE;
        } else if (join.isCross()) {
            return CROSS;
        } else if (join.isNatural()) {
            return NATURAL;
        } else if (join.isFull()) {
            return FULL_OUTER;
        } else if (join.isLeft()) {
            return LEFT;
        } else if (join.isRight()) {
            return RIGHT;
        }
        // Reached when none of the six flags is set, for example a bare JOIN with ON, or a Join
        // with only the inner flag set.
        return INNER;
    }

    /**
     * Returns null for any name that no constant carries, so callers must handle an unknown name.
     */
    public static VQBJoinType getByName(String name) {
        for (VQBJoinType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Every flag is written, not only the new one. A stale flag left from the previous kind would
     * be read first by getByJoin's ordered checks. Outer is set only for FULL_OUTER.
     */
    public void setJoinType(Join join) {
        join.setSimple(this == SIMPLE);
        join.setCross(this == CROSS);
        join.setNatural(this == NATURAL);
        join.setInner(this == INNER);
        join.setLeft(this == LEFT);
        join.setRight(this == RIGHT);
        join.setFull(this == FULL_OUTER);
        join.setOuter(this == FULL_OUTER);
    }
}
