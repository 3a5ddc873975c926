package in2test.sql.schema;

import in2test.sql.query.io.SQLAlias;
import in2test.sql.query.io.SQLKeyword;
import in2test.util.Chars;
import in2test.util.Fil;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Msg;
import in2test.util.Str;
import in2test.util.StrQuoted;
import in2test.util.dbms.DbmsType;
import in2test.util.schema.SchemaColumnIdentifier;
import in2test.util.schema.SchemaSimpleIdentifier;
import in2test.util.schema.SchemaTableIdentifier;
import in2test.util.schema.SchemaWriter;
import in2test.util.schema.SchemaWriterXml;
import in2test.util.sql.SchemaWriterJson;
import in2test.util.xml.JsonXmlUtil;
import in2test.util.xml.XDocument;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

/**
 * Represents a database schema.
 * <p>Allows the creation of schemas from two formats:
 * <ul>
 * <li>Json format.</li>
 * <li>Xml format.</li>
 * </ul>
 * <p>The Json format is as follows:
 * <pre>{@code
 * {
 * "table": {"name":"nodo","type":"table",
 *   "column": [
 *     {"name":"key","type":"varchar","size":"20","notnull":"true","key":"true"},
 *     {"name":"nodo_padre","type":"varchar","size":"20","notnull":"false","key":"false"},
 *     {"name":"estado","type":"varchar","size":"20","notnull":"false","key":"false"},
 *     {"name":"nivel","type":"varchar","size":"20","notnull":"false","key":"false"},
 *     {"name":"centro_coste","type":"varchar","size":"20","notnull":"false","key":"false"},
 *     {"name":"nombre","type":"varchar","size":"20","notnull":"true","key":"false"},
 *     {"name":"fecha_desde","type":"datetime","notnull":"false","key":"false"},
 *     {"name":"fecha_hasta","type":"datetime","notnull":"false","key":"false"}
 *   ]
 * },
 * "table": {"name":"parame","type":"table",
 *   "column": [
 *     {"name":"tipo","type":"varchar","size":"15","notnull":"true","key":"false"},
 *     {"name":"key","type":"varchar","size":"50","notnull":"true","key":"true"},
 *     {"name":"valor","type":"varchar","size":"50","notnull":"false","key":"false"}
 *   ]
 * }
 * }</pre>
 * <p>The Xml format is as follows:
 * <pre>{@code
 * <schema dbms="db2">
 * <table name="jp_jugador_c" type="table">
 *   <column name="id" type="integer" key="true" notnull="true"/>
 *   <column name="fecha_desde" type="date" notnull="true"/>
 *   <column name="fecha_hasta" type="date"/>
 *   <ddl command="drop">DROP TABLE jp_jugador_c</ddl>
 * </table>
 * </schema>
 * }</pre>
 */
public class SQLSchema {

	private String schemaName;
	private XDocument schemaXmlDoc = null;

	/**
	 * The database type for which the schema is being used.
	 * It is read from the dbms attribute of the schema root element.
	 * Can be changed with setDbms.
	 */
	private DbmsType dbms = DbmsType.get();

	/**
	 * Database catalog as read from the catalog attribute of the root element of an Xml schema.
	 */
	private String dbcatalog = "";

	/**
	 * Database schema as read from the schema attribute of the root element of an Xml schema.
	 */
	private String dbschema = "";

	/**
	 * If true, the schema is in strict mode.
	 * In strict mode invalid or incomplete schema definitions and columns of undetermined type are errors.
	 * If false, columns with undefined type get the default data type.
	 */
	private boolean strict = true;

	/**
	 *
	 * Private constructor for SQLSchema clone.
	 *
	 * Creates a schema from a prevously normalized schema.
	 * Only to be used from the {@code cloneSchema} method.
	 * Needs the schema document to have been normalized.
	 *
	 * @param schemaName Name of database schema.
	 * @param schemaXmlDoc The schema document.
	 * @param overrideResolucionUnica If true, disables strict mode in case of ambiguous column name.
	 * @param strict If false, suppresses fatal errors if schema xml attributes are left empty.
	 * @param tableList SQLCollection with the in2test SQLTables loaded.
	 * @param nonColumnList SQLCollection with the in2test SQLColumns loaded.
	 */
	private SQLSchema(String schemaName, XDocument schemaXmlDoc, boolean strict, boolean overrideResolucionUnica, SQLCollection tableList, SQLCollection nonColumnList) {
		this.schemaName = schemaName;
		this.schemaXmlDoc = schemaXmlDoc;
		// The shared document is already normalized, so only dbms, catalog and schema are re-read.
		// A dbms set on the original through setDbms is replaced here by the root attribute value.
		loadDbmsCatalogSchema(schemaXmlDoc);
		this.strict = strict;
		this.overrideResolucionUnica = overrideResolucionUnica;
		this.tableList = tableList;
		this.nonColumnList = nonColumnList;
	}


	/**
	 * If true, disables strict mode in case of ambiguous column name.
	 */
	private boolean overrideResolucionUnica = false;

	/**
	 * SQLCollection with the in2test SQLTables loaded.
	 * Contains the list of tables used by a query or visitor.
	 * Can be reinitialized at any time with another list of tables.
	 */
	private SQLCollection tableList = new SQLCollection();

	/**
	 * SQLCollection with in2test SQLColumns that represent expressions that are not columns but to which in2test
	 * has been able to assign a data type.
	 * Can only be accumulated.
	 */
	private SQLCollection nonColumnList = new SQLCollection();

	/**
	 * Pseudo column tables, defined in the SQL92 standard and vendor specific.
	 */
	private SQLCollection pseudoColumnsList = null;

	/**
	 * Default data type used for columns with undefined type when not in strict mode.
	 */
	public final static int DEFAULT_COLUMN_DATA_TYPE = 1;

	/**
	 * Permitted limit of the number of characters of Json or Xml schema file.
	 */
	public final static int SIZE_LIMIT = 250000;

	/**
	 * Prefix used by dynamically generated table names for derived tables.
	 */
	public final static String DERIVED_TABLE_PREFIX = "$DERIVED$TABLE$";

	/**
	 * Count of the number of derived tables dynamically generated.
	 * Used to provide unique names to the generated tables.
	 */
	private int derivedTableCount = 0;

	/**
	 * Creates a schema from an Xml or Json string and set strict mode.
	 * This is the public constructor of the Sql schema.
	 * @param schemaJsonXml The in2test schema string, in Json (starting with a brace) or Xml format.
	 * @param strict If false, suppresses fatal errors for incomplete schema definitions.
	 */
	public SQLSchema(String schemaJsonXml, boolean strict) {
		// The size is checked before parsing, so oversized input never reaches a parser.
		checkSize(schemaJsonXml);
		schemaName = "";
	    this.strict = strict;
	    this.overrideResolucionUnica = false;
		String jsonOrXml = schemaJsonXml.trim();
		// Only input starting with a brace is Json; anything else, including an empty string, goes
		// to the Xml parser.
		if (!"".equals(jsonOrXml) && jsonOrXml.startsWith("{")) {
			// Schema in json format.
		    var xJson = JsonXmlUtil.jsonArraysToNode("schema", jsonOrXml);
		    schemaXmlDoc = xJson.ownerDocument();
		} else {
			// Schema string in plain xml format.
			schemaXmlDoc = new XDocument();
			schemaXmlDoc.loadXml(jsonOrXml);
		}
		// This must come before normalize, which qualifies names with the catalog and schema read
		// here.
		loadDbmsCatalogSchema(schemaXmlDoc);
		normalize();
	}

	/**
	 * Creates a schema from an Xml or Json string and default strict mode.
	 * This is the public convenience constructor of the Sql Schema.
	 *
	 * @param schemaJsonXml The in2test schema string
	 */
	public SQLSchema(String schemaJsonXml) {
		this(schemaJsonXml, true);
	}

