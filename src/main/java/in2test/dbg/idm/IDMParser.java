/*
 * Turns IDM text into XML via the IDM grammar, then splits the resulting document into two lists:
 * its assignment nodes and its rule nodes. Each call to parse rebuilds the compiled document and
 * both lists from that input alone, while inputOriginal keeps every accepted input in call order.
 * Rules are normalised during parsing, so each carries a sequential id as its first child,
 * followed by any description. The accessors, counts, lookups and getAllXml all read the lists
 * from the most recent successful parse. Parse and lexer failures become In2testException with a
 * condensed message built by getJJParseExceptionMessage.
 */
package in2test.dbg.idm;

import in2test.dbg.idm.jjparser.IDM;
import in2test.dbg.idm.jjparser.IDMConstants;
import in2test.dbg.idm.jjparser.ParseException;
import in2test.dbg.idm.jjparser.Token;
import in2test.dbg.idm.jjparser.TokenMgrError;
import in2test.util.Chars;
import in2test.util.In2testException;
import in2test.util.Msg;
import in2test.util.StrCI;
import in2test.util.schema.SchemaReader;
import in2test.util.sql.SchemaReaderJdbcData;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 * Parser for IDM input, producing the XML representation of its
 * assignments and rules
 *
*/

public class IDMParser{
    /**
     * Grows with every non-blank input given to parse. The input is added before parsing, so input
     * that then fails to parse is still listed.
     */
    private List inputOriginal;
    /**
     * Document from the latest successful parse; the nodes in both lists belong to it.
     */
    private XNode xnCompiledIDM      = null;
    private XNodeList xmNodesIdm     = null;
    private XNodeList xmNodesSbvr    = null;


    public static final String PARSE_ERROR = "IDMParser: Exception parsing input:";
    /**
     * Mutable and static, so it affects every instance; when true, parse error messages embed the
     * whole input text.
     */
    public static boolean SHOW_INPUT_ON_ERROR = true;
    /**
     * Compared with String.length(), so the limit counts characters, not bytes.
     */
    public static int SIZE_LIMIT = 6400; // 6.25kB

    public static final String SQL_COMMENT = "-- ";
    public static final String SQL_COMMENT_OPEN = "/*";
    public static final String SQL_COMMENT_CLOSE = "*/";

    public static final String UI_LEVEL_PREFIX = "UI_";
    /**
     * These evaluate to "UI_PK_", "UI_FK" and "UI_VK"; only the PK prefix ends with an underscore.
     */
    public static final String UI_LEVEL_PK_PREFIX = UI_LEVEL_PREFIX + "PK_";
    public static final String UI_LEVEL_FK_PREFIX = UI_LEVEL_PREFIX + "FK";
    public static final String UI_LEVEL_VK_PREFIX = UI_LEVEL_PREFIX + "VK";
    public static final String TESTCASE_ENTITY_NAME = UI_LEVEL_PREFIX + "TESTCASE";
    public static final String TESTCASE_PK_FIELD_NAME = "tc_id";
    /**
     * A column-definition fragment that keeps its trailing comma: "tc_id integer not null,".
     */
    public static final String TESTCASE_ID_FIELD = TESTCASE_PK_FIELD_NAME + " integer not null,";
    public static final String TESTCASE_COMMENTS_FIELD = "tc_interface varchar(20) not null";
    public static final String UILevelReferenceTableName = "UI_LEVEL_REFERENCE";
    

    public enum SQLScript {
        DROP,
        CREATE,
        INDEX,
        ALL
    }


    /**
     * Creates the parser and parses the given input
     * 
     * @param input IDM input to be parsed
     */
    public IDMParser(String input){
        // parse appends the input to the list.
        inputOriginal = new ArrayList();

        // Any parse failure propagates out of the constructor, so no instance exists for invalid
        // input.
        parse(input);
    }


