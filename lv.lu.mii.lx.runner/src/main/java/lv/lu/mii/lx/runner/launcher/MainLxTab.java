/*
 * Provides the main tab of a launch configuration dialog. The tab chooses an implementation (EMF
 * or JGralab), a transformation jar, and the models and metamodels it runs on, and stores them as
 * launch configuration attributes. createControl builds the widgets once, initializeFrom copies
 * attributes into them, performApply copies them back, and isValid checks the current state. One
 * WidgetListener receives text, button and table selection events and routes them by source widget
 * to browse dialogs, add and remove handlers, and dirty marking. Each list-valued input pairs a
 * Text with a Table and Add/Remove buttons, and Add is enabled only when the text names an
 * acceptable file not yet listed.
 */
package lv.lu.mii.lx.runner.launcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import lv.lu.mii.lx.runner.LxRunnerPluginConstants;
import lv.lu.mii.lx.runner.LxRunnerPluginUtil;
import lv.lu.mii.lx.runner.Messages;
import lv.lu.mii.lx.ui.LxPlugin;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Tab within the Run->Open-Run do dialog.
 * 
 */
public class MainLxTab extends AbstractLaunchConfigurationTab {

	/**
	 * Extensions of installed model-to-model-transformations
	 */
	private static final String[] TRANSFORMATION_EXTENSIONS = new String[] { "*.jar" };

	/**
	 * Extensions of JGraLab Metamodels
	 */
	private static final String[] JGRALAB_METAMODEL_EXTENSIONS = new String[] { "*.jar" };

	/**
	 * Extensions of EMF Models
	 */
	private static final String[] EMF_MODEL_EXTENSIONS = new String[] { "*.*" };

	/**
	 * Extensions of JGraLab Models
	 */
	private static final String[] JGRALAB_MODEL_EXTENSIONS = new String[] { "*.*" };

	/**
	 * Extensions of EMF Metamodels
	 */
	private static final String[] EMF_METAMODEL_EXTENSIONS = new String[] { "*.ecore" };

	// Transformation selection

	private Text transformationInput;

	/**
	 * Browse buttons for the transformation. Each opens a dialog that writes the chosen path into
	 * transformationInput, and that text change then goes through modifyText like a typed edit.
	 */
	private Button transformationFromWorkspaceButton;
	private Button transformationFromFilesystemButton;
	private Button transformationFromRegistryButton;
	
	//-------------------------------------------------------------
	//-- EMF Input
	//-------------------------------------------------------------

	private Text emfSourceMetamodelInput;
	/**
	 * Path inputs whose text the matching Add button copies into a table as a new row; selecting a
	 * table row copies that row's text back into the input.
	 */
	private Text emfIntermediateMetamodelInput;
	private Text emfTargetMetamodelInput;

	/**
	 * JGralab metamodel path input. Unlike the EMF metamodel inputs it has no registry button and
	 * no use-provided check, and performApply writes its table on every apply.
	 */
	private Text jGralabMetamodelInput;

	private Button jGralabMetamodelFromWorkspaceButton;

	private Button emfSourceMetamodelFromWorkspaceButton;
	private Button emfIntermediateMetamodelFromWorkspaceButton;
	private Button emfTargetMetamodelFromWorkspaceButton;
	
	private Button emfModelFromWorkspaceButton;

	private Button emfSourceMetamodelFromFilesystemButton;
	private Button emfIntermediateMetamodelFromFilesystemButton;
	private Button emfTargetMetamodelFromFilesystemButton;
	private Button jGralabMetamodelFromFilesystemButton;

	/**
	 * Registry buttons are created disabled, and nothing in this tab enables them.
	 */
	private Button emfSourceMetamodelFromRegistryButton;
	private Button emfIntermediateMetamodelFromRegistryButton;
	private Button emfTargetMetamodelFromRegistryButton;

	/**
	 * Add buttons start disabled; validateEMFButtons enables each one when its input names an
	 * acceptable file that its table does not already hold.
	 */
	private Button emfSourceMetamodelAddButton;
	private Button emfIntermediateMetamodelAddButton;
	private Button emfTargetMetamodelAddButton;
	private Button jGralabMetamodelAddButton;

	/**
	 * Unlike the metamodel inputs, the model path may name a file that does not exist yet; only
	 * its parent folder has to exist.
	 */
	private Text emfModelInput;
	private Button emfModelAddButton;
	private Button emfModelRemoveButton;

	private Button emfModelFromFilesystemButton;
	private Button emfModelFromRegistryButton;
	
	/**
	 * Remove buttons are enabled only while their table has a selection, which
	 * handleTableSelectionChaged tracks.
	 */
	private Button emfSourceMetamodelRemoveButton;
	private Button emfIntermediateMetamodelRemoveButton;
	private Button emfTargetMetamodelRemoveButton;
	private Button jGralabMetamodelRemoveButton;
	
	

	/**
	 * The shared widget listener.
	 */
	private WidgetListener widgetListener = new WidgetListener();

	/**
	 * Whether the tab is actually initializing.
	 */
	private boolean initializing;

	/**
	 * The row texts of each table form the list attribute that performApply stores. Rows are kept
	 * exactly as entered, so they may hold variable expressions that are expanded only during
	 * validation.
	 */
	private Table emfSourceMetamodelTable;

	private Table emfIntermediateMetamodelTable;

	private Table emfTargetMetamodelTable;

	private Table jGralabMetamodelTable;

	/**
	 * For an EMF configuration this table must hold at least one row, or isValid fails through
	 * validateAtLeastOneModel.
	 */
	private Table emfModelTable;

	/**
	 * Implementation radio buttons, each enabled only when its runtime bundle is installed.
	 * performApply stores JGRALAB only when jGralabTTButton is selected and EMF in every other
	 * case.
	 */
	private Button emfTTButton;

	private Button jGralabTTButton;

	private Group jGralabMetamodelGroup;

	/**
	 * Single JGralab model path, stored as one string attribute rather than through a table.
	 */
	private Text jGralabModelInput;

	/**
	 * Keeps either jGralabDetailsRootContainer or emfDetailsRootContainer visible in
	 * detailsContainer. handleImplementationChanged picks the top control, and until it first runs
	 * no top control is set.
	 */
	private StackLayout stacker;

	private Composite jGralabDetailsRootContainer;

	private Composite emfDetailsRootContainer;

	private Composite detailsContainer;

	private Button jGralabModelFromWorkspaceButton;

	private Button jGralabModelFromFilesystemButton;

	private Button jGralabModelFromRegistryButton;

	/**
	 * When the transformation jar has no metamodels entry, updateIntermediateMetamodelCheck
	 * disables this box and forces it on, so isValid then requires intermediate metamodels.
	 */
	private Button emfIntermediateMetamodelCheck;

	/**
	 * The source and target checks decide whether their tables are stored and validated at all;
	 * when unchecked, performApply removes the attribute.
	 */
	private Button emfSourceMetamodelCheck;

	private Button emfTargetMetamodelCheck;

