/*
 * Adds a parameter picker to a caller's list of GUI objects and later reads the chosen parameter
 * names back from it. isSeqGeq picks the branch on each call: when the application name contains
 * "seqgeq" the picker is a ParameterSelectionPanel built from the parameter-set manager, otherwise
 * it is a JList of parameterNames. The parameterNames field is shared: whatever it holds when a
 * picker is built becomes the preselection and is then cleared, and the read methods refill it. On
 * the non-SeqGeq path addParameterSelector must run before getParametersFromSelector, because the
 * read uses the JList stored by the add.
 */
package logic;

import com.flowjo.lib.parameters.ParameterSelectionPanel;
import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.xml.SElement;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class AgnosticParameterSelector {
    SElement fcmlElement;

    List<String> parameterNames = new ArrayList<>();

    public AgnosticParameterSelector(SElement fcmlElement){
        this.fcmlElement = fcmlElement;

    }

    public List<Object> addParameterSelector(List<Object> guiObjects){
        if(isSeqGeq()) {
            return addSeqGeqParameterSelector(guiObjects);
        }else{
            return addFlowJoParameterSelector(guiObjects);
        }
    }

    /**
     * Set only by addFlowJoParameterSelector and read by getParametersFromSelector; it stays null
     * until the first add.
     */
    JList parameterSelectorFlowJo = null;
    public List<Object> addFlowJoParameterSelector(List<Object> guiObjects){
        DefaultListModel dlm = new DefaultListModel();
        for (int i = 0; i < parameterNames.size(); i++){
            dlm.add(i, parameterNames.get(i));
        }
        parameterSelectorFlowJo = new JList<>(dlm);
        JScrollPane scrollableList = new JScrollPane(parameterSelectorFlowJo);
        // Selects every row, so with three names the indices are {0, 1, 2} and all start chosen.
        int[] vals = new int[parameterSelectorFlowJo.getModel().getSize()];
        for (int i = 0; i < vals.length; i++){
            vals[i] = i;
        }
        parameterSelectorFlowJo.setSelectedIndices(vals);
        // As in the SeqGeq selector, the names only preset the list; reads start empty.
        parameterNames.clear();
        guiObjects.add(scrollableList);
        return guiObjects;
    }

    public List<Object> addSeqGeqParameterSelector(List<Object> guiObjects){
        ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(fcmlElement);
        if(mgr == null){
            System.out.println("Parameter manager interface is null");
            // The caller gets null instead of its list when no manager is found, and nothing is
            // added.
            return null;
        }
        ParameterSelectionPanel pane = new ParameterSelectionPanel( mgr, ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true);
        Dimension dim = new Dimension(300, 300);
        pane.setMaximumSize(dim);
        pane.setMinimumSize(dim);
        pane.setPreferredSize(dim);
        pane.setSelectedParameters(parameterNames);
        parameterNames.clear();
        guiObjects.add(pane);
        return guiObjects;
    }

    public List<String> getParametersFromSelector(List<Object> guiObjects){
        if(isSeqGeq()) {
            return getParametersSeqGeq(guiObjects);
        }else{
            parameterSelectorFlowJo.getSelectedValuesList().forEach(params ->{
                // Text before the colon is kept minus one more character, so "CD4 :FITC" has the
                // colon at index 4 and yields substring(0, 3), which is "CD4".
                if(params.toString().contains(":")){
                    parameterNames.add(params.toString().substring(0, params.toString().indexOf(":") - 1));
                }else{
                    parameterNames.add(params.toString());
                }
            });
        }
        return parameterNames;
    }

    /**
     * Uses the first ParameterSelectionPanel in the list and replaces parameterNames with the list
     * from getAllParameters. It adds CellId if absent and removes one SampleID entry. Returns null
     * when the list holds no such panel.
     */
    public List<String> getParametersSeqGeq(List<Object> guiObjects){
        for (Object object :guiObjects) {
            if(object instanceof ParameterSelectionPanel){
                parameterNames.clear();
                ParameterSelectionPanel pane = (ParameterSelectionPanel) object;
                parameterNames = pane.getAllParameters();
                if(!parameterNames.contains("CellId")){
                    parameterNames.add("CellId");
                }
                if(parameterNames.contains("SampleID")){
                    parameterNames.remove("SampleID");
                }
                return parameterNames;
            }
        }
        return null;
    }

    public static boolean isSeqGeq(){

        return (FJApplication.getInstance() != null &&
                FJApplication.getInstance().getAppName() != null &&
                FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq"));
    }
}