    public void parse(String input){
        // Blank or whitespace-only input is rejected before it is recorded. Null input fails at
        // trim() with a NullPointerException.
        if (input.trim().equals("")) throw new In2testException("IDMParser.new", Msg.get("Input is empty", "La entrada esta vacia"));
        inputOriginal.add(input);


        IDM parser = new IDM(new StringReader(input));

        try{
            // Parses the whole input in one call. A ParseException gets the condensed token
            // message, while a TokenMgrError (a lexer failure) keeps its own message.
            parser.CompilationUnit();
        }
        catch(ParseException ex) {
            throw new In2testException("IDMParser",
                    ((SHOW_INPUT_ON_ERROR)?"Exception parsing input: " + input + "\n" : "")
                     +  getJJParseExceptionMessage(ex));
        }
        catch(TokenMgrError e) {
            throw new In2testException("IDMParser",
                    ((SHOW_INPUT_ON_ERROR)?"Exception parsing input: " + input + "\n" : "") +  e.getMessage());
        }

        String result = parser.getParsedText();

        //Remove characters that are not valid in XML
        result = Chars.stripNonValidXMLCharacters(result);



        XNode xResult = XNode.newDocument(result);
        xnCompiledIDM = xResult;
        // Fresh lists on each call mean results of an earlier parse are dropped, unlike
        // inputOriginal.
        xmNodesIdm = new XNodeList();
        XIterator xi = xResult.getIterator( "assignment", "", "" );
        while( xi.hasNext() ) {
            xmNodesIdm.add(xi.getNode());
        }

        xmNodesSbvr = new XNodeList();
        xi = xResult.getIterator("rule", "", "");
        // Ids start at 1 and follow document order of the rules.
        int id = 1;
        while( xi.hasNext() ) {
            // Only the first description is handled: it is copied to the front and the original is
            // removed. The id added next goes in front of it. Example:
            // <rule><x/><description>d</description></rule> becomes
            // <rule><id>1</id><description>d</description><x/></rule>.
            XIterator xiComment = xi.getNode().getIterator("description", "", "");
            if( xiComment.hasNext() ){
                XNode xnComment = xi.getNode().addFirstChildNode("description");
                xnComment.setInnerXml(xiComment.getNode().innerXml());
                xi.getNode().removeChild(xiComment.getNode());
            }
            XNode xnId = xi.getNode().addFirstChildNode("id");
            xnId.setInnerXml(String.valueOf(id));
            id++;
            xmNodesSbvr.add(xi.getNode());
        }
    }
	
	
    /**
     * Rebuilds the parser's error text from the exception's token data. The TreeMap both sorts the
     * expected token images and drops duplicates.
     */
    public String getJJParseExceptionMessage(  ParseException ex ) {
        Map expectedMap  =new TreeMap();
        StringBuffer expected = new StringBuffer();
        int maxSize = 0;

        // Exceptions created from a plain message carry no expected sequences, so their own
        // message is all there is.
        if (ex.expectedTokenSequences == null) {
            return ex.getMessage();
        }

        // maxSize is the longest expected sequence and sets how many upcoming tokens are shown.
        // With sequences of lengths 1 and 2, two tokens are shown.
        for (int i = 0; i < ex.expectedTokenSequences.length; i++) {
                if (maxSize < ex.expectedTokenSequences[i].length) {
                        maxSize = ex.expectedTokenSequences[i].length;
                }
                for (int j = 0; j < ex.expectedTokenSequences[i].length; j++) {
                        String exp = ex.tokenImage[ex.expectedTokenSequences[i][j]];
                        expectedMap.put(exp, exp);

                }

        }

        String[] expectedArray = (String[]) expectedMap.values().toArray(new String[0]);
        for (int i = 0; i < expectedMap.size(); i++) {
                if( expectedArray[i].charAt(0) != '.'){ //Filter out the special notation used when operators with multiple chars are defined
                        expected.append( expectedArray[i] + " ");
                }
        }
        String retval = "Encountered \"";
        Token tok = ex.currentToken.next;
        // Each token is shown by its kind's image, not its text. An identifier foo therefore
        // appears as <S_IDENTIFIER>. The loop stops early at end of input.
        for (int i = 0; i < maxSize; i++) {
                if (i != 0) retval += " ";
                if (tok.kind == IDMConstants.EOF) {
                        retval += ex.tokenImage[IDMConstants.EOF];
                        break;
                }

                retval += " " + ex.tokenImage[tok.kind];
                retval += " \"";
                tok = tok.next;
        }
        // The position reported is that of the first token after the last one consumed.
        retval += "\" at line " + ex.currentToken.next.beginLine + ", column " + ex.currentToken.next.beginColumn;
        retval += "\n";
        // The wording depends on the number of expected sequences, not on how many distinct tokens
        // are listed.
        if (ex.expectedTokenSequences.length == 1) {
                retval += "Was expecting: ";
        } else {
                retval += "Was expecting one of: ";
        }
        retval += expected.toString().trim();

        return retval;
    }
    
    private void checkIdmSize(String idm){
        // An input of exactly SIZE_LIMIT characters still passes.
        if (idm.length() > SIZE_LIMIT)
            throw new In2testException("IDMParser.checkIdmSize", "Size limit of idm input exceeded");
    }



    public int getIdmCount(){
        return xmNodesIdm.size();
    }


    public int getSbvrCount(){
        return xmNodesSbvr.size();
    }
    

    /**
     * Returns false on any exception, such as a missing table or a failed connection. An empty
     * field means true as soon as the table is read. Otherwise a column name must match
     * case-insensitively.
     */
    public boolean existsOnDBSchema(SchemaReaderJdbcData schema, String entity, String field) {
        boolean exists = false;
        try{
            schema.readTable(entity, true);
            if ("".equals(field))
                return true;
            // getCurrentTable reads the table loaded by readTable just above, so these two calls
            // must stay in this order.
            SchemaReader.Table table = schema.getCurrentTable();
            List columns = table.getColumns();
            for(int i=0; i<columns.size(); i++){
                SchemaReader.Column column = (SchemaReader.Column) columns.get(i);
                if (StrCI.equals(column.getColName(), field)) {
                    exists = true;
                    break;
                }
            }
        }
        catch (Exception e) {
            //There is no exception to be thrown, we only want to know if the UI matchs the DB schema
        }
        return exists;
    }