	/**
	 * Creates a schema by loading it from an Xml file whose name is taken from the schema attribute of a parent node.
	 * Deprecated, here only to support previous syntax.
	 *
	 * <p> The {@code xmNode} parameter points to the Select, Insert, Update or Delete tags of the query being parsed.
	 *
	 * @param xmNode The dom pointing to the schema tag name node the xml test file. Can be null, or point to a select, update, insert or delete tag.
	 * @param pathSchema Path of schema file specified in the testsuite
	 * @param extSchema Extension appended to the schema name to build the file name.
	 */
	@Deprecated
	public SQLSchema(XNode xmNode, String pathSchema, String extSchema) {
		Object[] schemaNodeAndName = new Object[3];
		schemaNodeAndName[0] = null;
		schemaNodeAndName[1] = "";

		// Finds database schema name
		buscaAlgunPadreAttr(xmNode, "schema", "databaseschema", schemaNodeAndName);
		// buscaAlgunPadreAttr stores the found node at index 0 and the name at index 1. Index 1
		// stays empty when nothing is found.
		schemaName = String.valueOf(schemaNodeAndName[1]);
		if ((xmNode == null) || (schemaName == null) || (schemaName.length() <= 0)) {
			throw new In2testException("SQLSchema.new", Msg.get("Undefined database schema name", "No se ha definido un nombre de esquema de base de datos"));
		}
		String omEsquemaCompleto = Fil.path(pathSchema, schemaName + extSchema);
		Log.write("Schema.New: Carga esquema de base de datos: " + omEsquemaCompleto);

		// This path does not call loadDbmsCatalogSchema, so dbms keeps its default and names are
		// normalized with an empty catalog and schema.
		schemaXmlDoc = new XDocument();

		try {
			schemaXmlDoc.loadXmlFile(omEsquemaCompleto);
			normalize();
		}
		catch (RuntimeException e) {
			// Failures reading the file and failures in normalize are both rethrown as a load
			// error.
			throw new In2testException("SQLSchema.new", Msg.get("Can't load database schema file", "No se ha podido cargar el archivo con el esquema de la base de datos"), e);
		}
	}

	/**
	 * Loads dbms, catalog and schema from the attributes of the root node of the schema file
	 *
	 * @param doc Document with schema root node
	 */
	private void loadDbmsCatalogSchema(XDocument doc) {
		XNode root = doc.firstChild();
		dbms = DbmsType.get(root.getAttribute("dbms"));
		dbcatalog = root.getAttribute("catalog");
		dbschema = root.getAttribute("schema");
	}
	/**
	 * Clones a schema, copying the lists of loaded tables and non columns into new collections
	 * so that the clone can be used independently of this schema.
	 *
	 * @return The cloned schema
	 */
	public final SQLSchema cloneSchema() {
		// The new collections hold the same element objects. Tables added to or removed from one
		// schema do not affect the other, but changes to a shared table or column do. The document
		// is shared. Pseudo columns and the derived table counter are not copied, so the clone
		// rebuilds pseudo columns and numbers derived tables from 1 again.
		SQLCollection tables = new SQLCollection();
		for (int i = 0; i < tableList.count(); i++) {
			SQLSchemaElement item = tableList.getItem(i);
			tables.add(item);
		}
		SQLCollection nonColumns = new SQLCollection();
		for (int i = 0; i < nonColumnList.count(); i++) {
			SQLSchemaElement item = nonColumnList.getItem(i);
			nonColumns.add(item);
		}
		return new SQLSchema(schemaName, schemaXmlDoc, strict, overrideResolucionUnica, tables, nonColumns);
	}

	/**
	 * Overrides strict mode in case of ambiguous column name, so that an unqualified column
	 * name found in several tables does not require a unique resolution.
	 */
	public final void overrideStrictMode() {
		overrideResolucionUnica = true;
	}

	/**
	 * Allows at most {@code SIZE_LIMIT} characters of xml or json input, to prevent processing of an overly large file.
	 *
	 * @param xml Input schema file.
	 * @throws In2testException If limit exceeded.
	 */
	private void checkSize(String xml) {
		// A null string counts as length 0.
		if ((xml == null ? 0 : xml.length()) > SIZE_LIMIT) {
			throw new In2testException("SQLSchema","Size limit of schema xml file exceeded");
		}
	}

	/**
	 * Adds {@link SQLTable} {@code tab} to the schema. Adds it by reference, not by creating a copy.
	 * @param tab SQLTable to be added to the schema.
	 */
	public final void add(SQLTable tab) {
		tableList.add(tab);
	}

	/**
	 * Returns the list of loaded tables in the schema, as a string.
	 * @return The list of loaded tables in the schema, as a string.
	 */
	@Override
	public String toString() {
		return tableList.toString();
	}

	/**
	 * Returns the inner xml of the schema.
	 */
	public final String innerXml() {
		return schemaXmlDoc.firstChild().outerXml();
	}

	/**
	 * Returns the inner XNode of the schema.
	 */
	public final XNode getXNode() {
		return schemaXmlDoc.firstChild();
	}

	/**
	 * Returns an in2test string describing only the loaded tables of the schema.
	 * That is, schema tables that are not load do not appear anywhere in this string.
	 *
	 * @return The list of loaded tables in the schema, as an in2test string.
	 */
	public final String toXml() {
		// An unknown dbms is written as an empty name.
		String dbmsName = (dbms.isUnknown())?"":dbms.toString();
		SchemaWriter sw = new SchemaWriterXml(dbcatalog,dbschema,dbmsName);
		tableList.write(sw);
		return sw.toString();
	}

	/**
	 * Returns an in2test string describing only the loaded tables of the schema.
	 * That is, schema tables that are not load do not appear anywhere in this string.
	 *
	 * @return The list of loaded tables in the schema, as an in2test string.
	 */
	public final String toJson() {
		String dbmsName = (dbms.isUnknown())?"":dbms.toString();
		SchemaWriter sw = new SchemaWriterJson(dbcatalog,dbschema,dbmsName);
		tableList.write(sw);
		return sw.toString();
	}

	/**
	 * Returns the loaded tables collection for this database schema.
	 *
	 * @return The loaded tables collection for this database schema.
	 */
	public final SQLCollection tables() {
		return tableList;
	}

	/**
	 * Returns the dbms type of the schema.
	 * @return dbms type
	 */
	public final DbmsType getDbmsType() {
		return dbms;
	}

	/**
	 * Sets a dbms type to the schema.
	 * @param dbms String with the dbms name.
	 */
	public final void setDbms(String dbms) {
		this.dbms = DbmsType.get(dbms);
	}

