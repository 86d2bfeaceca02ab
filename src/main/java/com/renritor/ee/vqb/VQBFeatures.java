/*
 * Feature markers for opening the query builder and adding entities or joins; commands call use()
 * on them.
 */
package com.renritor.ee.vqb;

import org.jkiss.dbeaver.model.runtime.features.DBRFeature;

public interface VQBFeatures {
    DBRFeature VQB_OPEN = new DBRFeature("VQB_OPEN");

    DBRFeature VQB_ADD_ENTITY = new DBRFeature("VQB_ADD_ENTITY");

    DBRFeature VQB_ADD_JOIN = new DBRFeature("VQB_ADD_JOIN");
}
