/*
 * The builder palette's selection tool: GEF's selection tool, under which a click on a column's
 * check box, a drag of a column onto another table's column and a double-click reach the query
 * builder's parts and policies.
 */
package com.renritor.ee.vqb.ui.editor;

import org.eclipse.gef.tools.SelectionTool;

public class VQBSelectionTool extends SelectionTool {
}