	/**
	 * Infers the data type of the column {@code col} from its Xml node expression elements.
	 *
	 * @param col Column expression whose data type is set.
	 * @param tableList List of tables to search for the tables of the indicated columns.
	 * @param throwIfNotFound if true, throws an exception if the column cannot be found.
	 * @param obligarResolucionUnica if true, requires unique column resolution for undefined columns
	 */
	private void inferExpressionType(SQLColumn col, SQLCollection tableList, boolean throwIfNotFound, boolean obligarResolucionUnica) {
		boolean compatible = true;

		String nom = col.getXml().name();
		SQLKeyword key = SQLKeyword.key(nom);

		// Integer literals get the default data type with precision and scale 0, not nullable.
		if (key.isInteger()) {
			col.setDataScaleNullable(DEFAULT_COLUMN_DATA_TYPE, 0, 0, false);
			return;
		}

		// For example, ROUND(x, 2) takes x's type with scale 2. Without a second parameter, or
		// with a non-numeric one, the scale is 0. Type 3 is mapped to 2 and precision is reset to
		// 0.
		if (key.is("round")) {
			XNodeList nls = SQLPatterns.getFunctionParameters(col.getXml());
			if (nls.size()<1) {throw new In2testException("SQLSchema.inferExpressionType", "ROUND requires at least a parameter");}
			SQLColumn numberToRound = getColumn(nls.get(0), tableList, throwIfNotFound, obligarResolucionUnica);
			int scale = getSafeIntParameter(col.getXml(), 1, 0);
			int dataType = numberToRound.getDataType();
			if (dataType == 3) dataType = 2;
			col.setDataScaleNullable(dataType, 0, scale, numberToRound.isNullable());
			return;
		}

		if (key.is("extract")) {
			XNodeList nls = SQLPatterns.getFunctionParameters(col.getXml());
			boolean nullable = false;
			// Nullability is taken from the second parameter only when there are exactly two;
			// otherwise the result is not nullable. The type is always 8.
			if (nls.size() == 2) {
				SQLColumn intervalToExtract = getColumn(nls.get(1), tableList, throwIfNotFound, obligarResolucionUnica);
				nullable = intervalToExtract.isNullable();
			}
			col.setDataScaleNullable(8, 0, 0, nullable);
			return;
		}

		if (key.is(SQLKeyword.KW_SUBSTRING) || key.is("collatecol")) {
			XNodeList nls = SQLPatterns.getFunctionParameters(col.getXml());
			// Keeps the first argument's type and precision; scale is reset to 0.
			SQLColumn firstCol = getColumn(nls.get(0), tableList, throwIfNotFound, obligarResolucionUnica);
			col.setDataScaleNullable(firstCol.getDataType(), firstCol.getPrecision(), 0, firstCol.isNullable());
			return;
		}

		if (key.is("function")) {
			// Function can be any datatype
			col.setDataScaleNullable(-1, 0, 0, false);
			return;
		}

		if (key.is("null")) {
			// Null can be any datatype
			col.setDataScaleNullable(-1, 0, 0, true);
			return;
		}

		if (key.isSubquery()) {
			// The type is taken from the first item below the subquery node
			XNode xn = col.getXml();
			// The first child of the first child is the selected item. If either is missing, the
			// column keeps its undefined type.
			xn = xn.firstChild();
			if (xn == null) { return; }
			xn = xn.firstChild();
			if (xn == null) { return; }
			SQLColumn col2 = null;
			try {
				col2 = getColumn(xn, tableList, throwIfNotFound, obligarResolucionUnica);
				setInferedDataType(col, "=", col2);
			}
			catch (In2testException ex) {
				// Lookup failures inside a subquery are logged, not thrown, even when
				// throwIfNotFound is true, which leaves the type undefined.
				Log.write("SQLSchema.inferExpressionType: Can't determine column type", ex);
			}
		} else if (key.isCastFunction() || key.is("convert") ) {

			XNodeList params = SQLPatterns.getFunctionParameters(col.getXml());

			if (params.size() < 2) {throw new In2testException("SQLSchema.inferExpressionType", "CAST or CONVERT expect two parameters");}

			XNode colNode;
			XNode datNode;
			// CAST takes (expression, type) while CONVERT takes (type, expression), so the roles
			// of the two parameters are swapped.
			if (key.isCastFunction()) {
				colNode = params.get(0);
				datNode = params.get(1);
			} else {
				colNode = params.get(1);
				datNode = params.get(0);
			}

			SQLKeyword dkey =  SQLKeyword.key(datNode);

			if (!dkey.isDataType()) { throw new In2testException("SQLSchema.inferExpressionType", "CAST or CONVERT expect a data type descriptor");}

			SQLColumn subCol = getColumn(colNode, tableList, throwIfNotFound, obligarResolucionUnica);

			// Precision and scale come from the type descriptor's own parameters. For example,
			// parameters 10 and 2 give precision 10 and scale 2; a missing or non-numeric one
			// gives 0.
			int precision = getDataTypeDescriptorScale(datNode, 0);
			int scale = getDataTypeDescriptorScale(datNode, 1);

			int colType = dkey.getGenericDataType();
			// Nullability follows the converted expression, not the target type.
			col.setDataScaleNullable(colType, precision, scale, subCol.isNullable());

		} else if (SQLKeyword.key(nom).is("case")) {
			int e = 0;
			XIterator xi = new XIterator(col.getXml());

			SQLColumn subCol = null;
			// Starts from the undefined type (-1, not nullable), so the first THEN or ELSE branch
			// sets the type through the undefined-type rule of the "+" merge.
			setInferedDataType(col, "=", subCol);
			while (xi.hasNext()) {
				SQLKeyword key2 = SQLKeyword.key(xi.getNode());
				if (key2.is("then") || key2.is("else")) {
					subCol = getColumn(xi.getNode(), tableList, throwIfNotFound, obligarResolucionUnica);
					compatible = compatible && setInferedDataType(col, "+", subCol);
					if (key2.is("else")) {
						e = e + 1;
					}
				}
			}
			// Without an else branch the result may be null
			if (e == 0) {
				col.setNullable(true);
			}
		} else {
			// An asterisk keeps its current type.
			if (key.is("asterisk")) {
				return;
			}
			SQLColumn subCol = null;
			// A single child is copied directly. Several children are folded left to right with
			// "+", starting from the undefined type.
			if (col.getXml().childCount() == 1) {
				subCol = getColumn(col.getXml().firstChild(), tableList, throwIfNotFound, obligarResolucionUnica);
				compatible = compatible && setInferedDataType(col, "=", subCol);
			} else {
				setInferedDataType(col, "=", subCol);
				XIterator xi = new XIterator(col.getXml());
				while (xi.hasNext()) {
					// Nullability is reset before each merge, so the "+" merge ORs only with the
					// current operand. COALESCE therefore ends up nullable only when its last
					// operand is nullable.
					if (SQLKeyword.key(nom).is(SQLKeyword.KW_COALESCE)) {
						col.setNullable(false);
					}
					subCol = getColumn(xi.getNode(), tableList, throwIfNotFound, obligarResolucionUnica);
					// A div operand is forced to type 3, not null, before the merge. Since the
					// numeric merge lets type 3 win, any numeric expression containing a division
					// ends with type 3.
					if( SQLKeyword.key(xi.getNode()).is("div") ){
						subCol.setDataScaleNullable(3,0,0,false);
					}
					compatible = compatible && setInferedDataType(col, "+", subCol);
				}
			}
			// NULLIF can always yield null, whatever its operands.
			if (SQLKeyword.key(nom).is("nullif")) {
				col.setNullable(true);
			}
		}

		// This is needed because a later operand merged into a -1 column takes that operand's type
		// again. Any incompatible operand leaves the whole expression at -1, keeping the
		// nullability gathered so far.
		if (!compatible) col.setDataScaleNullable(-1, 0, 0, col.isNullable());

	}

	/**
	 * Set the data type of a SQLColumn
	 * @param col SQLColumn to set the data type to
	 * @param operation Operation to be used to set the data type. Possible values "=" to directly assign the data type or "+" to set the data type when different data types are involved in an operation.
	 * @param col2 SQLColumn that contains the data type to be assigned. If "+" operation is used, derived data type will be used.
	 * @return true if compatible set-ability between the operation and SQLColumn data types otherwise false.
	 */
	private boolean setInferedDataType(SQLColumn col, String operation, SQLColumn col2) {
		// A null col2 resets col to type -1, not nullable; callers use this to start a "+" fold.
		if (col2 == null) {
			col.setDataScaleNullable(-1, 0, 0, false);
		} else if (operation.equals("=")) {
			col.setDataScaleNullable(col2.getDataType(), col2.getPrecision(), col2.getScale(), col2.isNullable());
		} else if (operation.equals("+")) {
			// If either data type is undefined then the other one will be used.
			if (col2.getDataType() == -1) {
				// When one side is undefined, precision drops to 0. In the "+" branch nullability
				// is always the OR of both sides.
				col.setDataScaleNullable(col.getDataType(), 0, col.getScale(), (col.isNullable() || col2.isNullable()));
			} else if (col.getDataType() == -1) {
				col.setDataScaleNullable(col2.getDataType(), 0, col2.getScale(), (col.isNullable() || col2.isNullable()));
			} else if (col.isDateOrTime() || col2.isDateOrTime()) {
				// Date/time combinations not listed below leave col unchanged and still count as
				// compatible.
				if (col.isDateTime() && col2.isDateTime()) {
					col.setDataScaleNullable(8, 0, 0, (col.isNullable() || col2.isNullable()));
				} else if ((col.isDateTime() && col2.isInterval()) || (col.isInterval() && col2.isDateTime())) {
					col.setDataScaleNullable(col.isDateTime() ? col.getDataType() : col2.getDataType(), 0, 0, (col.isNullable() || col2.isNullable()));
				} else if (col.isInterval() && col2.isInterval()) {
					col.setDataScaleNullable(8, 0, 0, (col.isNullable() || col2.isNullable()));
				} else if ((col.isNumber() && col2.isInterval()) || (col.isInterval() && col2.isNumber())) {
					col.setDataScaleNullable(8, 0, 0, (col.isNullable() || col2.isNullable()));
				}
			} else if ((col.isNumber() && !col2.isNumber()) || (col.isText() && !col2.isText()) || (col.isDateOrTime() && !col2.isDateOrTime())) {
				// Mixing a number with a non number, text with non text, or date/time with non
				// date/time gives -1 and reports incompatibility to the caller.
				col.setDataScaleNullable(-1, 0, 0, (col.isNullable() || col2.isNullable()));
				return false;
			} else if (col.isNumber()) {
				// Type 3 dominates any numeric merge. Otherwise the result is type 2 with the
				// larger scale, e.g. scales 2 and 4 give scale 4, precision 0.
				if (col.getDataType() == 3 || col2.getDataType() == 3) {
					col.setDataScaleNullable(3, 0, 0, (col.isNullable() || col2.isNullable()));
				} else {
					int scale = maxNumber(col.getScale(), col2.getScale());
					col.setDataScaleNullable(2, 0, scale, (col.isNullable() || col2.isNullable()));
				}
			} else {
				// For the remaining types the operand's type, precision and scale replace col's,
				// so the last operand wins.
				col.setDataScaleNullable(col2.getDataType(), col2.getPrecision(), col2.getScale(), (col.isNullable() || col2.isNullable()));
			}
		}
		return true;
	}

