// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.flowjo.lib.parameters;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/** A panel listing the manager's parameter names for the user to pick from. */
public class ParameterSelectionPanel extends JPanel {
    public enum eParameterSelectionMode { WithSetsAndParameters, JustParameters }

    private final JList<String> list;

    public ParameterSelectionPanel(ParameterSetMgrInterface mgr, eParameterSelectionMode mode, boolean multiple,
                                   boolean showSearch, boolean showCounts, boolean showSets) {
        super(new BorderLayout());
        DefaultListModel<String> model = new DefaultListModel<>();
        mgr.getParameterNames().forEach(model::addElement);
        list = new JList<>(model);
        list.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    public JList<String> getList() {
        return list;
    }

    public void setSelectedParameters(List<String> names) {
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (names.contains(list.getModel().getElementAt(i))) {
                idx.add(i);
            }
        }
        list.setSelectedIndices(idx.stream().mapToInt(Integer::intValue).toArray());
    }

    public List<String> getParameterSelection() {
        return new ArrayList<>(list.getSelectedValuesList());
    }

    /** Every parameter the panel lists, in a new list. */
    public List<String> getAllParameters() {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            all.add(list.getModel().getElementAt(i));
        }
        return all;
    }
}
