package in2test.application.services;

import in2test.util.xml.Options;

/**
 * Receives the output of one SQL service call in separate parts (query data, errors, elapsed time
 * and rules); toString returns the processed result as xml.
 */
public interface ISqlServiceGenerator {

	/** Sets options manually, with a new Options */
	public void setOptions(Options options);
	
	/** Generates data from the SQL text provided
	 * @param sqlText
	 * @param schemaText
	 * 
	 * Note: these pseudo-SQL queries must also get the schema. 
	 * In these cases the schemaText parameter must come with the 
	 * schema on the form:
	 *  "schema: CAT.SCH"
	*/
	public void writeSql(String sqlText, String schemaText);
	
	/** An error occurred */
	public void writeError(String message, Exception ex) ;
	
	/** Writes the elapsed time for the service */
	public void writeSummaryTime(long timeMs);

	/** Writes the extra information */
	public void writeRules();

	/** Returns the output, already processed, as an xml string */
	public String toString(); 

}
