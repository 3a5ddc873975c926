/*
 * Builds, and can run, a script that refills tables in a destination catalog/schema. The script
 * disables foreign keys, deletes the old rows, runs the queued insert commands and then re-enables
 * the keys. Callers queue work through addTableBegin, addTableCommand, writeComment and
 * addTableEnd. The first toString or runCommands call runs prepare once. Prepare widens the table
 * set along foreign keys in both directions and builds the delete and key commands. Tables added
 * after that first call get no delete or key commands.
 */
package in2test.dbg.common;

import in2test.util.Log;
import in2test.util.SetList;
import in2test.util.schema.SchemaIdentifier;
import in2test.util.schema.SchemaReader.ForeignKey;
import in2test.util.schema.SchemaReader.Table;
import in2test.util.sql.Data;
import in2test.util.sql.SchemaReaderJdbcData;

import java.util.ArrayList;
import java.util.List;

public class DataCleanInsert {

	/**
	 * Receives progress text. Callers that pass null get the no-op default.
	 */
	public static interface DataCleanerStatusInterface {
		public void showStatus(String status);
	}
	
	public class DataCleanerStatusInterfaceDefault implements DataCleanerStatusInterface {
		public void showStatus(String status){
		}
	}

	/** Stores a list of commands (strings), with methods to add them 
	 * and to write then independently of how they were added */
	private class Command {
		
		/**
		 * Holds commands in the order they were added. Entries starting with "--" are comments.
		 */
		private List lst = new ArrayList();

		public void add(String c){
			// Empty strings are dropped, so dialect methods that return "" for unsupported
			// commands add nothing.
			if (!c.equals("")){
				lst.add(c);
			}
		}
		
		private void write(StringBuilder sb, int index){
			String command = (String)lst.get(index);
			// Comments get no statement terminator. Other commands end with the DBMS-specific
			// endQueryChar.
			if (command.startsWith("--")){
				sb.append("\n"+command);					
			}else{
				sb.append("\n"+command+endQueryChar);					
			}
		}
		
		public void write(StringBuilder sb, boolean forward){
			if (forward){
				for (int i=0;i<lst.size();i++){
					write(sb,i);
				}
			}else{
				for (int i=lst.size()-1; i>=0; i--){
					write(sb,i);
				}
			}
			// The block terminator is appended once after the whole list, even when the list is
			// empty.
			if (!endBlockCommand.equals("")){
				sb.append("\n"+endBlockCommand);					
			}
		}
		
		/**
		 * Runs the non-comment commands in order, without appending endQueryChar. The status line
		 * cuts a 100-character statement to its first 64 characters plus "...".
		 */
		public void write(Data db, DataCleanerStatusInterface display){
			for (int i=0;i<lst.size();i++){
				String sql = (String)lst.get(i);
				if (!sql.startsWith("--")){
					String dsql = sql.length()>64? sql.substring(0,64)+"...": sql;
					display.showStatus("Executing "+dsql);
					db.execute(sql);
				}
			}
		}
	}

	boolean prepared = false;
	
	DataCleanerStatusInterface display;

	Data db = null;  
    SchemaReaderJdbcData sr = null; 
    /**
     * Prefix for qualified names, joined as destination + "." + table.
     */
    String destination = ""; 
    
    /** List of tables affected by the inserts */
	private List<String> tables = new ArrayList<String>();

	/** SQL commands for inserting data */
	private Command copyCommands = new Command();

	/** SQL commands for deleting data */
	private Command deleteCommands = new Command();

	/** SQL commands to disable FKs */
	private Command disableKeyCommands = new Command();

	/** SQL commands to enable FKs */
	private Command enableKeyCommands = new Command();

	/**
	 * toProcessTables grows while prepare loops over it, so every table reached through a key is
	 * scanned in turn.
	 */
	private SetList toProcessTables = new SetList();
	private SetList toProcessFKs = new SetList();

	/** Character(s) to end a line */
	protected String endQueryChar = "";

	/** Command to end a block */
	protected String endBlockCommand = "";

	/**
	 * Splits the destination into catalog and schema for the reader. Incoming keys are enabled so
	 * prepare can follow references into the chosen tables. The terminators come from the detected
	 * DBMS type.
	 */
	public DataCleanInsert(String destCatSch, Data destDb, DataCleanerStatusInterface display) {
		destination = destCatSch;
		db = destDb;
		SchemaIdentifier destSchema = new SchemaIdentifier(destCatSch);
		sr = new SchemaReaderJdbcData(db,destSchema.getCat(),destSchema.getSch());
		sr.setUseIncomingFKs(true);
		sr.setUseCache(true);
		endQueryChar = sr.getDbmsType().getEndSQLQueryChar();
		endBlockCommand = sr.getDbmsType().getEndSQLBlockCommand();
		if (display!=null){
			this.display=display;
		}else{
			this.display=new DataCleanerStatusInterfaceDefault();
		}
	}

