package in2test.sql.query.io;

import in2test.util.xml.XNode;

/**
 * A key of the SQL parse tree: the tag of an element, the trimmed text of a text node or a given
 * string, compared without case.
 */
public final class SQLKeyword {

	/**
	 * Clause elements of a query block.
	 */
	public static final String KW_TOPLEVEL = "select,from,where,groupby,having,orderby";

	/**
	 * Substring functions.
	 */
	public static final String KW_SUBSTRING = "substring,substr";

	/**
	 * Functions that return the first non null argument.
	 */
	public static final String KW_COALESCE = "coalesce,nvl,ifnull,isnull";

	/**
	 * Functions written as an element named after them; any other is {@code <function name="f">}.
	 */
	public static final String KW_FUNCTIONS = "count,sum,avg,min,max,round,nullif,coalesce,nvl,ifnull,isnull,substring,substr,cast,convert,extract";

	/**
	 * Data type names by generic data type: the row index is the generic type code
	 * (0 text, 1 integer, 2 decimal, 3 float, 4 other, 5 date, 6 time, 7 timestamp, 8 interval),
	 * and the first name of each row is its DDL name.
	 */
	public static final String[][] allDataTypes = {
		{"varchar", "char", "character", "character varying", "varchar2", "nvarchar", "nvarchar2", "nchar", "text", "ntext", "tinytext", "mediumtext", "longtext", "clob", "nclob", "long varchar", "string"},
		{"integer", "int", "smallint", "bigint", "tinyint", "mediumint", "serial", "bigserial", "int2", "int4", "int8"},
		{"decimal", "numeric", "number", "dec", "money", "smallmoney"},
		{"float", "real", "double", "double precision", "float4", "float8", "binary float", "binary double"},
		{"boolean", "bool", "bit", "blob", "tinyblob", "mediumblob", "longblob", "binary", "varbinary", "raw", "bytea", "image"},
		{"date"},
		{"time", "time with time zone", "timetz"},
		{"timestamp", "datetime", "datetime2", "smalldatetime", "timestamp with time zone", "timestamp with local time zone", "timestamptz", "datetimeoffset"},
		{"interval", "interval day to second", "interval year to month"}
	};

	/**
	 * Words that are never the name of a table or an alias.
	 */
	static final String RESERVED = "select,from,where,group,by,having,order,union,intersect,except,all,distinct,join,inner,left,right,full,outer,cross,on,using,as,and,or,not,in,is,null,like,between,exists,case,when,then,else,end,asc,desc";

	private final String name;
	private final boolean element;

	private SQLKeyword(String name, boolean element) {
		this.name = name;
		this.element = element;
	}

	/**
	 * Key of a name, e.g. a tag name or a DDL type name; an empty key for null.
	 */
	public static SQLKeyword key(String name) {
		return new SQLKeyword(name == null ? "" : name.trim(), false);
	}

	/**
	 * Key of a node: the tag of an element, the trimmed text of a text node; an empty key for null.
	 */
	public static SQLKeyword key(XNode node) {
		if (node == null) {
			return new SQLKeyword("", false);
		}
		if (node.isElement()) {
			return new SQLKeyword(node.name(), true);
		}
		return new SQLKeyword(node.value() == null ? "" : node.value().trim(), false);
	}

	public String getName() {
		return name;
	}

	/**
	 * True if the name is any of the comma separated names of {@code nameList}.
	 */
	public boolean is(String nameList) {
		for (String n : nameList.split(",")) {
			if (n.trim().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True for an integer literal and for the counts, whose value is an integer.
	 */
	public boolean isInteger() {
		return name.matches("-?[0-9]+") || is("countx,count");
	}

	public boolean isSubquery() {
		return is("subquery");
	}

	public boolean isDerivedTable() {
		return is("subquery");
	}

	public boolean isCastFunction() {
		return is("cast");
	}

	public boolean isColumnInSQL86OuterJoin() {
		return is("outerjoin");
	}

	/**
	 * True for a text (not an element) that may name a table: it starts with a letter or a quote
	 * and is not a reserved word.
	 */
	public boolean mayBeNamedTable() {
		if (element || name.length() == 0) {
			return false;
		}
		char c = name.charAt(0);
		boolean start = Character.isLetter(c) || c == '"' || c == '[' || c == '`' || c == '_';
		return start && !is(RESERVED);
	}

	public boolean isDataType() {
		return getGenericDataType() >= 0;
	}

	/**
	 * The generic data type (row of {@code allDataTypes}) of a type name such as
	 * {@code VARCHAR2(20)} or {@code double_precision}, -1 if unknown.
	 */
	public int getGenericDataType() {
		String n = name.toLowerCase();
		if (n.indexOf('(') >= 0) {
			n = n.substring(0, n.indexOf('('));
		}
		n = n.replace('_', ' ').trim().replaceAll("\\s+", " ");
		for (int i = 0; i < allDataTypes.length; i++) {
			for (String t : allDataTypes[i]) {
				if (t.equals(n)) {
					return i;
				}
			}
		}
		return -1;
	}
}