	/**
	 * Builds the whole tab inside a ScrolledComposite: the implementation radios, the
	 * transformation picker, and then a stacked details area. That area holds the JGralab panel,
	 * with metamodel and model groups side by side, and the EMF panel, a tab folder of model,
	 * source, intermediate and target metamodel pages. Every interactive widget registers the
	 * shared widgetListener, so a new widget also needs a branch there.
	 */
	public void createControl(Composite parent) {
		ScrolledComposite scrollContainer = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scrollContainer.setExpandHorizontal(true);
		scrollContainer.setExpandVertical(true);
		Composite rootContainer = new Composite(scrollContainer,SWT.NONE);
		rootContainer.setLayout(new GridLayout(1, true));

		scrollContainer.setContent(rootContainer);
		this.setControl(scrollContainer);

		// Below 600 by 350 pixels the content stops shrinking and scroll bars appear instead.
		scrollContainer.setMinSize(600, 350);

		Group transformationTypeGroup = new Group(rootContainer, SWT.NONE);
		transformationTypeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		transformationTypeGroup.setLayout(new GridLayout(1, false));
		transformationTypeGroup.setText("Transformation Implementation");

		createTransformationTypeGroup(transformationTypeGroup);

		Group transformationGroup = new Group(rootContainer, SWT.NONE);
		transformationGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		transformationGroup.setLayout(new GridLayout(1, false));
		transformationGroup.setText(Messages.MainLxTab_TransformationSelection);

		createTransformationGroup(transformationGroup);
		
		// Both detail panels are children of this one composite; the StackLayout lays them in the
		// same space and shows only its topControl.
		detailsContainer = new Composite(rootContainer, SWT.NONE);
		stacker = new StackLayout();
		detailsContainer.setLayout(stacker);
		detailsContainer.setLayoutData(new GridData(GridData.FILL_BOTH));

		jGralabDetailsRootContainer = new Composite(detailsContainer, SWT.NONE);
		// Two equal columns place the JGralab metamodel and model groups side by side.
		jGralabDetailsRootContainer.setLayout(new GridLayout(2, true));

		jGralabMetamodelGroup = new Group(jGralabDetailsRootContainer, SWT.NONE);
		jGralabMetamodelGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		jGralabMetamodelGroup.setLayout(new GridLayout(1, false));
		jGralabMetamodelGroup.setText(Messages.MainLxTab_MetamodelSelection);

		createJGralabMetamodelGroup(jGralabMetamodelGroup);
		
		Group jGralabModelGroup = new Group(jGralabDetailsRootContainer, SWT.NONE);
		jGralabModelGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		jGralabModelGroup.setLayout(new GridLayout(1, false));
		jGralabModelGroup.setText(Messages.MainLxTab_ModelSelection);

		createJGralabModelGroup(jGralabModelGroup);
		
		emfDetailsRootContainer = new Composite(detailsContainer, SWT.NONE);
		emfDetailsRootContainer.setLayout(new GridLayout(1, true));
		
		// Pages are added in display order: models first, then the source, intermediate and target
		// metamodels.
		TabFolder metamodelTabFolder = new TabFolder(emfDetailsRootContainer, SWT.NONE);
		
		TabItem emfModelTI = new TabItem(metamodelTabFolder, SWT.NONE);
		emfModelTI.setText("Model Selection"); //$NON-NLS-1$
		Composite emfMComposite = new Composite(metamodelTabFolder, SWT.NONE);
		emfModelTI.setControl(emfMComposite);
		emfMComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		emfMComposite.setLayout(new GridLayout(1, false));
		
		createEMFModelGroup(emfMComposite);
		
		
		TabItem emfSourceMetamodelTI = new TabItem(metamodelTabFolder, SWT.NONE);
		emfSourceMetamodelTI.setText("Source Metamodel Selection"); //$NON-NLS-1$
		Composite emfSMMComposite = new Composite(metamodelTabFolder, SWT.NONE);
		emfSourceMetamodelTI.setControl(emfSMMComposite);
		emfSMMComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		emfSMMComposite.setLayout(new GridLayout(1, false));
		createEMFSourceMetamodelGroup(emfSMMComposite);
		
		TabItem emfIntermediateMetamodelTI = new TabItem(metamodelTabFolder, SWT.NONE);
		emfIntermediateMetamodelTI.setText("Intermediate Metamodel Selection"); //$NON-NLS-1$
		Composite emfIMMComposite = new Composite(metamodelTabFolder, SWT.NONE);
		emfIntermediateMetamodelTI.setControl(emfIMMComposite);
		emfIMMComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		emfIMMComposite.setLayout(new GridLayout(1, false));
		createEMFIntermediateMetamodelGroup(emfIMMComposite);
		
		TabItem emfTargetMetamodelTI = new TabItem(metamodelTabFolder, SWT.NONE);
		emfTargetMetamodelTI.setText("Target Metamodel Selection"); //$NON-NLS-1$
		Composite emfTMMComposite = new Composite(metamodelTabFolder, SWT.NONE);
		emfTargetMetamodelTI.setControl(emfTMMComposite);
		emfTMMComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		emfTMMComposite.setLayout(new GridLayout(1, false));
		createEMFTargetMetamodelGroup(emfTMMComposite);

		// Packing the parent sizes it to the preferred size of the newly built content.
		parent.pack();
	}

	public Image getImage() {
		return LxRunnerPluginConstants.ICON_LX;
	}

	public String getName() {
		return Messages.MainLxTab_Name;
	}

	/**
	 * Loads a configuration into the widgets. With no implementation attribute, EMF is chosen if
	 * its runtime bundle is installed and JGralab otherwise. A CoreException while reading is
	 * logged, and widgets already filled before the failure keep their new values.
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		// While this flag is set, modifyText ignores the setText calls made below, so loading a
		// configuration does not mark the tab dirty; the jar probe is run once, directly.
		initializing = true;
		try {
			String implS = configuration.getAttribute(LxRunnerPluginConstants.CNF_TRANSFORMATION_IMPLEMENTATION, (String) null);
			LxRunnerPluginConstants.TransformationImplementation impl = implS == null ? null : LxRunnerPluginConstants.TransformationImplementation.valueOf(implS);
			if(impl == null){
				if(Platform.getBundle("lv.lu.mii.lx.repository.emfImpl") !=null)
					impl = LxRunnerPluginConstants.TransformationImplementation.EMF;
				else
					impl = LxRunnerPluginConstants.TransformationImplementation.JGRALAB;
			}
			// The transformation must be loaded and probed before updateEMFMetamodels runs,
			// because that method reads whether the intermediate check is enabled to choose its
			// default.
			updateTransformation(configuration);
			// the intermediate check follows the loaded transformation, as when it is typed in
			updateIntermediateMetamodelCheck();
			// Setting a radio selection in code raises no selection event, so
			// handleImplementationChanged is called explicitly at the end to show the matching
			// panel.
			emfTTButton.setSelection(LxRunnerPluginConstants.TransformationImplementation.EMF == impl);
			jGralabTTButton.setSelection(LxRunnerPluginConstants.TransformationImplementation.JGRALAB == impl);
			updateEMFMetamodels(configuration);
			updateJGralabMetamodel(configuration);
			updateEMFModel(configuration);
			// A missing JGralab model attribute loads as an empty field, which isValid rejects for
			// JGralab.
			String model = configuration.getAttribute(LxRunnerPluginConstants.CNF_JGRALAB_MODEL, "");
			jGralabModelInput.setText(model);
			// This call marks the tab dirty as a side effect; the setDirty(false) after loading
			// undoes that.
			handleImplementationChanged(impl);
		} catch (CoreException e) {
			LxPlugin.log(Messages.MainLxTab_ErrorReadingConfiguration, e);
		}
		// Reached after the catch as well, so a logged CoreException still clears the flag.
		initializing = false;
		this.setDirty(false);
	}

	
	/**
	 * Refills the source, intermediate and target tables from their list attributes. Old rows are
	 * removed first so that reloading does not duplicate entries, and each use-provided check is
	 * set from whether its attribute is present.
	 */
	private void updateEMFMetamodels(ILaunchConfiguration configuration) throws CoreException {
		// A missing attribute, rather than an empty list, means the check box is off (unless the
		// intermediate check is disabled, and so forced on). This keeps "not used" distinct from
		// "used with no entries", matching performApply, which removes the attribute when the box
		// is unchecked.
		List<String> metamodels = configuration.getAttribute(LxRunnerPluginConstants.CNF_EMF_SOURCE_METAMODELS,
				(List<String>) null);
		emfSourceMetamodelTable.removeAll();
		if (metamodels != null){
			emfSourceMetamodelCheck.setSelection(true);
			for (String metamodel : metamodels) {
				TableItem ti = new TableItem(emfSourceMetamodelTable, SWT.NONE);
				ti.setText(metamodel);
			}
		} else 
			emfSourceMetamodelCheck.setSelection(false);
		
		metamodels = configuration.getAttribute(LxRunnerPluginConstants.CNF_EMF_INTERMEDIATE_METAMODELS,
				 (List<String>) null);
		emfIntermediateMetamodelTable.removeAll();
		if (metamodels != null){
			emfIntermediateMetamodelCheck.setSelection(true);
			for (String metamodel : metamodels) {
				TableItem ti = new TableItem(emfIntermediateMetamodelTable, SWT.NONE);
				ti.setText(metamodel);
			}
		} else 
			// a disabled check stays forced on
			emfIntermediateMetamodelCheck.setSelection(!emfIntermediateMetamodelCheck.getEnabled());
		
		metamodels = configuration.getAttribute(LxRunnerPluginConstants.CNF_EMF_TARGET_METAMODELS,
				  (List<String>) null);
		emfTargetMetamodelTable.removeAll();
		if (metamodels != null){
			emfTargetMetamodelCheck.setSelection(true);
			for (String metamodel : metamodels) {
				TableItem ti = new TableItem(emfTargetMetamodelTable, SWT.NONE);
				ti.setText(metamodel);
			}
		}else 
			emfTargetMetamodelCheck.setSelection(false);
	}
	
