/*
 * Turns the rules held by the parser into SQL statements, derives coverage rules for that SQL,
 * moves some of those coverage rules aside, and evaluates the rest against the database; it then
 * serves each rule's SQL runners to an interactive client. The work runs as a pipeline over each
 * rule's XML, which is changed in place: applySQLTransformations adds one uidbrulessql child per
 * generated statement (or a uidbruleserror child), getCoverageRules appends the coverage-rule
 * document under each of those, filterCoverageRules moves selected fpcrule nodes into a "filtered"
 * element, and evaluateCoverageRules runs what remains. generate calls these steps in that order
 * and stores a copy of the result in xmlSpec, which the client methods (getRuleById, run, reset,
 * getFpcRulesById) read. infixToRPN is a separate static helper that reorders logic-operator
 * tokens into postfix order.
 */
package in2test.dbg.idm;

import in2test.dbg.idm.sql.FramesStrategy;
import in2test.dbg.idm.sql.SQLGenerationStrategy;
import in2test.dbg.idm.sql.ValuesOrRowsStrategy;
import in2test.sql.query.SQLQuery;
import in2test.sql.query.io.SQLParser;
import in2test.sql.runner.SQLRunner;
import in2test.sql.runner.SQLRunnerBase;
import in2test.sql.runner.SQLRunnerStatusInterface;
import in2test.util.Chars;
import in2test.util.In2testException;
import in2test.util.Str;
import in2test.util.StrCI;
import in2test.util.schema.SchemaReader;
import in2test.util.sql.Data;
import in2test.util.sql.SchemaReaderJdbcData;
import in2test.util.xml.XDocument;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The single-argument constructor sets only db, so every method that touches parser, schema or
 * crProcessor needs an instance built with the three-argument constructor.
 */
public class IDMRLProcessor {
    /**
     * Source of the rules, reached by index from 0 to getSbvrCount() - 1; the rule nodes it
     * returns are the ones every pipeline step edits.
     */
    private IDMParser parser = null;
    private Data db = null;
    private SchemaReaderJdbcData schema = null;
    /**
     * Created in the three-argument constructor from the same db and schema, and used only by
     * getCoverageRules.
     */
    private CoverageRulesProcessor crProcessor = null;
    /**
     * Its elements are cast to IDMKey in getAttributesBelongToVK, so it must be set, with such
     * elements, before the virtual-key filter runs; generate sets it first.
     */
    private List virtualFKs = null;
    /**
     * Overwritten on every getSQL call by selectSQLGenerationStrategy, so it always holds the
     * strategy for the last rule that was converted.
     */
    private SQLGenerationStrategy strategy = null;

    /**
     * Name of the child element added to a rule for each generated SQL statement; every later step
     * finds the statements by this name.
     */
    private static final String SQL_TRANSFORMATION_NAME = "uidbrulessql";
    private static final String SQL_TRANSFORMATION_ERROR_NAME = "uidbruleserror";

    //Dados para conversão de expressoes infix para RPN
    private static final int LEFT_ASSOC = 0;
    /**
     * Each operators value is {precedence, associativity}: OR 0, AND 5, NOT 10, so NOT binds
     * tightest and OR loosest; keys are upper case because lookups upper-case the type attribute.
     */
    private static final int RIGHT_ASSOC = 1;
    private static Map<String, int[]> operators = new HashMap<String, int[]>();
    static {
        operators.put("OR", new int[] { 0, LEFT_ASSOC });
        operators.put("AND", new int[] { 5, LEFT_ASSOC });
        operators.put("NOT", new int[] { 10, RIGHT_ASSOC });
    }

    /**
     * Null until generate or setXmlSpec runs, and getRuleById walks it, so the client methods
     * depend on one of those calls having happened.
     */
    private XNode xmlSpec = null; //Contem a especificacao da Interface


    public IDMRLProcessor(Data db)
    {
        this.db = db;
    }


    /**
     * The coverage-rule processor shares this instance's db and schema, so switching the schema
     * cache in generate also affects it.
     */
    public IDMRLProcessor(IDMParser parser, Data db, SchemaReaderJdbcData schema)
    {
        this.parser = parser;
        this.db = db;
        this.schema = schema;
        crProcessor = new CoverageRulesProcessor(this.db, this.schema);
    }

    public IDMParser getParser()
    {
        return parser;
    }

    public SchemaReaderJdbcData getSchema()
    {
        return schema;
    }

    /**
     * Returns the list as stored, not a copy.
     */
    public List getVirtualFKs()
    {
        return virtualFKs;
    }

    public void setVirtualFKs(List virtualFKs)
    {
        this.virtualFKs = virtualFKs;
    }

    /**
     * Returns a list of SchemaReader.Table with the path to the test case (UI_TESTCASE).
     * The first table is the UI_TESTCASE; the last one is the pivot of the path
     * @param path
     * @return
     */
    public List getPathToTestCase(XNode path)
    {
        // Builds the chain from the test-case entity down to the pivot by following foreign keys
        // upwards. Example: pivot C with one FK to B, and B with one FK to the test-case table,
        // gives [test case, B, C], size 3, which is the count filterPath compares join locations
        // with.
        boolean finish = false;
        boolean cycle = false;
        LinkedList entities = new LinkedList();
        SchemaReader.Table table = null;

        XIterator xiPath = path.getIterator();
        xiPath.hasNext(); //Foi usado para acessar o primeiro no e pular o elemento path
        xiPath.hasNext(); //xiPath recebe o primeiro no do caminho

        // When the pivot is not in the UI-level schema the list comes back empty, and callers then
        // treat the path as having no inferred entities.
        if (parser.existsOnUILevelSchema(xiPath.getNode().firstChild().value(), "") == null)
        {
            //Pivot is not a UI component
            return entities;
        }

        String pivotEntity = xiPath.getNode().firstChild().value();
        try
        {
            // A failure while reading the table is reported as a missing entity, with the cause
            // dropped.
            table = schema.readTable(pivotEntity, true);
        }
        catch (Exception ex)
        {
            throw new In2testException("IDMRLProcessor.getPathToTestCase", "Entity " + pivotEntity + " not exists");
        }
        entities.addFirst(table); //Inclui o pivot necessário para gerar regras por path

        // Each pass moves one step up the single FK and puts the referenced table at the head of
        // the list; the walk stops when the test-case table is reached or when a table references
        // itself.
        while (!finish && !cycle)
        {
            List fks = table.getFKs();

            // A table with no FK before the test case is reached ends the walk with an exception,
            // and so does the pivot itself if it has no FK.
            if (fks.size() == 0)
            {
                throw new In2testException("IDMRLProcessor.getPathToTestCase", "Entity " + table.getName() + " has no foreign keys");
            }

            // The path upwards has to be unique; a table with two or more FKs cannot choose a
            // direction and is rejected.
            if (fks.size() > 1)
            {
                throw new In2testException("IDMRLProcessor.getPathToTestCase", "More than one path between " + table.getName() + " and " + IDMParser.TESTCASE_ENTITY_NAME);
            }

            for (int i = 0; i < fks.size(); i++)
            {
                SchemaReader.ForeignKey fk = (SchemaReader.ForeignKey) fks.get(i);

                try
                {
                    // A self-referencing FK would loop forever on the same table; setting cycle
                    // ends the while loop, and the list then has no test-case table at its head.
                    if (StrCI.equals(table.getName(), fk.getToTableShortName()))
                    {
                        cycle = true;
                        continue;
                    }

                    table = schema.readTable(fk.getToTableShortName(), true);
                }
                catch (Exception ex)
                {
                    throw new In2testException("IDMRLProcessor.getPathToTestCase", "Entity " + fk.getToTableShortName() + " not exists");
                }

                entities.addFirst(table);

                // The name comparison ignores case, matching how StrCI is used everywhere else in
                // this class.
                if (StrCI.equals(table.getName(), IDMParser.TESTCASE_ENTITY_NAME))
                {
                    finish = true;
                }
            }
        }

        return entities;
    }

