/*
 * Drag-and-drop transfer that carries a collection of parsed SQL expressions inside the same
 * application, through the LocalObjectTransfer base. Its single instance registers one type, named
 * from the load time and the instance hash.
 */
package com.renritor.ee.vqb.ui.editor.panel;

import java.util.Collection;

import net.sf.jsqlparser.expression.Expression;

import org.jkiss.dbeaver.ui.dnd.LocalObjectTransfer;

public final class QueryExpressionTransfer extends LocalObjectTransfer<Collection<Expression>> {

    private static final QueryExpressionTransfer INSTANCE = new QueryExpressionTransfer();

    /**
     * INSTANCE is declared first, so it is already set when this name is computed.
     */
    private static final String TYPE_NAME = "QueryExpressionTransfer" + System.currentTimeMillis() + ":" + INSTANCE.hashCode();//$NON-NLS-1$
    private static final int TYPEID = registerType(TYPE_NAME);

    public static QueryExpressionTransfer getInstance() {
        return INSTANCE;
    }

    private QueryExpressionTransfer() {
    }

    @Override
    protected int[] getTypeIds() {
        return new int[]{TYPEID};
    }

    @Override
    protected String[] getTypeNames() {
        return new String[]{TYPE_NAME};
    }
}
