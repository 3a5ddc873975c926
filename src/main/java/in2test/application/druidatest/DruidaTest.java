/*
 * Builds a Swing window on top of SQLToolsTemplate that compiles the IDM specification typed in
 * the source area into coverage rules, runs or resets those rules against the connected database,
 * and shows their statistics. Compiling, or loading compiled XML, sets the shared fields xmlSpec
 * and sbvrPr, and every display method reads xmlSpec plus the selected rows of the two rule
 * tables. Refreshing cascades: loadIdmRules calls loadIdmRuleDetails, which calls loadFpcRules,
 * which calls loadFpcRuleDetails, so the lower table always follows the upper selection. Menu and
 * button actions arrive through executeActions(String) and table selections through
 * executeActions(ListSelectionEvent,int[]). The run and reset actions need sbvrPr from a compile
 * or XML load first.
 */
package in2test.application.druidatest;

import in2test.application.common.SQLToolsConfig;
import in2test.dbg.idm.IDMDLProcessor;
import in2test.dbg.idm.IDMParser;
import in2test.dbg.idm.IDMRLProcessor;
import in2test.portable.Versions;
import in2test.sql.runner.SQLRunner;
import in2test.sql.runner.SQLRunnerStatusInterface;
import in2test.util.sql.SchemaReaderJdbcData;
import in2test.util.ui.SQLToolsTemplate;
import in2test.util.ui.UIButton;
import in2test.util.ui.UIFil;
import in2test.util.ui.UIGroup;
import in2test.util.ui.UIGroupSplit;
import in2test.util.ui.UIInput;
import in2test.util.ui.UIWindow;
import in2test.util.ui.XJTable;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

import java.awt.Container;
import java.awt.event.ActionListener;

import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

public class DruidaTest extends SQLToolsTemplate implements ActionListener
						
{
	// -- SBVAR and IDM processors
	// -----------------------------------------
	
	private SchemaReaderJdbcData schemaReader;
	/**
	 * The parser and idmPr are rebuilt by each compile; sbvrPr owns the generated rules and their
	 * SQL runners and is queried by the display methods.
	 */
	private IDMParser parser;
	private IDMDLProcessor idmPr;
	private IDMRLProcessor sbvrPr;
	/**
	 * Null means nothing is compiled or loaded; the display methods then leave both tables and
	 * text areas empty.
	 */
	private XNode xmlSpec=null;
	
	public XNode getXmlSpec() 
	{
		return xmlSpec;
	}


	public void setXmlSpec(XNode xSpec) 
	{
		this.xmlSpec=xSpec;
	}	

	
	// -- Component Initialization
	// -----------------------------------------

	//-- Input components
	public  XJTable inIdmRulesTable = new XJTable(600, 200, true);
	/**
	 * Lists the FPC rules of the IDM rule selected in inIdmRulesTable; both tables send selection
	 * events to this window.
	 */
	public  XJTable inFpcRulesTable = new XJTable(600, 200, true);
	public  UIInput inIdmRuleText = new UIInput("", new JTextArea(4,50), -1, "", 0, null);
	public  UIInput inFpcRuleText = new UIInput("", new JTextArea(4,50), -1, "", 0, null);
	
	//-- Buttons
	public  UIButton btnCompile = new UIButton("Compile Specification",this,this);
	
	public  UIButton btnEvaluateAll = new UIButton("Run Coverage Evaluation (All)",this,this);
	public  UIButton btnResetAll = new UIButton("Reset Coverage (All)",this,this);
	
	public  UIButton btnEvaluateRule = new UIButton("Run Coverage Evaluation (Rule)",this,this);
	public  UIButton btnResetRule = new UIButton("Reset Coverage (Rule)",this,this);
	
	//-- Menu actions
	protected final String BTN_LOAD_SPEC = "Load IDM Specification from File";
	protected final String BTN_SAVE_SPEC = "Save IDM Specification to File";
	protected final String BTN_LOAD_IDM_XML = "Load compiled IDM from Xml File";
	protected final String BTN_SAVE_IDM_XML = "Save compiled IDM to Xml File";
	