    /**
     * Looks for the given entity (and field, if given) among the
     * parsed assignments.
     *
     * @param entity    - entity or collection
     * @param field     - field name (optional)
     * @return          - the matching entity node, or null if not found
     * 
    */
    public XNode existsOnUILevelSchema(String entity, String field){
        // Assumes each assignment's children are entities whose first child holds the entity name,
        // and whose later children are columns whose own first child holds the field name. Names
        // are compared case-insensitively.
        boolean exists      = false;
        XNode match         = null;
        for(int i=0; i<getIdmCount(); i++){
            
            XNode xassignment = getIdmXML(i);
            XIterator xiEntity = xassignment.getIterator();
            
            for(xiEntity.hasNext(); xiEntity.hasNext();){
                
                XNode xentity = xiEntity.getNode();
                XIterator xiColumn = xentity.getIterator();
                // hasNext advances the iterator, as the while loops here rely on. This lone call
                // moves to the first child so getNode returns the entity's name node.
                xiColumn.hasNext();

                if (StrCI.equals(xiColumn.getNode().value(), entity)){
                    if (!"".equals(field)){
                        while( xiColumn.hasNext() ) {
                            XNode xcolumn = xiColumn.getNode();
                            XIterator xiColumnInfo = xcolumn.getIterator();
                            xiColumnInfo.hasNext();
                            if (StrCI.equals(xiColumnInfo.getNode().value(), field)){
                                exists = true;
                                match = xentity;
                                // This break leaves only the column loop; the exists checks below
                                // end the entity and assignment loops.
                                break;
                            }
                        } //end of column loop
                    } //end of if (!"".equals(field))
                    else {
                        exists = true;
                        match = xentity;
                    }
                }//end of external if (xiColumn.getNode().value().equals(entity))
                if (exists) break;
                
            }
            if (exists) return match;
        }//end of external loop
        // Null means no match, including when there are no assignments.
        return match;
    }






    /**
     * Returns the parsed assignment in its XML representation
     */
    public XNode getIdmXML(){
        // Only valid when the last parse produced exactly one assignment; use the indexed overload
        // otherwise.
        if (xmNodesIdm.size() > 1)
            throw new In2testException("IDMParser.getIdmXML", "Operation not allowed for multiple queries");

        if (xmNodesIdm.size() == 0)
            throw new In2testException("IDMParser.getIdmXML", "Input is empty");

        return xmNodesIdm.get(0);
    }


    /**
     * Returns the indexed parsed assignment in its XML representation
     * 
     * @param i index of the assignment
     */
    public XNode getIdmXML( int i){
        // Only the upper bound is checked here.
        if (getIdmCount() <= i) throw new In2testException("IDMParser.getParamSetCount", "There is no query at index " + i);
            return xmNodesIdm.get(i);
    }


    /**
     * Returns the parsed rule in its XML representation
     */
    public XNode getSbvrXML(){
        // Same rule as getIdmXML(): exactly one rule must exist.
        if (xmNodesSbvr.size() > 1)
            throw new In2testException("IDMParser.getSbvrXML", "Operation not allowed for multiple queries");

        if (xmNodesSbvr.size() == 0)
            throw new In2testException("IDMParser.getSbvrXML", "Input is empty");

        return xmNodesSbvr.get(0);
    }


    /**
     * Returns the indexed parsed rule in its XML representation
     *
     * @param i index of the rule
     */
    public XNode getSbvrXML( int i){
        if (getSbvrCount() <= i) throw new In2testException("IDMParser.getParamSetCount", "There is no query at index " + i);
            return xmNodesSbvr.get(i);
    }


    /**
     * Returns a list containing the original inputs
     */
    public List getInputOriginal(){
        // Returns the parser's own list, so changes made by a caller are seen by the parser.
        return this.inputOriginal;
    }
    
    
    /**
     * Assignments come first, then rules, each built from the node's serialised XML under a new
     * test root.
     */
    public XNode getAllXml(){
        XNode result = XNode.newDocument("<test></test>");
        for (int i = 0; i< getIdmCount(); i++){
            result.appendChild(result.newNode(getIdmXML(i).outerXml()));
        }
        for (int i = 0; i< getSbvrCount(); i++){
            result.appendChild(result.newNode(getSbvrXML(i).outerXml()));
        }
        return result;
    }


    /**
     * Depth-first and pre-order, with case-insensitive name matching. It keeps descending into
     * matched elements, so nested matches are added after their ancestors.
     */
    public static void getAllElementsByName(XNodeList nodes, String name, List result){
        for (int i =0; i<nodes.size(); i++){
            XNode child = nodes.get(i);
            if (StrCI.equals(child.name(), name)){
                result.add(child);
            }
            if (child.isElement()){
                XNodeList children = new XNodeList(child);
                if (children != null){
                    getAllElementsByName(children, name, result);
                }
            }
        }
    }
}
