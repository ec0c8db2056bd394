package logic;

import com.flowjo.commonplatform.discovery.dimensionalityreduction.AbstractDimensionalityReductionPanel;
import com.flowjo.commonplatform.discovery.dimensionalityreduction.GeneralDRPanel;
import com.flowjo.commonplatform.discovery.dimensionalityreduction.TSNEPanel;
import com.flowjo.commonplatform.discovery.dimensionalityreduction.TextValidator;
import com.flowjo.lib.parameters.ParameterSelectionPanel;
import com.treestar.lib.gui.FJButton;
import com.treestar.lib.gui.FJDialog;
import com.treestar.lib.gui.FJFrame;
import com.treestar.lib.gui.FJXTaskPane;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.actions.FJAction;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.panels.FJPanel;
import com.treestar.lib.gui.swing.FJComboBox;
import com.treestar.lib.gui.swing.FJCommandButton;
import com.treestar.lib.i18n.FJMessage;

import ij.gui.Line;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.pushingpixels.flamingo.api.common.RichTooltip;

/**
 * Static holder for one kNN setting: the value lives as text in knnLabel and is copied into
 * knnField when the dialog opens and back when Save is pressed.
 */
public class AdvancedOptionsUtil {

	// For better visual looking GUI
	public static float LabelsNValuesAlignment = 3.5f;

	private List<String> parameterNames = new ArrayList<>();

	/*
	 * 
	 * Advanced Settings
	 * 
	 */

	private int knn = DEFAULT_KNN;
	/**
	 * Bounds for knnField and for the range label shown next to it; the field accepts only
	 * integers from 2 to 500, and starts at 15.
	 */
	private static int MIN_KNN = 2;
	private static int MAX_KNN = 500;
	private static int DEFAULT_KNN = 15;
	public static final String knnToolTip = "Choose the Seurat object to load as a reference.";
	public static final String knnLabelInfo = "Choose Object:";
	private ParameterSelectionPanel pane = null;

	public static RangedDoubleTextField knnField = AbstractDimensionalityReductionPanel
			.createRangedIntegerTextField(MIN_KNN, MAX_KNN, DEFAULT_KNN);

	// Swing Components
	private static FJXTaskPane advancedSettingsTaskPanel = new FJXTaskPane(null);
	private static FJAction advancedTSneSettingsCommandAction;
	private static final String AppropriateLabelSpacing = "";
	public static FJLabel knnFieldLabel = new FJLabel(knnLabelInfo);// k-nearest-neighbor

	/**
	 * Holds the last saved kNN value as text; setAdvancedSettingsDialogFields reads it to fill the
	 * field, so its text must stay a number in range.
	 */
	public static FJLabel knnLabel = new FJLabel("" + DEFAULT_KNN);

	private static FJButton cancelButton = new FJButton("Cancel");
	private static FJButton saveButton = new FJButton("Save");
	static Dimension gapComponentDimension = new Dimension(10, 10);
	int totalEvents = 10000;

	private static FJComboBox knnCombo;
	private static FJAction advancedSettingsCommandAction;