	/**
	 * Find the max number between tho numbers
	 * @param a First number to be compared
	 * @param b Second number to be compared
	 * @return The higher number
	 */
	private int maxNumber(int a, int b) {
		if (a > b) {
			return a;
		} else {
			return b;
		}
	}

	/**
	 * Get the scale or precision from a data type descrptors in Cast or Convert operations
	 * @param colNode Node containing the data type descrptor to be parsed
	 * @param index Index of the descriptor to be parsed. 0 for precision, 1 for scale.
	 * @return Parsed int of the indicated descriptor. If the descriptor does not exists or is not a number, 0 is returned
	 */
	private int getDataTypeDescriptorScale(XNode colNode, int index) {
		if (colNode.hasChildNodes()) {
			// A descriptor whose first child is a par node holds its parameters inside that node,
			// so the search moves down one level.
			if (SQLKeyword.key(colNode.firstChild()).is("par")) {
				colNode = colNode.firstChild();
			}
			return getSafeIntParameter(colNode, index, 0);
		} else {
			return 0;
		}
	}

	/**
	 * Get the index-th parameter of a function as an int.
	 * @param colnode Node of the function that contains the parameter
	 * @param index Index (zero-base) of the parameter to be parsed
	 * @param defaultValue Value returned if the parameter is missing or can't be converted to int
	 * @return The indexed int parameter
	 */
	private int getSafeIntParameter(XNode colnode, int index, int defaultValue) {
		XNodeList args = SQLPatterns.getFunctionParameters(colnode);
		// For example, index 1 needs at least two parameters; with fewer, defaultValue is
		// returned.
		if (args.size() < index + 1) {
			return defaultValue;
		}

		try {
			// Parse failures are logged and fall back to defaultValue rather than stopping
			// inference.
			return Integer.parseInt(SQLKeyword.key(args.get(index)).getName());
		}
		catch (RuntimeException ex) {
			Log.write("SQLSchema.getSafeIntParameter: Can't parse int value", ex);
			return defaultValue;
		}
	}

	/**
	 * Returns the {@code SQLColumn} {@code col} for the column with name or expression {@code colName}.
	 *
	 * @param colName String with column name or expression.
	 * @param colXml Column xml node, null if a String column name.
	 * @param colTable String with table name, or empty string.
	 * @param tableList List of tables to be searched for the column.
	 * @param throwIfNotFound if true, throws an exception if the column cannot be found.
	 * @param obligarResolucionUnica Unique resolution cannot be turned off.
	 *
	 */
	private SQLColumn getColumn(String colName, XNode colXml, String colTable, SQLCollection tableList, boolean throwIfNotFound, boolean obligarResolucionUnica) {
		SQLColumn col;
		// The lookup order sets precedence: a table column shadows a cached non column, which
		// shadows a pseudo column of the same name. An undefined column is created only when all
		// three miss.
		col = findColumn(colName, colTable, tableList, obligarResolucionUnica);

		if (col == null) {
			col = findNoColumn(colName);
		}

		if (col == null) {
			col = findPseudoColumn(colName);
		}

		if (col == null) {
			col = new SQLColumn(colName,colXml);
		}

		// An undefined name may still be a select alias used in GROUP BY or ORDER BY, so the alias
		// lookup runs before the strict check below.
		if (col.isUndefined()) {
			SQLColumn aCol = findAliasColumn(colName, colXml);
			if (aCol != null) {
				col = aCol;
			}
		}

		// Generic functions are exempt. With throwIfNotFound false, callers such as
		// getColumnReverseOrder can probe without an exception even in strict mode.
		if (strict && (!col.isGenericFunction()) && (col.isUndefined()) && throwIfNotFound) {
			throw new In2testException("SQLSchema.getColumn", Msg.get("Can't determine the type of column", "No se puede determinar el tipo de la columna") + " " + colName);
		}

		if (!col.isUndefined() && colXml!=null) {
			String colAlias = String.valueOf(SQLAlias.getAlias(colXml)).trim();
			if ( colAlias != null && colAlias.length() > 0  ){
				SchemaTableIdentifier sti = new SchemaTableIdentifier("","",colAlias,true);
				colAlias = sti.getDefaultQualifiedTableName("","");
			}
			col.setAlias(colAlias);
		}

		return col;

	}

	/**
	 * Convenience method, returns the {@code SQLColumn} {@code col} for the column with name {@code colName}.
	 *
	 * @param colName String with column name, unqualified, qualified or fully qualified.
	 * @param colTable String with table name, unqualified, qualified with dbSchema or fully qualified with dbCatalog and dbSchema, or empty string.
	 *
	 */
	public final SQLColumn getColumn(String colName, String colTable) {
		// A null table list makes findColumn search all loaded tables of the schema.
		return getColumn(colName, null, colTable, null, true, true);
	}

	/**
	 * Convenience method, returns the {@code SQLColumn} {@code col} for the column with name {@code colName}.
	 * Assumes unique resolution required.
	 *
	 * @param colName String with column name, unqualified, qualified or fully qualified.
	 * @param colTable String with table name, unqualified, qualified with dbSchema or fully qualified with dbCatalog and dbSchema, or empty string.
	 * @param tableList List of tables to search the column in.
	 *
	 */
	public final SQLColumn getColumn(String colName, String colTable, SQLCollection tableList) {
		return getColumn(colName, null, colTable, tableList, true, true);
	}

	/**
	 * Convenience method, returns the {@code SQLColumn} {@code col} for the column with name {@code colName}.
	 *
	 * @param colName String with column name, unqualified, qualified or fully qualified.
	 * @param colTable String with table name, unqualified, qualified with dbSchema or fully qualified with dbCatalog and dbSchema, or empty string.
	 * @param tableList List of tables to search the column in.
	 * @param obligarResolucionUnica Unique resolution cannot be turned off.
	 *
	 */
	public final SQLColumn getColumn(String colName, String colTable, SQLCollection tableList, boolean obligarResolucionUnica) {
		return getColumn(colName, null, colTable, tableList, true, obligarResolucionUnica);
	}

	/**
	 * Convenience method, returns the {@code SQLColumn} {@code col} for the column with xml node {@code colXml}.
	 * @param colXml Node with the column to search for.
	 */
	public final SQLColumn getColumn(XNode colXml) {
		return getColumn(colXml, null, true, true);
	}


	/**
	 * Returns the {@code SQLColumn} {@code col} for the column with name {@code colName} found in the tableList or schema tableCollection.
	 * @param xmNode Column xml node.
	 * @param tableList List of tables to search the column in.
	 */
	public final SQLColumn getColumn(XNode xmNode, SQLCollection tableList) {
		return getColumn(xmNode, tableList, true, true);
	}

