package in2test.sql.schema;

import in2test.sql.query.io.SQLKeyword;
import in2test.util.xml.XNode;

/**
 * A column of a {@link SQLTable}, or an expression or literal of a query whose type is inferred.
 * <p>Generic data types (see {@code SQLKeyword.allDataTypes}): -1 undefined, 0 text, 1 integer,
 * 2 decimal, 3 float, 4 other, 5 date, 6 time, 7 timestamp, 8 interval.
 */
public class SQLColumn extends SQLSchemaElement {

	private final XNode xml;
	private final boolean undefined;
	private int dataType = -1;
	private int precision = 0;
	private int scale = 0;
	private boolean nullable = true;
	private boolean key = false;
	private String ddlType = "";
	private String dataSize = "";
	private String fk = "";
	private String alias = "";
	private String checkIn = "";
	private String checkMin = "";
	private String checkMax = "";
	private String checkInEnglish = "";
	private SQLTable table = null;

	/**
	 * Quote used when the column was first referenced in a query ("", a double quote or a bracket).
	 */
	String colQuote = "";

	/**
	 * Creates a column that is not in the schema: an expression (its name is the xml of
	 * {@code xml}, starting with "&lt;") of type still undefined, a literal (a number or a quoted
	 * string) of known type, or else an undefined column.
	 */
	public SQLColumn(String name, XNode xml) {
		super(name);
		this.xml = xml;
		String n = name == null ? "" : name.trim();
		if (n.startsWith("<")) {
			undefined = false;
			nullable = false;
		} else if (n.matches("[-+]?[0-9]+")) {
			undefined = false;
			setDataScaleNullable(1, 0, 0, false);
		} else if (n.matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) {
			undefined = false;
			setDataScaleNullable(2, 0, n.length() - n.indexOf('.') - 1, false);
		} else if (n.matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)[eE][-+]?[0-9]+")) {
			undefined = false;
			setDataScaleNullable(3, 0, 0, false);
		} else if (n.length() > 1 && n.startsWith("'") && n.endsWith("'")) {
			undefined = false;
			setDataScaleNullable(0, n.length() - 2, 0, false);
		} else {
			undefined = true;
		}
	}

	/**
	 * Creates a column of the schema.
	 * @param dataSize Precision and scale, e.g. "10,2".
	 */
	public SQLColumn(String name, int dataType, String ddlType, boolean notNull, boolean key, String dataSize, String fk) {
		super(name);
		this.xml = null;
		this.undefined = false;
		this.dataType = dataType;
		this.ddlType = ddlType == null ? "" : ddlType;
		this.nullable = !notNull;
		this.key = key;
		this.dataSize = dataSize == null ? "" : dataSize;
		this.fk = fk == null ? "" : fk;
		String[] size = this.dataSize.split("[^0-9]+");
		int first = (size.length > 0 && size[0].length() == 0) ? 1 : 0;
		precision = (size.length > first) ? (int) Math.min(Long.parseLong(size[first]), Integer.MAX_VALUE) : 0;
		scale = (size.length > first + 1) ? (int) Math.min(Long.parseLong(size[first + 1]), Integer.MAX_VALUE) : 0;
	}

	public XNode getXml() {
		return xml;
	}

	public void setDataScaleNullable(int type, int precision, int scale, boolean nullable) {
		this.dataType = type;
		this.precision = precision;
		this.scale = scale;
		this.nullable = nullable;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public boolean isNotNull() {
		return !nullable;
	}

	public boolean isKey() {
		return key;
	}

	/**
	 * The DDL type; for an inferred column, the DDL name of its generic type.
	 */
	public String getDDLType() {
		if ("".equals(ddlType) && dataType >= 0 && dataType < SQLKeyword.allDataTypes.length) {
			return SQLKeyword.allDataTypes[dataType][0];
		}
		return ddlType;
	}

	/**
	 * The size as given in the schema; for an inferred column, its precision and scale, e.g. "0,2",
	 * so that a copy keeps them.
	 */
	public String getDataSize() {
		if (ddlType.equals("") && dataSize.equals("") && (precision != 0 || scale != 0)) {
			return precision + "," + scale;
		}
		return dataSize;
	}

	public String getFk() {
		return fk;
	}

	public boolean isText() {
		return dataType == 0;
	}

	public boolean isNumber() {
		return dataType >= 1 && dataType <= 3;
	}

	public boolean isDateTime() {
		return dataType >= 5 && dataType <= 7;
	}

	public boolean isInterval() {
		return dataType == 8;
	}

	public boolean isDateOrTime() {
		return isDateTime() || isInterval();
	}

	/**
	 * True for a name that is not a column of the schema, a literal or an expression.
	 */
	public boolean isUndefined() {
		return undefined;
	}

	public boolean hasUndefinedType() {
		return dataType == -1;
	}

	/**
	 * True for a call to a function that the parser does not know.
	 */
	public boolean isGenericFunction() {
		return xml != null && xml.isElement() && xml.name().equals("function");
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias == null ? "" : alias;
	}

	public void setTable(SQLTable table) {
		this.table = table;
	}

	SQLTable getTable() {
		return table;
	}

	public void setCheckIn(String checkIn) {
		this.checkIn = checkIn;
	}

	public void setCheckMin(String checkMin) {
		this.checkMin = checkMin;
	}

	public void setCheckMax(String checkMax) {
		this.checkMax = checkMax;
	}

	public void setCheckInEnglish(String checkInEnglish) {
		this.checkInEnglish = checkInEnglish == null ? "" : checkInEnglish;
	}

	public String getCheckInEnglish() {
		return checkInEnglish;
	}

	String getCheckIn() {
		return checkIn;
	}

	String getCheckMin() {
		return checkMin;
	}

	String getCheckMax() {
		return checkMax;
	}
}