    /**
     * Returns the name of all entities within the path that will be faked
     * @param path
     * @return List of entity names that will be faked
     */
    public List getFakeEntities(XNode path)
    {
        // The rule's children come in the order id, description, path, optional frame, then
        // constraint or derivation; the conditions node is found by stepping past the path and, if
        // present, the frame.
        List fakeEntities = new ArrayList();                //Stores all entity aliases that will be faked
        List pathEntities   = getPathEntities(path);        //Contains all XNode entities of the path
        List conditionsAttributes = new ArrayList();        //Contains all attributes of the conditions of the rule
        List actionsAttributes = new ArrayList();           //Contains all attributes of the consequences of the rule
        XNode xnConditions = path.nextSibling();
        if (StrCI.equals(xnConditions.name(), "frame"))
        {
            xnConditions = xnConditions.nextSibling();
        }
        XNode xnDecision = xnConditions.firstChild();
        // The check on the conditions node's name comes after firstChild is taken, so a constraint
        // needs no child nodes for this early return.
        if (StrCI.equals(xnConditions.name(), "constraint")) return fakeEntities; //File entities will never be faked for constraints
        // For a derivation, the first child holds the conditions and its next sibling holds the
        // actions; attribute elements are gathered separately from each.
        XNodeList xlActionNodes = new XNodeList(xnDecision.nextSibling());
        XNodeList xlNodes = new XNodeList(xnDecision);

        IDMParser.getAllElementsByName(xlNodes, "attribute", conditionsAttributes);
        IDMParser.getAllElementsByName(xlActionNodes, "attribute", actionsAttributes);

        //Discards the entities used in conditions
        for (int i = 0; i < conditionsAttributes.size(); i++)
        {
            // For each condition attribute, the first path entity whose schema table has that
            // column is taken as the one used; at most one entity is removed per attribute.
            XNode xnCurrentAttribute = (XNode) conditionsAttributes.get(i);
            XNode usedEntity = null;
            for (int ii = 0; ii < pathEntities.size(); ii++)
            {
                XNode xnCurrentEntity = (XNode) pathEntities.get(ii);
                if (parser.existsOnDBSchema(schema, xnCurrentEntity.firstChild().value(), xnCurrentAttribute.firstChild().value()))
                {
                    usedEntity = xnCurrentEntity;
                    break;
                }
            }

            //Removes from the pathEntities list the first entity that owns the attribute
            if (usedEntity != null)
            {
                // Only that one occurrence leaves the list, so an entity named twice in the path
                // can still be faked through its second occurrence.
                pathEntities.remove(usedEntity);
            }
        }

        //Verify which of the remaining entities are used in actions
        for (int i = 0; i < pathEntities.size(); i++)
        {
            // Any remaining entity that owns at least one action attribute is faked. Example: path
            // A, B with a condition on a column of A and an action on a column of B leaves [B], so
            // the result is the name of B.
            XNode xnCurrentEntity = (XNode) pathEntities.get(i);
            boolean usedAttribute = false;

            for (int ii = 0; ii < actionsAttributes.size(); ii++)
            {
                XNode xnCurrentAttribute = (XNode) actionsAttributes.get(ii);
                // The OR accumulation has no break, so every action attribute is tested, but a
                // single match is enough.
                usedAttribute |= parser.existsOnDBSchema(schema, xnCurrentEntity.firstChild().value(), xnCurrentAttribute.firstChild().value());
            }

            //Stores, in fakeEntities, the aliases of the entities that will be faked
            if (usedAttribute)
            {
                // The entity's name comes from its first child text, as with every entity node in
                // this class.
                fakeEntities.add(((XNode)pathEntities.get(i)).firstChild().value());
            }
        }

        return fakeEntities;
    }

    /**
     *
     * @param path
     * @return A list with intermediate entities that have been duplicated into the path
     */
    public List getDuplicatedPathEntities(XNode path)
    {
        List duplicates = new ArrayList();
        List inferredEntities = getPathToTestCase(path);
        List pathEntities = getPathEntities(path);

        // The bound size() - 1 leaves out the last element, the pivot, so only the test-case table
        // and the intermediate tables are compared; an empty inferred list gives a bound of -1 and
        // an empty result.
        for (int i = 0; i < (inferredEntities.size() - 1); i++)
        {
            SchemaReader.Table currentTable = (SchemaReader.Table) inferredEntities.get(i);
            for (int ii = 0; ii < pathEntities.size(); ii++)
            {
                XNode xnCurrentNode = (XNode) pathEntities.get(ii);
                // A table name is added once for each path entity with that name, so the result
                // can repeat a name.
                if (StrCI.equals(currentTable.getName(), xnCurrentNode.firstChild().value()))
                {
                    duplicates.add(currentTable.getName());
                }
            }
        }

        return duplicates;
    }

    /**
     *
     * @param rule
     * @throws In2testException if rule contains at least one attribute that does not belong to any entity listed on the rule path
     */
    private void checkUsageOfRuleAttributes(XNode rule)
    {
        boolean success = true;
        List attributes = new ArrayList();
        XNode xnId = rule.firstChild();
        XNode xnDescription = xnId.nextSibling();
        XNode xnPath = xnDescription.nextSibling();
        List entities = getPathEntities(xnPath);
        XNodeList xlNodes = new XNodeList(rule);

        IDMParser.getAllElementsByName(xlNodes, "attribute", attributes);

        // Each attribute element anywhere in the rule must be a column of some path entity or,
        // failing that, must itself name a table in the schema.
        for (int i = 0; i < attributes.size(); i++)
        {
            boolean partial = false;
            XNode attribute = (XNode) attributes.get(i);

            for (int ii = 0; ii < entities.size(); ii++)
            {
                XNode entity = (XNode) entities.get(ii);
                partial |= parser.existsOnDBSchema(schema, entity.firstChild().value(), attribute.firstChild().value());

                if (partial) break;
            }

            // An empty column name is passed to test whether the attribute text names a table.
            if (!partial) partial |= parser.existsOnDBSchema(schema, attribute.firstChild().value(), "");

            // The check is made inside the loop, so the exception reports the first attribute that
            // fails and later attributes are not examined.
            success &= partial;

            if (!success)
            {
                throw new In2testException("IDMRLProcessor.checkUsageOfRuleAttributes", "Attribute " + attribute.firstChild().value() + " does not belong to any path entity");
            }
        }
    }

    /**
     * Returns the path's entity elements in document order; callers read each entity's name from
     * the first child's value.
     */
    private List getPathEntities(XNode path)
    {
        List entities = new ArrayList();
        XIterator xiEntities = path.getIterator("entity", "", "");

        while(xiEntities.hasNext())
        {
            entities.add(xiEntities.getNode());
        }

        return entities;
    }

    /**
     * Checks only the shape: the third child must be path, and the next non-frame sibling must be
     * constraint or derivation. Anything inside those nodes is left for
     * checkUsageOfRuleAttributes.
     */
    private void checkRuleDefinition(XNode rule)
    {
        XNode xnId = rule.firstChild();
        XNode xnDescription = xnId.nextSibling();
        XNode xnPath = xnDescription.nextSibling();
        XNode xnFrame = xnPath.nextSibling();

        if (!StrCI.equals(xnPath.name(), "path"))
        {
            throw new In2testException("IDMRLProcessor.checkRuleDefinition", "Rule has no path");
        }

        XNode xnConditions;
        if (StrCI.equals(xnFrame.name(), "frame"))
        {
            xnConditions = xnFrame.nextSibling();
        }
        else
        {
            xnConditions = xnFrame;
        }

        if (!StrCI.equals(xnConditions.name(), "constraint") && !StrCI.equals(xnConditions.name(), "derivation"))
        {
            throw new In2testException("IDMRLProcessor.checkRuleDefinition", "Rules has no constraints");
        }
    }

    private String filterCoverageRuleDescription(String originalDescription)
    {
        // The dot does not match line terminators, so each match runs from "(V-)" to the end of
        // its line, and " is FALSE" is added there. Example: "total (V-) qty > 0" becomes "total
        // (V-) qty > 0 is FALSE".
        String patternStr = "\\(V-\\).*";
        StringBuffer buf = new StringBuffer();
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(originalDescription);
        while (matcher.find()) {
            // appends " is FALSE" to the text starting at "(V-)"
            String replaceStr = matcher.group();
            replaceStr = replaceStr + " is FALSE";
            matcher.appendReplacement(buf, replaceStr);
        }
        // appendTail copies the text after the last match; with no match the result equals the
        // input.
        matcher.appendTail(buf);

        return buf.toString();
    }