	/**
	 * Returns the {@code SQLColumn} {@code col} for the column with name {@code colName} found in the tableList or schema tableCollection
	 * searching tables from last to first.
	 * @param xmNode Column xml node.
	 * @param tableList List of tables to search the column in.
	 */
	public final SQLColumn getColumnReverseOrder(XNode xmNode, SQLCollection tableList) {
		// With an empty list no table is searched, but non columns, pseudo columns and aliases are
		// still tried, and strict mode throws when nothing matches.
		if (tableList.count() == 0) {
			return getColumn(xmNode, tableList, true, true);
		}
		// Each table is searched alone, last first, with throwIfNotFound false, and the first
		// table that defines the column wins. A name present in several tables is resolved by
		// position instead of by unique resolution.
		for (int i = tableList.count() - 1; i >= 0; i--) {
			SQLCollection singleTable = new SQLCollection();
			singleTable.add(tableList.getItem(i));
			SQLColumn foundCol = getColumn(xmNode, singleTable, false, true);
			if (!foundCol.isUndefined()) {
				return foundCol;
			}
		}
		throw new In2testException("SQLSchema.getColumn", Msg.get("Can't determine the type of column", "No se puede determinar el tipo de la columna") + " " + xmNode.value() + " " + Msg.get("in tables:", "en las tablas:") + " " + tableList.fullNames());
	}

	/**
	 * Returns the {@code SQLColumn} {@code col} for the column with name {@code colName} found in the tableList or schema tableCollection.
	 * @param xmNode Column xml node.
	 * @param tableList List of tables to search the column in.
	 */
	public final SQLColumn getColumn(XNode xmNode, SQLCollection tableList, boolean throwIfNotFound, boolean obligarResolucionUnica) {
		String colName = "";
		String colTable = "";
		boolean isXml = false;
		if (xmNode.isText()) {
			colName = String.valueOf(xmNode.innerText()).trim();
		} else if (xmNode.name().equalsIgnoreCase("text")) {
			colName = String.valueOf(xmNode.getAttribute("value")).trim();
			colTable = String.valueOf(xmNode.getAttribute("table")).trim();
		} else if (SQLKeyword.key(xmNode).isColumnInSQL86OuterJoin()) {
			colName = SQLKeyword.key(xmNode.firstChild()).getName();
			colTable = String.valueOf(XNode.getAttributeSafe(xmNode.firstChild(), "table")).trim();
		} else {
			// Any other node is an expression, and its whole outer xml is used as the name. An
			// identical expression therefore matches a cached non column with the same text.
			colName = String.valueOf(xmNode.outerXml()).trim();
			isXml = true;
		}
		SQLColumn col = getColumn(colName, xmNode, colTable, tableList, throwIfNotFound, obligarResolucionUnica);
		// Inference runs only for expression nodes whose column was resolved but still has no
		// type. Plain names keep whatever the lookup produced.
		if (isXml && !col.isUndefined() && col.hasUndefinedType()) {
			inferExpressionType(col, tableList, throwIfNotFound, obligarResolucionUnica);
		}
		return col;
	}

	/**
	 * Updates the data type of a SQLColumn and adds it to the list of non columns, so it is found on the next search.
	 *
	 * @param col SQLColumn to update the data type.
	 * @param d Data type to assign.
	 * @return The same column with the data type updated.
	 */
	public final SQLColumn setColumnDataType(SQLColumn col, int d){
		col.setDataType(d);
		// Appended without checking for an existing entry of the same name.
		nonColumnList.add(col);
		return col;
	}

	/**
	 * Returns the {@code SQLTable} {@code tab} for the table with name {@code tabName}.
	 * Table has attached SQLColumn objects for all the columns of the table.
	 * @param tabName String with table name.
	 * @param tabAlias String with table alias, or empty.
	 *
	 */
	private SQLTable getTable(String tabName, String tabAlias) {
		tabAlias = tabAlias.trim();
		tabName = tabName.trim();
		if (tabName == null || tabName.length() == 0) {
			throw new In2testException("SQLSchema.getTable", "Table not specified");
		}

		// For example, "orders o" and "orders AS o" both give name orders and alias o. Three words
		// without AS in the middle throw. With four or more words only the first is used, as the
		// name.
		if ((tabAlias == null) || (tabAlias.length() == 0)) {
			// The alias may be included in the table name: "name alias" or "name AS alias"
			String originalTabName = tabName;
			String[] tabNameAlias;
			// Bracketed names are split with brackets as quotes, so "[order details] od" stays two
			// words.
			if (tabName.contains("[")) {
				tabNameAlias = StrQuoted.splitQuotedWords(tabName, '[', ']');
			} else {
				tabNameAlias = StrQuoted.splitQuotedWords(tabName);
			}
			int numItems = tabNameAlias.length;
			tabName = tabNameAlias[0];
			if (numItems == 2) {
				tabAlias = tabNameAlias[1];
			}
			if (numItems == 3) {
				String asClause = tabNameAlias[1];
				if (!asClause.toLowerCase().trim().equals("as")) {
					throw new In2testException("SQLSchema.getTable", "Expected AS in aliased table: " + originalTabName);
				}
				tabAlias = tabNameAlias[2];
			}
		}

		// The name is qualified the same way normalize qualified the document, so load can match
		// the table node's name attribute exactly.
		SchemaTableIdentifier sti = new SchemaTableIdentifier(dbcatalog, dbschema, tabName, true);
		tabName = sti.getDefaultQualifiedTableName(dbcatalog, dbschema);

		if ((tabAlias != null) && (tabAlias.length() > 0)) {
			SchemaTableIdentifier sta = new SchemaTableIdentifier("", "", tabAlias, true);
			tabAlias = sta.getDefaultQualifiedTableName("", "");
		}

		// An already loaded table with the same name and alias is reused, so each name and alias
		// pair is loaded once here.
		for (int i = 0; i < tableList.count(); i++) {
			SQLTable t = (SQLTable) tableList.getItem(i);
			if (t.equals(tabName, tabAlias)) {
				return t;
			}
		}
		return load(tabName, tabAlias);
	}

	/**
	 * Returns the {@code SQLTable} {@code tab} for the table with name {@code tabName}.
	 * Table has attached SQLColumn objects for all the columns of the table.
	 * @param tabName String with table name.
	 */
	public final SQLTable getTable(String tabName) {
		return getTable(tabName, "");
	}

	/**
	 * Returns the {@code SQLTable} {@code tab} for the table with name {@code tabName}.
	 * @param xmNode Table or view xml node.
	 */
	public final SQLTable getTable(XNode xmNode) {
		String tabAlias = SQLAlias.getAlias(xmNode);
		SQLKeyword xkNode = SQLKeyword.key(xmNode);

		if ((xkNode.mayBeNamedTable())) {
			String tabName = xkNode.getName();
			return getTable(tabName, tabAlias);
		}

		if ((xkNode.isDerivedTable())) {
			// Unaliased derived tables get a generated name such as $DERIVED$TABLE$1. The counter
			// advances even if the lookup then fails.
			if ((tabAlias == null) || (tabAlias.length() == 0)) {
				derivedTableCount++;
				tabAlias = DERIVED_TABLE_PREFIX + derivedTableCount;
			}
			SchemaTableIdentifier sti = new SchemaTableIdentifier("", "", tabAlias, true);

			String tabName = "";
			if (tabAlias.length() > 0) {
				tabName = sti.getDefaultQualifiedTableName("", "").toLowerCase();
			}

			// Derived tables are only looked up here, compared in lower case. They must already
			// have been added, e.g. by load(String, SQLCollection).
			for (int i = 0; i < tableList.count(); i++) {
				SQLTable t = (SQLTable) tableList.getItem(i);
				if (t.equals(tabName, "")) {
					return t;
				}
			}
			throw new In2testException("SQLSchema.getTable", "loading of derived table " + tabName + " not implemented");
		}
		throw new In2testException("SQLSchema.getTable", "invalid table specification");
	}

	/**
	 * Returns the {@code SQLColumn} {@code col} for the column with name {@code colName}.
	 * @param col String with name of column.
	 * @param colTable String with table name where {@code col} belongs, or empty.
	 */
	public final SQLColumn findColumn(String col, String colTable) {
		return findColumn(col, colTable, null, true);
	}