	/**
	 * Marks the start of a table's inserts. The table is only read when the dialect has an
	 * identity-enable command, and that command is only queued if the table has autoincrement
	 * columns.
	 */
	public void addTableBegin(String tableName) {
		display.showStatus("Adding table "+tableName+" for processing ...");
		tables.add(tableName);
		if (!sr.getDbmsType().getEnableIdentityCommand(destination+"."+tableName).equals("")){
			Table tab = sr.readTable(tableName);
			if (tab.hasAutoincrementColumns()){
				copyCommands.add(sr.getDbmsType().getEnableIdentityCommand(destination+"."+tableName));
			}
		}
	}

	/**
	 * Counterpart of addTableBegin. Its identity-disable command is queued after the table's
	 * insert commands.
	 */
	public void addTableEnd(String tableName) {
		tables.add(tableName);
		if (!sr.getDbmsType().getDisableIdentityCommand(destination+"."+tableName).equals("")){
			Table tab = sr.readTable(tableName);
			if (tab.hasAutoincrementColumns()){
				copyCommands.add(sr.getDbmsType().getDisableIdentityCommand(destination+"."+tableName));
			}
		}
	}

	/**
	 * Queued in call order, between the surrounding begin and end commands.
	 */
	public void addTableCommand(String sql) {
		copyCommands.add(sql);
	}

	private void prepare(){
		for (int i=0;i<tables.size();i++){
			toProcessTables.add(tables.get(i));
		}
		for (int index=0;index<toProcessTables.size();index++){
			display.showStatus("Preparing table "+toProcessTables.get(index)+" ...");
			sr.readTable((String)toProcessTables.get(index));
	        // getCurrentTable refers to the table just loaded by readTable, so these two calls
	        // must stay in this order.
	        List<ForeignKey> outgoingFKs = sr.getCurrentTable().getFKs();	
	        List<ForeignKey> incomingFKs = sr.getCurrentTable().getIncomingFKs();
	         	        
			for (int i = 0; i < outgoingFKs.size(); i++) {
				ForeignKey fk = outgoingFKs.get(i);
				toProcessFKs.add(fk,fk.getName());
				// For an outgoing key, the referenced table joins the set.
				toProcessTables.add(fk.getToTableIdentifier().getTab());
			}
			for (int i = 0; i < incomingFKs.size(); i++) {
				ForeignKey fk = incomingFKs.get(i);
				toProcessFKs.add(fk,fk.getName());
				// For an incoming key, the referencing table joins the set, so both sides of every
				// link get cleared.
				toProcessTables.add(fk.getFromTableIdentifier().getTab());
			}
		}

		for (int i=0;i<toProcessFKs.size();i++){
			ForeignKey key = (ForeignKey)toProcessFKs.get(i);
	        // The disable and enable commands need the from-table. When a key has none loaded, it
	        // is read by its short name first.
	        if (key.getFromTable() == null){
		        Table tab = sr.readTable(key.getFromTableShortName());
		        key.setFromTable(tab);
	        }
			disableKeyCommands.add(key.getDisableForeignKeyCommand(destination));
			enableKeyCommands.add(key.getEnableForeignKeyCommand(destination));
		}
		
		for (int i=0; i<toProcessTables.size();i++){
			String tableName = (String)toProcessTables.get(i);
			String tableFullName = destination+"."+tableName;
			// Deletes are emitted in discovery order. Both outputs place them after the
			// key-disable commands.
			deleteCommands.add("DELETE FROM "+tableFullName);
		}
		
		prepared = true;
	}

	public void writeComment(String comment) {
		copyCommands.add("--"+comment);
	}

	/** Returns all the commands as text */
	public String toString(){
		// Calling this triggers prepare on first use. All four lists are written in forward order.
		display.showStatus("Preparing commands ...");
		if (!prepared){
			prepare();
		}
		StringBuilder text = new StringBuilder();
		text.append("-------- SQL Commands to populate the destination database ---------");
		
		text.append("\n\n-------- Temporarily disabling foreign keys ---------");
		disableKeyCommands.write(text,true);
		
		text.append("\n\n-------- Deleting previous contents in destination database ---------");
		deleteCommands.write(text,true);
		
		text.append("\n\n-------- Inserting into destination database ---------");
		copyCommands.write(text,true);
		
		text.append("\n\n-------- Re-Enabling foreign keys ---------");
		enableKeyCommands.write(text,true);

		display.showStatus("End of command preparation");

		return text.toString();
	}
	
	/**
	 * Executes in the same order as toString, on the Data passed in. The schema information used
	 * by prepare came from the Data given to the constructor.
	 */
	public void runCommands(Data db){
		display.showStatus("Preparing commands ...");
		Log.writeAlways("Preparing commands ...");
		if (!prepared){
			prepare();
		}
		display.showStatus("Disabling foreign keys ...");	
		Log.writeAlways("Disabling foreign keys ...");
		disableKeyCommands.write(db,display);
		
		display.showStatus("Deleting old data ...");
		Log.writeAlways("Deleting old data ...");
		deleteCommands.write(db,display);
		
		display.showStatus("Inserting into reduced database ...");
		Log.writeAlways("Inserting into reduced database ...");
		copyCommands.write(db,display);

		display.showStatus("Enabling Foreign Keys ...");
		Log.writeAlways("Enabling Foreign Keys ...");
		enableKeyCommands.write(db,display);

		display.showStatus("End of Command execution");
		Log.writeAlways("End of Command execution");
	}

}