    public List getSQL(XNode rule)
    {
        // The strategy must be chosen for this rule before generation, since the field still holds
        // the previous rule's strategy.
        selectSQLGenerationStrategy(rule);

        // Each returned string is an XML document whose type attribute and inner text
        // applySQLTransformations copies into a uidbrulessql child.
        List sentences = strategy.generateSQL(rule);

        return sentences;
    }

    /**
     * Gives the first entity in path order whose table has the attribute's column, so an entity
     * listed earlier wins when two entities share a column name.
     */
    public XNode getPathEntityForAttribute(XNode path, XNode attribute)
    {
        XNode entity = null;

        XIterator xiEntities = path.getIterator("entity", "", "");
        while (xiEntities.hasNext())
        {
            if (parser.existsOnDBSchema(schema, xiEntities.getNode().firstChild().value(), attribute.firstChild().value()))
            {
                entity = xiEntities.getNode();
                break;
            }
        }

        if (entity == null)
        {
            // A path with no matching entity is an error rather than a null return.
            throw new In2testException("IDMRLProcessor.getPathEntityForAttribute", "Can not determine which entity owns the attribute " + attribute.toString());
        }

        return entity;
    }

    private void selectSQLGenerationStrategy(XNode rule)
    {
        XNode xnId = rule.firstChild();
        XNode xnDescription = xnId.nextSibling();
        XNode xnPath = xnDescription.nextSibling();
        XNode xnRuleKind = null;

        // The same positional layout as checkRuleDefinition is assumed, so this also guards getSQL
        // when it is called without validate.
        if (!StrCI.equals(xnPath.name(), "path"))
        {
            throw new In2testException("IDMRLProcessor.selectSQLGenerationStrategy", "Path not exists");
        }

        if (StrCI.equals(xnPath.nextSibling().name(), "frame"))
        {
            xnRuleKind = xnPath.nextSibling().nextSibling();
        }
        else
        {
            xnRuleKind = xnPath.nextSibling();
        }

        // Reset so that a rule matching none of the branches reaches the exception instead of
        // reusing the previous rule's strategy.
        strategy = null;

        // A constraint, or a derivation of type "standard", uses ValuesOrRowsStrategy; a
        // derivation of type "frame" uses FramesStrategy; any other type, including a missing one,
        // ends in the exception below.
        if (StrCI.equals(xnRuleKind.name(), "constraint"))
        {
            strategy = new ValuesOrRowsStrategy(this);
        }
        else if (StrCI.equals(xnRuleKind.name(), "derivation"))
        {
            if (StrCI.equals(xnRuleKind.getAttribute("type"), "standard"))
            {
                strategy = new ValuesOrRowsStrategy(this);
            }
            else if (StrCI.equals(xnRuleKind.getAttribute("type"), "frame"))
            {
                // The frame strategy needs the frame element placed directly before the
                // derivation, which is checked through the previous sibling.
                if (!StrCI.equals(xnRuleKind.previousSibling().name(), "frame"))
                {
                    throw new In2testException("IDMRLProcessor.selectSQLGenerationStrategy", "Frame not exists");
                }

                strategy = new FramesStrategy(this);
            }
        }

        if (strategy == null)
        {
            throw new In2testException("IDMRLProcessor.selectSQLGenerationStrategy", "Unable to generate SQL statements for rule " + rule.toString());
        }
    }


    public void validate(XNode rule)
    {
        // Structure is checked first because checkUsageOfRuleAttributes finds the path by position
        // and would fail on a malformed rule.
        checkRuleDefinition(rule);
        checkUsageOfRuleAttributes(rule);
    }

    /**
     * Returns the rule set exactly how it was used to generate coverage rules
     * @return The main rule set
     */
    public XNode getRulesXml()
    {
        XNode result = XNode.newDocument("<test></test>");

        for(int i = 0; i < parser.getSbvrCount(); i++)
        {
            // Each rule is copied into the new document from its serialized text, so the result is
            // a separate tree built from the rules as they stood at this moment.
            result.appendChild(result.newNode(parser.getSbvrXML(i).outerXml()));
        }

        return result;
    }

    /**
     * Returns the rule set inserting SQL statements, coverage rules and error raised by the processor
     * @return
     */
    public XNode getCoverageRulesXml()
    {
        XNode result = XNode.newDocument("<test></test>");

        for(int i = 0; i < parser.getSbvrCount(); i++)
        {
            XNode xnCurrentRule = parser.getSbvrXML(i);
            // For each rule, all SQL children are copied before all error children, so the two
            // kinds are grouped rather than interleaved.
            XIterator xiUIRulesSql = xnCurrentRule.getIterator(SQL_TRANSFORMATION_NAME, "", "");
            XIterator xiUIRulesError = xnCurrentRule.getIterator(SQL_TRANSFORMATION_ERROR_NAME, "", "");

            while (xiUIRulesSql.hasNext())
            {
                result.appendChild(result.newNode(xiUIRulesSql.getNode().outerXml()));
            }

            while (xiUIRulesError.hasNext())
            {
                result.appendChild(result.newNode(xiUIRulesError.getNode().outerXml()));
            }
        }

        return result;
    }

    public void applySQLTransformations()
    {
        // ii is declared in the loop header so that the inner loop can reuse it for every rule.
        for(int ii, i = 0; i < parser.getSbvrCount(); i++)
        {
            XNode currentRule = parser.getSbvrXML(i);
            List sentences = new ArrayList();

            try
            {
                //El. 1: Valida as regras, lançando exceçao se ocorrerem problemas
                validate(currentRule);

                //El. 2: Gera as sentenças SQL
                sentences = getSQL(currentRule);

                // All statements are generated before any child is added, so when validation or
                // generation throws, the rule receives only the error child and no SQL children.
                for (ii = 0; ii < sentences.size(); ii++)
                {
                    XNode xnTransformation = XNode.newDocument((String) sentences.get(ii));
                    // Each statement becomes its own child; its transformation attribute (for
                    // example "rows" or "frame") is what the count filters later test.
                    XNode xnUIRulesSql = currentRule.addChildNode(SQL_TRANSFORMATION_NAME);
                    xnUIRulesSql.setAttribute("transformation", xnTransformation.getAttribute("type"));
                    xnUIRulesSql.setInnerText(xnTransformation.innerText());
                }
            }
            catch (In2testException e)
            {
                // Only In2testException is caught, which records the message on the rule and
                // continues with the next rule; other exceptions stop the whole loop.
                currentRule.addChildNode(SQL_TRANSFORMATION_ERROR_NAME).setInnerText(e.getMessage());
            }
        }
    }

    public void getCoverageRules(String options)
    {
        for(int i = 0; i < parser.getSbvrCount(); i++)
        {
            XNode currentRule = parser.getSbvrXML(i);
            XIterator xiSql = currentRule.getIterator(SQL_TRANSFORMATION_NAME, "", "");

            while (xiSql.hasNext())
            {
                XDocument xd = new XDocument();
                // The SQL is stored as the first child's text, so HTML entities are decoded before
                // it is handed to the coverage-rule processor.
                String sql = Chars.decodeHtml(xiSql.getNode().firstChild().value());
                // The options string goes to the coverage-rule processor unchanged; generate
                // passes the nogroupby and nosubqueries options.
                xd.loadXml(crProcessor.getCoverageRules(sql, options));
                XNode xnSqlFpc = xiSql.getNode().newNode(xd.firstChild().outerXmlFormatted());

                // The appended document becomes the SQL child's second child; the filters,
                // evaluateCoverageRules and getRunnerListById all rely on that position, and read
                // inside it a version node, the SQL node, and then the fpcrules node.
                xiSql.getNode().appendChild(xnSqlFpc);
            }
        }
    }