	public final SQLColumn findColumn(String col, String colTable, SQLCollection restrictTableList, boolean obligarResolucionUnica) {
		col = col.trim();
		colTable = colTable.trim();

		// Only names starting with a letter a–z (after lower-casing), a double quote or an opening
		// bracket are searched as columns. Literals such as 42 or 'abc', operators, and expression
		// keys built from outer xml (starting with "<") return null here. getColumn then falls
		// through to non columns, pseudo columns and finally an undefined column.
		int c0ascii = Chars.asc(col.substring(0, 1).toLowerCase());

		// Names not starting with a letter, a double quote or a bracket are not searched as columns
		if ((c0ascii < Chars.asc("a")) && (c0ascii != Chars.asc("\"")) && (c0ascii != Chars.asc("["))) {
			return null;
		}
		if ((c0ascii > Chars.asc("z")) && (c0ascii != Chars.asc("\"")) && (c0ascii != Chars.asc("["))) {
			return null;
		}

		// Quoting is captured from the last name component before the identifier is processed. It
		// is stored on the result only if the result has none, so the first quoting seen for a
		// column is kept.
		String colQuote = SchemaSimpleIdentifier.getQuote(SchemaSimpleIdentifier.getLastComponent(col));
		String tabl = "";

		SchemaColumnIdentifier colIdentifier = new SchemaColumnIdentifier(dbcatalog, dbschema, col, true);
		col = colIdentifier.getCol();
		if (colIdentifier.getTabId() != null) {
			tabl = colIdentifier.getTabId().getDefaultQualifiedTableName(dbcatalog, dbschema).toLowerCase();
		}

		// An explicit table name takes precedence over the one qualifying the column
		if (colTable != null) {
			// An explicit table argument overrides a table that qualifies the column name.
			if (colTable.length() > 0) {
				SchemaTableIdentifier tabIdentifier = new SchemaTableIdentifier(dbcatalog, dbschema, colTable, true);
				tabl = tabIdentifier.getDefaultQualifiedTableName(dbcatalog, dbschema).toLowerCase();
			}
		}

		SQLCollection tablasABuscar;

		// We look for a currently specified list of tables or in all schema tables
		if (restrictTableList == null) {
			tablasABuscar = tableList;
		} else {
			tablasABuscar = restrictTableList;
		}

		// We search the column in a table list or whole catalog
		SQLColumn colResuelta = null;

		if ((tabl == null) || (tabl.length() == 0)) {
			// Unqualified names honor unique resolution unless overrideStrictMode has been called
			// on this schema.
			colResuelta = tablasABuscar.findColumnByName(col, (obligarResolucionUnica && !overrideResolucionUnica));
		} else {
			// A qualified name not found in the restricted list falls back to all loaded tables of
			// the schema.
			colResuelta = tablasABuscar.findColumnByName(tabl, col);
			if (colResuelta == null) {
				// Si no esta en la lista la buscamos por todos los esquemas
				colResuelta = tableList.findColumnByName(tabl, col);
			}
		}

		if ((colResuelta != null) && ("".equals(colResuelta.colQuote))) {
			colResuelta.colQuote = colQuote;
		}

		return colResuelta;

	}

	/**
	 * Looks in the pseudocolumns list.
	 * @param col String with name of column, assumed tokenized.
	 * @return SQLColumn for the column.
	 */
	private SQLColumn findPseudoColumn(String col) {
		// Built once from the dbms in effect at first use; a later setDbms does not rebuild it.
		if (pseudoColumnsList == null) {
			pseudoColumnsList = getPseudoColumnTables();
		}
		// Unique resolution is off, so the first pseudo table containing the name wins.
		return pseudoColumnsList.findColumnByName(col, false);
	}

	/**
	 * Builds the pseudo column tables for the dbms of the schema.
	 * @return SQLCollection with the pseudo column tables.
	 */
	private SQLCollection getPseudoColumnTables() {
		SQLCollection c = new SQLCollection();
		// The pseudo column set depends on the dbms: Oracle and SQL Server get their own tables,
		// and any other dbms gets the SQL92 system variables.
		if (getDbmsType().isOracle()) {
			SQLTable t = new SQLTable("$SQL92$SYSTEM$VARIABLES$", this);
			t.setTableType(SQLTable.SQLTableType.T_PSEUDO);
			t.add(new SQLColumn("USER", 0, "varchar", true, false, "", ""));
			t.add(new SQLColumn("CURRENT_DATE", 5, "date", true, false, "", ""));
			t.add(new SQLColumn("CURRENT_TIMESTAMP", 7, "timestamp", true, false, "", ""));
			c.add(t);

			t = new SQLTable("$ORACLE$PSEUDO$COLUMNS$", this);
			t.setTableType(SQLTable.SQLTableType.T_PSEUDO);
			t.add(new SQLColumn("ROWNUM", 1, "number", true, false, "", ""));
			t.add(new SQLColumn("ROWID", 1, "number", true, false, "", ""));
			t.add(new SQLColumn("SYSDATE", 5, "date", true, false, "", ""));
			c.add(t);
		} else if (getDbmsType().isSQLServer()) {
			SQLTable t = new SQLTable("$SQL92$SYSTEM$VARIABLES$", this);
			t.setTableType(SQLTable.SQLTableType.T_PSEUDO);
			t.add(new SQLColumn("CURRENT_USER", 0, "varchar", true, false, "", ""));
			t.add(new SQLColumn("USER", 0, "varchar", true, false, "", ""));
			t.add(new SQLColumn("SESSION_USER", 0, "varchar", true, false, "", ""));
			t.add(new SQLColumn("SYSTEM_USER", 0, "varchar", true, false, "", ""));
			c.add(t);

			t = new SQLTable("$SQLSERVER$SYSTEM$FUNCTIONS$", this);
			t.setTableType(SQLTable.SQLTableType.T_PSEUDO);
			t.add(new SQLColumn("CURRENT_TIMESTAMP", 7, "datetime", true, false, "", ""));
			c.add(t);

		} else {

			// Default: SQL92 system variables
			SQLTable t = new SQLTable("$SQL92$SYSTEM$VARIABLES$", this);
			t.setTableType(SQLTable.SQLTableType.T_PSEUDO);
			t.add(new SQLColumn("CURRENT_USER", 0, "varchar", true, false, "", ""));
			t.add(new SQLColumn("USER", 0, "varchar", true, false, "", ""));
			t.add(new SQLColumn("SESSION_USER", 0, "varchar", true, false, "", ""));
			t.add(new SQLColumn("SYSTEM_USER", 0, "varchar", true, false, "", ""));
			t.add(new SQLColumn("CURRENT_DATE", 5, "date", true, false, "", ""));
			t.add(new SQLColumn("CURRENT_TIME", 6, "time", true, false, "", ""));
			t.add(new SQLColumn("CURRENT_TIMESTAMP", 7, "timestamp", true, false, "", ""));
			c.add(t);
		}

		return c;
	}