	/**
	 * Builds the collapsed task panel and returns the button that opens the modal settings dialog.
	 * Each call reassigns the shared action and adds knnFieldLabel and knnLabel to a new panel.
	 */
	public static FJCommandButton theButton() {// Button which will trigger advancedSettings dialog

		advancedSettingsTaskPanel.setLayout(new BorderLayout());
		FJPanel advancedSettingsDisplayPanel = new FJPanel(); // Shows only
																										// label and
																										// value
		advancedSettingsDisplayPanel.setLayout(new GridLayout(-1, 2));
		// Set JLabels headings for main Advanced Settings panel
		setAdvancedPanelLabelHeadings();

		// Inner class
		advancedSettingsCommandAction = new FJAction() {
			private static final long serialVersionUID = 7777777L;

			public void doAction(ActionEvent e) {

				// Set our dialog

				FJFrame frame = new FJFrame();
				// Modal, so setVisible below blocks until the dialog is disposed by Save, Cancel
				// or the close box.
				FJDialog advancedDialog = new FJDialog(frame, true);
				advancedDialog.setPreferredSize(null);
				// Closing is handled by the listener below so the window box and Cancel take the
				// same path through cancelDialog.
				advancedDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				advancedDialog.addWindowListener(new WindowAdapter() {

					public void windowClosing(WindowEvent e) {
						FJDialog dialog = (FJDialog) e.getSource();
						cancelDialog(dialog);
					}
				});

				// Setting up dialog's layout

				Container container = advancedDialog.getContentPane();
				container.setLayout(new GridLayout(2, 4));

				// set the labels for headings
				setAdvancedPanelLabelHeadings();

				// Set value ranges label for JTextFields
				String startParenthesis = "(";
				String endParenthesis = ")";
				String hyphen = " - ";
				FJLabel knnRangeLabel = new FJLabel(
						startParenthesis + MIN_KNN + hyphen + MAX_KNN + endParenthesis);

				// Set up Listeners
				setAdvancedSettingActions(advancedDialog);
				// setup Values for this Dialog
				setAdvancedSettingsDialogFields();

				// Set tooltips for JTextfields
				setTooltip(knnToolTip, knnField, knnField, knnRangeLabel);

				// Lay out the input fields
				FJPanel inputsPanel = new FJPanel();
				inputsPanel.setLayout(new GridLayout(-1, 2));
				HBox knnBox = new HBox(knnField, knnRangeLabel, Box.createHorizontalGlue());
				knnField.setAlignmentX(LabelsNValuesAlignment);
				knnBox.setAlignmentX(LabelsNValuesAlignment);
				knnLabel.setAlignmentX(LabelsNValuesAlignment);
				cancelButton.setAlignmentX(JComponent.LEFT_ALIGNMENT);
				saveButton.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
				HBox controlButtonsBox = new HBox(Box.createRigidArea(gapComponentDimension),
						Box.createRigidArea(gapComponentDimension), Box.createHorizontalGlue(),
						Box.createHorizontalGlue(), Box.createHorizontalGlue(), cancelButton, saveButton,
						Box.createRigidArea(gapComponentDimension));
				inputsPanel.add(knnFieldLabel);
				inputsPanel.add(knnBox);

				FJLabel emptyLabel = new FJLabel("");
				// Adding the same component twice only moves it, so this leaves one filler cell,
				// not two.
				inputsPanel.add(emptyLabel);
				inputsPanel.add(emptyLabel);

				// set up our layout

				container.add(inputsPanel, BorderLayout.NORTH);
				container.add(controlButtonsBox, BorderLayout.SOUTH);

				// Modify Dialog features

				advancedDialog.setContentPane(container);
				advancedDialog.setResizable(true);
				advancedDialog.setTitle("Adjust Advanced Options");
				advancedDialog.pack();
				// Centres horizontally on the screen width, offset by half of Line.getWidth(); the
				// top edge sits at mid-height, so the dialog appears in the lower half.
				advancedDialog.setLocation(
						Toolkit.getDefaultToolkit().getScreenSize().width / 2 - Line.getWidth() / 2,
						Toolkit.getDefaultToolkit().getScreenSize().height / 2);

				// Show the dialog
				advancedDialog.setVisible(true);
				frame.dispose();

			}
		};

		// The spaces pad the button text so the button is wider than the bare label.
		advancedSettingsCommandAction.setName("   MultiModal Analysis   ");

		FJCommandButton changeAdvancedSettingsButton = GuiFactory.makeCommandButton(advancedSettingsCommandAction);

		FJPanel buttonPane = new FJPanel();
		buttonPane.add(changeAdvancedSettingsButton);
		changeAdvancedSettingsButton.setActionRichTooltip(
				new RichTooltip("Edit MultiModal Analysis Settings", "Advanced MultiModal Analysis Options"));

		// Show the Heading display of selected values in modeling dialog
		knnField.setAlignmentX(LabelsNValuesAlignment);
		knnLabel.setAlignmentX(LabelsNValuesAlignment);
		changeAdvancedSettingsButton.setAlignmentX(LabelsNValuesAlignment);
		advancedSettingsDisplayPanel.add(knnFieldLabel);
		advancedSettingsDisplayPanel.add(knnLabel);

		FJLabel emptyLabel = new FJLabel();

		advancedSettingsDisplayPanel.add(emptyLabel);
		// As in the dialog, the second add of the same label has no extra effect.
		advancedSettingsDisplayPanel.add(emptyLabel);

		HBox initializationBox = new HBox(Box.createHorizontalGlue(), changeAdvancedSettingsButton,
				Box.createHorizontalGlue());

		advancedSettingsTaskPanel.add(advancedSettingsDisplayPanel, BorderLayout.NORTH);
		advancedSettingsTaskPanel.add(initializationBox, BorderLayout.SOUTH);

		// Starts folded so only the heading shows until the user expands it.
		advancedSettingsTaskPanel.setCollapsed(true);

		setTooltips();

		return changeAdvancedSettingsButton;
	}