	/**
	 * Refills the JGralab metamodel table. A missing attribute reads as an empty list, so unlike
	 * the EMF metamodels there is no separate off state.
	 */
	private void updateJGralabMetamodel(ILaunchConfiguration configuration) throws CoreException {
		List<String> metamodels = configuration.getAttribute(LxRunnerPluginConstants.CNF_JGRALAB_METAMODELS,
				new ArrayList<String>());
		jGralabMetamodelTable.removeAll();
		for (String metamodel : metamodels) {
			TableItem ti = new TableItem(jGralabMetamodelTable, SWT.NONE);
			ti.setText(metamodel);
		}
	}

	/**
	 * Refills the EMF model table the same way; an empty result later fails isValid for EMF.
	 */
	private void updateEMFModel(ILaunchConfiguration configuration) throws CoreException {
		List<String> models = configuration.getAttribute(LxRunnerPluginConstants.CNF_EMF_MODELS, new ArrayList<String>());
		emfModelTable.removeAll();
		for (String model : models) {
			TableItem ti = new TableItem(emfModelTable, SWT.NONE);
			ti.setText(model);
		}
	}
	
	/**
	 * Brings the panel for the given implementation to the top of the stack; any other value
	 * leaves the current top control in place. The tab is then marked dirty and the dialog is
	 * asked to revalidate.
	 */
	private void handleImplementationChanged(LxRunnerPluginConstants.TransformationImplementation impl){
		if (LxRunnerPluginConstants.TransformationImplementation.EMF == impl) {
			stacker.topControl = emfDetailsRootContainer;
		} else if (LxRunnerPluginConstants.TransformationImplementation.JGRALAB == impl) {
			stacker.topControl = jGralabDetailsRootContainer;
		}
		// Changing topControl alone does not rearrange the children; layout() makes the newly
		// chosen panel appear.
		detailsContainer.layout();
		setDirty(true);
		updateLaunchConfigurationDialog();
	}

	/**
	 * An absent transformation attribute loads as an empty field, which isValid then rejects as
	 * empty.
	 */
	private void updateTransformation(ILaunchConfiguration configuration)	throws CoreException {
		String transformation = configuration.getAttribute(LxRunnerPluginConstants.CNF_TRANSFORMATION, "");
		transformationInput.setText(transformation);
	}


	/**
	 * Copies widget state back into the working copy. Every attribute is rewritten on each call,
	 * so the table contents replace the stored lists rather than merging with them.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// With neither radio selected, this stores EMF.
		String transformationImpl = (jGralabTTButton.getSelection() ? LxRunnerPluginConstants.TransformationImplementation.JGRALAB
				: LxRunnerPluginConstants.TransformationImplementation.EMF).toString();
		configuration.setAttribute(LxRunnerPluginConstants.CNF_TRANSFORMATION_IMPLEMENTATION, transformationImpl);
		String transformation = transformationInput.getText();
		// An empty field is written as null, which removes the attribute instead of storing a
		// blank path; initializeFrom then reads it back as an empty field.
		configuration.setAttribute(LxRunnerPluginConstants.CNF_TRANSFORMATION, transformation.length() == 0 ? null : transformation);

		List<String> sourceMetamodels = new ArrayList<String>();
		// When checked, an empty table still writes an empty list, and isValid rejects that for
		// EMF.
		if(emfSourceMetamodelCheck.getSelection()){
			for(TableItem metamodel : emfSourceMetamodelTable.getItems()){
				sourceMetamodels.add(metamodel.getText());
			}
			configuration.setAttribute(LxRunnerPluginConstants.CNF_EMF_SOURCE_METAMODELS, sourceMetamodels);
		} else 
			configuration.removeAttribute(LxRunnerPluginConstants.CNF_EMF_SOURCE_METAMODELS);
		
		List<String> intermediateMetamodels = new ArrayList<String>();
		// While the intermediate check is disabled and forced on, this branch always runs.
		if(emfIntermediateMetamodelCheck.getSelection()){
			for(TableItem metamodel : emfIntermediateMetamodelTable.getItems()){
				intermediateMetamodels.add(metamodel.getText());
			}
			configuration.setAttribute(LxRunnerPluginConstants.CNF_EMF_INTERMEDIATE_METAMODELS, intermediateMetamodels);
		} else 
			configuration.removeAttribute(LxRunnerPluginConstants.CNF_EMF_INTERMEDIATE_METAMODELS);
		
		List<String> targetMetamodels = new ArrayList<String>();
		if(emfTargetMetamodelCheck.getSelection()){
			for(TableItem metamodel : emfTargetMetamodelTable.getItems()){
				targetMetamodels.add(metamodel.getText());
			}
			configuration.setAttribute(LxRunnerPluginConstants.CNF_EMF_TARGET_METAMODELS, targetMetamodels);
		} else
			configuration.removeAttribute(LxRunnerPluginConstants.CNF_EMF_TARGET_METAMODELS);
		
		// JGralab metamodels and EMF models have no check box, so they are written on every apply,
		// empty lists included.
		List<String> jgralabMetamodels = new ArrayList<String>();
		for(TableItem metamodel : jGralabMetamodelTable.getItems()){
			jgralabMetamodels.add(metamodel.getText());
		}
		configuration.setAttribute(LxRunnerPluginConstants.CNF_JGRALAB_METAMODELS, jgralabMetamodels);

		List<String> models = new ArrayList<String>();
		for(TableItem model : emfModelTable.getItems()){
			models.add(model.getText());
		}
		configuration.setAttribute(LxRunnerPluginConstants.CNF_EMF_MODELS, models);

		String model = jGralabModelInput.getText();
		// Stored as a plain string, an empty one included.
		configuration.setAttribute(LxRunnerPluginConstants.CNF_JGRALAB_MODEL, model==null ? "" : model);
	}

	/**
	 * Writes nothing, so a new configuration relies on the fallbacks in initializeFrom, such as
	 * choosing the implementation by which bundle is installed.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
	}

	/**
	 * Opens a native file dialog preset with the field's current text and filtered by the given
	 * patterns. On cancel, open returns null and the field is left unchanged. A chosen absolute
	 * path is set as text and so goes through modifyText like a typed one.
	 */
	protected void handleFileLocationButtonSelected(String title, Text field, String[] extensions) {
		FileDialog fileDialog = new FileDialog(getShell(), SWT.NONE);
		fileDialog.setFileName(field.getText());
		fileDialog.setText(title);
		fileDialog.setFilterExtensions(extensions);
		String text = fileDialog.open();
		if (text != null) {
			field.setText(text);
		}
	}