	/**
	 * Looks in the list of non columns.
	 * A non column is a function, a literal, a case, an undefined something.
	 * @param col String with name of non column, assumed tokenized.
	 * @return SQLColumn for the non column.
	 */
	private SQLColumn findNoColumn(String col) {
		for (int i = 0; i < nonColumnList.count(); i++) {
			SQLColumn c = (SQLColumn) nonColumnList.getItem(i);
			// Names match case-insensitively and the first entry wins, so a later non column with
			// the same name is never returned.
			if (c.name().equalsIgnoreCase(col)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Finds a column of the enclosing select whose alias is {@code colName},
	 * when the column is referenced in a GROUP BY or ORDER BY clause.
	 * @param colName String with name of column.
	 * @param colXml XNode with column.
	 * @return The aliased column, or null if not found.
	 */
	public final SQLColumn findAliasColumn(String colName, XNode colXml) {
		SQLColumn col = null;
		XNode xmNode = null;

		try {
			// Top level operator containing the column, e.g. ORDER BY or GROUP BY
			xmNode = XNode.getFirstParent(colXml.ownerDocument().firstChild(), colXml, SQLKeyword.KW_TOPLEVEL);
			SQLKeyword key = SQLKeyword.key(xmNode);
			if (key.is(Str.concat("groupby", "orderby"))) {
				// The parent of GROUP BY or ORDER BY is the statement; for a union, the first
				// unionblock's select list is used.
				xmNode = xmNode.parentNode();
				if (SQLKeyword.key(xmNode.firstChild()).is("unionblock")) { xmNode = xmNode.firstChild(); }
				SQLCollection listaTablas = SQLPatterns.elementList(this, xmNode, "from");
				// Look for a column of the select with the same alias
				SQLCollection listaSelect = SQLPatterns.elementList(this, xmNode, "select", listaTablas);
				// The loop does not stop at a match, so when several select items share the alias
				// the last one is returned.
				for (int i = 0; i < listaSelect.count(); i++) {
					SQLColumn item = (SQLColumn) listaSelect.getItem(i);
					if (item.getAlias().equalsIgnoreCase(colName)) {
						col = item;
					}
				}
			}
		}
		catch (RuntimeException ex) {
			// Any failure while walking the tree, including a null colXml, is logged and yields
			// null.
			Log.write("SQLSchema.findAliasColumn: Can't get alias Column", ex);
		}
		return col;
	}

	/**
	 * Finds the nearest ancestor-or-self of node {@code xmNode} having a non empty attribute with name {@code attr1}
	 * or name {@code attr2}, and stores that node and the attribute value in {@code schemaNodeAndName}.
	 * If none is found, the first element is set to null.
	 */
	@Deprecated
	public static void buscaAlgunPadreAttr(XNode xmNode, String attr1, String attr2, Object[] schemaNodeAndName) {
		if (xmNode == null) {
			schemaNodeAndName[0] = null;
		} else {
			if (xmNode.isElement()) {
				String nom1;
				nom1 = xmNode.getAttribute(attr1);
				// On the same node, attr1 takes precedence over attr2.
				if ((nom1 == null) || (nom1.length() == 0)) {
					if ((attr2 != null) && (attr2.length() > 0)) {
						nom1 = xmNode.getAttribute(attr2);
					}
				}
				if ((nom1 != null) && (nom1.length() > 0)) {
					schemaNodeAndName[0] = xmNode;
					schemaNodeAndName[1] = nom1;
					return;
				}
			}
			// Non element nodes are skipped and the walk goes up to the root. When nothing is
			// found, the second element keeps its previous value.
			buscaAlgunPadreAttr(xmNode.parentNode(), attr1, attr2, schemaNodeAndName);
		}
	}

	/**
	 * Normalizes all tablenames, column names, types and foreign keys of the schema xml document.
	 */
	private void normalize() {
   		// Rewrites the document in place. It must run after loadDbmsCatalogSchema, because table
   		// and fk names are qualified with dbcatalog and dbschema. Only table and column tags are
   		// touched.
   		XIterator xit = schemaXmlDoc.firstChild().getIterator();
		while (xit.hasNext()) {
			XNode nt = xit.getNode();
			if (nt.name().equals("table")) {
				String ntName = nt.getAttribute("name");
				SchemaTableIdentifier sti = new SchemaTableIdentifier(dbcatalog, dbschema, ntName, true);
				ntName = sti.getDefaultQualifiedTableName(dbcatalog, dbschema);
				nt.setAttribute("name", ntName);
				XIterator xic = nt.getIterator();
				while (xic.hasNext()) {
					XNode nc = xic.getNode();
					if (nc.name().equals("column")) {
						String ncName = nc.getAttribute("name");
						ncName = SchemaSimpleIdentifier.processIdentifier(ncName, true);
						nc.setAttribute("name", ncName);
						String ncType = nc.getAttribute("type");
						ncType = SchemaSimpleIdentifier.processIdentifier(ncType, true);
						nc.setAttribute("type", ncType);
						String fkName = nc.getAttribute("fk");
						if (fkName!=null && fkName.length()>0) {
							SchemaColumnIdentifier stc = new SchemaColumnIdentifier(dbcatalog, dbschema, fkName, true);
							fkName = stc.getDefaultQualifiedColumnName(dbcatalog, dbschema);
							nc.setAttribute("fk", fkName);
						}
					}
				}
			}
		}
	}

	/**
	 * Creates a derived table with copies of the given columns and adds it to the schema.
	 * Columns having an alias are named after the alias.
	 *
	 * @param tName Name of the derived table; if empty a unique name is generated.
	 * @param tColumns Columns of the derived table.
	 * @return The derived table.
	 */
	public final SQLTable load(String tName, SQLCollection tColumns) {
		// Shares derivedTableCount with getTable(XNode).
		if ((tName == null) || (tName.length() == 0)) {
			derivedTableCount++;
			tName = DERIVED_TABLE_PREFIX + derivedTableCount;
		}

		SQLTable t = new SQLTable(tName, this);
		t.setTableType(SQLTable.SQLTableType.T_DERIVED);
		t.setAliasOf("");

		for (int i = 0; i < tColumns.count(); i++) {
			SQLColumn ocol = (SQLColumn) tColumns.getItem(i);
			// Columns are copied, so the derived table does not share column objects with the
			// given list.
			SQLColumn dCol = new SQLColumn(ocol.name(), ocol.getDataType(), ocol.getDDLType(), ocol.isNotNull(), ocol.isKey(), ocol.getDataSize(), ocol.getFk());
			// An aliased item is named after its alias, e.g. a select item a AS x becomes column x
			// of the derived table.
			if (!ocol.getAlias().equals("")) {
				dCol.setName(ocol.getAlias());
				dCol.setAlias("");
			}
			dCol.setTable(t);
			t.add(dCol);
		}
		add(t);
		return t;
	}

	/**
	 * Searches a specific table in the database schema ({@code tName} and {@code tAlias} should be qualified and case sensitive).
	 *
	 * @param tName Name of the table.
	 * @param tAlias Alias of the table, or empty string.
	 *
	 */
	public final SQLTable load(String tName, String tAlias) {
		return load(tName, tAlias, true);
	}

	/**
	 * Searches a specific table in the database schema ({@code tName} and {@code tAlias} should be qualified and case sensitive).
	 *
	 * @param tName Name of the table.
	 * @param tAlias Alias of the table, or empty string.
	 * @param multilang If true, loads the alternative names of the table and its columns.
	 *
	 */
	public final SQLTable load(String tName, String tAlias, boolean multilang) {
		if (schemaXmlDoc == null) {
			throw new In2testException("SQLSchema.load", Msg.get("The database schema is not loaded", "El esquema de base de datos no esta cargado"));
		}
		// Matches the name attribute exactly, so callers pass names qualified like the normalized
		// document. A second node with the same name is an error.
		XIterator ti = schemaXmlDoc.firstChild().getIterator("table", "name", tName);
		if (ti.hasNext()) {
			XNode nodoTabla = ti.getNode();
			if (ti.hasNext()) {
				throw new In2testException("SQLSchema.load", Msg.get("Table {0} is defined more than once in the schema", "La tabla {0} esta definida mas de una vez en el esquema", tName));
			}
			tName = nodoTabla.getAttribute("name");
			SQLTable t = new SQLTable(tName, this);
			// An unknown type value leaves the table type SQLTable starts with.
			String attr = nodoTabla.getAttribute("type").toLowerCase();
			if (attr.equals("table")) {
				t.setTableType(SQLTable.SQLTableType.T_TABLE);
			} else if (attr.equals("view")) {
				t.setTableType(SQLTable.SQLTableType.T_VIEW);
			} else if (attr.equals("virtual")) {
				t.setTableType(SQLTable.SQLTableType.T_VIRTUAL);
			} else if (attr.equals("pseudo")) {
				t.setTableType(SQLTable.SQLTableType.T_PSEUDO);
			}
			t.setIdentityColumn(nodoTabla.getAttribute("identity"));
			if (!"".equals(nodoTabla.getAttribute("esname"))) {
				t.setSecondaryName(nodoTabla.getAttribute("esname"));
			}
			// An English name takes precedence over a Spanish one as the alternative name. esname
			// is always kept as the secondary name.
			if (multilang) {
				if (!nodoTabla.getAttribute("enname").equals("")) {
					t.setAlternativeName("en", nodoTabla.getAttribute("enname"));
				} else if (!nodoTabla.getAttribute("esname").equals("")) {
					t.setAlternativeName("es", nodoTabla.getAttribute("esname"));
				}
			}
			XIterator ni = nodoTabla.getIterator();
			while (ni.hasNext()) {
				if (ni.getNode().name().equalsIgnoreCase("column")) {
					String colName = ni.getNode().getAttribute("name");
					XIterator ndup = nodoTabla.getIterator("column", "name", colName);
					// A second match means the column is duplicated
					if (ndup.hasNext()) {
						if (ndup.hasNext()) {
							throw new In2testException("SQLSchema.load", Msg.get("Column {0} is defined more than once in table {1}", "La columna {0} esta definida mas de una vez en la tabla {1}", colName, tName));
						}
					}
					boolean isNotNull = false;
					boolean isKey = false;
					String ddlType = ni.getNode().getAttribute("type");
					int dataType = SQLKeyword.key(ddlType).getGenericDataType();
					String dataSize = ni.getNode().getAttribute("size");
					String fk = ni.getNode().getAttribute("fk");
					// Outside strict mode an unknown type becomes the default data type, with the
					// DDL name taken from the first entry of that row of allDataTypes.
					if (!strict && dataType == -1) {
						dataType = DEFAULT_COLUMN_DATA_TYPE;
						ddlType = SQLKeyword.allDataTypes[dataType][0];
					}
					if (ni.getNode().getAttribute("notnull").equalsIgnoreCase("true")) {
						isNotNull = true;
					}
					if (ni.getNode().getAttribute("key").equalsIgnoreCase("true")) {
						isKey = true;
					}
					// In strict mode, an empty name, an unknown type, or a key or notnull value
					// other than true, false or empty is an error.
					if (strict) {
						if ((colName == null) || (colName.length() == 0)) { throw new In2testException("SQLSchema.load", Msg.get("An unnamed column for table {0} can't be loaded from a schema xml file, please use the name attribute", "No se puede cargar una columna sin nombre desde archivo de esquema xml, tabla {0}, usar el atributo name", tName)); }
						if (dataType == -1) { throw new In2testException("SQLSchema.load", Msg.get("Unsupported or undefined type: {0} for column: {1}, table: {2}", "Tipo: {0} no definido o no soportado para la columna: {1}, tabla: {2}", ddlType, colName, tName)); }
						String kat = ni.getNode().getAttribute("key").toLowerCase();
						if (!kat.equals("true") && !kat.equals("false") && kat != null) { if (kat.length() > 0) { throw new In2testException("SQLSchema.load", Msg.get("Wrong value for key attribute in column: {0}, table: {1}", "Valor incorrecto de atributo key en la columna {0}, tabla: {1}", colName, tName)); } }
						String nnat = ni.getNode().getAttribute("notnull").toLowerCase();
						if (!nnat.equals("true") && !nnat.equals("false") && nnat != null) { if (nnat.length() > 0) { throw new In2testException("SQLSchema.load", Msg.get("Wrong value for notnull attribute in column: {0}, table: {1}", "Valor incorrecto de atributo notnull en la columna {0}, tabla: {1}", colName, tName)); } }

					}
					SQLColumn col = new SQLColumn(colName, dataType, ddlType, isNotNull, isKey, dataSize, fk);

					col.setCheckIn(ni.getNode().getAttribute("checkin"));
					col.setCheckMin(ni.getNode().getAttribute("checkmin"));
					col.setCheckMax(ni.getNode().getAttribute("checkmax"));

					if (!"".equals(ni.getNode().getAttribute("esname"))) {
						col.setSecondaryName(ni.getNode().getAttribute("esname"));
					}
					if (multilang) {
						if (!ni.getNode().getAttribute("enname").equals("")) {
							col.setAlternativeName("en", ni.getNode().getAttribute("enname"));
						} else if (!ni.getNode().getAttribute("esname").equals("")) {
							col.setAlternativeName("es", ni.getNode().getAttribute("esname"));
						}
						col.setCheckInEnglish(ni.getNode().getAttribute("encheckin"));
						// An English checkin is accepted only when the alternative name is
						// English.
						if (!col.getCheckInEnglish().equals("") && !col.getAlternativeLang().equals("en")) {
							throw new In2testException("SQLSchema.load", "Localized checkin only valid if name has been localized to english");
						}
					}

					t.add(col);
				} else if (ni.getNode().name().equalsIgnoreCase("check")) {
					t.addCheckConstraint(ni.getNode().getAttribute("column"), ni.getNode().innerText());
				} else if (ni.getNode().name().equalsIgnoreCase("ddl")) {
					String com = ni.getNode().getAttribute("command").toLowerCase();
					if (com.equals("drop")) {
						t.setDDLDrop(ni.getNode().innerText());
					} else if (com.equals("create")) {
						t.setDDLCreate(ni.getNode().innerText());
					}
				} else {
					// Non element children such as text or comments are always ignored; unknown
					// elements are ignored only outside strict mode.
					if (ni.getNode().isElement() && strict) {
						throw new In2testException("SQLSchema.loadAllTables", Msg.get("Invalid tag {0}, expected column", "Tag {0} invalido, se esperaba column", ni.getNode().name()));
					}
				}
			}
			// With an alias, the table takes the alias as its name and keeps the schema name
			// through setAliasOf. One schema table can thus be loaded several times under
			// different aliases.
			if (tAlias != null) {
				if (tAlias.length() > 0) {
					t.setName(tAlias);
					t.setAliasOf(tName);
				}
			}
			// Added without checking tableList, so loading the same table and alias twice gives
			// two entries.
			add(t);
			Log.write("Cargada tabla en el esquema: " + t.toString());
			return t;
		}
		throw new In2testException("SQLSchema.load", Msg.get("Table {0} is not defined in the schema", "La tabla {0} no esta definida en el esquema", tName));
	}

	/**
	 * Checks in strict mode that the tags of the schema xml document are table tags.
	 *
	 */
	public final void checkXmlSchema() {
		if (!strict) {
			return;
		}
		XIterator ni = schemaXmlDoc.firstChild().getIterator("", "", "");
		while (ni.hasNext()) {
			if (!ni.getNode().name().equalsIgnoreCase("table")) { throw new In2testException("SQLSchema.loadAllTables", Msg.get("Invalid tag {0}, expected table", "Tag {0} invalido, se esperaba table", ni.getNode().name())); }
		}
	}

	/**
	 * Loads all tables of the schema xml document.
	 *
	 */
	public final void loadAllTables() {
		loadAllTables(true);
	}

	/**
	 * Loads all tables of the schema xml document.
	 *
	 */
	public final void loadAllTables(boolean multilang) {
		if (schemaXmlDoc == null) {
			throw new In2testException("SQLSchema.loadAllTables", Msg.get("The database schema is not loaded", "El esquema de base de datos no esta cargado"));
		}
		// In strict mode every child of the root is checked before any table is loaded, so a stray
		// tag fails without a partial load.
		if (strict) {
			XIterator ni = schemaXmlDoc.firstChild().getIterator("", "", "");
			while (ni.hasNext()) {
				if (!ni.getNode().name().equalsIgnoreCase("table")) { throw new In2testException("SQLSchema.loadAllTables", Msg.get("Invalid tag {0}, expected table", "Tag {0} invalido, se esperaba table", ni.getNode().name())); }
			}
		}
		// Each call adds new SQLTable objects; tables already loaded are not skipped.
		XIterator it = schemaXmlDoc.firstChild().getIterator("table", "", "");
		while (it.hasNext()) {
			String nomTabla = it.getNode().getAttribute("name");
			load(nomTabla, "",multilang);
		}
	}

	/**
	 * Removes all loaded tables in the schema.
	 */
	public final void unloadAllTables() {
		// The collection is replaced rather than cleared, so references returned earlier by
		// tables() keep the old tables. Non columns and the derived table counter are kept.
		tableList = new SQLCollection();
	}
}