	//-- Grouped components
	// idm & rules in a group
	public  UIGroupSplit inIdmRulesGroup = new UIGroupSplit("IRM Rules", inIdmRulesTable.panel, inIdmRuleText, true,this);
	public  UIGroupSplit inFpcRulesGroup = new UIGroupSplit("FPC Rules for selected IRM Rule", inFpcRulesTable.panel, inFpcRuleText, true,this);
		
	/**
	 * Stacks the IDM rules group above the FPC rules group so that picking a row above fills the
	 * area below.
	 */
	public  UIGroupSplit rulesSplit = new UIGroupSplit("", inIdmRulesGroup, inFpcRulesGroup, false,this);
	// Buttons group 
	public  UIGroup btnForAllGroup = new UIGroup("All IDM Rules", new Container[]{btnCompile, btnEvaluateAll, btnResetAll}, true,null);
	public  UIGroup btnForRuleGroup = new UIGroup("Selected IDM Rule", new Container[]{btnEvaluateRule,btnResetRule}, true,null);
	public  UIGroup btnGroup = new UIGroup("", new Container[]{btnForAllGroup,btnForRuleGroup}, true,null);

	/**
	 * Joins the rule tables and the two button groups; the split below puts this beside the schema
	 * panel inherited from the template.
	 */
	public  UIGroup rulesAll = new UIGroup("", new Container[]{rulesSplit,btnGroup}, false,this);

	// Maingroups = IDM+UI_DB | Rules
	public  UIGroupSplit all = new UIGroupSplit("", schSchemaAll, rulesAll, false,this);
	
	/**
	 * Passed to sbvrPr.run so progress shows in the window status bar; one instance is created per
	 * evaluation action.
	 */
	public class RunStatusDisplay implements SQLRunnerStatusInterface
	{	
		private UIWindow w=null;
		public RunStatusDisplay(UIWindow w)
			{this.w=w;}
		public void showStatus(String status)
		{
			w.setStatus(status);
		}		
		/**
		 * With idmRuleId "3", ruleType "T" and ruleId 5 the status reads "IDM Rule 3 - Run FPC: T
		 * 5"; an empty idmRuleId drops the prefix.
		 */
		public void showRuleStatus(String ruleType,int ruleId)
		{
			String status = "";
			if(!this.idmRuleId.equals(""))
				status="IDM Rule "+idmRuleId+" - ";
			status += "Run FPC: "+ruleType+" "+ruleId;
			w.setStatus(status);
		}
		/**
		 * Only evaluateAll sets this, once per rule it runs; evaluateRule leaves it empty, so its
		 * status shows just the FPC part.
		 */
		private String idmRuleId="";
		public void setIdmRuleId(String id)
			{idmRuleId=id;}
	}

	// -- General functions
	// -----------------------------------------
	
	public DruidaTest(){
		super();		
		
		SQLToolsConfig.configureCredits("Example University","2012","Alex Doe, Sam Roe, Kim Poe","Partially supported by the Department of Science and Education (Spain) and ERDF Funds; contract: TIN2010-20057-C03-01, project Test4DBS");
		// Hides template groups this tool does not use, keeping the window to the specification
		// and the rule tables.
		schGroup.setVisible(false);
		btnSourceGroup.setVisible(false);
		
		inSourceGroup.setLabel("IDMDL Specification & IRM Rules");
		
		// default  table ids to show / ignore columns
		
		// tables
		inIdmRulesTable.addSelectionListener(this);
		inFpcRulesTable.addSelectionListener(this);
		
		// Error text stays visible in the FPC table, while count and timing columns are hidden and
		// id is placed first.
		inFpcRulesTable.noignoreColumn("error");
		
		this.inFpcRulesTable.startColumn("id");
		this.inFpcRulesTable.ignoreColumn("count");
		this.inFpcRulesTable.ignoreColumn("qtime");
		this.inFpcRulesTable.ignoreColumn("dtime");
		
		// text
		this.inSource.setWordWrap(false);
		this.inIdmRuleText.setWordWrap(true);
		this.inFpcRuleText.setWordWrap(true);
	}
	/**
	 * The no-argument constructor only configures components; this one also calls initialize(null)
	 * to build and show the window, and main uses it.
	 */
	public DruidaTest(boolean production){
		this();
		this.initialize(null);
	}
	