	/**
	 * Instance method, not static, so it is not a program entry point; it builds a standalone grid
	 * demo window unrelated to the kNN settings.
	 */
	public void main(String[] args) {

		// Create and set up the window.
		JFrame frame = new JFrame("Colored Trails");

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		JPanel firstPanel = new JPanel(new GridLayout(4, 4));
		firstPanel.setPreferredSize(new Dimension(400, 400));

		for (int i = 1; i <= 4; i++) {
			for (int j = 1; j <= 4; j++)
				firstPanel.add(new JButton());
		}

		JPanel firstGluePanel = new JPanel(new BorderLayout());
		firstGluePanel.add(firstPanel, BorderLayout.WEST);
		// create some glue between the panels when the window is resized
		firstGluePanel.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
		firstGluePanel.add(Box.createVerticalGlue(), BorderLayout.SOUTH);

		JPanel secondPanel = new JPanel(new GridLayout(13, 5));
		secondPanel.setPreferredSize(new Dimension(200, 520));
		for (int i = 1; i <= 5; i++) {
			for (int j = 1; j <= 13; j++)
				secondPanel.add(new JButton());
		}

		JPanel secondGluePanel = new JPanel(new BorderLayout());
		secondGluePanel.add(secondPanel, BorderLayout.WEST);
		// create some glue between the panels when the window is resized
		secondGluePanel.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
		secondGluePanel.add(Box.createVerticalGlue(), BorderLayout.SOUTH);

		mainPanel.add(firstGluePanel);
		mainPanel.add(secondGluePanel);

		frame.getContentPane().add(mainPanel);

		// Display the window.
		frame.pack();
		frame.setVisible(true);
	}

	/*
	 * 
	 * Set label's text for display
	 * 
	 */

	private static void setLabelsHorizontalAlignment(int alignment, FJLabel... labels) {

		for (FJLabel label : labels) {
			label.setHorizontalAlignment(alignment);
		}

	}

	/**
	 * Replaces the heading label with a fresh object, so each panel gets one of its own; knnLabel,
	 * which holds the saved value, is kept.
	 */
	public static void setAdvancedPanelLabelHeadings() {

		knnFieldLabel = new FJLabel(knnLabelInfo);

		// Will set to right justified
		setLabelsHorizontalAlignment(JLabel.RIGHT, knnFieldLabel);
	}

	/*
	 * 
	 * Set up fields and listeners for saving info
	 * 
	 */

	public static void cancelDialog(FJDialog dialog) {// Callback function

		dialog.dispose();

	}

	// Adds tooltip to all given components
	private static void setTooltip(String toolTipText, JComponent... components) {

		for (JComponent component : components) {
			component.setToolTipText(toolTipText);
		}
	}

	public static void setTooltips() {

		// knnField is listed twice; the second call only sets the same text again.
		setTooltip(knnToolTip, knnLabel, knnField, knnField);
		setTooltip("Save current settings changed.", saveButton);

		setTooltip("Discard current setting changes.", cancelButton);
	}

	/*
	 * 
	 * Guard condition
	 * 
	 */

	public static String[] appendErrorMessages() {

		// The list is never filled, so the result is always an empty array and validation below
		// always passes.
		List<String> warningMessages = new ArrayList<>();
		String warningStringArray[] = new String[warningMessages.size()];
		warningMessages.toArray(warningStringArray);

		return warningStringArray;
	}

	/**
	 * Returns false and disables the play button when any warning exists; otherwise lets
	 * GeneralDRPanel decide whether play is enabled.
	 */
	public static boolean validateAllInputs() {

		String warningMessages[] = appendErrorMessages();
		boolean returnValue = true;

		if (warningMessages.length > 0) {

			TSNEPanel.showCustomWarningMessages(warningMessages, FJMessage.Type.ERROR);

			GeneralDRPanel.localPack();

			// sets play button to false.
			GeneralDRPanel.setPlayButtonEnabled(false);
			returnValue = false;

		}

		else {

			GeneralDRPanel.decidePlayButtonValidity();

		}

		return returnValue;

	}

	/*
	 * 
	 * Set listeners
	 * 
	 */

	public static void setAdvancedSettingActions(FJDialog dialog) {

		setAllAdvancedFieldsFocusListener();

		// The buttons are static: drop the listeners of an earlier opening's dialog.
		for (ActionListener old : saveButton.getActionListeners()) {
			saveButton.removeActionListener(old);
		}
		for (ActionListener old : cancelButton.getActionListeners()) {
			cancelButton.removeActionListener(old);
		}
		saveButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Copy the field into the label before validating so the label holds the value
				// just saved.
				updateValueLabels();

				// Send Warning message
				validateAllInputs();

				dialog.dispose();
			}
		});

		// Cancel Button clicked on the Advanced dialog
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				cancelDialog(dialog);
			}
		});

	}

	private static void setAllAdvancedFieldsFocusListener() {

		TextValidator validator = new TextValidator();
		// The validator of an earlier opening is removed, so knnField keeps one.
		for (FocusListener old : knnField.getFocusListeners()) {
			if (old instanceof TextValidator) {
				knnField.removeFocusListener(old);
			}
		}
		knnField.addFocusListener(validator);

	}

	private boolean isNull(Object object) {

		if (object == null) {

			return true;
		}
		return false;
	}

	public static void updateValueLabels() {

		// The saved value is whatever text the field shows; no range check happens here.
		knnLabel.setText(knnField.getText());

	}

	public static void setAdvancedSettingsDialogFields() {

		knnField.setText(knnLabel.getText());

	}

}