	/**
	 * Lets the user pick a workspace resource from a tree filtered by the given patterns. Only the
	 * first selected result is used. Its full workspace path is wrapped in a workspace_loc
	 * variable expression, which LxRunnerPluginUtil.getValue expands during validation.
	 */
	protected void handleWorkspaceButtonSelected(String title, Text field, String[] extensions) {
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), new WorkbenchLabelProvider(),
				new WorkbenchContentProvider());
		dialog.setTitle(title);
		initializeWorkspaceDialogSettings(dialog, extensions);
		if (dialog.open() == ElementTreeSelectionDialog.OK) {
			Object[] results = dialog.getResult();
			// OK with nothing selected leaves the field untouched.
			if (results.length < 1) {
				return;
			}
			String path = ((IResource) results[0]).getFullPath().toString();
			field.setText(LxRunnerPluginUtil.newVariableExpression("workspace_loc", path));
		}
	}

	/**
	 * Installs a filter so the tree shows only files whose extension matches, plus folders that
	 * contain such a file somewhere below them, and then roots the tree at the workspace root.
	 */
	private void initializeWorkspaceDialogSettings(ElementTreeSelectionDialog dialog, final String[] allowedExtensions) {
		dialog.addFilter(new ViewerFilter() {
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// Files are matched on their extension alone, taken from the project-relative
				// path.
				if (element instanceof IFile) {
					return isFileValid(((IFile) element).getProjectRelativePath());
				}
				// A container is shown only if at least one member passes this same filter,
				// checked recursively; the search stops at the first match.
				if (element instanceof IContainer) {
					try {
						// Containers that are not accessible, such as closed projects, cannot list
						// members and are hidden.
						if (!((IContainer) element).isAccessible()) {
							return false;
						}

						IResource[] resources = ((IContainer) element).members();
						for (int i = 0; i < resources.length; i++) {
							if (select(viewer, parentElement, resources[i])) {
								return true;
							}
						}

						return false;
					} catch (CoreException e) {
						LxPlugin.log(e);
						return false;
					}
				}
				return false;
			}

			// Example: for a.jar the extension is jar. The pattern *.jar has its last dot at index
			// 1, and substring(2) gives jar, which matches. The pattern *.* gives *, which accepts
			// any extension. A file with no extension is rejected before the loop, and the
			// comparison is case-sensitive, so A.JAR does not match *.jar.
			public boolean isFileValid(IPath path) {
				String ext = path.getFileExtension();
				if (ext == null || ext.length() == 0) {
					return false;
				}
				for (String allowedExtension : allowedExtensions) {
					int dotLocation = allowedExtension.lastIndexOf(".");
					allowedExtension = allowedExtension.substring(dotLocation + 1);
					// A pattern without a dot has dotLocation -1 and never matches, whatever its
					// text.
					if (dotLocation > -1 && (ext.equals(allowedExtension) || allowedExtension.equals("*"))) {
						return true;
					}
				}
				return false;
			}
		});
		dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
	}


	/**
	 * Builds the source metamodel page: the use-provided check, a path input with workspace,
	 * external and registry buttons, and a table with Add and Remove beside it. The table spans
	 * two grid rows so that the two buttons stack to its right.
	 */
	private void createEMFSourceMetamodelGroup(Composite parent) {
		emfSourceMetamodelCheck = new Button(parent, SWT.CHECK);
		emfSourceMetamodelCheck.setText("Use provided source metamodel");
		// Starts unchecked; initializeFrom later sets the stored state.
		emfSourceMetamodelCheck.setSelection(false);
		emfSourceMetamodelCheck.addSelectionListener(widgetListener);

		emfSourceMetamodelInput = new Text(parent, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 200;
		emfSourceMetamodelInput.setLayoutData(gridData);
		emfSourceMetamodelInput.addModifyListener(widgetListener);

		Composite buttonComposite = new Composite(parent, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(3, false));
		buttonComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		emfSourceMetamodelFromWorkspaceButton = new Button(buttonComposite, SWT.NONE);
		emfSourceMetamodelFromWorkspaceButton.setText(Messages.MainLxTab_Workspace);
		emfSourceMetamodelFromWorkspaceButton.addSelectionListener(widgetListener);

		emfSourceMetamodelFromFilesystemButton = new Button(buttonComposite, SWT.NONE);
		emfSourceMetamodelFromFilesystemButton.setText(Messages.MainLxTab_External);
		emfSourceMetamodelFromFilesystemButton.addSelectionListener(widgetListener);

		emfSourceMetamodelFromRegistryButton = new Button(buttonComposite, SWT.NONE);
		emfSourceMetamodelFromRegistryButton.setText(Messages.MainLxTab_Registry);
		emfSourceMetamodelFromRegistryButton.addSelectionListener(widgetListener);
		emfSourceMetamodelFromRegistryButton.setEnabled(false);
		
		Composite tableComposite = new Composite(parent, SWT.NONE);
		tableComposite.setLayout(new GridLayout(2, false));
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		emfSourceMetamodelTable = new Table(tableComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		emfSourceMetamodelTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		emfSourceMetamodelTable.setLinesVisible(true);
		emfSourceMetamodelTable.setLayout(new TableLayout());
		emfSourceMetamodelTable.addListener(SWT.Selection, widgetListener);

		emfSourceMetamodelAddButton = new Button(tableComposite, SWT.NONE);
		emfSourceMetamodelAddButton.setText(Messages.MainLxTab_Add);
		emfSourceMetamodelAddButton.addSelectionListener(widgetListener);
		emfSourceMetamodelAddButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		emfSourceMetamodelAddButton.setEnabled(false);
		
		emfSourceMetamodelRemoveButton = new Button(tableComposite, SWT.NONE);
		emfSourceMetamodelRemoveButton.setText(Messages.MainLxTab_Remove);
		emfSourceMetamodelRemoveButton.addSelectionListener(widgetListener);
		// Remove grabs the spare vertical space while aligned to the top, which keeps both buttons
		// at the top beside the table.
		emfSourceMetamodelRemoveButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
		emfSourceMetamodelRemoveButton.setEnabled(false);
	}
	
	/**
	 * Same structure as the source page, bound to the intermediate metamodel widgets. The enabled
	 * state of its check is later driven by updateIntermediateMetamodelCheck.
	 */
	private void createEMFIntermediateMetamodelGroup(Composite parent) {
		emfIntermediateMetamodelCheck = new Button(parent, SWT.CHECK);
		emfIntermediateMetamodelCheck.setText("Use provided intermediate metamodel");
		emfIntermediateMetamodelCheck.setSelection(false);
		emfIntermediateMetamodelCheck.addSelectionListener(widgetListener);
		
		emfIntermediateMetamodelInput = new Text(parent, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 200;
		emfIntermediateMetamodelInput.setLayoutData(gridData);
		emfIntermediateMetamodelInput.addModifyListener(widgetListener);

		Composite buttonComposite = new Composite(parent, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(3, false));
		buttonComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		emfIntermediateMetamodelFromWorkspaceButton = new Button(buttonComposite, SWT.NONE);
		emfIntermediateMetamodelFromWorkspaceButton.setText(Messages.MainLxTab_Workspace);
		emfIntermediateMetamodelFromWorkspaceButton.addSelectionListener(widgetListener);

		emfIntermediateMetamodelFromFilesystemButton = new Button(buttonComposite, SWT.NONE);
		emfIntermediateMetamodelFromFilesystemButton.setText(Messages.MainLxTab_External);
		emfIntermediateMetamodelFromFilesystemButton.addSelectionListener(widgetListener);

		emfIntermediateMetamodelFromRegistryButton = new Button(buttonComposite, SWT.NONE);
		emfIntermediateMetamodelFromRegistryButton.setText(Messages.MainLxTab_Registry);
		emfIntermediateMetamodelFromRegistryButton.addSelectionListener(widgetListener);
		emfIntermediateMetamodelFromRegistryButton.setEnabled(false);
		
		Composite tableComposite = new Composite(parent, SWT.NONE);
		tableComposite.setLayout(new GridLayout(2, false));
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		emfIntermediateMetamodelTable = new Table(tableComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		emfIntermediateMetamodelTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		emfIntermediateMetamodelTable.setLinesVisible(true);
		emfIntermediateMetamodelTable.setLayout(new TableLayout());
		emfIntermediateMetamodelTable.addListener(SWT.Selection, widgetListener);

		emfIntermediateMetamodelAddButton = new Button(tableComposite, SWT.NONE);
		emfIntermediateMetamodelAddButton.setText(Messages.MainLxTab_Add);
		emfIntermediateMetamodelAddButton.addSelectionListener(widgetListener);
		emfIntermediateMetamodelAddButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		emfIntermediateMetamodelAddButton.setEnabled(false);
		
		emfIntermediateMetamodelRemoveButton = new Button(tableComposite, SWT.NONE);
		emfIntermediateMetamodelRemoveButton.setText(Messages.MainLxTab_Remove);
		emfIntermediateMetamodelRemoveButton.addSelectionListener(widgetListener);
		emfIntermediateMetamodelRemoveButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
		emfIntermediateMetamodelRemoveButton.setEnabled(false);

	}
	
	/**
	 * Same structure again, for the target metamodels.
	 */
	private void createEMFTargetMetamodelGroup(Composite parent) {
		emfTargetMetamodelCheck = new Button(parent, SWT.CHECK);
		emfTargetMetamodelCheck.setText("Use provided target metamodel");
		emfTargetMetamodelCheck.setSelection(false);
		emfTargetMetamodelCheck.addSelectionListener(widgetListener);
		
		emfTargetMetamodelInput = new Text(parent, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 200;
		emfTargetMetamodelInput.setLayoutData(gridData);
		emfTargetMetamodelInput.addModifyListener(widgetListener);

		Composite buttonComposite = new Composite(parent, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(3, false));
		buttonComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		emfTargetMetamodelFromWorkspaceButton = new Button(buttonComposite, SWT.NONE);
		emfTargetMetamodelFromWorkspaceButton.setText(Messages.MainLxTab_Workspace);
		emfTargetMetamodelFromWorkspaceButton.addSelectionListener(widgetListener);

		emfTargetMetamodelFromFilesystemButton = new Button(buttonComposite, SWT.NONE);
		emfTargetMetamodelFromFilesystemButton.setText(Messages.MainLxTab_External);
		emfTargetMetamodelFromFilesystemButton.addSelectionListener(widgetListener);

		emfTargetMetamodelFromRegistryButton = new Button(buttonComposite, SWT.NONE);
		emfTargetMetamodelFromRegistryButton.setText(Messages.MainLxTab_Registry);
		emfTargetMetamodelFromRegistryButton.addSelectionListener(widgetListener);
		emfTargetMetamodelFromRegistryButton.setEnabled(false);
		
		Composite tableComposite = new Composite(parent, SWT.NONE);
		tableComposite.setLayout(new GridLayout(2, false));
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		emfTargetMetamodelTable = new Table(tableComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		emfTargetMetamodelTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		emfTargetMetamodelTable.setLinesVisible(true);
		emfTargetMetamodelTable.setLayout(new TableLayout());
		emfTargetMetamodelTable.addListener(SWT.Selection, widgetListener);

		emfTargetMetamodelAddButton = new Button(tableComposite, SWT.NONE);
		emfTargetMetamodelAddButton.setText(Messages.MainLxTab_Add);
		emfTargetMetamodelAddButton.addSelectionListener(widgetListener);
		emfTargetMetamodelAddButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		emfTargetMetamodelAddButton.setEnabled(false);
		
		emfTargetMetamodelRemoveButton = new Button(tableComposite, SWT.NONE);
		emfTargetMetamodelRemoveButton.setText(Messages.MainLxTab_Remove);
		emfTargetMetamodelRemoveButton.addSelectionListener(widgetListener);
		emfTargetMetamodelRemoveButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
		emfTargetMetamodelRemoveButton.setEnabled(false);
	}
	
	/**
	 * JGralab metamodel group: the input, a two-column row with only workspace and external
	 * buttons, and a table with Add and Remove. Browsing and the Add check both use
	 * JGRALAB_METAMODEL_EXTENSIONS, which admits only jar files.
	 */
	private void createJGralabMetamodelGroup(Composite parent) {
		jGralabMetamodelInput = new Text(parent, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 200;
		jGralabMetamodelInput.setLayoutData(gridData);
		jGralabMetamodelInput.addModifyListener(widgetListener);

		Composite buttonComposite = new Composite(parent, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(2, false));
		buttonComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		jGralabMetamodelFromWorkspaceButton = new Button(buttonComposite, SWT.NONE);
		jGralabMetamodelFromWorkspaceButton.setText(Messages.MainLxTab_Workspace);
		jGralabMetamodelFromWorkspaceButton.addSelectionListener(widgetListener);

		jGralabMetamodelFromFilesystemButton = new Button(buttonComposite, SWT.NONE);
		jGralabMetamodelFromFilesystemButton.setText(Messages.MainLxTab_External);
		jGralabMetamodelFromFilesystemButton.addSelectionListener(widgetListener);
		
		Composite tableComposite = new Composite(parent, SWT.NONE);
		tableComposite.setLayout(new GridLayout(2, false));
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		jGralabMetamodelTable = new Table(tableComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		jGralabMetamodelTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		jGralabMetamodelTable.setLinesVisible(true);
		jGralabMetamodelTable.setLayout(new TableLayout());
		jGralabMetamodelTable.addListener(SWT.Selection, widgetListener);

		jGralabMetamodelAddButton = new Button(tableComposite, SWT.NONE);
		jGralabMetamodelAddButton.setText(Messages.MainLxTab_Add);
		jGralabMetamodelAddButton.addSelectionListener(widgetListener);
		jGralabMetamodelAddButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		jGralabMetamodelAddButton.setEnabled(false);
		
		jGralabMetamodelRemoveButton = new Button(tableComposite, SWT.NONE);
		jGralabMetamodelRemoveButton.setText(Messages.MainLxTab_Remove);
		jGralabMetamodelRemoveButton.addSelectionListener(widgetListener);
		jGralabMetamodelRemoveButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
		jGralabMetamodelRemoveButton.setEnabled(false);
	}
	
	/**
	 * The JGralab model group holds a single path field with no table, so there is no Add or
	 * Remove and validateEMFButtons ignores its edits.
	 */
	private void createJGralabModelGroup(Composite parent) {
		jGralabModelInput = new Text(parent, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 200;
		jGralabModelInput.setLayoutData(gridData);
		jGralabModelInput.addModifyListener(widgetListener);

		Composite buttonComposite = new Composite(parent, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(3, false));
		buttonComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		jGralabModelFromWorkspaceButton = new Button(buttonComposite, SWT.NONE);
		jGralabModelFromWorkspaceButton.setText(Messages.MainLxTab_Workspace);
		jGralabModelFromWorkspaceButton.addSelectionListener(widgetListener);

		jGralabModelFromFilesystemButton = new Button(buttonComposite, SWT.NONE);
		jGralabModelFromFilesystemButton.setText(Messages.MainLxTab_External);
		jGralabModelFromFilesystemButton.addSelectionListener(widgetListener);
		
		jGralabModelFromRegistryButton = new Button(buttonComposite, SWT.NONE);
		jGralabModelFromRegistryButton.setText(Messages.MainLxTab_Registry);
		jGralabModelFromRegistryButton.addSelectionListener(widgetListener);
		jGralabModelFromRegistryButton.setEnabled(false);
	}
	
	/**
	 * EMF model page, built like the metamodel pages but without a check box, since models are
	 * always stored.
	 */
	private void createEMFModelGroup(Composite parent) {
		emfModelInput = new Text(parent, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 200;
		emfModelInput.setLayoutData(gridData);
		emfModelInput.addModifyListener(widgetListener);

		Composite buttonComposite = new Composite(parent, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(3, false));
		buttonComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false,2,1));

		emfModelFromWorkspaceButton = new Button(buttonComposite, SWT.NONE);
		emfModelFromWorkspaceButton.setText(Messages.MainLxTab_Workspace);
		emfModelFromWorkspaceButton.addSelectionListener(widgetListener);

		emfModelFromFilesystemButton = new Button(buttonComposite, SWT.NONE);
		emfModelFromFilesystemButton.setText(Messages.MainLxTab_External);
		emfModelFromFilesystemButton.addSelectionListener(widgetListener);
		
		emfModelFromRegistryButton = new Button(buttonComposite, SWT.NONE);
		emfModelFromRegistryButton.setText(Messages.MainLxTab_Registry);
		emfModelFromRegistryButton.addSelectionListener(widgetListener);
		emfModelFromRegistryButton.setEnabled(false);
		
		Composite tableComposite = new Composite(parent, SWT.NONE);
		tableComposite.setLayout(new GridLayout(2, false));
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		emfModelTable = new Table(tableComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		emfModelTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		emfModelTable.setLinesVisible(true);
		emfModelTable.setLayout(new TableLayout());
		emfModelTable.addListener(SWT.Selection, widgetListener);

		emfModelAddButton = new Button(tableComposite, SWT.NONE);
		emfModelAddButton.setText(Messages.MainLxTab_Add);
		emfModelAddButton.addSelectionListener(widgetListener);
		emfModelAddButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		emfModelAddButton.setEnabled(false);
		
		emfModelRemoveButton = new Button(tableComposite, SWT.NONE);
		emfModelRemoveButton.setText(Messages.MainLxTab_Remove);
		emfModelRemoveButton.addSelectionListener(widgetListener);
		emfModelRemoveButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
		emfModelRemoveButton.setEnabled(false);
	}
	
	/**
	 * Transformation picker: the input and its three browse buttons. Edits to this field also
	 * trigger the intermediate metamodel probe in modifyText.
	 */
	private void createTransformationGroup(Composite parent) {
		transformationInput = new Text(parent, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.widthHint = 200;
		transformationInput.setLayoutData(gridData);
		transformationInput.addModifyListener(widgetListener);

		Composite buttonComposite = new Composite(parent, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(3, false));
		buttonComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		transformationFromWorkspaceButton = new Button(buttonComposite, SWT.NONE);
		transformationFromWorkspaceButton.setText(Messages.MainLxTab_Workspace);
		transformationFromWorkspaceButton.addSelectionListener(widgetListener);

		transformationFromFilesystemButton = new Button(buttonComposite, SWT.NONE);
		transformationFromFilesystemButton.setText(Messages.MainLxTab_External);
		transformationFromFilesystemButton.addSelectionListener(widgetListener);

		transformationFromRegistryButton = new Button(buttonComposite, SWT.NONE);
		transformationFromRegistryButton.setText(Messages.MainLxTab_Registry);
		transformationFromRegistryButton.addSelectionListener(widgetListener);
		transformationFromRegistryButton.setEnabled(false);
	}
	
	/**
	 * Each radio is enabled only when Platform.getBundle finds that implementation's runtime
	 * bundle, so an absent runtime cannot be picked here.
	 */
	private void createTransformationTypeGroup(Group parent) {
		emfTTButton = new Button(parent, SWT.RADIO);
		emfTTButton.setText("EMF");
		emfTTButton.addSelectionListener(widgetListener);
		emfTTButton.setEnabled(Platform.getBundle("lv.lu.mii.lx.repository.emfImpl") != null);

		jGralabTTButton = new Button(parent, SWT.RADIO);
		jGralabTTButton.setText("JGralab");
		jGralabTTButton.addSelectionListener(widgetListener);
		jGralabTTButton.setEnabled(Platform.getBundle("lv.lu.mii.lx.repository.jGralabImpl") != null);
	}

	/**
	 * Checks, in order: the chosen implementation's runtime bundle is installed, the
	 * transformation names an existing .jar file, and then that implementation's inputs. The
	 * implementation comes from the stored configuration, defaulting to
	 * DEFAULT_TRANSFORMATION_IMPLEMENTATION, while the paths are read from the widgets. The first
	 * failure returns false, usually after setting an error message.
	 */
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Clearing both messages first keeps an earlier error from staying on screen once the
		// input is fixed.
		setErrorMessage(null);
		setMessage(null);
		LxRunnerPluginConstants.TransformationImplementation impl;
		try {
			impl = LxRunnerPluginConstants.TransformationImplementation.valueOf(launchConfig.getAttribute(
					LxRunnerPluginConstants.CNF_TRANSFORMATION_IMPLEMENTATION,
					LxRunnerPluginConstants.DEFAULT_TRANSFORMATION_IMPLEMENTATION.toString()));
		} catch (CoreException e) {
			setErrorMessage(e.getLocalizedMessage());
			return false;
		}
		if (LxRunnerPluginConstants.TransformationImplementation.EMF == impl) {
			if (Platform.getBundle("lv.lu.mii.lx.repository.emfImpl") == null) {
				setErrorMessage("EMF runtime not installed.");
				return false;
			}
		} else if (LxRunnerPluginConstants.TransformationImplementation.JGRALAB == impl) {
			if (Platform.getBundle("lv.lu.mii.lx.repository.jGralabImpl") == null) {
				setErrorMessage("JGralab runtime not installed.");
				return false;
			}
		}
		// With mayBeNull false, an empty transformation fails. With mayNotExist false, the file
		// must exist, be a regular file, and end in .jar.
		if (!validateFileInput(transformationInput.getText().trim(), false, TRANSFORMATION_EXTENSIONS,
				Messages.MainLxTab_Transformation, false, false)) {
			return false;
		}
		if (LxRunnerPluginConstants.TransformationImplementation.EMF == impl) {
			if (!validateAtLeastOneModel()){
				return false;
			}
			// A checked table with no rows fails. Each row must then expand to an existing file
			// ending in .ecore.
			if ( emfSourceMetamodelCheck.getSelection() ){
				if (  emfSourceMetamodelTable.getItems().length == 0 )
					return false;
				for(TableItem item : emfSourceMetamodelTable.getItems()){
					if (!validateFileInput(item.getText(), false, EMF_METAMODEL_EXTENSIONS,
							Messages.MainLxTab_SavedMetamodel, true, false))
						return false;
				}
			}
			if ( emfIntermediateMetamodelCheck.getSelection() ){
				if (  emfIntermediateMetamodelTable.getItems().length == 0 )
					return false;
				for(TableItem item : emfIntermediateMetamodelTable.getItems()){
					if (!validateFileInput(item.getText(), false, EMF_METAMODEL_EXTENSIONS,
							Messages.MainLxTab_SavedMetamodel, true, false))
						return false;
				}
			}
			if ( emfTargetMetamodelCheck.getSelection() ){
				if (  emfTargetMetamodelTable.getItems().length == 0 )
					return false;
				for(TableItem item : emfTargetMetamodelTable.getItems()){
					if (!validateFileInput(item.getText(), false, EMF_METAMODEL_EXTENSIONS,
							Messages.MainLxTab_SavedMetamodel, true, false))
						return false;
				}
			}
			// Models pass when their parent folder exists, since mayNotExist is true, and
			// EMF_MODEL_EXTENSIONS accepts any name. So an output path for a file not yet written
			// is still valid.
			for(TableItem item : emfModelTable.getItems()){
				if (!validateFileInput(item.getText(), false, EMF_MODEL_EXTENSIONS,
						Messages.MainLxTab_SavedModel, true, true))
					return false;
			}
		} else if (LxRunnerPluginConstants.TransformationImplementation.JGRALAB == impl) {
			// For JGralab only the single model path is checked here; it must be non-empty and
			// name an existing file of any extension.
			if (!validateFileInput(jGralabModelInput.getText().trim(), false, JGRALAB_MODEL_EXTENSIONS, Messages.MainLxTab_Model,
					false, false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fails, and sets the matching error message, when the EMF model table has no rows.
	 */
	private boolean validateAtLeastOneModel() {
		if( emfModelTable.getItemCount() == 0) {
			setErrorMessage(Messages.MainLxTab_AtLeastOneMMustBeSelected);
			return false;
		}
		return true;
	}

	/**
	 * Decides whether a location is acceptable, setting an error message on failure unless silent
	 * is true. Empty text passes only when mayBeNull is set. Variables are then expanded, and
	 * either the parent folder must exist (mayNotExist) or the path must be an existing regular
	 * file. Finally the expanded path must end with an allowed extension. name is read only when
	 * not silent, so silent callers may pass null.
	 */
	protected boolean validateFileInput(String location, boolean silent, String[] allowedExtensions, String name,
			boolean mayBeNull, boolean mayNotExist) {
		if (location.length() < 1) {
			if (mayBeNull) {
				return true;
			}
			if (!silent) {
				setErrorMessage(name + Messages.MainLxTab_NameMayNotBeEmpty);
			}
			return false;
		}
		String expandedLocation = null;
		try {
			expandedLocation = LxRunnerPluginUtil.getValue(location);
			// A null expansion is treated as variables that could not be resolved.
			if (expandedLocation == null) {
				if (!silent) {
					setErrorMessage(Messages.MainLxTab_VariablesCouldNotBeResolved);
				}
				return false;
			}
		} catch (CoreException e) {
			if (!silent) {
				setErrorMessage(e.getStatus().getMessage());
			}
			return false;
		}
		if (mayNotExist) {
			// Example: a bare name such as out.xmi has no parent in File, so it fails here. An
			// absolute path such as /data/out.xmi passes when /data is a directory.
			File f = new File(expandedLocation);
			if (f.getParentFile() == null || !f.getParentFile().isDirectory()) {
				if (!silent) {
					setErrorMessage(Messages.MainLxTab_ParentFolderMustExist);
				}
				return false;
			}
		} else {
			File f = new File(expandedLocation);
			if (!f.exists()) {
				if (!silent) {
					setErrorMessage(name + Messages.MainLxTab_FileDoesNotExist);
				}
				return false;
			}
			// A directory exists but is not a file, so it is rejected with a message naming the
			// kind of input.
			if (!f.isFile()) {
				if (!silent) {
					setErrorMessage(Messages.MainLxTab_SelectedResourceNotValid + name.toLowerCase() + Messages.MainLxTab_File);
				}
				return false;
			}
		}
		// Example: *.ecore has its last dot at index 1, substring(1) gives .ecore, and /m/a.ecore
		// ends with it. *.* gives .*, which accepts any path. The test runs on the expanded path
		// and is case-sensitive.
		for (String allowedExtension : allowedExtensions) {
			int dotLocation = allowedExtension.lastIndexOf(".");
			String extension = allowedExtension.substring(dotLocation);
			if (".*".equals(extension) || expandedLocation.endsWith(extension)) {
				return true;
			}
		}
		if (!silent) {
			setErrorMessage(Messages.MainLxTab_FileExtensionWrong);
		}
		return false;
	}
	
	/**
	 * Removes every selected row at once. Selection handling then runs again, disabling Remove
	 * when nothing stays selected, and revalidating the input can turn Add back on because its
	 * text may no longer be in the table.
	 */
	private void handleRemoveTableElement(Table table, Text input, Button removeButton){
		table.remove(table.getSelectionIndices());
		handleTableSelectionChaged(table, input, removeButton);
		validateEMFButtons(input);
		setDirty(true);
		updateLaunchConfigurationDialog();
	}
	/**
	 * Appends the input text as entered, untrimmed, and leaves the input filled. Revalidating the
	 * input now finds that file in the table, so Add turns off until the text changes.
	 */
	private void handleAddTableElement(Table table, Text input, Button removeButton){
		TableItem item = new TableItem(table, SWT.None);
		item.setText(input.getText());
		validateEMFButtons(input);
		setDirty(true);
		updateLaunchConfigurationDialog();		
	}
	
	/**
	 * Copies the first selected row's text into the input. setText fires modifyText, which
	 * revalidates the input; since that file is already listed, Add stays disabled. Remove follows
	 * whether anything is selected.
	 */
	private void handleTableSelectionChaged(Table table, Text input, Button removeButton){
		TableItem[] selection = table.getSelection();
		if (selection.length > 0){
			input.setText(selection[0].getText());
			removeButton.setEnabled(true);
		} else 
			removeButton.setEnabled(false);
	}

	/**
	 * Enables the Add button that belongs to the given input. Metamodel entries must be existing
	 * files with the right extension, while model entries need only an existing parent folder. Any
	 * other source, such as the transformation or JGralab model field, matches no branch and
	 * changes nothing.
	 */
	private void validateEMFButtons(Object eventObject) {
		if (eventObject == emfModelInput) {
			// Blank text passes validateFileInput here because mayBeNull is true, but
			// emfTableDoesNotContainText returns false for it, keeping Add off for an empty field.
			emfModelAddButton.setEnabled(validateFileInput(emfModelInput.getText().trim(), true, EMF_MODEL_EXTENSIONS, null, true, true) && emfTableDoesNotContainText(emfModelTable, emfModelInput));
		} else if (eventObject == emfSourceMetamodelInput) {
			emfSourceMetamodelAddButton.setEnabled(validateFileInput(emfSourceMetamodelInput.getText().trim(), true, EMF_METAMODEL_EXTENSIONS, null, true, false) && emfTableDoesNotContainText(emfSourceMetamodelTable, emfSourceMetamodelInput));
		} else if (eventObject == emfIntermediateMetamodelInput) {
			emfIntermediateMetamodelAddButton.setEnabled(validateFileInput(emfIntermediateMetamodelInput.getText().trim(), true, EMF_METAMODEL_EXTENSIONS, null, true, false) && emfTableDoesNotContainText(emfIntermediateMetamodelTable, emfIntermediateMetamodelInput));
		} else if (eventObject == emfTargetMetamodelInput) {
			emfTargetMetamodelAddButton.setEnabled(validateFileInput(emfTargetMetamodelInput.getText().trim(), true, EMF_METAMODEL_EXTENSIONS, null, true, false) && emfTableDoesNotContainText(emfTargetMetamodelTable, emfTargetMetamodelInput));
		} else if (eventObject == jGralabMetamodelInput) {
			jGralabMetamodelAddButton.setEnabled(validateFileInput(jGralabMetamodelInput.getText().trim(), true, JGRALAB_METAMODEL_EXTENSIONS, null, true, false) && emfTableDoesNotContainText(jGralabMetamodelTable, jGralabMetamodelInput));
		}
	}
	
	/**
	 * Returns false for blank text, or when any row expands to the same File pathname as the
	 * input. A workspace_loc expression and the absolute path it expands to therefore count as
	 * duplicates. The trim applies only to the blank test, not to the compared paths. If expansion
	 * throws, the error is logged and true is returned.
	 */
	private boolean emfTableDoesNotContainText(Table table, Text input){
		String text = input.getText().trim();
		if (text.length() == 0)
			return false;
		try{
			for(TableItem item : table.getItems()){
				if (new File(LxRunnerPluginUtil.getValue(item.getText())).equals(new File(LxRunnerPluginUtil.getValue(input.getText())) )){
					return false;
				}
			}
			return true;
		} catch(CoreException e){
			LxPlugin.log(e);
		}
		return true;
	}
	
	/**
	 * Reports whether the path opens as a jar that has an entry named metamodels. A path that
	 * cannot be opened, such as a missing or non-jar file, gives false. The jar is closed in the
	 * finally block on both outcomes.
	 */
	private static boolean containsMetamodels(String transformation) {
		JarFile jf = null;
		try {
			jf = new JarFile(transformation);
		} catch (IOException e){
			return false;
		}
		try {
			if (jf.getJarEntry("metamodels") == null)
				return false;
			return true;
		} finally {
			try {
				jf.close();
			} catch (IOException e) {
				// the entry lookup already has its answer
			}
		}
	}
	
	/**
	 * Re-probes the transformation jar. A jar with a metamodels entry lets the user choose, so the
	 * check is enabled and cleared. Otherwise, including an unresolvable or unreadable path, the
	 * check is disabled and forced on, making intermediate metamodels required for EMF. Either way
	 * any earlier choice in the box is replaced.
	 */
	private void updateIntermediateMetamodelCheck(){
		String fullTransformationName = null;
		boolean resolutionFail = false;
		try {
			fullTransformationName = LxRunnerPluginUtil.getValue(transformationInput.getText());		
		} catch (CoreException e) {
			e.printStackTrace();
			resolutionFail = true;
		}
		if(!resolutionFail && containsMetamodels(fullTransformationName)){
			emfIntermediateMetamodelCheck.setEnabled(true);
			emfIntermediateMetamodelCheck.setSelection(false);
		} else {
			emfIntermediateMetamodelCheck.setEnabled(false);
			emfIntermediateMetamodelCheck.setSelection(true);
		}
	}
	
	
	/**
	 * Handlers call this to ask the enclosing dialog to refresh its buttons and messages, which
	 * reruns isValid on this tab.
	 */
	@Override
	protected void updateLaunchConfigurationDialog() {
		super.updateLaunchConfigurationDialog();

	}

	/**
	 * One listener serves every widget: ModifyListener for text inputs, SelectionAdapter for
	 * buttons and check boxes, and the untyped Listener for table selection. Each handler finds
	 * the widget by identity comparison against the tab's fields.
	 */
	protected class WidgetListener extends SelectionAdapter implements ModifyListener, Listener {

		/**
		 * Skipped while initializing, so loading a configuration does not mark the tab dirty,
		 * toggle Add buttons, or re-probe the jar for each field.
		 */
		public void modifyText(ModifyEvent e) {
			if (!initializing) {
				validateEMFButtons(e.getSource());
				setDirty(true);
				// Every edit of the transformation path re-probes the jar, so typing a path resets
				// the intermediate check on each keystroke.
				if( transformationInput == e.getSource() ) {
					updateIntermediateMetamodelCheck();
				}
				updateLaunchConfigurationDialog();
			}
		}

		public void widgetSelected(SelectionEvent e) {
			// Any selection marks the tab dirty, even a browse dialog that is then cancelled.
			setDirty(true);
			Object source = e.getSource();

			if (source == transformationFromFilesystemButton){
				handleFileLocationButtonSelected(Messages.MainLxTab_TransformationSelection,
						transformationInput, TRANSFORMATION_EXTENSIONS);
			} else if (source == jGralabMetamodelFromFilesystemButton){
				handleFileLocationButtonSelected(Messages.MainLxTab_MetamodelSelection,
						jGralabMetamodelInput, JGRALAB_METAMODEL_EXTENSIONS);
			} else if (source == jGralabMetamodelFromWorkspaceButton){
				handleWorkspaceButtonSelected(Messages.MainLxTab_MetamodelSelection,
						jGralabMetamodelInput, JGRALAB_METAMODEL_EXTENSIONS);
			} else if (source == emfModelFromFilesystemButton){
				handleFileLocationButtonSelected(Messages.MainLxTab_ModelSelection ,
						emfModelInput, EMF_MODEL_EXTENSIONS);
			} else if (source == emfSourceMetamodelFromFilesystemButton){
				handleFileLocationButtonSelected(Messages.MainLxTab_MetamodelSelection,
						emfSourceMetamodelInput, EMF_METAMODEL_EXTENSIONS);
			} else if (source == emfIntermediateMetamodelFromFilesystemButton){
				handleFileLocationButtonSelected(Messages.MainLxTab_MetamodelSelection,
						emfIntermediateMetamodelInput, EMF_METAMODEL_EXTENSIONS);
			} else if (source == emfTargetMetamodelFromFilesystemButton){
				handleFileLocationButtonSelected(Messages.MainLxTab_MetamodelSelection,
						emfTargetMetamodelInput, EMF_METAMODEL_EXTENSIONS);
			} else if (source == jGralabModelFromFilesystemButton){
				handleFileLocationButtonSelected(Messages.MainLxTab_ModelSelection,
						jGralabModelInput, JGRALAB_MODEL_EXTENSIONS);
			} else if (source == transformationFromWorkspaceButton){
				handleWorkspaceButtonSelected(Messages.MainLxTab_TransformationSelection,
						transformationInput, TRANSFORMATION_EXTENSIONS);
			} else if (source == emfModelFromWorkspaceButton){
				handleWorkspaceButtonSelected(Messages.MainLxTab_ModelSelection,
						emfModelInput, EMF_MODEL_EXTENSIONS);
			} else if (source == jGralabModelFromWorkspaceButton){
				handleWorkspaceButtonSelected(Messages.MainLxTab_ModelSelection,
						jGralabModelInput, JGRALAB_MODEL_EXTENSIONS);
			} else if (source == emfSourceMetamodelFromWorkspaceButton){
				handleWorkspaceButtonSelected(Messages.MainLxTab_MetamodelSelection,
						emfSourceMetamodelInput, EMF_METAMODEL_EXTENSIONS);
			} else if (source == emfIntermediateMetamodelFromWorkspaceButton){
				handleWorkspaceButtonSelected(Messages.MainLxTab_MetamodelSelection,
						emfIntermediateMetamodelInput, EMF_METAMODEL_EXTENSIONS);
			} else if (source == emfTargetMetamodelFromWorkspaceButton){
				handleWorkspaceButtonSelected(Messages.MainLxTab_MetamodelSelection,
						emfTargetMetamodelInput, EMF_METAMODEL_EXTENSIONS);
			} else if (source == jGralabMetamodelAddButton) {
				handleAddTableElement(jGralabMetamodelTable, jGralabMetamodelInput, jGralabMetamodelRemoveButton);
			} else if (source == jGralabMetamodelRemoveButton) {
				handleRemoveTableElement(jGralabMetamodelTable, jGralabMetamodelInput, jGralabMetamodelRemoveButton);
			} else if (source == emfSourceMetamodelAddButton) {
				handleAddTableElement(emfSourceMetamodelTable, emfSourceMetamodelInput, emfSourceMetamodelRemoveButton);
			} else if (source == emfSourceMetamodelRemoveButton) {
				handleRemoveTableElement(emfSourceMetamodelTable, emfSourceMetamodelInput, emfSourceMetamodelRemoveButton);
			} else if (source == emfIntermediateMetamodelAddButton) {
				handleAddTableElement(emfIntermediateMetamodelTable, emfIntermediateMetamodelInput, emfIntermediateMetamodelRemoveButton);
			} else if (source == emfIntermediateMetamodelRemoveButton) {
				handleRemoveTableElement(emfIntermediateMetamodelTable, emfIntermediateMetamodelInput, emfIntermediateMetamodelRemoveButton);
			} else if (source == emfTargetMetamodelAddButton) {
				handleAddTableElement(emfTargetMetamodelTable, emfTargetMetamodelInput, emfTargetMetamodelRemoveButton);
			} else if (source == emfTargetMetamodelRemoveButton) {
				handleRemoveTableElement(emfTargetMetamodelTable, emfTargetMetamodelInput, emfTargetMetamodelRemoveButton);
			} else if (source == emfModelAddButton) {
				handleAddTableElement(emfModelTable, emfModelInput, emfModelRemoveButton);
			} else if (source == emfModelRemoveButton) {
				handleRemoveTableElement(emfModelTable, emfModelInput, emfModelRemoveButton);
			} else if (source == emfTTButton) {
				handleImplementationChanged(LxRunnerPluginConstants.TransformationImplementation.EMF);
			} else if (source == jGralabTTButton) {
				handleImplementationChanged(LxRunnerPluginConstants.TransformationImplementation.JGRALAB);
			} else if (source == emfSourceMetamodelCheck){
				setDirty(true);
				updateLaunchConfigurationDialog();
			} else if (source == emfIntermediateMetamodelCheck){
				setDirty(true);
				updateLaunchConfigurationDialog();
			} else if (source == emfTargetMetamodelCheck){
				setDirty(true);
				updateLaunchConfigurationDialog();
			}
		}

		/**
		 * Table selection events arrive here, and each table is paired with its own input and
		 * Remove button.
		 */
		public void handleEvent(Event event) {
			if( event.widget == emfSourceMetamodelTable){
				handleTableSelectionChaged(emfSourceMetamodelTable, emfSourceMetamodelInput, emfSourceMetamodelRemoveButton);
			} else if( event.widget == emfIntermediateMetamodelTable){
				handleTableSelectionChaged(emfIntermediateMetamodelTable, emfIntermediateMetamodelInput, emfIntermediateMetamodelRemoveButton);
			} else if( event.widget == emfTargetMetamodelTable){
				handleTableSelectionChaged(emfTargetMetamodelTable, emfTargetMetamodelInput, emfTargetMetamodelRemoveButton);
			} else if( event.widget == emfModelTable){
				handleTableSelectionChaged(emfModelTable, emfModelInput, emfModelRemoveButton);
			}  else if( event.widget == jGralabMetamodelTable){
				handleTableSelectionChaged(jGralabMetamodelTable, jGralabMetamodelInput, jGralabMetamodelRemoveButton);
			} 
		}
	}

}