    public static void main (String args[]){
		final String className="DruidaTest";
		
		String description="testing Database applications based on business Rules and the User Interface-DAtabase interaction";
		
		// The version reported has any "-master" text removed before it is passed to
		// configureMain.
		String version=(new Versions("giis","druidatest")).getVersion().replace("-master","");
		
		// A false result means the arguments were only validated, so no window is created.
		boolean doRun=SQLToolsTemplate.configureMain(className, description, args, version);
		
		// nothing else to do when only validating
		if (!doRun)
			return;
		
		// The window is built on the Swing event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() 
			{
				public void run(){
					new DruidaTest(SQLToolsConfig.isProductionEnvironment());				
				}
			});	
	}

	// -- Menu bar management
	// -----------------------------------------
	
	protected JMenuBar getMenuBar(){
		JMenuBar menuBar=super.getMenuBar();
		
		// These labels come back as action strings to executeActions(String), which compares them
		// with the same constants.
		appendToMenu("File", new String[]{BTN_LOAD_SPEC,BTN_SAVE_SPEC,BTN_LOAD_IDM_XML,BTN_SAVE_IDM_XML,
		   		"Exit"
		   	}, true, menuBar, this);	
		
		return menuBar;
	}
	
	protected void loadSettings(){
		super.loadSettings();
	}
	protected void saveSettings(){
		super.saveSettings();
	}
	
	protected void saveErrorSettings(){
		// The current rules XML is stored in the error settings before the template saves them, so
		// it is kept with them.
		settings.setForErrorSettings("rules", getXmlSpec());	
		super.saveErrorSettings();		
	}
	
	
	// -- User Actions
	// -----------------------------------------

	public void executeActions(String action)throws Throwable
	{
		String txt=null;
		XNode ntxt=null;
		// Menu labels are checked first, then each button's action string; anything unmatched goes
		// to the template's handler.
		if(action.equals(BTN_SAVE_SPEC)){
			UIFil.write(getSpec(),this);
		}
		else
		if(action.equals(BTN_LOAD_SPEC)){
			if((txt=UIFil.read(this))!=null)
				loadSpec(txt);
		}
		else
		if(action.equals(BTN_LOAD_IDM_XML)){
			if((ntxt=UIFil.readXNode(this))!=null)
			{
				// Compiled XML carries no specification source, so the source area is cleared; the
				// processor is rebuilt from the connection data and the XML, and xmlSpec is read
				// back from it.
				inSource.setText("");				
				sbvrPr=new IDMRLProcessor(cp.getData());
				sbvrPr.setXmlSpec(ntxt);
				setXmlSpec(sbvrPr.getXmlSpec());
				loadIdmRules();
			}
		}
		else
		if(action.equals(BTN_SAVE_IDM_XML)){
			UIFil.write(getXmlSpec(),this);
		}
		else
		if(btnCompile.action().equals(action)){
			compile();
		}
		else
		if(btnEvaluateAll.action().equals(action)){
			evaluateAll();
		}
		else
		if(btnResetAll.action().equals(action)){
			resetAll();
		}
		else
		if(btnEvaluateRule.action().equals(action)){
			evaluateRule();
		}
		else
		if(btnResetRule.action().equals(action)){
			resetRule();
		}
		else						
			super.executeActions(action);
	}

	public void executeActions(ListSelectionEvent e,int[] indexes)throws Throwable 
	{						
		// A selection in the IDM table refreshes its text and the whole FPC table, while one in
		// the FPC table only refreshes the FPC detail text.
		if(eventTriggered(e,inIdmRulesTable))
			// idm rules
			loadIdmRuleDetails();	
		else
		if(eventTriggered(e,inFpcRulesTable))
			// rules		
			loadFpcRuleDetails();
		else
			super.executeActions(e,indexes);				
	}
	
	private void compile()
	{
		// An empty source area stops compilation before any database connection is made.
		if(inSource.getText().equals(""))
		{	errorMessage("IDM Specification missing");
			return;
		}
		try
		{
			// get contents

			setStatus("Connecting to database");
			
			// Reads the database schema named by the catalog and schema fields of the connection
			// panel.
			schemaReader=new SchemaReaderJdbcData(cp.getData(),cp.inCatalog.getText(),cp.inSchema.getText());				
		
			
			setStatus("Parsing specification");						
		
			parser=new IDMParser(inSource.getText());
		                
			setStatus("Generating UI Model");			
			
			idmPr = new IDMDLProcessor(parser,cp.getData(),schemaReader);
			// This must run before the rules processor generates, because sbvrPr.generate consumes
			// the virtual foreign keys it produces.
			idmPr.generate();
			
			setStatus("Generating coverage rules");
			
			// also generate the rules
			sbvrPr=new IDMRLProcessor(parser,cp.getData(),schemaReader);
			sbvrPr.generate(idmPr.getVirtualFKs());
			
			// store generated rules as the XNode model
			setXmlSpec(sbvrPr.getXmlSpec());
	        
	        // fill rules table
	        loadIdmRules();
	        
		}
		catch (Exception e)
		{
			// On failure xmlSpec keeps its earlier value and the exception message replaces the
			// IDM rule text.
			inIdmRuleText.setText("IDM compilation Error.\n"+e.getMessage());
			errorMessage("IDM Compilation Error. See details at the IDM Rules text area");
		}
	}
	
	/* run all rules
	 */
	private void evaluateAll()
	{
		// The loop stops before the last row (the totals row) and skips rules the processor
		// reports as not runnable; the tables reload once after every run.
		RunStatusDisplay sd = new RunStatusDisplay(this);
		
		// last row holds the totals
		for(int i=0;i<inIdmRulesTable.getRowCount()-1;i++){
			// id value
			String id=inIdmRulesTable.getStringAt(i, "id");					
			// run it
			if(sbvrPr.isRunneable(id))
			{	sd.setIdmRuleId(id);
				sbvrPr.run(id,sd, 200);
			}
		}
		loadIdmRules();
	}
	
	/* reset all rules
	 */
	private void resetAll()
	{
		for(int i=0;i<inIdmRulesTable.getRowCount()-1;i++){
			// id value
			String id=inIdmRulesTable.getStringAt(i, "id");								
			// Every listed rule is reset, whether or not it is runnable, and the table reloads
			// afterwards to show the cleared statistics.
			sbvrPr.reset(id);
		}
		loadIdmRules();
	}
	
	/* run selected rule
	 */
	private void evaluateRule()
	{
		RunStatusDisplay sd = new RunStatusDisplay(this);
		
		// id value to run
		String id=inIdmRulesTable.getStringAt(inIdmRulesTable.getSelectedRow(), "id");	
		// An empty id for the selected row aborts with a message instead of running.
		if(id.equals(""))
		{	errorMessage("Error: Can't find any Fpc rule");
			return;
		}
		// run it
		sbvrPr.run(id,sd, 200);
		
		loadIdmRules();
	}
	
	/* reset selected rule
	 */
	private void resetRule()
	{
		// id value to reset
		String id=inIdmRulesTable.getStringAt(inIdmRulesTable.getSelectedRow(), "id");	
		// Same empty-id check as evaluateRule, made before resetting.
		if(id.equals(""))
		{	errorMessage("Error: Can't find any Fpc rule");
			return;
		}
		// reset it	
		sbvrPr.reset(id);
		
		loadIdmRules();
	}

	
	
	// update rule statistics with the runner results
	private void updateStatistics(XNode idmRule, SQLRunner runner)
	{
		// Merges the runner's rule result into the given IDM rule node.
		runner.getRuleResult().update(idmRule);

	}
	
	
	// -- Load and save XML rules list
	// -----------------------------------------
	
	private String getSpec(){
		return inSource.getText();
	}
	private void loadSpec(String spec){		
		// Loading new source discards the compiled rules and their statistics, so the tables stay
		// empty until the next compile.
		inSource.setText(spec);
		
		// delete any rule statistics
		setXmlSpec(null);
		
		// reset result table components
		loadIdmRules();
	}

	// -- Show component results
	// -----------------------------------------
	
	// -- Show idm rules statistics
	private void loadIdmRules(){
		
		// delete any current resultsets
		inIdmRulesTable.clearResultSet();
		
		XNode xSpec=getXmlSpec();
		
		if(xSpec!=null)
		{
			// column definitions for rules
			inIdmRulesTable.getModel().addColumn("id",new Integer(0),"Total");				
			inIdmRulesTable.getModel().addColumn("description",null,null);
			inIdmRulesTable.getModel().addColumn("path",null,null);
			inIdmRulesTable.getModel().addColumn("count",new Integer(0),"int");
			inIdmRulesTable.getModel().addColumn("dead",new Integer(0),"int");
			// Declared as a percent column built from the dead and count columns; the other
			// columns are typed as integers starting at 0.
			inIdmRulesTable.getModel().addColumn("% Cov.",new Integer(0),"percent","dead","count");
			
			inIdmRulesTable.getModel().addColumn("errorcount",new Integer(0),"int");
			inIdmRulesTable.getModel().addColumn("invalid",new Integer(0),"int");	
			
			// write resultset			
			inIdmRulesTable.setAutoFitColumns(true);
			inIdmRulesTable.loadResultSet(xSpec);
			// After reloading, a row is selected so the cascade into the FPC table has a current
			// IDM rule.
			inIdmRulesTable.selectLastPosition(true,false);
		}
		
		// load also idm details 
		loadIdmRuleDetails();
	}
	public void loadIdmRuleDetails(){
		// get selected rule and its fpcrules
		String txt="";
		XNode xSpec=getXmlSpec();
		
		if(xSpec!=null)
		{					
		    // Get selected row
		    int selectedRow=inIdmRulesTable.getSelectedRow();					    	
		    // The detail text shows the selected rule's id and description, and stays empty when
		    // no spec is loaded.
		    txt="------ IDM Rule #"+
				inIdmRulesTable.getStringAt(selectedRow,"id")+":\n";
		
		    txt+=inIdmRulesTable.getStringAt(selectedRow,"description")+"\n ";					
		}
		
		inIdmRuleText.setText(txt);
		
		// load fpc rules again
		loadFpcRules();		
	}
	
	private void loadFpcRules(){
		
		// delete any current resultsets
		inFpcRulesTable.clearResultSet();
		
		XNode xSpec=getXmlSpec();
		if(xSpec!=null)
		{			
			// get current IRM rules
			
			String id=inIdmRulesTable.getStringAt(inIdmRulesTable.getSelectedRow(), "id");	
			// An empty id only shows a message; the table is still rebuilt and loaded for that id.
			if(id.equals(""))
				errorMessage("Error: Can't find any Fpc rule");
			
			// column definitions for rules
			inFpcRulesTable.getModel().addColumn("id",null,null);				
			inFpcRulesTable.getModel().addColumn("runner",null,null);
			inFpcRulesTable.getModel().addColumn("dead",null,null);
			inFpcRulesTable.getModel().addColumn("errorcount",null,null);
			inFpcRulesTable.getModel().addColumn("category",null,null);
			
			inFpcRulesTable.getModel().addColumn("type",null,null);
			inFpcRulesTable.getModel().addColumn("subtype",null,null);
			inFpcRulesTable.getModel().addColumn("location",null,null);		
			inFpcRulesTable.getModel().addColumn("sql",null,null);
			inFpcRulesTable.getModel().addColumn("description",null,null);
			inFpcRulesTable.getModel().addColumn("error",null,null);
					
			// write resultset
			inFpcRulesTable.setAutoFitColumns(true);
			// get mini rulesList XML structure
			inFpcRulesTable.loadResultSet(sbvrPr.getFpcRulesById(id));
			// A row is selected so that loadFpcRuleDetails finds a runner for the text area.
			inFpcRulesTable.selectLastPosition(true,false);
		}
		
		// load also fpc rules details 
		loadFpcRuleDetails();
	}
	
	public void loadFpcRuleDetails(){
		
		// get selected rule
		String txt="";
		// select runner
		 
		SQLRunner runner=getCurrentSQLRunner();
		// Without a spec, a selected IDM id or an FPC runner id the detail text is cleared.
		if(runner!=null)								
		{					    
		   // error rule
		   // ----------------------------------------------------
		   if(!runner.getErrorSectionText().equals(""))
		   {
			   txt+="-----------------------------------\n"
	    		  +"FPC Rule evaluated with errors:\n"
	    		  +runner.getErrorSectionText();
			   txt+="\nAll evaluation info may be invalid\n"
				   +"-----------------------------------\n\n";
		   }
		
		   // show rule info
		    if(inFpcRulesTable.getRowCount()>0)
		    {	int selectedRow=inFpcRulesTable.getSelectedRow();	
		    	// A missing or out-of-range selection falls back to the first row.
		    	if((selectedRow<0)||(selectedRow>=inFpcRulesTable.getRowCount()))
		    		inFpcRulesTable.selectRow(0);
		    	selectedRow=inFpcRulesTable.getSelectedRow();
		    	txt+="------ Fpc Rule #"+inFpcRulesTable.getStringAt(selectedRow,"id")+": ";
		    	String error=inFpcRulesTable.getStringAt(selectedRow,"errorcount");
		    	String dead=inFpcRulesTable.getStringAt(selectedRow,"dead");
		    	// errorcount "1" wins over coverage; otherwise dead "1" means covered, so
		    	// errorcount "0" with dead "1" shows covered and dead "0" shows UNCOVERED.
		    	txt+=(error.equals("1")?"ERROR":(dead.equals("1")?"covered":"UNCOVERED"))+"\n";
		    	txt+=inFpcRulesTable.getStringAt(selectedRow,"description")+"\n";
		    	txt+="\n------ SQL Executed:\n"+inFpcRulesTable.getStringAt(selectedRow,"sql")+"\n";
		    }
		}
		
		inFpcRuleText.setText(txt);
	}

	
	// -- Extract component correspondent rules
	// -----------------------------------------
	
	private XNode getCurrentIdmRule(){
		// Returns null when no spec is loaded or the selected row has no id; otherwise it searches
		// the spec by that id.
		XNode xSpec=getXmlSpec();
		if(xSpec==null)
			return null;
		// get id
		String id=inIdmRulesTable.getStringAt(inIdmRulesTable.getSelectedRow(), "id");
		if(id.equals(""))
			return null;
			
		return getIdmRuleById(id,xSpec);
	}
	
	/**
	 * The runner is found by both the selected IDM rule id and the runner value of the selected
	 * FPC row; either being empty gives null.
	 */
	private SQLRunner getCurrentSQLRunner(){
		XNode xSpec=getXmlSpec();
		if(xSpec==null)
			return null;
		// get idm rule id
		String idRule=inIdmRulesTable.getStringAt(inIdmRulesTable.getSelectedRow(), "id");
		if(idRule.equals(""))
			return null;
		// get fpc rule id
		String idRunner=inFpcRulesTable.getStringAt(inFpcRulesTable.getSelectedRow(), "runner");
		if(idRunner.equals(""))
			return null;
		
		// get runner by idrule and id
		SQLRunner runner=sbvrPr.getRunnerById(idRule,idRunner);
		if(runner==null)
			return null;
		
		return runner;
	}
	
	/**
	 * Scans the spec nodes in order and returns the first whose id attribute matches, or null when
	 * none does.
	 */
	private XNode getIdmRuleById(String id, XNode xSpec)
	{
		// search the rule with the given id
		XIterator xi=new XIterator(xSpec);
		while(xi.hasNext())
		{
			String foundId=xi.getNode().getElementAtribute("id");				
			if(foundId.equals(id))
			{	
				return xi.getNode();
			}
			
		}
		return null;
	}
	private SQLRunner getSQLRunnerById(String id, XNode xSpec)
	{
		XNode xIdmRule=getIdmRuleById(id, xSpec);
		if(xIdmRule!=null)
		{
			// get runner
			XNode xRules=xIdmRule.firstChild().nextSibling().nextSibling().nextSibling().nextSibling();
			if(xRules==null)
				return null;
			xRules=xRules.firstChild().nextSibling();			
			
			// create runner from xml
			SQLRunner runner=new SQLRunner(xRules);
			
			return runner;
		}
		
		return null;
	}
	

}