    /**
     * Filters the coverage rules related to path atributes refering entities
     * above the UI pivot
     * @param rule
     */
    private void filterPath(XNode rule)
    {
        XNode xnId = rule.firstChild();
        XNode xnDescription = xnId.nextSibling();
        XNode xnPath = xnDescription.nextSibling();
        // getPathToTestCase runs before the UI check below, so a pivot that is a UI component but
        // has zero or several FKs throws here, and nothing in filterCoverageRules catches it.
        int tcToPivotEntitiesCount = getPathToTestCase(xnPath).size();

        if (parser.existsOnUILevelSchema(xnPath.firstChild().nextSibling().firstChild().value(), "") == null)
        {
            //The pivot is not a UI component
            return;
        }

        // Every SQL child of the rule is processed; the count of inferred entities is computed
        // once per rule.
        XIterator xiUIRulesSQL = rule.getIterator(SQL_TRANSFORMATION_NAME, "", "");

        while (xiUIRulesSQL.hasNext())
        {
            List filtered = new ArrayList();
            // Each fpcrule is expected to hold id, category, type, subtype, location, mutated SQL
            // and description as consecutive children, and the filters below walk them by
            // position.
            XNode xnUIRulesSQLText = xiUIRulesSQL.getNode().firstChild();
            XNode xnSQLFpc = xnUIRulesSQLText.nextSibling();
            XNode xnVersion = xnSQLFpc.firstChild();
            XNode xnSQL = xnVersion.nextSibling();
            XNode xnFpcRules = xnSQL.nextSibling();

            //Esse teste é necessário para eliminar os SQLs que não geraram regras de cobertura e erros
            if (!StrCI.equals(xnFpcRules.name(), "fpcrules")) continue;

            XIterator xiFpcRules = xnFpcRules.getIterator("fpcrule", "", "");

            while(xiFpcRules.hasNext())
            {
                XNode xnCoverId = xiFpcRules.getNode().firstChild();
                XNode xnCategory = xnCoverId.nextSibling();

                //Verifica se é uma regra de junção
                if (!StrCI.equals(xnCategory.firstChild().value(), "J")) continue;

                XNode xnType = xnCategory.nextSibling();
                XNode xnSubType = xnType.nextSibling();
                XNode xnLocation = xnSubType.nextSibling();
                // The location is split on dots, and its second part is read as the number of a
                // join. Example: with 3 inferred entities, a left-join rule at location "1.2.x"
                // gives 2 < 3 and is moved aside, while one at "1.4.x" stays.
                String[] chunks = xnLocation.innerText().split("\\.");

                // Right-join rules (type R) are moved aside whatever their location; left-join
                // rules (type L) only when their join number is below the count. Any other join
                // type is kept.
                if ((StrCI.equals(xnType.firstChild().value(), "L") && Integer.parseInt(chunks[1]) < tcToPivotEntitiesCount) || StrCI.equals(xnType.firstChild().value(), "R"))
                {
                    filtered.add(xiFpcRules.getNode());
                }
            }

            // Rules are collected during the iteration and moved afterwards, so no node is removed
            // while xiFpcRules is still walking the same children.
            if (filtered.size() > 0)
            {
                // A "filtered" element created by an earlier filter is reused, so all filters
                // share a single container per SQL child.
                XIterator xiFiltered = xiUIRulesSQL.getNode().getIterator("filtered", "", "");
                XNode xnFiltered;

                if (xiFiltered.hasNext())
                {
                    xnFiltered = xiFiltered.getNode();
                }
                else
                {
                    xnFiltered = xiUIRulesSQL.getNode().addChildNode("filtered");
                }

                // A clone goes into "filtered" and the original is then removed from fpcrules,
                // which moves the rule rather than copying it.
                for (int i = 0; i < filtered.size(); i++)
                {
                    xnFiltered.appendChild(((XNode) filtered.get(i)).cloneNode());
                    xnFpcRules.removeChild((XNode) filtered.get(i));
                }
            }
        }
    }

    /**
     * Filters the left join coverage rules of row transformations whose mutated SQL
     * has a left join and constrains a count in the HAVING clause of a GROUP BY.
     * @param rule
     */
    private void filterCountJoin(XNode rule)
    {
        XIterator xiUIRulesSQL = rule.getIterator(SQL_TRANSFORMATION_NAME, "", "");
        while (xiUIRulesSQL.hasNext())
        {
            //Checks if the rule was a row generator
            if (!StrCI.equals(xiUIRulesSQL.getNode().getAttribute("transformation"), "rows")) continue;

            // Only left-join (J, L) rules of "rows" statements are examined; each rule's mutated
            // SQL is parsed into XML and checked for a left join whose query constrains a count in
            // HAVING.
            List filtered = new ArrayList();
            XNode xnUIRulesSQLText = xiUIRulesSQL.getNode().firstChild();
            XNode xnSQLFpc = xnUIRulesSQLText.nextSibling();
            XNode xnVersion = xnSQLFpc.firstChild();
            XNode xnSQL = xnVersion.nextSibling();
            XNode xnFpcRules = xnSQL.nextSibling();
            XIterator xiFpcRules = xnFpcRules.getIterator("fpcrule", "", "");

            while (xiFpcRules.hasNext())
            {
                XNode xnId = xiFpcRules.getNode().firstChild();
                XNode xnCategory = xnId.nextSibling();

                //Filters the join coverage rules
                if (!StrCI.equals(xnCategory.firstChild().value(), "J")) continue;

                XNode xnType = xnCategory.nextSibling();

                //Filters only left join coverage rules
                if (!StrCI.equals(xnType.firstChild().value(), "L")) continue;

                XNode xnSubType = xnType.nextSibling();
                XNode xnLocation = xnSubType.nextSibling();
                XNode xnMutatedSQL = xnLocation.nextSibling();

                // This local SQLParser shadows the parser field within the loop body.
                SQLParser parser = new SQLParser(xnMutatedSQL.innerText());

                boolean filter = false;
                boolean leftJoin = false;
                XNodeList xlNodes = new XNodeList(parser.getXML());
                List fromClauses = new ArrayList();

                IDMParser.getAllElementsByName(xlNodes, "from", fromClauses);

                for (int i = 0; i < fromClauses.size(); i++)
                {
                    // The break only leaves the scan of this from clause's children; leftJoin is
                    // not reset, so later from clauses in the same mutated SQL are treated as
                    // having a left join too.
                    XIterator xiJoin = ((XNode)fromClauses.get(i)).getIterator();

                    while (xiJoin.hasNext())
                    {
                        if (xiJoin.getNode().isElement() && StrCI.equals(xiJoin.getNode().name(), "leftjoin"))
                        {
                            leftJoin = true;
                            break;
                        }
                    }

                    if (leftJoin)
                    {
                        // The sibling chain must be from, where, group by, having in that order; a
                        // from followed directly by group by is skipped here.
                        XNode xnWhere = ((XNode)fromClauses.get(i)).nextSibling(); //Gets where
                        if (xnWhere == null || !StrCI.equals(xnWhere.name(), "where")) continue;
                        XNode xnGroupBy = xnWhere.nextSibling(); //Gets group by
                        if (xnGroupBy != null && StrCI.equals(xnGroupBy.name(), "groupby"))
                        {
                            XNode xnHaving = xnGroupBy.nextSibling(); //Gets having clausule
                            if (xnHaving == null || !StrCI.equals(xnHaving.name(), "having")) continue;
                            XNodeList xlCounts = new XNodeList(xnHaving);
                            List countExpr = new ArrayList();

                            // Every countx element found under the HAVING node is checked, through
                            // its next sibling (the operator) and the sibling after that (the
                            // compared value).
                            IDMParser.getAllElementsByName(xlCounts, "countx", countExpr);

                            for (int ii = 0; ii < countExpr.size(); ii++)
                            {
                                XNode xnRelationalOp = ((XNode)countExpr.get(ii)).nextSibling();
                                if (xnRelationalOp == null) continue;
                                XNode xnP = xnRelationalOp.nextSibling();
                                // Only a plain integer literal is compared; an expression or
                                // non-numeric text skips that count.
                                if (!xnP.isText()) continue;

                                int p;
                                try
                                {
                                    p = Integer.parseInt(xnP.value());
                                }
                                catch (NumberFormatException e)
                                {
                                    continue;
                                }

                                // A count that the condition forces to be at least 2, or other
                                // than 1, marks the rule. Example: HAVING COUNT(x) >= 2 gives ge
                                // with p = 2 and is filtered; = 1 gives eq with p = 1 and is kept;
                                // <> 1 is filtered.
                                if ((StrCI.equals(xnRelationalOp.name(), "ge") && p > 1) || (StrCI.equals(xnRelationalOp.name(), "eq") && p != 1) || (StrCI.equals(xnRelationalOp.name(), "ne") && p == 1))
                                {
                                    filter = true;
                                }
                            }
                        }
                    }
                }

                if (filter)
                {
                    filtered.add(xiFpcRules.getNode());
                }
            }

            if (filtered.size() > 0)
            {
                XIterator xiFiltered = xiUIRulesSQL.getNode().getIterator("filtered", "", "");
                XNode xnFiltered;

                if (xiFiltered.hasNext())
                {
                    xnFiltered = xiFiltered.getNode();
                }
                else
                {
                    xnFiltered = xiUIRulesSQL.getNode().addChildNode("filtered");
                }

                for (int i = 0; i < filtered.size(); i++)
                {
                    xnFiltered.appendChild(((XNode) filtered.get(i)).cloneNode());
                    xnFpcRules.removeChild((XNode) filtered.get(i));
                }
            }
        }
    }

