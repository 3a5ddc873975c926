package in2test.sql.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a {@link SQLSchema} with its columns. A table loaded with an alias is named after
 * the alias and keeps the name of the schema table in {@code aliasOf}.
 */
public class SQLTable extends SQLSchemaElement {

	public enum SQLTableType { T_TABLE, T_VIEW, T_VIRTUAL, T_PSEUDO, T_DERIVED }

	private final SQLSchema schema;
	private SQLTableType tableType = SQLTableType.T_TABLE;
	private String aliasOf = "";
	private String identityColumn = "";
	private String ddlDrop = "";
	private String ddlCreate = "";
	private final List<SQLColumn> columns = new ArrayList<>();
	private final List<String[]> checks = new ArrayList<>();

	public SQLTable(String name, SQLSchema schema) {
		super(name);
		this.schema = schema;
	}

	public void setTableType(SQLTableType tableType) {
		this.tableType = tableType;
	}

	SQLTableType getTableType() {
		return tableType;
	}

	/**
	 * Adds a column, which belongs to this table unless it already has one.
	 */
	public void add(SQLColumn col) {
		columns.add(col);
		if (col.getTable() == null) {
			col.setTable(this);
		}
	}

	List<SQLColumn> getColumns() {
		return columns;
	}

	/**
	 * The column named {@code colName} (ignoring case), or null.
	 */
	SQLColumn findColumn(String colName) {
		for (SQLColumn c : columns) {
			if (c.name().equalsIgnoreCase(colName)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * True if this is the table {@code name} loaded with alias {@code alias} (empty for none),
	 * ignoring case.
	 */
	public boolean equals(String name, String alias) {
		if (alias != null && alias.length() > 0) {
			return name().equalsIgnoreCase(alias) && aliasOf.equalsIgnoreCase(name);
		}
		return name().equalsIgnoreCase(name) && aliasOf.length() == 0;
	}

	public void setAliasOf(String aliasOf) {
		this.aliasOf = aliasOf;
	}

	String getAliasOf() {
		return aliasOf;
	}

	public void setIdentityColumn(String identityColumn) {
		this.identityColumn = identityColumn;
	}

	public void addCheckConstraint(String column, String text) {
		checks.add(new String[] {column, text});
	}

	List<String[]> getCheckConstraints() {
		return checks;
	}

	public void setDDLDrop(String ddlDrop) {
		this.ddlDrop = ddlDrop;
	}

	public void setDDLCreate(String ddlCreate) {
		this.ddlCreate = ddlCreate;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name());
		if (aliasOf.length() > 0) {
			sb.append(" (").append(aliasOf).append(")");
		}
		for (int i = 0; i < columns.size(); i++) {
			sb.append(i == 0 ? ": " : ", ").append(columns.get(i).name());
		}
		return sb.toString();
	}
}
