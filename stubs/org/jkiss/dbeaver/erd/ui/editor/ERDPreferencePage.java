// Stand-in for the host: the diagram preference page (check boxes, kept by the page only).
package org.jkiss.dbeaver.erd.ui.editor;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class ERDPreferencePage extends PreferencePage {

    @Override
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        createGroup(composite, "General", "Open diagram on startup", "Show grid");
        if (hasContentGroup()) {
            createGroup(composite, "Content", "Show views", "Show partitions");
        }
        if (hasColorPrefGroup()) {
            createGroup(composite, "Colors", "Use theme colors", "Gradient fill");
        }
        if (hasVisibilityGroup()) {
            createGroup(composite, "Visibility", "Show attribute types", "Show comments");
        }
        return composite;
    }

    private static void createGroup(Composite parent, String title, String... options) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title);
        group.setLayout(new GridLayout(1, false));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        for (String option : options) {
            new Button(group, SWT.CHECK).setText(option);
        }
    }

    protected boolean hasContentGroup() {
        return true;
    }

    protected boolean hasColorPrefGroup() {
        return true;
    }

    protected boolean hasVisibilityGroup() {
        return true;
    }
}
