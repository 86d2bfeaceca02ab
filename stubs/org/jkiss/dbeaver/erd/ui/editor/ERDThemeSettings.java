// Stand-in for the host: diagram colors.
package org.jkiss.dbeaver.erd.ui.editor;

import org.eclipse.swt.graphics.Color;

public class ERDThemeSettings {

    public static final ERDThemeSettings instance = new ERDThemeSettings();

    public final Color linesForeground = new Color(96, 96, 128);
}
