/*
 * Marks the diagram commands that change the builder's query, as opposed to layout-only commands.
 */
package com.renritor.ee.vqb.ui.commands;

public interface VQBDiagramCommand {
}
