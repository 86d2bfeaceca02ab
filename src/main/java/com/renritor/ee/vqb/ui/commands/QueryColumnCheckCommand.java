/*
 * Undoable toggle of a column checkbox on a diagram table that mirrors the check into the SELECT
 * list of the parsed query. The inherited command flips the attribute's checked state.
 * execute(boolean) then adds or removes the matching select item. The item is stored as the
 * attribute's user data so that a later uncheck can find it.
 */
package com.renritor.ee.vqb.ui.commands;

import com.renritor.ee.vqb.ui.part.QueryColumnPart;
import com.renritor.ee.vqb.ui.builder.VQBQueryInfo;
import com.renritor.ee.vqb.VQBUtils;

import java.util.List;

import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.erd.model.ERDEntity;
import org.jkiss.dbeaver.erd.ui.command.AttributeCheckCommand;

public class QueryColumnCheckCommand extends AttributeCheckCommand<QueryColumnPart> implements VQBDiagramCommand {
    private static final Log log = Log.getLog(QueryColumnCheckCommand.class);

    private final VQBQueryInfo queryInfo;

    public QueryColumnCheckCommand(VQBQueryInfo queryInfo, QueryColumnPart part, boolean newValue) {
        super(part, newValue);
        this.queryInfo = queryInfo;
    }

    @Override
    public void undo() {
        // Order matters here: the base state is restored first, then execute(true) applies the old
        // value to the statement.
        super.undo();
        execute(true);
    }

    @Override
    public void execute() {
        super.execute();
        execute(false);
    }

    public void execute(boolean undo) {
        if (queryInfo == null) {
            return;
        }
        PlainSelect plainSelect = queryInfo.getPlainSelect();
        if (plainSelect == null) {
            log.debug("Can't check columns for non plain select"); //$NON-NLS-1$
            return;
        }

        SelectItem selectItem = (SelectItem) part.getAttribute().getUserData();

        // On undo the old value is applied, so undoing a check removes the item and undoing an
        // uncheck adds it back.
        boolean checked = undo ? (boolean) getOldValue() : (boolean) getNewValue();
        if (!checked) {
            // Remove column
            if (selectItem != null) {
                plainSelect.getSelectItems().remove(selectItem);
                part.getAttribute().setUserData(null);
                GroupByElement groupBy = plainSelect.getGroupBy();
                if (groupBy != null && selectItem instanceof SelectExpressionItem) {
                    // Remove from grouping
                    VQBUtils.removeExpressionFromGrouping(plainSelect, (SelectExpressionItem) selectItem, groupBy);
                }
            }
            // A SELECT list may not be empty, so removing the last column falls back to SELECT *.
            if (plainSelect.getSelectItems().isEmpty()) {
                // Add full selection
                plainSelect.getSelectItems().add(new AllColumns());
            }
        } else {
            // Add column
            List<SelectItem> selectItems = VQBUtils.getOrCreateSelectItems(plainSelect);
            // Checking a first column replaces a lone * item; for example, SELECT * becomes SELECT
            // t.id rather than SELECT *, t.id.
            if (selectItems.size() == 1 && selectItems.get(0) instanceof AllColumns) {
                selectItems.clear();
            }

            ERDEntity erdEntity = part.getEntity();
            Table table = VQBUtils.getTableFromEntity(erdEntity);

            // The column is qualified by the table VQBUtils derives from the entity, and its name
            // is quoted as the data source requires.
            selectItem = new SelectExpressionItem(new Column(table, DBUtils.getQuotedIdentifier(part.getAttribute().getObject())));
            selectItems.add(selectItem);

            part.getAttribute().setUserData(selectItem);
        }
    }
}
