/*
 * Localized UI strings for the query builder, loaded by Eclipse NLS. When the class is first
 * loaded, the static initializer reads the resource bundle named by BUNDLE_NAME. It assigns each
 * public static String field the value of the key with exactly the same name. Callers read the
 * fields directly as plain statics. Renaming a field without renaming its key leaves that field
 * holding NLS's missing-message text instead of a translation.
 */
package com.renritor.ee.vqb.internal.ui;

import org.eclipse.osgi.util.NLS;

public class VQBMessages extends NLS {

    /**
     * Base name of the properties bundle; NLS looks up locale-specific variants of it through this
     * class's class loader.
     */
    private static final String BUNDLE_NAME = "com.renritor.ee.vqb.internal.ui.VQBResources"; //$NON-NLS-1$

    /**
     * Each field must stay public, static and non-final so NLS can assign it reflectively; a field
     * with no matching bundle key gets NLS's missing-message text rather than staying null.
     */
    public static String query_builder_create_error_title;

    public static String query_builder_sql_preview_error;

    public static String query_builder_parse_error_title;

    public static String query_builder_expression_parse_error;

    public static String query_builder_title;

    public static String query_builder_no_active_data_source;

    public static String query_builder_diagram_load_error;

    /**
     * Title shown with query_builder_wrong_connection in the error dialog raised by
     * QueryTableAddCommand.
     */
    public static String query_builder_wrong_connection_title;

    /**
     * Used as an NLS.bind pattern with two arguments: first the dropped entity's data source name,
     * then the query's data source name.
     */
    public static String query_builder_wrong_connection;

    /**
     * Title and message (next field) of the error shown when a table already in the diagram is
     * added again while the always-alias preference is off.
     */
    public static String query_builder_duplicate_table_title;

    public static String query_builder_duplicate_table;

    public static String query_builder_query_parse_error_title;

    public static String query_builder_query_parse_error;

    public static String query_builder_query_error_title;

    public static String query_builder_query_error;

    public static String query_builder_add_condition_error_title;

    public static String query_builder_add_condition_error;

    public static String query_builder_remove_condition_error_title;

    public static String query_builder_remove_condition_error;

    public static String query_builder_left_expression_error;

    public static String query_builder_expression_operation_error;

    public static String query_builder_right_expression_error;

    public static String query_builder_join_condition_error_title;

    public static String query_builder_no_plain_select;

    public static String query_builder_no_parent_join;

    public static String panel_properties_add_alias_name;

    public static String panel_properties_add_alias_description;

    public static String panel_properties_use_fully_qualified_name;

    public static String panel_properties_use_fully_qualified_description;

    public static String panel_properties_auto_create_joins_name;

    public static String panel_properties_auto_create_joins_description;

    public static String panel_properties_auto_save_query_name;

    public static String panel_properties_auto_save_query_description;

    public static String editor_part_query_confirm_action_question_unsaved_changes;

    public static String query_builder_handler_execute_confirmation_dialog_title;

    public static String query_builder_handler_execute_confirmation_dialog_message;

    public static String query_builder_handler_execute_confirmation_dialog_toggle_message;

    public static String editor_panel_select_items_column_item_position_description;

    public static String editor_panel_select_items_columns_expression_name;

    public static String editor_panel_select_items_columns_expression_description;

    public static String editor_panel_select_items_columns_alias_name;

    public static String editor_panel_select_items_columns_alias_description;

    public static String editor_panel_select_items_columns_grouping_name;

    public static String editor_panel_select_items_columns_grouping_description;

    public static String editor_panel_select_items_columns_function_name;

    public static String editor_panel_select_items_columns_function_description;

    public static String editor_panel_select_items_action_add_column;

    public static String editor_panel_select_items_action_remove;

    public static String editor_panel_select_items_action_group_all;

    public static String editor_panel_select_items_action_group_none;

    public static String editor_panel_select_items_action_move_up;

    public static String editor_panel_select_items_action_move_down;

    public static String editor_panel_order_by_columns_element_position;

    public static String editor_panel_order_by_columns_expression_name;

    public static String editor_panel_order_by_columns_expression_description;

    public static String editor_panel_order_by_columns_order;

    public static String editor_panel_order_by_action_add_column;

    public static String editor_panel_order_by_action_move_up;

    public static String editor_panel_order_by_action_move_down;

    public static String editor_panel_joins_columns_join_conditions_name;

    public static String editor_panel_joins_columns_join_conditions_description;

    public static String editor_panel_joins_columns_join_type_name;

    public static String editor_panel_joins_columns_from_name;

    public static String editor_panel_joins_columns_join_type_description;

    public static String editor_panel_joins_columns_alias_name;

    public static String editor_panel_joins_columns_alias_description;

    public static String editor_panel_joins_select_all_rows_from_right_table;

    public static String editor_panel_joins_select_all_rows_from_left_table;

    public static String editor_panel_joins_move_error_title;

    public static String editor_panel_joins_move_error_message;

    public static String editor_panel_condition_columns_left_operand_name;

    public static String editor_panel_condition_columns_left_operand_description;

    public static String editor_panel_condition_columns_operation_name;

    public static String editor_panel_condition_columns_right_operand_name;

    public static String editor_panel_condition_columns_right_operand_description;

    public static String editor_panel_condition_action_add_column;

    public static String editor_panel_condition_action_remove;

    public static String editor_control_action_configuration;

    public static String vqb_accessibility_table_part;

    public static String vqb_accessibility_join_part;

    public static String vqb_accessibility_association_part_attribute;

    public static String vqb_accessibility_join_attributes;

    /**
     * Label of HideUnusedColumnsAction, which reads it once in its constructor, so only actions
     * created afterwards see a changed value.
     */
    public static String action_hide_unused_columns;

    /**
     * Message fields must stay without initializers: a field initializer placed after the static
     * block would run later and overwrite the loaded value.
     */
    public static String query_builder_confirm_title;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, VQBMessages.class);
    }

}