    /**
     * Filters the B= and B- boundary coverage rules of row and frame transformations
     * whose mutated SQL compares a count with 0 or -1 in the HAVING clause of a GROUP BY.
     * @param rule
     */
    private void filterCountBound(XNode rule)
    {
        XIterator xiUIRulesSQL = rule.getIterator(SQL_TRANSFORMATION_NAME, "", "");
        while (xiUIRulesSQL.hasNext())
        {
            //Checks if the rule is a row or frame generator
            if (!StrCI.equals(xiUIRulesSQL.getNode().getAttribute("transformation"), "rows") && !StrCI.equals(xiUIRulesSQL.getNode().getAttribute("transformation"), "frame")) continue;

            // Only S/B rules with subtype B= or B- in "rows" and "frame" statements are examined,
            // by parsing their mutated SQL.
            List filtered = new ArrayList();
            XNode xnUIRulesSQLText = xiUIRulesSQL.getNode().firstChild();
            XNode xnSQLFpc = xnUIRulesSQLText.nextSibling();
            XNode xnVersion = xnSQLFpc.firstChild();
            XNode xnSQL = xnVersion.nextSibling();
            XNode xnFpcRules = xnSQL.nextSibling();
            XIterator xiFpcRules = xnFpcRules.getIterator("fpcrule", "", "");

            while (xiFpcRules.hasNext())
            {
                XNode xnCoverId = xiFpcRules.getNode().firstChild();
                XNode xnCategory = xnCoverId.nextSibling();

                //Filters the subquery coverage rules
                if (!StrCI.equals(xnCategory.firstChild().value(), "S")) continue;

                XNode xnType = xnCategory.nextSibling();

                //Filters boundary coverage rules
                if (!StrCI.equals(xnType.firstChild().value(), "B")) continue;

                XNode xnSubType = xnType.nextSibling();
                // Only the first two characters of the subtype are compared, so the subtype text
                // must be at least two characters long or substring throws.
                String coverageRuleSubType = xnSubType.firstChild().value().substring(0, 2);

                //Filters boundaries = OR boundaries -
                if (!(StrCI.equals(coverageRuleSubType, "B=") || StrCI.equals(coverageRuleSubType, "B-"))) continue;

                XNode xnLocation = xnSubType.nextSibling();
                XNode xnMutatedSQL = xnLocation.nextSibling();

                SQLParser parser = new SQLParser(xnMutatedSQL.innerText());

                boolean filter = false;
                XNodeList xlNodes = new XNodeList(parser.getXML());
                List fromClauses = new ArrayList();

                IDMParser.getAllElementsByName(xlNodes, "from", fromClauses);

                for (int i = 0; i < fromClauses.size(); i++)
                {
                    // Unlike filterCountJoin, the group by must directly follow the from clause,
                    // with no where in between.
                    XNode xnGroupBy = ((XNode)fromClauses.get(i)).nextSibling(); //Gets group by
                    if (xnGroupBy == null || !StrCI.equals(xnGroupBy.name(), "groupby")) continue;
                    XNode xnHaving = xnGroupBy.nextSibling(); //Gets having clausule
                    if (xnHaving == null || !StrCI.equals(xnHaving.name(), "having")) continue;
                    XNodeList xlCounts = new XNodeList(xnHaving);
                    List countExpr = new ArrayList();

                    IDMParser.getAllElementsByName(xlCounts, "countx", countExpr);

                    for (int ii = 0; ii < countExpr.size(); ii++)
                    {
                        XNode  xnRelationalOp = ((XNode)countExpr.get(ii)).nextSibling();
                        if (xnRelationalOp == null) continue;
                        XNode xnP = xnRelationalOp.nextSibling();
                        if (!xnP.isText()) continue;

                        int p;
                        try
                        {
                            p = Integer.parseInt(xnP.value());
                        }
                        catch (NumberFormatException e)
                        {
                            continue;
                        }

                        // Only an equality of a count with 0 or -1 marks the rule. Example: HAVING
                        // COUNT(*) = 0 is filtered, while = 1 or >= 0 is kept.
                        if (StrCI.equals(xnRelationalOp.name(), "eq") && (p == 0 || p == -1))
                        {
                            filter = true;
                        }
                    }
                }

                if (filter)
                {
                    filtered.add(xiFpcRules.getNode());
                }
            }

            if (filtered.size() > 0)
            {
                XIterator xiFiltered = xiUIRulesSQL.getNode().getIterator("filtered", "", "");
                XNode xnFiltered;

                if (xiFiltered.hasNext())
                {
                    xnFiltered = xiFiltered.getNode();
                }
                else
                {
                    xnFiltered = xiUIRulesSQL.getNode().addChildNode("filtered");
                }

                for (int i = 0; i < filtered.size(); i++)
                {
                    xnFiltered.appendChild(((XNode) filtered.get(i)).cloneNode());
                    xnFpcRules.removeChild((XNode) filtered.get(i));
                }
            }
        }
    }

    /**
     * Filters the B- boundary coverage rules of frame transformations whose
     * location starts with "1.2.".
     * @param rule
     */
    private void filterCountSubquery(XNode rule)
    {
        XIterator xiUIRulesSQL = rule.getIterator(SQL_TRANSFORMATION_NAME, "", "");
        while (xiUIRulesSQL.hasNext())
        {
            //Checks if the rule is a frame generator
            if (!StrCI.equals(xiUIRulesSQL.getNode().getAttribute("transformation"), "frame")) continue;

            // Only S/B rules with subtype B- in "frame" statements are examined, and the decision
            // rests on the location text alone.
            List filtered = new ArrayList();
            XNode xnUIRulesSQLText = xiUIRulesSQL.getNode().firstChild();
            XNode xnSQLFpc = xnUIRulesSQLText.nextSibling();
            XNode xnVersion = xnSQLFpc.firstChild();
            XNode xnSQL = xnVersion.nextSibling();
            XNode xnFpcRules = xnSQL.nextSibling();
            XIterator xiFpcRules = xnFpcRules.getIterator("fpcrule", "", "");

            while (xiFpcRules.hasNext())
            {
                XNode xnId = xiFpcRules.getNode().firstChild();
                XNode xnCategory = xnId.nextSibling();

                //Filters the subquery coverage rules
                if (!StrCI.equals(xnCategory.firstChild().value(), "S")) continue;

                XNode xnType = xnCategory.nextSibling();

                //Filters boundary coverage rules
                if (!StrCI.equals(xnType.firstChild().value(), "B")) continue;

                XNode xnSubType = xnType.nextSibling();
                String coverageRuleSubType = xnSubType.firstChild().value().substring(0, 2);

                //Filters boundaries -
                if (!StrCI.equals(coverageRuleSubType, "B-")) continue;

                XNode xnLocation = xnSubType.nextSibling();

                // The location is split at the first '[' and the part before it must equal "1.2."
                // exactly. Example: "1.2.[COUNT(*) ...]" matches, while "1.2.1.[...]" does not.
                String[] chunks = xnLocation.firstChild().value().split("\\[");

                if (StrCI.equals(chunks[0], "1.2."))
                {
                    filtered.add(xiFpcRules.getNode());
                }
            }

            if (filtered.size() > 0)
            {
                XIterator xiFiltered = xiUIRulesSQL.getNode().getIterator("filtered", "", "");
                XNode xnFiltered;

                if (xiFiltered.hasNext())
                {
                    xnFiltered = xiFiltered.getNode();
                }
                else
                {
                    xnFiltered = xiUIRulesSQL.getNode().addChildNode("filtered");
                }

                for (int i = 0; i < filtered.size(); i++)
                {
                    xnFiltered.appendChild(((XNode) filtered.get(i)).cloneNode());
                    xnFpcRules.removeChild((XNode) filtered.get(i));
                }
            }
        }
    }


