/*
 * Diagram figure for a query table, drawn exactly as the ERD entity figure for the given part.
 */
package com.renritor.ee.vqb.ui.figures;

import com.renritor.ee.vqb.ui.part.QueryTablePart;

import org.jkiss.dbeaver.erd.ui.figures.EntityFigure;

public class QueryTableFigure extends EntityFigure {
    public QueryTableFigure(QueryTablePart part) {
        super(part);
    }
}