    private boolean attributeBelongsToVK(XNode location, XNodeList attrsInVK)
    {
        boolean result = false;
        // The location must contain '[' followed by text; the first word after '[' decides the
        // case, and a missing '[' throws ArrayIndexOutOfBoundsException.
        String[] outerChunks = location.innerText().split("\\[");
        String[] innerChunks = outerChunks[1].split(" ");

        // Locations that start with COUNT(*), GROUP or a join keyword are never counted as
        // virtual-key attributes.
        if (!StrCI.equals(innerChunks[0], "COUNT(*)") &&
            !StrCI.equals(innerChunks[0], "GROUP") &&
            !StrCI.equals(innerChunks[0], "INNER") &&
            !StrCI.equals(innerChunks[0], "LEFT") &&
            !StrCI.equals(innerChunks[0], "RIGHT"))
        {
            for (int i = 0; i < attrsInVK.size(); i++)
            {
                XNode currentColumn = attrsInVK.get(i);
                // For a WHERE location the column is the second word. Example: "1.1.[WHERE t.ref >
                // 5]" compares "t.ref" with each collected column's text, so it also needs a
                // second word to exist.
                if (StrCI.equals(innerChunks[0], "WHERE"))
                {
                    if (StrCI.equals(innerChunks[1], currentColumn.value()))
                    {
                        result = true;
                        break;
                    }
                }
                else
                {
                    // Otherwise the first word itself is compared; the match is on the whole text,
                    // so "t.ref" and "ref" do not match each other.
                    if (StrCI.equals(innerChunks[0], currentColumn.value()))
                    {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    private XNodeList getAttributesBelongToVK(XNode sql)
    {
        XNodeList result = new XNodeList();
        SQLParser parser = new SQLParser(sql.innerText());
        // Each query the SQL contains is examined, and the columns of its WHERE clause are
        // collected.
        List queries = SQLQuery.getAllQueries(parser.getXML(), false, true);

        for (int i = 0; i < queries.size(); i++)
        {
            SQLQuery query = (SQLQuery) queries.get(i);
            XNodeList whereColumns = SQLQuery.getClauseColumns(query.getWhere());
            for (int j = 0; j < whereColumns.size(); j++)
            {
                XNode currentColumn = whereColumns.get(j);
                // A column is split on '.': a bare name is matched against every table of its
                // query, while a qualified name compares its qualifier directly with the key's
                // table names.
                String[] attrChunks = currentColumn.value().split("\\.");
                for (int ii = 0; ii < virtualFKs.size(); ii++)
                {
                    IDMKey currentVK = (IDMKey)virtualFKs.get(ii);
                    // For each virtual key, every one of these tests is repeated, so a column can
                    // be added more than once when several keys or tables match.
                    if (attrChunks.length == 1)
                    {
                        List tableNames = query.getAllTableNames();
                        for (int iii = 0; iii < tableNames.size(); iii++)
                        {
                            String currentTable = (String)tableNames.get(iii);
                            // The else branch means that when a table is the key's from table, its
                            // to-column list is not checked against that same table.
                            if (StrCI.equals(currentVK.fromTable, currentTable))
                            {
                                for (int iiii = 0; iiii < currentVK.fromColumnNames.size(); iiii++)
                                {
                                    if (StrCI.equals((String)currentVK.fromColumnNames.get(iiii), attrChunks[0]))
                                    {
                                        result.add(currentColumn);
                                        break;
                                    }
                                }
                            }
                            else if (StrCI.equals(currentVK.toTable, currentTable))
                            {
                                for (int iiii = 0; iiii < currentVK.toColumnNames.size(); iiii++)
                                {
                                    if (StrCI.equals((String)currentVK.toColumnNames.get(iiii), attrChunks[0]))
                                    {
                                        result.add(currentColumn);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // The qualifier is compared with table names, so a column qualified by an
                        // alias that differs from the table name does not match.
                        if (StrCI.equals(currentVK.fromTable, attrChunks[0]))
                        {
                            for (int iii = 0; iii < currentVK.fromColumnNames.size(); iii++)
                            {
                                if (StrCI.equals((String)currentVK.fromColumnNames.get(iii), attrChunks[1]))
                                {
                                    result.add(currentColumn);
                                    break;
                                }
                            }
                        }
                        else if (StrCI.equals(currentVK.toTable, attrChunks[0]))
                        {
                            for (int iii = 0; iii < currentVK.toColumnNames.size(); iii++)
                            {
                                if (StrCI.equals((String)currentVK.toColumnNames.get(iii), attrChunks[1]))
                                {
                                    result.add(currentColumn);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private void filterBoundariesRelatedToVirtualKeys(XNode rule)
    {
        XIterator xiUIRulesSQL = rule.getIterator(SQL_TRANSFORMATION_NAME, "", "");
        while (xiUIRulesSQL.hasNext())
        {
            List filtered = new ArrayList();
            XNode xnUIRulesSQLText = xiUIRulesSQL.getNode().firstChild();
            XNode xnSQLFpc = xnUIRulesSQLText.nextSibling();
            XNode xnVersion = xnSQLFpc.firstChild();
            XNode xnOriginalSQL = xnVersion.nextSibling();
            XNode xnFpcRules = xnOriginalSQL.nextSibling();
            // The columns are computed once per SQL child, from the original SQL rather than from
            // any mutated version.
            XNodeList attrsBelongToVK = getAttributesBelongToVK(xnOriginalSQL);
            XIterator xiFpcRules = xnFpcRules.getIterator("fpcrule", "", "");

            while(xiFpcRules.hasNext())
            {
                XNode xnCoverId = xiFpcRules.getNode().firstChild();
                XNode xnCategory = xnCoverId.nextSibling();

                //Filtra as regras que se referem a atributo boundary
                if (!StrCI.equals(xnCategory.firstChild().value(), "S")) continue;

                XNode xnType = xnCategory.nextSibling();
                if (!StrCI.equals(xnType.firstChild().value(), "B")) continue;
                XNode xnSubType = xnType.nextSibling();
                XNode xnLocation = xnSubType.nextSibling();
                XNode xnMutatedSQL = xnLocation.nextSibling();
                XNode xnCoverDescription = xnMutatedSQL.nextSibling();
                // Only S/B rules get this far; B+ and B- rules on a virtual-key column are moved
                // aside, and B= rules on such a column are split into a V+F and a V-F pair.
                String coverageRuleSubType = xnSubType.firstChild().value().substring(0, 2);

                // Rules whose location does not name a virtual-key column are left unchanged,
                // whatever their subtype.
                boolean sourceAttrBelongsToVK = attributeBelongsToVK(xnLocation, attrsBelongToVK);

                if (StrCI.equals(coverageRuleSubType, "B+") && sourceAttrBelongsToVK)
                {
                    filtered.add(xiFpcRules.getNode());
                }
                else if (StrCI.equals(coverageRuleSubType, "B-") && sourceAttrBelongsToVK)
                {
                    filtered.add(xiFpcRules.getNode());
                }
                else if (StrCI.equals(coverageRuleSubType, "B=") && sourceAttrBelongsToVK)
                {
                    // The clone becomes the V-F rule, and the original rule is turned into V+F
                    // further down.
                    XNode xnNewRule = xiFpcRules.getNode().cloneNode();

                    XNode xnNewRuleCoverId = xnNewRule.firstChild();
                    XNode xnNewRuleCategory = xnNewRuleCoverId.nextSibling();
                    XNode xnNewRuleType = xnNewRuleCategory.nextSibling();
                    XNode xnNewRuleSubType = xnNewRuleType.nextSibling();
                    XNode xnNewRuleLocation = xnNewRuleSubType.nextSibling();
                    XNode xnNewRuleMutatedSQL = xnNewRuleLocation.nextSibling();
                    XNode xnNewRuleCoverDescription = xnNewRuleMutatedSQL.nextSibling();

                    SQLParser parser = new SQLParser(xnNewRuleMutatedSQL.innerText());
                    // The mutated SQL is parsed again so that its WHERE condition can be negated
                    // on the XML tree and then written back out as text.
                    SQLQuery query = new SQLQuery(parser.getXML());

                    //Update the new rule attributes
                    int newId = Integer.parseInt(xnCoverId.innerText()) - 1;
                    // The clone takes the original id minus one. Example: a B= rule with id 12
                    // yields a V-F clone with id 11, while the original keeps id 12 as V+F.
                    xnNewRuleCoverId.setInnerText(String.valueOf(newId));
                    xnNewRuleType.setInnerText("V");
                    xnNewRuleSubType.setInnerText("V-F");

                    XNode xnWhere = null;
                    String[] outerChunks = xnNewRuleLocation.innerText().split("\\[");
                    // An 's' in the location part before '[' means the boundary is inside a
                    // subquery, whose WHERE must be found inside that subquery instead of the
                    // outer query.
                    if (Str.contains(outerChunks[0], "s"))
                    {
                        //The violation is in a subquery
                        XNodeList xlSubqueries = query.getSubqueryReferences(true, true, true);
                        // Turns one digit into a zero-based index: a '3' at position 2 gives 2, the
                        // third entry of getSubqueryReferences. Only that one character is read.
                        int targetSubqueryIndex = outerChunks[0].charAt(2) - '0' - 1;
                        // The subquery index comes from a single character, so only subqueries 1
                        // to 9 can be addressed.
                        XNode xnSubquery = xlSubqueries.get(targetSubqueryIndex);
                        XNodeList xlNodes = new XNodeList(xnSubquery);
                        List targets = new ArrayList();

                        IDMParser.getAllElementsByName(xlNodes, "where", targets);

                        // Exactly one WHERE is required inside the chosen subquery; zero or
                        // several stop the whole filter with an exception.
                        if (targets.size() != 1)
                        {
                            throw new In2testException("IDMRLProcessor.filterBoundariesRelatedToVirtualKeys", "Error generating V-F rule");
                        }

                        xnWhere = (XNode)targets.get(0);
                    }
                    else
                    {
                        //The violation is in the outer query
                        xnWhere = query.getWhere();
                    }

                    if (xnWhere == null) throw new In2testException("IDMRLProcessor.filterBoundariesRelatedToVirtualKeys", "Error generating V-F rule");
                    // The first "par" element given by the iterator is renamed to "not", which
                    // negates that condition group in the regenerated SQL.
                    XIterator xiConditions = xnWhere.getIterator("par", "", "");

                    // When the WHERE has no "par" element the clone keeps the original mutated
                    // SQL, but its type and subtype are still changed.
                    if (xiConditions.hasNext())
                    {
                        xiConditions.getNode().renameNode("not");
                        xnNewRuleMutatedSQL.setInnerText(query.getSQL());
                    }

                    // "(B=)" becomes "(V-)" first, so that filterCoverageRuleDescription can then
                    // add " is FALSE" after it.
                    String newDescription = xnNewRuleCoverDescription.innerText();
                    newDescription = newDescription.replaceAll("\\(B=\\)", "(V-)");
                    xnNewRuleCoverDescription.setInnerText(filterCoverageRuleDescription(newDescription));

                    //Appends the new rule to the set of rules
                    xiFpcRules.getNode().appendSiblingNode(xnNewRule, -1);

                    //Updates the current rule attributes
                    xnType.setInnerText("V");
                    // The clone's type is V, so if the iterator later reaches it, the B test skips
                    // it.
                    xnSubType.setInnerText("V+F");
                    xnCoverDescription.setInnerText(xnCoverDescription.innerText().replaceAll("\\(B=\\)", "(V+)"));
                }
            }

            if (filtered.size() > 0)
            {
                XIterator xiFiltered = xiUIRulesSQL.getNode().getIterator("filtered", "", "");
                XNode xnFiltered;

                if (xiFiltered.hasNext())
                {
                    xnFiltered = xiFiltered.getNode();
                }
                else
                {
                    xnFiltered = xiUIRulesSQL.getNode().addChildNode("filtered");
                }

                for (int i = 0; i < filtered.size(); i++)
                {
                    xnFiltered.appendChild(((XNode) filtered.get(i)).cloneNode());
                    xnFpcRules.removeChild((XNode) filtered.get(i));
                }
            }
        }
    }

    /**
     * This is the main method of the filter process. Each option present disables
     * the corresponding filter.
     * @param options
     *        &ltoptions&gt
     *          &ltnopath/&gt?
     *          &ltnocountjoin/&gt?
     *          &ltnocountbound/&gt?
     *          &ltnocountsubquery/&gt?
     *          &ltnoboundariesvk/&gt?
     *        &lt/options&gt
     *
     * nopath - disables the filter of the join coverage rules related to the entities above the UI pivot.
     * nocountjoin - disables the filter of the left join coverage rules that constrain counts.
     * nocountbound - disables the filter of the boundary coverage rules that compare counts with 0 or -1.
     * nocountsubquery - disables the filter of the B- boundary coverage rules of frame transformations.
     * noboundariesvk - disables the processing of the boundary coverage rules referred to attributes of virtual keys.
     */
    public void filterCoverageRules(String options)
    {
        // Each option is an empty element; when it is present the matching filter is skipped.
        // Example: "<options><nopath/></options>" runs every filter except filterPath.
        XNode xnOptions = XNode.newDocument(options);

        for(int i = 0; i < parser.getSbvrCount(); i++)
        {
            XNode currentRule = parser.getSbvrXML(i);

            // The filters always run in this order, so the virtual-key filter runs last and only
            // sees the B= and B- rules that the count filters left in place.
            XIterator xiNoPath = xnOptions.getIterator("nopath", "", "");
            if (!xiNoPath.hasNext()) filterPath(currentRule);

            XIterator xiNoCountJoin = xnOptions.getIterator("nocountjoin", "", "");
            if (!xiNoCountJoin.hasNext()) filterCountJoin(currentRule);

            XIterator xiNoCountBound = xnOptions.getIterator("nocountbound", "", "");
            if (!xiNoCountBound.hasNext()) filterCountBound(currentRule);

            XIterator xiNoCountSubquery = xnOptions.getIterator("nocountsubquery", "", "");
            if (!xiNoCountSubquery.hasNext()) filterCountSubquery(currentRule);

            XIterator xiNoBoundariesVK = xnOptions.getIterator("noboundariesvk", "", "");
            if (!xiNoBoundariesVK.hasNext()) filterBoundariesRelatedToVirtualKeys(currentRule);
        }
    }

    public void evaluateCoverageRules()
    {
        for(int i = 0; i < parser.getSbvrCount(); i++)
        {
            XNode xnCurrentRule = parser.getSbvrXML(i);
            XIterator xiUIRulesSql = xnCurrentRule.getIterator(SQL_TRANSFORMATION_NAME, "", "");
            while (xiUIRulesSql.hasNext())
            {
                // The second child of each SQL element, the coverage-rule document added by
                // getCoverageRules, is what the runner receives.
                XNode xnSqlFpc = xiUIRulesSql.getNode().firstChild().nextSibling();
                SQLRunner runner = new SQLRunner(xnSqlFpc);
                runner.run(db);
            }
        }
    }

    private static boolean isOperator(XNode node)
    {
        boolean result = false;

        // The type attribute is upper-cased before the lookup, so "and", "And" and "AND" all count
        // as operators.
        if (StrCI.equals(node.name(), "operator") &&
            operators.containsKey(node.getAttribute("type").toUpperCase()))
        {
            result = true;
        }

        return result;
    }

    private static boolean isAssociative(XNode node, int type)
    {
        // Index 1 of the operators entry holds the associativity.
        if (isOperator(node) && operators.get(node.getAttribute("type").toUpperCase())[1] == type)
        {
            return true;
        }

        return false;
    }

    private static final int cmpPrecedence(XNode node1, XNode node2)
    {
        if (isOperator(node1) && isOperator(node2))
        {
            // A positive result means node1 binds tighter. Example: AND against OR gives 5 - 0 =
            // 5.
            return operators.get(node1.getAttribute("type").toUpperCase())[0] - operators.get(node2.getAttribute("type").toUpperCase())[0];
        }

        // Callers in infixToRPN check both tokens with isOperator first, so this branch is reached
        // only on misuse.
        throw new In2testException("IDMRLProcessor.cmpPrecedence", "Both arguments must be logic operators");
    }

    public static XNodeList infixToRPN(XNodeList input)
    {
        // A shunting-yard pass without parentheses: any token that is not an operator, including a
        // grouping node, goes straight to the output as an operand.
        XNodeList xlOut = new XNodeList();
        Stack stack = new Stack();
        int i;

        for (i = 0; i < input.size(); i++)
        {
            XNode xnCurrentToken = input.get(i);

            if (isOperator(xnCurrentToken))
            {
                // A left-associative operator pops stacked operators of equal or higher
                // precedence; a right-associative one pops only higher ones, so NOT never pops
                // anything. Example: a OR b AND c gives a b c AND OR, and a AND b OR c gives a b
                // AND c OR.
                while (!stack.empty() &&
                       isOperator((XNode)stack.peek()) &&
                       ((isAssociative(xnCurrentToken, LEFT_ASSOC) &&
                        cmpPrecedence(xnCurrentToken, (XNode)stack.peek()) <= 0) ||
                        (isAssociative(xnCurrentToken, RIGHT_ASSOC) &&
                        cmpPrecedence(xnCurrentToken, (XNode)stack.peek()) < 0)))
                  {
                      xlOut.add((XNode)stack.pop());
                  }

                  stack.push(xnCurrentToken);
            }
            else
            {
                xlOut.add(xnCurrentToken);
            }
        }

        // Operators still on the stack are emitted last, innermost first. Example: NOT NOT a gives
        // a NOT NOT.
        while (!stack.empty())
        {
            xlOut.add((XNode)stack.pop());
        }

        return xlOut;
    }


    //-------------------------------------------------------------------------------------------------------------//
    //----------------------------  A partir de aqui, sao metodos para o servidor INT2TEST  ---------------------//
    //-------------------------------------------------------------------------------------------------------------//

    /**
     * Provides the high level interface that generates and evaluates the SQLs
     * and loads the document used to interact with the client.
     * @param virtualFKs - Processed list of predicates recognized as Virtual FK
     */
    public void generate(List virtualFKs)
    {
        // The schema cache is on only while the steps below run; if any step throws, the cache is
        // left on.
        schema.setUseCache(true);
        setVirtualFKs(virtualFKs);
        applySQLTransformations();
        // Coverage rules are requested with the nogroupby and nosubqueries options, and every
        // filter runs, since the filter options are empty.
        getCoverageRules("<options><nogroupby/><nosubqueries/></options>");
        filterCoverageRules("<options></options>");
        evaluateCoverageRules();
        // The snapshot is taken after evaluation, so xmlSpec holds the rules together with their
        // SQL, coverage rules and the "filtered" elements.
        xmlSpec = getRulesXml();
        schema.setUseCache(false);
    }


    /**
     *
     * @return Returns an object containing the rules used in the interface specifications
     * and the SQLs evaluated
     */
    public XNode getXmlSpec()
    {
        // Returns the stored node itself, so changes made by a caller edit the same tree that the
        // client methods read.
        return xmlSpec;
    }


    /**
     * Update the XML document containing all rule information. This new
     * document may have updates for test cases oracle.
     * @param spec - The new spec
     */
    public void setXmlSpec(XNode spec)
    {
        xmlSpec = spec;
    }


    /**
     *
     * @param id - The rule id
     * @return Returns one rule node based on its id
     */
    public XNode getRuleById(String id)
    {
        // Every node that XIterator yields from xmlSpec is tested; the first one whose id equals
        // the argument exactly, with case significant, is returned, and null when none does.
        XIterator xi = new XIterator(xmlSpec);
        while (xi.hasNext())
        {
            String foundId = xi.getNode().getElementAtribute("id");
            if (foundId.equals(id))
            {
                return xi.getNode();
            }
        }

        return null;
    }


    /**
     *
     * @param id the rule id
     * @return Construct a SQLRunner object with SQL information inside rule with
     * determined id.
     */
    public List getRunnerListById(String id)
    {
        // A new SQLRunner is built for each SQL child on every call, so runners from separate
        // calls are distinct objects over the same XML.
        List runners = new ArrayList();
        XNode xnRule = getRuleById(id);
        if (xnRule != null)
        {
            XIterator xiUIRulesSql = xnRule.getIterator(SQL_TRANSFORMATION_NAME, "", "");
            while (xiUIRulesSql.hasNext())
            {
                XNode xnSQLFpc = xiUIRulesSql.getNode().firstChild().nextSibling();
                SQLRunner runner = new SQLRunner(xnSQLFpc);
                runners.add(runner);
            }

            // A missing rule and a rule without SQL children both give null, so callers never
            // receive an empty list.
            if (runners.size() > 0) return runners;
        }

        return null;
    }

    public SQLRunner getRunnerById(String idRule, String idRunner)
    {
        // idRunner is a zero-based index into the runner list, in the order of the rule's SQL
        // children; a non-numeric value throws NumberFormatException.
        int index = Integer.parseInt(idRunner);
        return ((SQLRunner) getRunnerListById(idRule).get(index));
    }


    public void updateStatistics(String id, List runners)
    {
        XNode idmRule = getRuleById(id);
        SQLRunnerBase.RuleResult partial = null;
        // The results of all runners are summed into the first runner's result, so the list must
        // hold at least one runner; the callers here pass only non-null lists from
        // getRunnerListById.
        SQLRunnerBase.RuleResult total = ((SQLRunner)runners.get(0)).getRuleResult();

        for (int i = 1; i < runners.size(); i++)
        {
            SQLRunner runner = (SQLRunner)runners.get(i);
            partial = runner.getRuleResult();
            total.add(partial);
        }

        // The combined result is written onto the rule node taken from xmlSpec.
        total.update(idmRule);
    }

    public boolean isRunneable(String id)
    {
        // True only when the rule exists in xmlSpec and has at least one SQL child.
        return (getRunnerListById(id) != null);
    }

    public void run(String id, SQLRunnerStatusInterface sd, long delay)
    {
        SQLRunner runner = null;
        // Each call builds fresh runners, attaches the status display and delay, runs them one
        // after another on db, and then writes the combined statistics back to the rule.
        List runners = getRunnerListById(id);

        if (runners != null)
        {
            for (int i = 0; i < runners.size(); i++)
            {
                runner = (SQLRunner)runners.get(i);
                if (runner != null)
                {
                    runner.setStatusDisplay(sd);
                    runner.setDebugDelay(delay);
                    runner.run(db);
                }
            }

            updateStatistics(id, runners);
        }
    }

    public void reset(String id)
    {
        SQLRunner runner = null;
        List runners = getRunnerListById(id);

        if (runners != null)
        {
            for (int i = 0; i < runners.size(); i++)
            {
                runner = (SQLRunner)runners.get(i);
                // After every runner is reset, the combined results are written back, so the
                // rule's statistics reflect the reset runners.
                runner.reset();
            }

            updateStatistics(id, runners);
        }
    }


    /**
     * From a given rule returns the rules with all its FPCs in the same document
     * @param id Rule id
     * @return XNode containing a document with the FPC rules with a runner element
     * indicating the runner index.
     */
    public XNode getFpcRulesById(String id)
    {
        // Every node under each runner's rules root is cloned, given a leading "runner" element
        // that holds its zero-based runner index, and copied into one document. Example: rules
        // from the second runner carry runner 1.
        SQLRunner runner = null;
        XNode result = XNode.newDocument("<test></test>");
        List runners = getRunnerListById(id);

        if (runners != null)
        {
            for (int i = 0; i < runners.size(); i++)
            {
                runner = (SQLRunner)runners.get(i);
                if (runner != null)
                {
                    XIterator xi = runner.getRulesRoot().getIterator();
                    while (xi.hasNext())
                    {
                        XNode current = xi.getNode().cloneNode();
                        // The runner index is added to the clone, so the rule held by the runner
                        // itself is not changed.
                        XNode group = current.addFirstChildNode("runner");
                        group.setInnerText(String.valueOf(i));

                        result.appendChild(result.newNode(current.outerXml()));
                    }
                }
            }

            return result;
        }

        // Null, not an empty document, when the rule is missing or has no SQL children.
        return null;
    }
}
